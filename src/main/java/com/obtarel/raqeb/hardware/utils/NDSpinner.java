/*
 * A Spinner that also reports programmatic selections: each setSelection(int) call passes the
 * position to a separately stored listener, even when it equals the current selection, which the
 * standard selection callback does not report.
 */
package com.obtarel.raqeb.hardware.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class NDSpinner extends Spinner {
	AdapterView.OnItemSelectedListener onItemSelectedListener;
    public NDSpinner(Context context) {
      super(context);
    }
    public NDSpinner(Context context, AttributeSet attrs) {
      super(context, attrs);
    }
    public NDSpinner(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
    }

    @Override
    public void setSelection(int position) {
      super.setSelection(position);

      if(onItemSelectedListener != null){
        // The listener receives a null parent and view and an id of 0, so it must rely on the
        // position alone.
        onItemSelectedListener.onItemSelected(null, null, position, 0);
      }
    }
    
    public void setOnItemSelectedEvenIfUnchangedListener(
        AdapterView.OnItemSelectedListener listener) {
      onItemSelectedListener = listener;
    }
}
