/*
 * Bundles one comment's details as plain strings: its ID, time, text, author, device, poem, user
 * name, image URL and Firebase ID. Every field is public and mutable, so list code reads and
 * changes them directly.
 */
package com.valtevik.quotes.ListItems;

public class CommentListItem {

    public String ID;
    public String dateTime;
    public String comment;
    public String author;
    public String devID;
    public String poemID;
    public String username;
    public String imageURL;
    public String userID;
    public String firebaseID;

    /**
     * All nine parameters are Strings, so swapping two (for example _username and _imageURL) still
     * compiles; arguments must follow this declared order.
     */
    public CommentListItem(String _ID,
                           String _dateTime,
                          String _comment,
                          String _author,
                          String _devID,
                          String _poemID,
                          String _username,
                          String _imageURL,
                          String _firebaseID) {
        this.ID = _ID;
        this.dateTime = _dateTime;
        this.comment = _comment;
        this.author = _author;
        this.devID = _devID;
        this.poemID = _poemID;
        this.username = _username;
        this.imageURL = _imageURL;
        this.firebaseID = _firebaseID;

    }
}
