/*
 * Describes a coupon type, with names, image links, product fields, an optional start and end Date
 * and an int credit value; Ececoupon carries one inside it. It converts to and from an Android
 * Parcel through the protected constructor and writeToParcel, which the platform reaches via
 * CREATOR. It converts to JSON through toJson, and Ececoupon.toJson nests that result under its
 * "ececoupontype" key. The Parcel format depends on position, so the read and write sides must
 * keep the same field order and types. Null dates travel through the Parcel as -1 and through JSON
 * as empty strings.
 */
package com.eltavo.tintinapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Ececoupontype implements Parcelable {
    private static final long serialVersionUID = 1L;
    private String typeid;
    private String name;
    private String ctype;
    private String description;
    private String smimageurl;
    private String prdtcode;
    private String lgimageurl;
    /**
     * startdt and enddt may be null, and both the Parcel path and the JSON path check before
     * reading the time.
     */
    private Date startdt;
    private Date enddt;
    /**
     * This is a primitive int, so it defaults to 0 when unset and is never null in either the
     * Parcel or the JSON form.
     */
    private int offcredit;
    private String prdtname;
    private String barcode;
    private String note;
    private String reserve1;
    private String reserve2;

    public Ececoupontype() {
    }

    /**
     * Reads seven strings, two longs, one int and five strings, matching writeToParcel. prdtcode
     * comes before lgimageurl here, unlike the key order in toJson, but only the Parcel order has
     * to match.
     */
    protected Ececoupontype(Parcel in) {
        typeid = in.readString();
        name = in.readString();
        ctype = in.readString();
        description = in.readString();
        smimageurl = in.readString();
        prdtcode = in.readString();
        lgimageurl = in.readString();
        long tmpStartdt = in.readLong();
        // A value of -1 means null was written. Any other value, for example 86400000, becomes new
        // Date(86400000).
        startdt = tmpStartdt == -1 ? null : new Date(tmpStartdt);
        long tmpEnddt = in.readLong();
        enddt = tmpEnddt == -1 ? null : new Date(tmpEnddt);
        offcredit = in.readInt();
        prdtname = in.readString();
        barcode = in.readString();
        note = in.readString();
        reserve1 = in.readString();
        reserve2 = in.readString();
    }

    /**
     * Parcel.readParcelable, as called from Ececoupon's Parcel constructor, uses this static
     * CREATOR to build this type.
     */
    public static final Creator<Ececoupontype> CREATOR = new Creator<Ececoupontype>() {
        @Override
        public Ececoupontype createFromParcel(Parcel in) {
            return new Ececoupontype(in);
        }

        @Override
        public Ececoupontype[] newArray(int size) {
            return new Ececoupontype[size];
        }
    };

    public String getTypeid() {
        return typeid;
    }

    public void setTypeid(String typeid) {
        this.typeid = typeid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCtype() {
        return ctype;
    }

    public void setCtype(String ctype) {
        this.ctype = ctype;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSmimageurl() {
        return smimageurl;
    }

    public void setSmimageurl(String smimageurl) {
        this.smimageurl = smimageurl;
    }

    public String getPrdtcode() {
        return prdtcode;
    }

    public void setPrdtcode(String prdtcode) {
        this.prdtcode = prdtcode;
    }

    public String getLgimageurl() {
        return lgimageurl;
    }

    public void setLgimageurl(String lgimageurl) {
        this.lgimageurl = lgimageurl;
    }

    public Date getStartdt() {
        return startdt;
    }

    public void setStartdt(Date startdt) {
        this.startdt = startdt;
    }

    public Date getEnddt() {
        return enddt;
    }

    public void setEnddt(Date enddt) {
        this.enddt = enddt;
    }

    public int getOffcredit() {
        return offcredit;
    }

    public void setOffcredit(int offcredit) {
        this.offcredit = offcredit;
    }

    public String getPrdtname() {
        return prdtname;
    }

    public void setPrdtname(String prdtname) {
        this.prdtname = prdtname;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getReserve1() {
        return reserve1;
    }

    public void setReserve1(String reserve1) {
        this.reserve1 = reserve1;
    }

    public String getReserve2() {
        return reserve2;
    }

    public void setReserve2(String reserve2) {
        this.reserve2 = reserve2;
    }

    @Override
    public String toString() {
        return "Ececoupontype{" +
                "typeid=" + typeid +
                ", name=" + name +
                ", ctype=" + ctype +
                ", description=" + description +
                ", smimageurl=" + smimageurl +
                ", prdtcode=" + prdtcode +
                ", lgimageurl=" + lgimageurl +
                ", startdt=" + startdt +
                ", enddt=" + enddt +
                ", offcredit=" + offcredit +
                ", prdtname=" + prdtname +
                ", barcode=" + barcode +
                ", note=" + note +
                ", reserve1=" + reserve1 +
                ", reserve2=" + reserve2 +
                '}';
    }

    /**
     * Builds a new JSONObject and a new formatter on every call. Dates are written with the
     * pattern "yyyy-MM-dd HH:mm:ss" in the device's default time zone, because none is set.
     */
    public JSONObject toJson() throws JSONException {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
        JSONObject nObj = new JSONObject();
        // typeid is put as it is, so a null typeid drops the key instead of writing "".
        nObj.put("typeid", this.getTypeid());
        nObj.put("name", this.getName() == null ? "" : this.getName());
        nObj.put("ctype", this.getCtype() == null ? "" : this.getCtype());
        nObj.put("description", this.getDescription() == null ? "" : this.getDescription());
        nObj.put("smimageurl", this.getSmimageurl() == null ? "" : this.getSmimageurl());
        nObj.put("lgimageurl", this.getLgimageurl() == null ? "" : this.getLgimageurl());
        nObj.put("prdtcode", this.getPrdtcode() == null ? "" : this.getPrdtcode());
        nObj.put("startdt", this.getStartdt() == null ? "" : df.format(this.getStartdt()));
        nObj.put("enddt", this.getEnddt() == null ? "" : df.format(this.getEnddt()));
        // offcredit is stored as a JSON number, not as text, and 0 is written when it was never
        // set.
        nObj.put("offcredit", this.getOffcredit());
        nObj.put("prdtname", this.getPrdtname() == null ? "" : this.getPrdtname());
        nObj.put("barcode", this.getBarcode() == null ? "" : this.getBarcode());
        nObj.put("note", this.getNote() == null ? "" : this.getNote());
        nObj.put("reserve1", this.getReserve1() == null ? "" : this.getReserve1());
        nObj.put("reserve2", this.getReserve2() == null ? "" : this.getReserve2());
        return nObj;
    }

    /**
     * Returns 0 because the Parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(typeid);
        dest.writeString(name);
        dest.writeString(ctype);
        dest.writeString(description);
        dest.writeString(smimageurl);
        dest.writeString(prdtcode);
        dest.writeString(lgimageurl);
        dest.writeLong(startdt != null ? startdt.getTime() : -1L);
        dest.writeLong(enddt != null ? enddt.getTime() : -1L);
        dest.writeInt(offcredit);
        dest.writeString(prdtname);
        dest.writeString(barcode);
        dest.writeString(note);
        dest.writeString(reserve1);
        dest.writeString(reserve2);
    }
}
