/*
 * Pairs an ID and a name with a recorded time, kept as strings.
 */
package com.valtevik.quotes.ListItems;

public class RecordsListsItem {

    public String ID;
    public String name;
    public String recordDTime;

    public RecordsListsItem(String _ID, String _name, String _recordTime) {
        this.ID = _ID;
        this.name = _name;
        // The _recordTime argument lands in the field recordDTime.
        this.recordDTime = _recordTime;
    }
}
