/*
 * Fills the token field's suggestions from the application's country list, matched by name prefix.
 * Every lookup goes through matching, which scans all countries. showSuggestions installs a fresh
 * adapter with the matches, both for onCountryChanged and for the filtering the base field runs as
 * the user types.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.adapters.CountryCodeAdapter;
import app.call.CountryCodes;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.widgets.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.MobileApplication;

/**
 * Country field of the registration form: the suggestions are the countries whose name starts
 * with the typed text (e.g. "ger" offers Germany), a picked country is a chip with its name. Text
 * typed without picking becomes the country of that exact name, or the first one it starts.
 */
public class CountryTextView extends TokenCompleteTextView<CountryCodes.Country> {

    public CountryTextView(Context context) {
        super(context);
    }

    public CountryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountryTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Called after each change of the text: the suggestions follow the text typed after the
     * country chip.
     */
    public void onCountryChanged() {
        CharSequence text = getText();
        // With no cursor the text is read up to its end.
        int end = getSelectionEnd() >= 0 ? getSelectionEnd() : text.length();
        int start = 0;
        // Walks back from the cursor to the nearest comma. E.g. "Germany, fra" with the cursor at
        // the end gives start 8 and " fra", trimmed to "fra".
        for (int i = end - 1; i >= 0; i--) {
            if (text.charAt(i) == ',') {
                start = i + 1;
                break;
            }
        }
        String typed = text.subSequence(start, end).toString().trim();
        int count = showSuggestions(typed);
        // An open list is closed whenever any of these conditions fails, so an emptied or
        // unfocused field never keeps stale suggestions.
        if (count > 0 && typed.length() >= getThreshold() && hasFocus() && getWindowVisibility() == View.VISIBLE) {
            showDropDown();
        } else if (isPopupShowing()) {
            dismissDropDown();
        }
    }

    @Override
    protected void performFiltering(CharSequence text, int start, int end, int keyCode) {
        // Filters here instead of through the adapter's own filter: the matches are computed at
        // once and their count goes to onFilterComplete.
        onFilterComplete(showSuggestions(text.subSequence(start, end).toString().trim()));
    }

    @Override
    protected View getViewForObject(CountryCodes.Country country) {
        return createChip(country.name);
    }

    @Override
    protected CountryCodes.Country defaultObject(String completionText) {
        // An exact name, ignoring case, beats list order: text that is a full name picks that
        // country even when another name starting with it comes first. No match gives null, so the
        // text stays plain.
        List<CountryCodes.Country> matches = matching(completionText);
        for (CountryCodes.Country country : matches) {
            if (country.name.equalsIgnoreCase(completionText)) {
                return country;
            }
        }
        return matches.isEmpty() ? null : matches.get(0);
    }

    @Override
    protected String tokenText(CountryCodes.Country country) {
        return country.name;
    }

    private int showSuggestions(String typed) {
        List<CountryCodes.Country> matches = matching(typed);
        // A new adapter is set on every call, replacing the previous list.
        setAdapter(new CountryCodeAdapter(getContext(), R.layout.listview_row_country_item, matches));
        return matches.size();
    }

    private List<CountryCodes.Country> matching(String typed) {
        ArrayList<CountryCodes.Country> matches = new ArrayList<CountryCodes.Country>();
        if (MobileApplication.instance == null || typed == null || typed.isEmpty()) {
            return matches;
        }
        // Locale.US keeps the case folding the same under every device locale, e.g. "I" still
        // lowers to "i" under a Turkish locale.
        String prefix = typed.toLowerCase(Locale.US);
        for (CountryCodes.Country country : MobileApplication.instance.countryCodes.getCountries()) {
            if (country.name != null && country.name.toLowerCase(Locale.US).startsWith(prefix)) {
                matches.add(country);
            }
        }
        return matches;
    }
}
