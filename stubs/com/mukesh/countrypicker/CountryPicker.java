package com.mukesh.countrypicker;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.mukesh.countrypicker.listeners.OnCountryPickerListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the country picker of com.mukesh:country-picker (not on Maven Central): a plain
 * list dialog of the ISO countries by their German names; a tap hands the country to the
 * listener. Only the members the app calls.
 */
public class CountryPicker {
    private OnCountryPickerListener listener;

    private CountryPicker() {
    }

    public static List<Country> getAllCountries() {
        List<Country> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new Country(code, new Locale("", code).getDisplayCountry(Locale.GERMAN)));
        }
        countries.sort((a, b) -> a.getName().compareTo(b.getName()));
        return countries;
    }

    public void showDialog(AppCompatActivity activity) {
        final List<Country> countries = getAllCountries();
        String[] names = new String[countries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = countries.get(i).getName();
        }
        // A plain item list without flags or a search box, both of which the real picker shows.
        new AlertDialog.Builder(activity)
                .setItems(names, (d, which) -> {
                    if (listener != null) {
                        listener.onSelectCountry(countries.get(which));
                    }
                })
                .show();
    }

    public static class Builder {
        private Context context;
        private OnCountryPickerListener listener;

        public Builder with(Context context) {
            this.context = context;
            return this;
        }

        public Builder listener(OnCountryPickerListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The context from with is dropped here.
         */
        public CountryPicker build() {
            CountryPicker picker = new CountryPicker();
            picker.listener = listener;
            return picker;
        }
    }
}
