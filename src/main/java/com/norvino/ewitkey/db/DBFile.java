/*
 * Plain holder of one file's values, with a getter and setter per field and no logic; values are
 * whatever the caller stores. The is* fields are int, not boolean, so callers compare them to
 * numbers rather than test them as true or false.
 */
package com.norvino.ewitkey.db;

/**
 * A shared file as the file-share lists and the detail screen read it from the site.
 */
public class DBFile {
    /**
     * The int fields read 0 until set, since an int has no null; an absent value and an explicit 0
     * look the same.
     */
    private int id;
    private String title;
    /**
     * Text, not a number, so it is shown as given and can't be compared or summed directly.
     */
    private String size;
    /**
     * price is text while priceAct is an int; they are separate fields and nothing here keeps them
     * in agreement.
     */
    private String price;
    private String icon;
    private String priceUnit;
    private String txtDown;
    private int isDowned;
    private String url;
    private int isBuyed;
    private String ext;
    private int isFree;
    private int priceAct;
    private int isView;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getPriceUnit() {
        return priceUnit;
    }

    public void setPriceUnit(String priceUnit) {
        this.priceUnit = priceUnit;
    }

    public String getTxtDown() {
        return txtDown;
    }

    public void setTxtDown(String txtDown) {
        this.txtDown = txtDown;
    }

    public void setIsDowned(int isDowned) {
        this.isDowned = isDowned;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getIsBuyed() {
        return isBuyed;
    }

    public void setIsBuyed(int isBuyed) {
        this.isBuyed = isBuyed;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public int getIsFree() {
        return isFree;
    }

    public void setIsFree(int isFree) {
        this.isFree = isFree;
    }

    public int getPriceAct() {
        return priceAct;
    }

    public void setPriceAct(int priceAct) {
        this.priceAct = priceAct;
    }

    public int getIsView() {
        return isView;
    }

    public void setIsView(int isView) {
        this.isView = isView;
    }
}
