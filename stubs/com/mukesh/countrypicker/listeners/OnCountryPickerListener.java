package com.mukesh.countrypicker.listeners;

import com.mukesh.countrypicker.Country;

/** Stand-in (see CountryPicker): told the picked country. */
public interface OnCountryPickerListener {
    void onSelectCountry(Country country);
}
