/*
 * Plain holder of an id, a name and a url, with no checks; id reads 0 and the strings null until
 * set.
 */
package com.norvino.ewitkey.db;

/**
 * One option of the file-share screens: a type or field link, or an upload category.
 */
public class DBOption {
    private int id;
    private String name;
    private String url;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
