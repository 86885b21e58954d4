package com.elbetec.praxis_app.core.services;

import s4.d_2;

@Deprecated
public class StudiesSource {

    public d_2 syncAllForms() {
        return d_2.G("");
    }
}
