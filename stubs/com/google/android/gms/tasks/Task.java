// Stand-in for Google Play services' com.google.android.gms.tasks.Task.
// Rule: every listener is called on the main looper (posted with a Handler), whether it was added
// before or after the task completed; each listener is called once. A listener bound to an
// Activity is dropped when that activity stops before the call runs.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Google's abstract Task, this one can be created and completed only from its own package,
 * and it has no getResult, getException or cancellation of its own, so isSuccessful is true
 * exactly when the task completed without an exception.
 */
public class Task<TResult> {

    private abstract class Listener {
        boolean cancelled;

        abstract void call();

        void release() {
        }
    }

    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<Listener> listeners = new ArrayList<>();

    Task() {
    }

    void complete(TResult result, Exception exception) {
        List<Listener> waiting;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            this.complete = true;
            this.result = result;
            this.exception = exception;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Listener listener : waiting) {
            dispatch(listener);
        }
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        add(new Listener() {
            @Override
            void call() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public Task<TResult> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super TResult> listener) {
        final Application application = activity.getApplication();
        final ActivityStopWatcher watcher = new ActivityStopWatcher(activity);
        Listener entry = new Listener() {
            @Override
            void call() {
                if (exception == null) {
                    listener.onSuccess(result);
                }
            }

            @Override
            void release() {
                application.unregisterActivityLifecycleCallbacks(watcher);
            }
        };
        watcher.entry = entry;
        application.registerActivityLifecycleCallbacks(watcher);
        add(entry);
        return this;
    }

    private void add(Listener listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return;
            }
        }
        dispatch(listener);
    }

    private void dispatch(final Listener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!listener.cancelled) {
                    listener.cancelled = true;
                    listener.call();
                }
                listener.release();
            }
        });
    }

    /**
     * Cancels an activity-bound listener when its activity stops.
     */
    private class ActivityStopWatcher implements Application.ActivityLifecycleCallbacks {
        private final Activity activity;
        Listener entry;

        ActivityStopWatcher(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onActivityStopped(Activity stopped) {
            if (stopped == activity) {
                entry.cancelled = true;
                entry.release();
            }
        }

        @Override
        public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityResumed(Activity a) {
        }

        @Override
        public void onActivityPaused(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
        }
    }
}
