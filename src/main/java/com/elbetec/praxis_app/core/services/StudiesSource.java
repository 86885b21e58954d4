/*
 * Returns an Observable that emits one empty string, then completes.
 */
package com.elbetec.praxis_app.core.services;

import io.reactivex.rxjava3.core.Observable;

@Deprecated
public class StudiesSource {

    public Observable syncAllForms() {
        return Observable.just("");
    }
}
