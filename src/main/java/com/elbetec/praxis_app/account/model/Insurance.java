/*
 * Describes an insurance entry, with its flags stored as strings, and passes on InsuranceFactory's
 * insurance list as an Observable. toString shows only the name.
 */
package com.elbetec.praxis_app.account.model;

import com.elbetec.praxis_app.account.InsuranceFactory;

import java.util.List;

import io.reactivex.rxjava3.core.Observable;

public class Insurance {

    public String id = "";
    public String name = "";
    public String isPrivate = "false";
    public String isBKKContract = "false";

    public static Observable<List<Insurance>> getObservable() {
        return InsuranceFactory.getInstance().getInsurances();
    }

    @Override
    public String toString() {
        return name;
    }
}
