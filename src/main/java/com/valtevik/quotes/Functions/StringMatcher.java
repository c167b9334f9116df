package com.valtevik.quotes.Functions;

public class StringMatcher {

    // does the value start with the keyword (for the list's section index)
    public static boolean match(String value, String keyword) {
        if (value == null || keyword == null) {
            return false;
        }
        return value.toUpperCase().startsWith(keyword.toUpperCase());
    }
}
