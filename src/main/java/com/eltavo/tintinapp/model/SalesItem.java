/*
 * Holds one sale item: text fields, two prices, an ordering number, a catalog id, a product code
 * and an optional decoded Bitmap, all made Parcelable. The Parcel constructor and writeToParcel
 * walk the same twelve fields in the same sequence. The bitmap travels inside the parcel as a
 * nested Parcelable. toString gives a log view of the text and number fields.
 */
package com.eltavo.tintinapp.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class SalesItem implements Parcelable {

    private String id;

    private String name;
    private String smalliconUrl;
    private String bigiconUrl;
    private String description;
    private String memo;
    /**
     * Image held in memory. Unlike the URL fields, its pixel data is written into the parcel
     * itself, so a large bitmap makes the parcel large.
     */
    private Bitmap bitmap;
    private int price1;
    private int price2;
    private int order;
    private int cid;
    private String prdtcode;

    public SalesItem() {
    }

    /**
     * Leaves cid at 0 and bitmap null; callers set them afterwards with setCid and setBitmap if
     * they need them.
     */
    public SalesItem(String id, int order, String name, String smalliconUrl, String bigiconUrl, String description, String memo, int price1, int price2, String prdtcode) {
        this.id = id;
        this.order = order;
        this.name = name;
        this.smalliconUrl = smalliconUrl;
        this.bigiconUrl = bigiconUrl;
        this.description = description;
        this.memo = memo;
        this.price1 = price1;
        this.price2 = price2;
        this.prdtcode = prdtcode;
    }

    protected SalesItem(Parcel in) {
        id = in.readString();
        name = in.readString();
        smalliconUrl = in.readString();
        bigiconUrl = in.readString();
        description = in.readString();
        memo = in.readString();
        // Reads with Bitmap's class loader so the nested Parcelable type can be resolved. A null
        // bitmap written by writeParcelable comes back as null.
        bitmap = in.readParcelable(Bitmap.class.getClassLoader());
        price1 = in.readInt();
        price2 = in.readInt();
        order = in.readInt();
        cid = in.readInt();
        prdtcode = in.readString();
    }

    public static final Creator<SalesItem> CREATOR = new Creator<SalesItem>() {
        @Override
        public SalesItem createFromParcel(Parcel parcel) {
            return new SalesItem(parcel);
        }

        @Override
        public SalesItem[] newArray(int i) {
            return new SalesItem[i];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSmalliconUrl() {
        return smalliconUrl;
    }

    public void setSmalliconUrl(String smalliconUrl) {
        this.smalliconUrl = smalliconUrl;
    }

    public String getBigiconUrl() {
        return bigiconUrl;
    }

    public void setBigiconUrl(String bigiconUrl) {
        this.bigiconUrl = bigiconUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }


    public int getPrice1() {
        return price1;
    }

    public void setPrice1(int price1) {
        this.price1 = price1;
    }

    public int getPrice2() {
        return price2;
    }

    public void setPrice2(int price2) {
        this.price2 = price2;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public String getPrdtcode() {
        return prdtcode;
    }

    public void setPrdtcode(String prdtcode) {
        this.prdtcode = prdtcode;
    }

    public String getId() {
        return id;
    }

    public void setId(String code) {
        this.id = code;
    }

    /**
     * Leaves out id and bitmap, and prints prdtcode under the label pid.
     */
    @Override
    public String toString() {
        return "SalesItem{" +
                "name='" + name + '\'' +
                ", smalliconUrl='" + smalliconUrl + '\'' +
                ", bigiconUrl='" + bigiconUrl + '\'' +
                ", description='" + description + '\'' +
                ", memo='" + memo + '\'' +
                ", price1=" + price1 +
                ", price2=" + price2 +
                ", order=" + order +
                ", cid=" + cid +
                ", pid=" + prdtcode +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeString(smalliconUrl);
        parcel.writeString(bigiconUrl);
        parcel.writeString(description);
        parcel.writeString(memo);
        // Passes the same flags on to the bitmap. This is position seven of twelve, matching the
        // readParcelable call in the Parcel constructor.
        parcel.writeParcelable(bitmap, i);
        parcel.writeInt(price1);
        parcel.writeInt(price2);
        parcel.writeInt(order);
        parcel.writeInt(cid);
        parcel.writeString(prdtcode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
