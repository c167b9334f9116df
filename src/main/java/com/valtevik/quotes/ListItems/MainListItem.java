/*
 * Carries one poem entry with its ID, name, text, like count, liked flag and author ID and name,
 * copied unchanged from the constructor.
 */
package com.valtevik.quotes.ListItems;

public class MainListItem {

    public String poemID;
    public String text;
    public String name;
    public String likeCount;
    public String authorID;
    public String authorName;
    public boolean isLiked;

    /**
     * The order here is poem ID, name, text, like count, liked flag, then author. It differs from
     * the favorite-poem item, which puts author fields first.
     */
    public MainListItem(String poemID,
                        String _name,
                        String _text,
                        String _likeCount,
                        boolean _isLiked,
                        String _authorID,
                        String _authorName) {
        this.poemID = poemID;
        this.text = _text;
        this.likeCount = _likeCount;
        this.name = _name;
        this.isLiked = _isLiked;
        this.authorID = _authorID;
        this.authorName = _authorName;
    }
}
