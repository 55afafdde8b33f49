/*
 * Holds one coupon record with its dates and an optional nested Ececoupontype, and converts it two
 * ways: to an Android Parcel for passing between components, and to a JSONObject built by toJson.
 * The Parcel constructor and writeToParcel must agree field for field on order and type, and the
 * platform reaches that constructor through CREATOR. Dates cross the Parcel as epoch milliseconds
 * with -1 meaning null, while toJson writes them as text and turns most null fields into empty
 * strings. The nested type is parcelled and serialised through its own writeToParcel and toJson.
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

public class Ececoupon implements Parcelable {
    private static final long serialVersionUID = 1L;
    private String eid;
    private String typeid;
    private String ownerid;
    private String status;
    /**
     * Any of the four Date fields may be null, and both writeToParcel and toJson check for null
     * before reading the time.
     */
    private Date usetime;
    private Date enabletime;
    private Date validtime;
    private Date usevalidtime;
    private String barcode;
    private String note;
    private String reserve1;
    private String reserve2;
    private String shop;
    private Ececoupontype ececoupontype;

    public Ececoupon() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: four strings, four longs, five strings,
     * then the nested parcelable. Changing one side alone shifts every later read.
     */
    protected Ececoupon(Parcel in) {
        eid = in.readString();
        typeid = in.readString();
        ownerid = in.readString();
        status = in.readString();
        // -1 marks a null Date. A null usetime is written as -1L and comes back as null, while a
        // time of 1000 ms comes back as new Date(1000).
        long tmpUsetime = in.readLong();
        usetime = tmpUsetime == -1 ? null : new Date(tmpUsetime);

        long tmpEnabletime = in.readLong();
        enabletime = tmpEnabletime == -1 ? null : new Date(tmpEnabletime);
        long tmpValidtime = in.readLong();
        validtime = tmpValidtime == -1 ? null : new Date(tmpValidtime);
        long tmpUsevalidtime = in.readLong();
        usevalidtime = tmpUsevalidtime == -1 ? null : new Date(tmpUsevalidtime);
        barcode = in.readString();
        note = in.readString();
        reserve1 = in.readString();
        reserve2 = in.readString();
        shop = in.readString();
        // Passing the class loader of Ececoupontype lets the Parcel find that class's CREATOR when
        // it rebuilds the nested object; a null written by writeParcelable reads back as null.
        ececoupontype = in.readParcelable(Ececoupontype.class.getClassLoader());
    }

    /**
     * The platform uses this to rebuild instances and arrays from a Parcel, and the Parcelable
     * contract requires the field to be named CREATOR.
     */
    public static final Creator<Ececoupon> CREATOR = new Creator<Ececoupon>() {
        @Override
        public Ececoupon createFromParcel(Parcel in) {
            return new Ececoupon(in);
        }

        @Override
        public Ececoupon[] newArray(int size) {
            return new Ececoupon[size];
        }
    };

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getTypeid() {
        return typeid;
    }

    public void setTypeid(String typeid) {
        this.typeid = typeid;
    }

    public String getOwnerid() {
        return ownerid;
    }

    public void setOwnerid(String ownerid) {
        this.ownerid = ownerid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getUsetime() {
        return usetime;
    }

    public void setUsetime(Date usetime) {
        this.usetime = usetime;
    }

    public Date getEnabletime() {
        return enabletime;
    }

    public void setEnabletime(Date enabletime) {
        this.enabletime = enabletime;
    }

    public Date getValidtime() {
        return validtime;
    }

    public void setValidtime(Date validtime) {
        this.validtime = validtime;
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

    public Ececoupontype getEcecoupontype() {
        return ececoupontype;
    }

    public void setEcecoupontype(Ececoupontype ececoupontype) {
        this.ececoupontype = ececoupontype;
    }

    public String getShop() {
        return shop;
    }

    public void setShop(String shop) {
        this.shop = shop;
    }

    public Date getUsevalidtime() {
        return usevalidtime;
    }

    public void setUsevalidtime(Date usevalidtime) {
        this.usevalidtime = usevalidtime;
    }

    /**
     * Prints only the flat fields; the nested ececoupontype is left out.
     */
    @Override
    public String toString() {
        return "Ececoupon{" +
                "eid=" + eid +
                ", typeid=" + typeid +
                ", ownerid=" + ownerid +
                ", status=" + status +
                ", usetime=" + usetime +
                ", enabletime=" + enabletime +
                ", validtime=" + validtime +
                ", barcode=" + barcode +
                ", note=" + note +
                ", reserve1=" + reserve1 +
                ", reserve2=" + reserve2 +
                ", usevalidtime=" + usevalidtime +
                ", shop=" + shop +
                '}';
    }

    /**
     * Builds a fresh JSONObject and a new formatter on every call, so no formatter instance is
     * shared between calls.
     */
    public JSONObject toJson() throws JSONException {
        // No time zone is set on the formatter, so times are written in the device's default zone
        // with two-digit month, day, hour, minute and second.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
        JSONObject nObj = new JSONObject();
        // eid and typeid are put unchanged, so a null value leaves that key out of the object
        // instead of writing an empty string.
        nObj.put("eid", this.getEid());
        nObj.put("typeid", this.getTypeid());
        nObj.put("ownerid",  this.getOwnerid() == null ? "" : this.getOwnerid() );
        nObj.put("status", this.getStatus() == null ? "" : this.getStatus());
        nObj.put("usetime", this.getUsetime() == null ? "" : df.format(this.getUsetime()));
        nObj.put("enabletime", this.getEnabletime() == null ? "" : df.format(this.getEnabletime()));
        nObj.put("validtime", this.getValidtime() == null ? "" : df.format(this.getValidtime()));
        nObj.put("usevalidtime", this.getUsevalidtime() == null ? "" : df.format(this.getUsevalidtime()));
        nObj.put("barcode", this.getBarcode() == null ? "" : this.getBarcode());
        nObj.put("note", this.getNote() == null ? "" : this.getNote());
        nObj.put("reserve1", this.getReserve1() == null ? "" : this.getReserve1());
        nObj.put("reserve2", this.getReserve2() == null ? "" : this.getReserve2());
        // A present type is nested as its own toJson object, and a null type becomes an empty
        // string, so readers must accept either a JSON object or "" under this key.
        nObj.put("ececoupontype", this.getEcecoupontype() == null ? "" : this.getEcecoupontype().toJson());
        nObj.put("shop", this.getShop() == null ? "" : this.getShop());
        return nObj;
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eid);
        dest.writeString(typeid);
        dest.writeString(ownerid);
        dest.writeString(status);
        dest.writeLong(usetime != null ? usetime.getTime() : -1L);
        dest.writeLong(enabletime != null ? enabletime.getTime() : -1L);
        dest.writeLong(validtime != null ? validtime.getTime() : -1L);
        dest.writeLong(usevalidtime != null ? usevalidtime.getTime() : -1L);
        dest.writeString(barcode);
        dest.writeString(note);
        dest.writeString(reserve1);
        dest.writeString(reserve2);
        dest.writeString(shop);
        dest.writeParcelable(ececoupontype, flags);
    }
}
