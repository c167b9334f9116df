/*
 * Stores an author's ID, name, year and like count as strings plus a liked flag, each copied
 * unchanged from the constructor.
 */
package com.valtevik.quotes.ListItems;

public class FavoriteAuthorsListItem {

    public String authorID;
    public String name;
    public String year;
    /**
     * Kept as a String, so counting or comparing it numerically needs parsing first.
     */
    public String likeCount;
    public boolean isLiked;

    public FavoriteAuthorsListItem(String authorID, String _name, String _year, String _likeCount, boolean _isLiked) {
        this.authorID = authorID;
        this.name= _name;
        this.year = _year;
        this.likeCount = _likeCount;
        this.isLiked = _isLiked;
    }
}
