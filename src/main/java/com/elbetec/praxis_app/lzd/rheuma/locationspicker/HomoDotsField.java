/*
 * A LocationsField for the whole body map, starting with an empty value and drawn by the control
 * class it names.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

/**
 * The body map: big joints are toggled by a tap, hands and feet open their own maps.
 */
public class HomoDotsField extends LocationsField {

    public HomoDotsField(String name) {
        super(name, "");
        controlClass = "com.elbetec.praxis_app.lzd.rheuma.locationspicker.HomoDotsControl";
    }
}
