package com.belnovel.mobile.ble;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

/** For retryWhen: resubscribes up to maxRetries times, delayMs after each error, then passes the error on. */
final class RetryWithDelay implements Function<Observable<Throwable>, ObservableSource<?>> {

    private final int maxRetries;
    private final long delayMs;
    private int retries;

    RetryWithDelay(int maxRetries, long delayMs) {
        this.maxRetries = maxRetries;
        this.delayMs = delayMs;
    }

    @Override
    public ObservableSource<?> apply(Observable<Throwable> errors) {
        return errors.flatMap(error -> ++retries <= maxRetries
                ? Observable.timer(delayMs, TimeUnit.MILLISECONDS)
                : Observable.error(error));
    }
}
