package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.common.data.Freezable;

import java.util.Locale;

/**
 * Stand-in for a Places prediction (play-services-places is not served here): an address found for
 * the query, split into its first part and the rest; the query's words are styled where they occur.
 */
public class AutocompletePrediction implements Freezable<AutocompletePrediction> {

    private final String placeId;
    private final String fullText;
    private final String query;

    AutocompletePrediction(String placeId, String fullText, String query) {
        this.placeId = placeId;
        this.fullText = fullText;
        this.query = query;
    }

    public String getPlaceId() {
        return placeId;
    }

    public CharSequence getFullText(CharacterStyle matchStyle) {
        return styled(fullText, matchStyle);
    }

    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        // Unlike Places, which takes the primary and secondary parts from the server's structured
        // result, this splits at the first comma: "1 Main St, Springfield" gives "1 Main St" and
        // "Springfield".
        int comma = fullText.indexOf(',');
        return styled(comma < 0 ? fullText : fullText.substring(0, comma), matchStyle);
    }

    public CharSequence getSecondaryText(CharacterStyle matchStyle) {
        int comma = fullText.indexOf(',');
        return styled(comma < 0 ? "" : fullText.substring(comma + 1).trim(), matchStyle);
    }

    private CharSequence styled(String text, CharacterStyle style) {
        if (style == null) return text;
        SpannableString spannable = new SpannableString(text);
        String lower = text.toLowerCase(Locale.ROOT);
        for (String word : query.toLowerCase(Locale.ROOT).split("[\\s,]+")) {
            if (word.isEmpty() || lower.length() != text.length()) continue;
            for (int at = lower.indexOf(word); at >= 0; at = lower.indexOf(word, at + word.length())) {
                spannable.setSpan(CharacterStyle.wrap(style), at, at + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    @Override
    public AutocompletePrediction freeze() {
        // Returns this same object, not a frozen copy.
        return this;
    }

    @Override
    public boolean isDataValid() {
        return true;
    }

    @Override
    public String toString() {
        return fullText;
    }
}
