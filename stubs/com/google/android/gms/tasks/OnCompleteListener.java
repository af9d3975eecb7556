/*
 * Stand-in for the Play services task listener (part of the Firebase Messaging stand-in).
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
