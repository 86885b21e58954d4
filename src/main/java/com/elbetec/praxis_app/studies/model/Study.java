/*
 * Plain data holder for a study and its forms.
 */
package com.elbetec.praxis_app.studies.model;

import java.util.ArrayList;
import java.util.List;

public class Study {

    public static final int INTERVENTION = 2;
    public static final int CONTROL = 4;

    public String name = "";
    public int status = -1;
    public int id = -1;
    public long kidId = -1L;

    public List<Form> formulars = new ArrayList<>();

    /**
     * True if any bit of val is set in status; e.g. status 6 with CONTROL (4) gives 6 & 4 = 4, so
     * true.
     */
    public boolean hasStatus(int val) {
        return (status & val) != 0;
    }

}
