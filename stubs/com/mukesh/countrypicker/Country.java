package com.mukesh.countrypicker;

/** Stand-in (see CountryPicker): a country by its ISO code and display name. */
public class Country {
    private final String code;
    private final String name;

    public Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
