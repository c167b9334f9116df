/*
 * Holds one quote's ID, text, like count as a string, and a liked flag, each taken unchanged from
 * the constructor.
 */
package com.valtevik.quotes.ListItems;

public class QuoteItem {

    public String quoteID;
    public String text;
    public String likeCount;
    public boolean isLiked;

    public QuoteItem(String _quoteID, String _text, String _likeCount, boolean _isLiked) {
        this.quoteID = _quoteID;
        this.text = _text;
        this.likeCount = _likeCount;
        this.isLiked = _isLiked;
    }
}
