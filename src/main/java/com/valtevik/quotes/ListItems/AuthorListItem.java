/*
 * Holds an author's ID and name, stored exactly as given.
 */
package com.valtevik.quotes.ListItems;

public class AuthorListItem {

    public String ID;
    public String name;

    public AuthorListItem(String _ID, String _name) {
        this.ID = _ID;
        this.name = _name;
    }
}
