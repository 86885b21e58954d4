/*
 * A LocationsField for one hand's map, drawn by RheumaHandControl. The mirrored flag is fixed at
 * construction.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

/**
 * The hand map; mirrored shows the left hand (its buttons use the val_m keys).
 */
public class RheumaHandField extends LocationsField {
    public boolean mirrored;

    public RheumaHandField(String name, boolean mirrored) {
        super(name, "");
        this.mirrored = mirrored;
        controlClass = "com.elbetec.praxis_app.lzd.rheuma.locationspicker.RheumaHandControl";
    }
}
