/*
 * Listens for SmartConfig first-time-configuration events. It prints any attached exception's
 * stack trace and otherwise does nothing for any event type.
 */
package com.obtarel.raqeb.ccx3000;

import com.integrity_project.smartconfiglib.FirstTimeConfigListener;

public class CC3XApiManager implements FirstTimeConfigListener{

    public CC3XApiManager(){

    }

    @Override
    public void onFirstTimeConfigEvent(FtcEvent ftcEvent, Exception e) {
        // Progress and success events come with no exception.
        if (e != null) e.printStackTrace();

        switch (ftcEvent){
            default:
                break;
        }
    }
}
