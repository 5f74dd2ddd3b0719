/*
 * Adapter for a country picker whose entries are PhoneLocale values, where a null entry shows a
 * "select your country" prompt. The constructor walks the list once to build two lookups from ISO
 * country code to list position, which getCountryIndex and getNewCountryIndex query. The same row
 * view serves both the closed spinner and its dropdown.
 */
package com.evdavex.smugchat.ui.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LocaleAdapter extends ArrayAdapter<LocaleAdapter.PhoneLocale> {

    public LocaleAdapter(Context c, List<PhoneLocale> objects) {
        super(c, R.layout.country_list_item, R.id.countryListItem_name, objects);

        // Each entry, null included, is recorded in list order. The map value is the map size
        // before the put, so with distinct codes it equals the list position. A repeated code
        // overwrites its key without growing the map, and later values then fall behind the list
        // position.
        for(PhoneLocale l : objects) {
            if (l != null) {
                isoCountryLookup.add(l.isoCountry);
                countryLook.add(isoCountryLookupMap.size());
                isoCountryLookupMap.put(l.isoCountry, isoCountryLookupMap.size());
            } else {
                isoCountryLookup.add(null);
                countryLook.add(isoCountryLookupMap.size());
                isoCountryLookupMap.put(null, isoCountryLookupMap.size());
            }

        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Dropdown rows reuse the same layout and binding as the selected view.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if(v == null) {
            LayoutInflater inflater = (LayoutInflater)
                    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = inflater.inflate(R.layout.country_list_item, parent, false);
        }

        if(v != null) {
            PhoneLocale l = getItem(position);
            TextView codeBox = (TextView)v.findViewById(R.id.countryListItem_code);
            TextView nameBox = (TextView)v.findViewById(R.id.countryListItem_name);
            // The text size is set on every bind, so reused and new views look the same.
            nameBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
            codeBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);

            if(l != null) {
                codeBox.setText("+" + l.phoneCountry);
                nameBox.setText(l.displayCountry);
            }
            else {
                codeBox.setText("");
                nameBox.setText(SmugApplication.getInstance().getResources().getString(R.string.SELECT_YOUR_COUNTRY));
            }
        }

        return v;
    }


    private final HashMap<String, Integer> isoCountryLookupMap = new HashMap<String, Integer>();
    private final ArrayList<String> isoCountryLookup = new ArrayList<String>();
    private final ArrayList<Integer> countryLook = new ArrayList<Integer>();

    /**
     * Tries the code as given, then uppercased in the default locale, so "us" finds "US"; it
     * returns -1 when neither is present. A null code that is not in the map throws on
     * toUpperCase.
     */
    public int getCountryIndex(String country) {
        Locale userLocale = Locale.getDefault();
        return isoCountryLookupMap.containsKey(country)
                ? isoCountryLookupMap.get(country)
                : isoCountryLookupMap.containsKey(country.toUpperCase(userLocale))
                    ? isoCountryLookupMap.get(country.toUpperCase(userLocale))
                    : -1 ;
    }

    public int getNewCountryIndex(String country) {
        Locale userLocale = Locale.getDefault();
        // Uses indexOf, so a repeated code resolves to its first occurrence and returns the value
        // recorded for it in countryLook.
        return isoCountryLookup.contains(country)
                ? countryLook.get(isoCountryLookup.indexOf(country))
                : isoCountryLookup.contains(country.toUpperCase(userLocale))
                ? countryLook.get(isoCountryLookup.indexOf(country.toUpperCase(userLocale)))
                : -1 ;
    }

    // Represents a locale stored in memory
    public static class PhoneLocale implements Comparable<PhoneLocale> {
        public final String isoCountry;
        public final int phoneCountry;
        public final String displayCountry;

        public PhoneLocale(String iso, String display, int phone) {
            isoCountry = iso;
            phoneCountry = phone;
            displayCountry = display;
        }

        @Override
        public int compareTo(PhoneLocale phoneLocale) {
            // A null argument gives 1, which orders this entry after it.
            int result = 1;
            if(phoneLocale != null) {
                // "US" sorts ahead of every other code, and two US entries compare as -1 from
                // either side. Other entries compare by display name, case-sensitively.
                if("US".equals(this.isoCountry))
                    result = -1;
                else if("US".equals(phoneLocale.isoCountry))
                    result = 1;
                else
                    result = this.displayCountry.compareTo(phoneLocale.displayCountry);
            }
            return result;
        }

        @Override
        public String toString() {
            // Example: phone 44 with display "United Kingdom" gives "+44 United Kingdom".
            return String.format("+%s %s", String.valueOf(phoneCountry), displayCountry);
        }
    }
}
