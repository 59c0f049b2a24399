package com.google.android.gms.location.places;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * A Places stand-in request (see Places): the work runs on a worker thread; await blocks for it and
 * result callbacks run on the client's looper.
 */
final class LocalPendingResult<R extends Result> extends PendingResult<R> {

    private static final ExecutorService WORKER = Executors.newCachedThreadPool();

    private final Handler handler;
    private final Function<Status, R> failure;
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile R result;
    private volatile boolean canceled;

    LocalPendingResult(Looper looper, Callable<R> work, Function<Status, R> failure) {
        handler = new Handler(looper);
        this.failure = failure;
        WORKER.execute(() -> {
            try {
                result = work.call();
            } catch (Exception e) {
                result = failure.apply(new Status(CommonStatusCodes.ERROR, e.getMessage()));
            }
            done.countDown();
        });
    }

    @Override
    public R await() {
        try {
            // Unlike Play services, which throws when await is called on the main thread, this
            // blocks whatever thread calls it.
            done.await();
        } catch (InterruptedException e) {
            return failure.apply(new Status(CommonStatusCodes.INTERRUPTED));
        }
        return result;
    }

    @Override
    public R await(long time, TimeUnit unit) {
        try {
            if (!done.await(time, unit)) return failure.apply(new Status(CommonStatusCodes.TIMEOUT));
        } catch (InterruptedException e) {
            return failure.apply(new Status(CommonStatusCodes.INTERRUPTED));
        }
        return result;
    }

    @Override
    public void cancel() {
        // Only sets a flag: the work keeps running and await still gives its result; only
        // callbacks that have not yet run are skipped.
        canceled = true;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void setResultCallback(ResultCallback<? super R> callback) {
        WORKER.execute(() -> {
            R r = await();
            handler.post(() -> {
                if (!canceled) callback.onResult(r);
            });
        });
    }

    @Override
    public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
        WORKER.execute(() -> {
            R r = await(time, unit);
            handler.post(() -> {
                if (!canceled) callback.onResult(r);
            });
        });
    }
}
