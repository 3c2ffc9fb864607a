/*
 * Has no setters, so its fields are fixed after construction. Gson uses the no-argument
 * constructor and leaves a field null when its key is missing from the JSON.
 */
package com.elrelin.coloradaptinglivewallpaper.Model;

/**
 * One filter or emoticon item, as listed by the server, the bundled filter list and
 * FilterItemTable. Gson fills it from {"itemId": ..., "title": ...}.
 */
public class FilterItemElement {
    private String itemId;
    private String title;

    public FilterItemElement() { }

    public FilterItemElement(String itemId, String title) {
        this.itemId = itemId;
        this.title = title;
    }

    public String getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }
}
