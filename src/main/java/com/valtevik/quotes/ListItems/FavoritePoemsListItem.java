/*
 * Describes one poem with its author: poem ID, name and text, author ID and name, a like count as
 * a string, and a liked flag.
 */
package com.valtevik.quotes.ListItems;

public class FavoritePoemsListItem {

    public String poemID;
    public String text;
    public String poemName;
    public String likeCount;
    public String authorID;
    public String authorName;
    public boolean isLiked;

    /**
     * Arguments start with the author ID and name, then poem name before poem ID, which differs
     * from the field order above; all are Strings, so a swap compiles silently.
     */
    public FavoritePoemsListItem(String authorID,
                         String authorName,
                         String poemName,
                         String poemID,
                         String _text,
                         String _likeCount,
                         boolean _isLiked) {
        this.poemID = poemID;
        this.text = _text;
        this.poemName = poemName;
        this.likeCount = _likeCount;
        this.authorID = authorID;
        this.authorName = authorName;
        this.isLiked = _isLiked;
    }
}
