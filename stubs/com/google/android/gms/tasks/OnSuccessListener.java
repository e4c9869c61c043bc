// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.OnSuccessListener):
// called on the main looper with the result when the task succeeds.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
