/*
 * Stand-in for Play Core's task (outside code, not served by the registry): a result that is
 * already there; a success listener gets it at once.
 */
package com.google.android.play.core.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        listener.onSuccess(result);
        return this;
    }
}
