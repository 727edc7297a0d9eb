package com.obtarel.raqeb;

import android.app.Activity;
import android.content.Intent;

import com.obtarel.raqeb.activities.RegisterDeviceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command of the README (mvn test -Dtest=StartApp): starts the backend stand-in,
 * points the app at it, opens the launcher as a first start does and prints what it shows.
 * The test run leaves it out (surefire excludes); it is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Backend stand-in at " + AppTestSupport.backend().url());
        ActivityController<RegisterDeviceActivity> launcher = Robolectric.buildActivity(RegisterDeviceActivity.class).setup();
        RegisterDeviceActivity activity = launcher.get();
        AppTestSupport.waitUntil(() -> !new com.obtarel.raqeb.misc.User(activity).getUserId().isEmpty());
        System.out.println("== Launcher screen (" + activity.getClass().getSimpleName() + ") ==");
        System.out.print(AppTestSupport.visibleText(activity.getWindow().getDecorView()));
        System.out.println("Registered this phone as user " + new com.obtarel.raqeb.misc.User(activity).getUserId());
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            Activity shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("== Next screen (" + shown.getClass().getSimpleName() + ") ==");
            System.out.print(AppTestSupport.visibleText(shown.getWindow().getDecorView()));
        }
    }
}
