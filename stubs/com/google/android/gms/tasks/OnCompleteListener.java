// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.OnCompleteListener):
// called on the main looper once the task has succeeded or failed.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
