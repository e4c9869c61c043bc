/*
 * Runs one Callable on a new thread pool and blocks the calling thread until it finishes.
 */
package jp.co.belralor.android.app.maps.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Callable を別スレッドで実行し、その結果を待って返す
 */
public class TaskExecutor<T> {

    public T execute(Callable<T> callable) {
        return execute(callable, null);
    }

    public T execute(Callable<T> callable, T defaultValue) {
        T result = null;

        ExecutorService pool = Executors.newCachedThreadPool();
        Future<T> future = pool.submit(callable);
        try {
            // Any exception, including one thrown by the callable, yields defaultValue (null from
            // the one-argument form); the pool is shut down either way.
            result = future.get();
        } catch (Exception e) {
            e.printStackTrace();
            result = defaultValue;
        } finally {
            pool.shutdown();
        }
        return result;
    }
}
