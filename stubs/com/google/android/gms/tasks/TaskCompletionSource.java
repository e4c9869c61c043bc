// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.TaskCompletionSource):
// the producer side of a Task, used by the other stand-ins to complete the tasks they return.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {

    private final Task<TResult> task = new Task<>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.setResult(result);
    }

    public void setException(Exception e) {
        task.setException(e);
    }
}
