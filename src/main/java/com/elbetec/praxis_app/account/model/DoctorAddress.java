/*
 * A plain holder whose toString joins the parts for display.
 */
package com.elbetec.praxis_app.account.model;

/** One practice address of a doctor. */
public class DoctorAddress {
    public String zip;
    public String city;
    public String street;

    public DoctorAddress(String zip, String city, String street) {
        this.zip = zip;
        this.city = city;
        this.street = street;
    }

    /** The address as printed: street, then zip and city on the next line. */
    @Override
    public String toString() {
        // trim drops the line break when the street is empty: street "", zip "Z", city "C" gives
        // "Z C".
        return (street + "\n" + zip + " " + city).trim();
    }
}
