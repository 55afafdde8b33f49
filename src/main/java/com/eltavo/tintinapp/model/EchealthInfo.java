/*
 * Holds one record of text, integer and date fields as a mutable bean that can pass between
 * Android components as a Parcelable and can be turned into a JSONObject. The Parcel constructor
 * and writeToParcel must read and write the same fields in the same order with the same types. The
 * three Date fields cross the parcel as epoch milliseconds, with -1 standing for null. toJson
 * turns every nullable String and Date except hid into an empty string, so apart from hid the
 * output always has the same set of keys.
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

public class EchealthInfo implements Parcelable {

    private String hid;
    private String name;
    private String description;
    private int price_o;
    private int price_d;
    private int point;
    private int bonus;
    private String smimageurl;
    private String lgimageurl;
    private String noteimageurl;
    private String ctype;
    /**
     * Any of the three Date fields may be null, and that state survives both the parcel form and
     * the JSON form.
     */
    private Date startdt;
    private Date enddt;
    private String note;
    private Date updatedt;
    private String reserve ;

    public EchealthInfo() {
    }

    public String getHid() {
        return hid;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPrice_o() {
        return price_o;
    }

    public void setPrice_o(int price_o) {
        this.price_o = price_o;
    }

    public int getPrice_d() {
        return price_d;
    }

    public void setPrice_d(int price_d) {
        this.price_d = price_d;
    }

    public String getNoteimageurl() {
        return noteimageurl;
    }

    public void setNoteimageurl(String noteimageurl) {
        this.noteimageurl = noteimageurl;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public int getBonus() {
        return bonus;
    }

    public void setBonus(int bonus) {
        this.bonus = bonus;
    }

    public String getSmimageurl() {
        return smimageurl;
    }

    public void setSmimageurl(String smimageurl) {
        this.smimageurl = smimageurl;
    }

    public String getLgimageurl() {
        return lgimageurl;
    }

    public void setLgimageurl(String lgimageurl) {
        this.lgimageurl = lgimageurl;
    }

    public String getCtype() {
        return ctype;
    }

    public void setCtype(String ctype) {
        this.ctype = ctype;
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

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Date getUpdatedt() {
        return updatedt;
    }

    public void setUpdatedt(Date updatedt) {
        this.updatedt = updatedt;
    }

    public String getReserve() {
        return reserve;
    }

    public void setReserve(String reserve) {
        this.reserve = reserve;
    }

    @Override
    public String toString() {
        return "EcHealthCash{" +
                "hid=" + hid +
                ", name=" + name +
                ", description=" + description +
                ", price_o=" + price_o +
                ", price_d=" + price_d +
                ", point=" + point +
                ", bonus=" + bonus +
                ", smimageurl=" + smimageurl +
                ", lgimageurl=" + lgimageurl +
                ", noteimageurl=" + noteimageurl +
                ", ctype=" + ctype +
                ", startdt=" + startdt +
                ", enddt=" + enddt +
                ", note=" + note +
                ", updatedt=" + updatedt +
                ", reserve=" + reserve +
                "}";
    }

    /**
     * Rebuilds an instance from a Parcel filled by writeToParcel, reading the date longs exactly
     * where they were written between the strings. A change to field order here must also be made
     * in writeToParcel, or every later field is read from the wrong slot.
     */
    protected EchealthInfo(Parcel in) {
        hid = in.readString();
        name = in.readString();
        description = in.readString();
        price_o = in.readInt();
        price_d = in.readInt();
        point = in.readInt();
        bonus = in.readInt();
        smimageurl = in.readString();
        lgimageurl = in.readString();
        noteimageurl = in.readString();
        ctype = in.readString();
        // The value -1 means a null Date. Any other long becomes a Date that many milliseconds
        // after the epoch, so 0 gives the epoch itself.
        long tmpStartdt = in.readLong();
        startdt = tmpStartdt == -1 ? null : new Date(tmpStartdt);
        long tmpEnddt = in.readLong();
        enddt = tmpEnddt == -1 ? null : new Date(tmpEnddt);
        note = in.readString();
        long tmpUpdatedt = in.readLong();
        updatedt = tmpUpdatedt == -1 ? null : new Date(tmpUpdatedt);
        reserve = in.readString();
    }

    /**
     * Builds a new JSONObject and a new SimpleDateFormat on each call, so results of separate
     * calls share nothing. Dates use a four-digit year, a two-digit month and day, and a 24-hour
     * time to the second, in the default time zone.
     */
    public JSONObject toJson() throws JSONException {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

        JSONObject json = new JSONObject();
        // Unlike the other String fields, hid is passed as is. With Android's JSONObject a null
        // value removes the key, so a null hid leaves no "hid" entry.
        json.put("hid",getHid());
        json.put("name",getName()==null?"":getName());
        json.put("description",getDescription()==null?"":getDescription());
        // Int fields are always present and default to 0 if never set.
        json.put("price_o",getPrice_o());
        json.put("price_d",getPrice_d());
        json.put("point",getPoint());
        json.put("bonus",getBonus());
        json.put("smimageurl",getSmimageurl()==null?"":getSmimageurl());
        json.put("lgimageurl",getLgimageurl()==null?"":getLgimageurl());
        json.put("noteimageurl",getNoteimageurl()==null?"":getNoteimageurl());
        json.put("ctype",getCtype()==null?"":getCtype());
        // A null date gives an empty string, so consumers see "" rather than a missing key.
        json.put("startdt",getStartdt()==null?"":df.format(getStartdt()));
        json.put("enddt",getEnddt()==null?"":df.format(getEnddt()));
        json.put("note",getNote()==null?"":getNote());
        json.put("updatedt",getUpdatedt()==null?"":df.format(getUpdatedt()));
        json.put("reserve",getReserve()==null?"":getReserve());
        return json;
    }

    @Override
    public int describeContents() {
        // Zero tells the framework that the flattened form carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hid);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeInt(price_o);
        dest.writeInt(price_d);
        dest.writeInt(point);
        dest.writeInt(bonus);
        dest.writeString(smimageurl);
        dest.writeString(lgimageurl);
        dest.writeString(noteimageurl);
        dest.writeString(ctype);
        // A null date is written as -1L so the reader can restore null; the constructor checks for
        // exactly this value.
        dest.writeLong(startdt != null ? startdt.getTime() : -1L);
        dest.writeLong(enddt != null ? enddt.getTime() : -1L);
        dest.writeString(note);
        dest.writeLong(updatedt != null ? updatedt.getTime() : -1L);
        dest.writeString(reserve);
    }

    /**
     * The framework looks up this public static field by name to rebuild instances. newArray only
     * allocates, so every slot starts as null.
     */
    public static final Creator<EchealthInfo> CREATOR = new Creator<EchealthInfo>() {
        @Override
        public EchealthInfo createFromParcel(Parcel in) {
            return new EchealthInfo(in);
        }

        @Override
        public EchealthInfo[] newArray(int size) {
            return new EchealthInfo[size];
        }
    };
}
