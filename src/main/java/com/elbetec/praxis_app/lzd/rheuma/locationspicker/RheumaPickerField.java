/*
 * A LocationsField that passes its initial value through and is drawn by RheumaPickerControl.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

/**
 * Form row showing how many joints are picked; a tap opens the body map (HomoDotsActivity).
 */
public class RheumaPickerField extends LocationsField {

    public RheumaPickerField(String name, String value) {
        super(name, value);
        controlClass = "com.elbetec.praxis_app.lzd.rheuma.locationspicker.RheumaPickerControl";
    }
}
