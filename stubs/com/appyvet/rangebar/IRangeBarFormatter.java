package com.appyvet.rangebar;

/** Stand-in for materialrangebar's pin label formatter (the library is not served here). */
public interface IRangeBarFormatter {
    String format(String value);
}
