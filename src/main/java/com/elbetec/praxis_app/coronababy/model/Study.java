/*
 * Holds one study's values and forms, with its status read as bit flags.
 */
package com.elbetec.praxis_app.coronababy.model;

import java.util.ArrayList;

public class Study {

    public int id = -1;
    public String name = "";
    public int status = -1;

    public String kidId = "";
    public ArrayList<Formular> formulars = new ArrayList<Formular>();
    public boolean consentAccepted = false;

    private static final String TAG = "Study:";

    /**
     * Bit value 4 marks control and bit value 2 marks intervention. The default status -1 sets
     * both bits.
     */
    public boolean isControl(){
        return (status & 0x4) != 0;
    }
    public boolean isIntervention(){
        return (status & 0x2) != 0;
    }

    public boolean needToShowScoreAfterU6UPlusE() {
        return (this.id == 7 && this.status > (1<<15));
    }
}
