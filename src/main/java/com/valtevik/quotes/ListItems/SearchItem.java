/*
 * Holds a name, poem ID and quote for one entry. The constructor sets those three, and year stays
 * null until a caller assigns it.
 */
package com.valtevik.quotes.ListItems;

public class SearchItem {

    public String name;
    public String poemID;
    public String quote;
    public String year;

    public SearchItem(String _name, String poemID, String _quote) {
        this.name= _name;
        this.poemID = poemID;
        this.quote = _quote;
    }
}
