package com.obtarel.raqeb;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtarel.raqeb.rest.ServiceGenerator;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests and StartApp: the backend stand-in, waiting for the app, reading screens. */
public class AppTestSupport {

    private static BackendServer backend;

    /** Starts the backend stand-in once per JVM on a free loopback port and points the app at it. */
    public static BackendServer backend() throws Exception {
        if (backend == null) {
            backend = new BackendServer().start(0);
        }
        ServiceGenerator.baseUrl = backend.url();
        return backend;
    }

    /**
     * A field of one of the stand-in's records, e.g. standIn("users", userId, "tokens"); callers
     * lock the stand-in while they use it.
     */
    @SuppressWarnings("unchecked")
    public static <T> T standIn(String records, String key, String field) throws Exception {
        Field map = BackendServer.class.getDeclaredField(records);
        map.setAccessible(true);
        Object record = ((Map<String, ?>) map.get(backend())).get(key);
        Field value = record.getClass().getDeclaredField(field);
        value.setAccessible(true);
        return (T) value.get(record);
    }

    /** Runs the main looper until the condition holds, while the app's background calls finish. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            looper.idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The latest alert dialog's title and message while it is showing, else "". */
    public static String dialogText() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        ShadowAlertDialog shadow = shadowOf(dialog);
        return shadow.getTitle() + "\n" + shadow.getMessage();
    }

    /** The visible texts of a view tree, one per line. */
    public static String visibleText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
