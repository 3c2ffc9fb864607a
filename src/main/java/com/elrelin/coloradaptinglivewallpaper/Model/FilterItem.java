/*
 * Holds one filter record: a type string, registration and expiry dates kept as text, raw JSON
 * text and a FilterItemElement. There is no constructor, so every field is null until its setter
 * runs.
 */
package com.elrelin.coloradaptinglivewallpaper.Model;

public class FilterItem {
    private String type;
    private String regDate;
    private String expireDate;
    /**
     * Nothing here keeps jsonData and element in step; setting one leaves the other as it was.
     */
    private String jsonData;
    private FilterItemElement element;

    public FilterItemElement getElement() {
        return element;
    }

    /**
     * Returned as stored; this class never parses or compares the dates.
     */
    public String getExpireDate() {
        return expireDate;
    }

    public String getJsonData() {
        return jsonData;
    }

    public String getRegDate() {
        return regDate;
    }

    public String getType() {
        return type;
    }

    public void setElement(FilterItemElement element) {
        this.element = element;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    public void setType(String type) {
        this.type = type;
    }
}
