// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.OnFailureListener):
// called on the main looper with the exception when the task fails.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
