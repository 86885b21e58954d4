/*
 * A LocationsField for one foot's map, drawn by RheumaFootControl. The mirrored flag is fixed at
 * construction.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

/**
 * The foot map; mirrored shows the left foot (its buttons use the val_m keys).
 */
public class RheumaFootField extends LocationsField {
    public boolean mirrored;

    public RheumaFootField(String name, boolean mirrored) {
        super(name, "");
        this.mirrored = mirrored;
        controlClass = "com.elbetec.praxis_app.lzd.rheuma.locationspicker.RheumaFootControl";
    }
}
