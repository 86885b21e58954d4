/*
 * Reloads news remotely once at start and then on an hourly interval. start builds the interval
 * stream once, keeps it in a static field for reuse, subscribes to it and runs an immediate
 * "initial" reload. stop disposes the subscription and clears it, so isRunning reports false until
 * the next start. Each tick's count becomes a label such as "0 times II" that is only logged
 * before NewsItem.reloadRemotely runs.
 */
package com.elbetec.praxis_app.core.managers;

import io.reactivex.rxjava3.schedulers.Schedulers;

import android.util.Log;

import com.elbetec.praxis_app.news.model.NewsItem;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableObserver;

public class NewsScheduler {
    private static final String TAG = "NewsShedule";
    private static Disposable disposable;
    private static Observable observable;

    public static boolean isRunning()
    {
        // True from start until stop clears the disposable.
        return disposable != null;
    }

    public static void start() 
    {
        if (observable == null)
            observable = Observable
                .interval(60L, TimeUnit.MINUTES)
                .subscribeOn(Schedulers.io())
                .map(e -> e + " times II");

        Log.d(TAG, "getSubject");

        disposable = (Disposable) observable
            .subscribeWith(new DisposableObserver() {
                @Override
                public void onComplete() {
                    Log.d(TAG, "completed");
                }

				@Override
				public void onError(Throwable e) {
				}

				@Override
				public void onNext(Object u) {
                    runScheduledWork((String) u);
				}
            });

        // Runs on the thread that called start.
        doWork("initial");
    }

    public static void stop() {
        // Returns early when nothing is subscribed or the subscription is already disposed.
        if (disposable == null || disposable.isDisposed())
            return;

        Log.d(TAG, "unsubscribe");
        disposable.dispose();
        // Clearing the field makes isRunning return false.
        disposable = null;
    }

    static void runScheduledWork(String s) {
        doWork(s);
    }

    private static void doWork(String s) 
    {
        Log.d(TAG, "doing work nr. " + s + " on " + Thread.currentThread().getName());

        // The label s is only logged; every call performs the same reload.
        NewsItem.reloadRemotely();
    }
}
