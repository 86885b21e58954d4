/*
 * Pairs a group key and id with a display name read from the doctor_group_ resource for that key.
 */
package com.elbetec.praxis_app.account.model;

import app.core.Res;

public class DoctorGroup {

    public Long id = (long) 0;
    public String key;
    public String name = "";

    public DoctorGroup(String key, Long id) {
        this.key = key;
        this.name = Res.getString("doctor_group_" + key);
        this.id = id;
    }

}
