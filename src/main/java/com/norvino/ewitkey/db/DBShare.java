/*
 * Holds the title, url and desc that BaseActivity's share button reads; the shared text uses title
 * and url only.
 */
package com.norvino.ewitkey.db;

public class DBShare {

    private String title;
    private String url;
    private String desc;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
