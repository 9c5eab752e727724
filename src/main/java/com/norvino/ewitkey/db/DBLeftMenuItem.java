/*
 * A menu entry whose name and url are fixed at construction; only tipsNum can change later, and it
 * starts at 0.
 */
package com.norvino.ewitkey.db;

public class DBLeftMenuItem {

    private String name;
    private String url;
    private int tipsNum;

    public DBLeftMenuItem(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getTipsNum() {
        return tipsNum;
    }

    public void setTipsNum(int tipsNum) {
        this.tipsNum = tipsNum;
    }
}
