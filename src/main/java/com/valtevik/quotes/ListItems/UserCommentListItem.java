/*
 * Links a comment to a poem, an author ID and a name, all stored as strings.
 */
package com.valtevik.quotes.ListItems;

public class UserCommentListItem {

    public String PoemID;
    public String AuthorID;
    public String Name;
    public String Comment;

    /**
     * Arguments go poem ID, comment, name, then author ID, not the field order above; being all
     * Strings, a mix-up compiles without warning.
     */
    public UserCommentListItem(String _PoemID,
                               String _Comment,
                          String _Name,
                          String _AuthorID) {
        this.PoemID = _PoemID;
        this.Comment = _Comment;
        this.Name = _Name;
        this.AuthorID = _AuthorID;
    }
}
