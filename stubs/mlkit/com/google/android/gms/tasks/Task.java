// Stand-in for Play services' com.google.android.gms.tasks.Task: work run on a background thread
// whose result (or failure) reaches the listeners on the main looper, also listeners added later.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Only success and failure listeners run on the main looper here; Play services' Task also has
 * getResult, isSuccessful, isComplete, completion listeners and listener forms that take an
 * Executor, and none of these exist in this stub.
 */
public class Task<TResult> {

    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "gms-task");
            t.setDaemon(true);
            return t;
        }
    });

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    /** Starts the work at once on a background thread (stand-in only; the real Task is made by the API). */
    public Task(final Callable<TResult> work) {
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                TResult r = null;
                Exception e = null;
                try {
                    r = work.call();
                } catch (Exception ex) {
                    e = ex;
                }
                finish(r, e);
            }
        });
    }

    private synchronized void finish(TResult r, Exception e) {
        result = r;
        exception = e;
        complete = true;
        for (OnSuccessListener<? super TResult> l : successListeners) deliver(l, null);
        for (OnFailureListener l : failureListeners) deliver(null, l);
        successListeners.clear();
        failureListeners.clear();
    }

    private void deliver(final OnSuccessListener<? super TResult> s, final OnFailureListener f) {
        if (exception == null && s != null) {
            final TResult r = result;
            main.post(new Runnable() {
                @Override
                public void run() {
                    s.onSuccess(r);
                }
            });
        } else if (exception != null && f != null) {
            final Exception e = exception;
            main.post(new Runnable() {
                @Override
                public void run() {
                    f.onFailure(e);
                }
            });
        }
    }

    public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (complete) deliver(listener, null);
        else successListeners.add(listener);
        return this;
    }

    public synchronized Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (complete) deliver(null, listener);
        else failureListeners.add(listener);
        return this;
    }
}
