/*
 * Carries a catalog entry made of an id, a name and an ordering number, and makes it Parcelable so
 * it can travel in an Intent or Bundle. writeToParcel and the Parcel constructor share one field
 * sequence, which CREATOR relies on when it rebuilds objects.
 */
package com.eltavo.tintinapp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SalesCatalog implements Parcelable {
    private int cid;

    private String name;
    private int order;

    public SalesCatalog() {
    }

    public SalesCatalog(int cid, String name, int order) {
        this.cid = cid;
        this.name = name;
        this.order = order;
    }

    /**
     * The read sequence cid, name, order must mirror writeToParcel. A new field needs the same
     * position on both sides, or every later read shifts and returns the wrong value.
     */
    protected SalesCatalog(Parcel in) {
        cid = in.readInt();
        name = in.readString();
        order = in.readInt();
    }

    public static final Creator<SalesCatalog> CREATOR = new Creator<SalesCatalog>() {
        @Override
        public SalesCatalog createFromParcel(Parcel parcel) {
            return new SalesCatalog(parcel);
        }

        @Override
        public SalesCatalog[] newArray(int i) {
            return new SalesCatalog[i];
        }
    };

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

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(cid);
        parcel.writeString(name);
        parcel.writeInt(order);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "SalesCatalog{" +
                "cid=" + cid +
                ", name='" + name + '\'' +
                ", order=" + order +
                '}';
    }
}
