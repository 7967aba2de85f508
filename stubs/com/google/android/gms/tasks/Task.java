/*
 * Stand-in for Play services' Task (com.google.android.gms.tasks), written for this project's
 * in-memory Firebase stand-ins. A task completes once, with a result or an exception; as with the
 * real one, listeners added without an executor run on the main thread, also when the task has
 * already completed.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<Runnable> waiting = new ArrayList<>();

    /** A task that has already succeeded with the given result. */
    public static <T> Task<T> forResult(T result) {
        Task<T> t = new Task<>();
        t.setResult(result);
        return t;
    }

    /** A task that has already failed with the given exception. */
    public static <T> Task<T> forException(Exception e) {
        Task<T> t = new Task<>();
        t.setException(e);
        return t;
    }

    public void setResult(TResult value) {
        finish(value, null);
    }

    public void setException(Exception e) {
        finish(null, e);
    }

    private void finish(TResult value, Exception e) {
        List<Runnable> run;
        synchronized (this) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            result = value;
            exception = e;
            run = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable r : run) MAIN.post(r);
    }

    private Task<TResult> whenDone(Runnable r) {
        synchronized (this) {
            if (!complete) {
                waiting.add(r);
                return this;
            }
        }
        MAIN.post(r);
        return this;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized boolean isCanceled() {
        return false;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized TResult getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> l) {
        return whenDone(() -> {
            if (isSuccessful()) l.onSuccess(result);
        });
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener l) {
        return whenDone(() -> {
            if (exception != null) l.onFailure(exception);
        });
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> l) {
        return whenDone(() -> l.onComplete(this));
    }

    /** The in-memory stand-ins never cancel a task, so this listener is kept only for its chain. */
    public Task<TResult> addOnCanceledListener(final OnCanceledListener l) {
        return this;
    }
}
