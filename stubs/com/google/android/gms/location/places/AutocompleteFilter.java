package com.google.android.gms.location.places;

/**
 * Stand-in for the Places autocomplete filter (play-services-places is not served here); the code
 * passes none, so this one restricts nothing.
 */
public class AutocompleteFilter {
}
