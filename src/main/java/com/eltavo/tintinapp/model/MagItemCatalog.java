package com.eltavo.tintinapp.model;

/**
 * One row of the ecmcatalogs table: a sales catalog with its backend id, name, sort order and code.
 */
public class MagItemCatalog {
    private static final String TAG = MagItemCatalog.class.getSimpleName();
    private int cid;
    private String name;
    private int ord;
    private String ccode;

    public MagItemCatalog() {
    }

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrd() {
        return ord;
    }

    public void setOrd(int ord) {
        this.ord = ord;
    }

    public String getCcode() {
        return ccode;
    }

    public void setCcode(String ccode) {
        this.ccode = ccode;
    }
}
