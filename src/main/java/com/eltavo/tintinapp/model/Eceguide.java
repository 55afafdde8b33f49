/*
 * Holds one guide entry, with an int id, text fields, image links and an optional start and end
 * Date, and passes it between Android components as a Parcel. An object is built either with the
 * no-argument constructor and setters or with the full constructor. It is rebuilt from a Parcel
 * through CREATOR and the protected constructor. Unlike the coupon models, it has no JSON
 * conversion, and its Parcel read and write sides must list the same fields in the same order,
 * with -1 standing for a null Date.
 */
package com.eltavo.tintinapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Eceguide implements Parcelable {

    private int id;
    private String rtype;
    private String title;
    private String brief;
    private String ebody;
    private String smimgurl;
    private String bgimgurl;
    private Date startdt;
    private Date enddt;
    private String note;
    private String infoweb;
    private String islink;

    public Eceguide() {
    }

    /**
     * Takes all twelve fields in declaration order and stores them without checks, so nulls pass
     * straight through.
     */
    public Eceguide(int id, String rtype, String title, String brief, String ebody, String smimgurl, String bgimgurl, Date startdt, Date enddt, String note, String infoweb, String islink) {
        this.id = id;
        this.rtype = rtype;
        this.title = title;
        this.brief = brief;
        this.ebody = ebody;
        this.smimgurl = smimgurl;
        this.bgimgurl = bgimgurl;
        this.startdt = startdt;
        this.enddt = enddt;
        this.note = note;
        this.infoweb = infoweb;
        this.islink = islink;
    }

    /**
     * Reads one int, six strings, two longs and three strings, the order writeToParcel uses.
     * Changing one side alone misreads every later field.
     */
    protected Eceguide(Parcel in) {
        id = in.readInt();
        rtype = in.readString();
        title = in.readString();
        brief = in.readString();
        ebody = in.readString();
        smimgurl = in.readString();
        bgimgurl = in.readString();
        long tmpStartdt = in.readLong();
        // A stored -1 comes back as null; any other long is the Date's epoch milliseconds.
        startdt = tmpStartdt == -1 ? null : new Date(tmpStartdt);
        long tmpEnddt = in.readLong();
        enddt = tmpEnddt == -1 ? null : new Date(tmpEnddt);
        note = in.readString();
        infoweb = in.readString();
        islink = in.readString();
    }

    public static final Creator<Eceguide> CREATOR = new Creator<Eceguide>() {
        @Override
        public Eceguide createFromParcel(Parcel in) {
            return new Eceguide(in);
        }

        @Override
        public Eceguide[] newArray(int size) {
            return new Eceguide[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRtype() {
        return rtype;
    }

    public void setRtype(String rtype) {
        this.rtype = rtype;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public String getEbody() {
        return ebody;
    }

    public void setEbody(String ebody) {
        this.ebody = ebody;
    }

    public String getSmimgurl() {
        return smimgurl;
    }

    public void setSmimgurl(String smimgurl) {
        this.smimgurl = smimgurl;
    }

    public String getBgimgurl() {
        return bgimgurl;
    }

    public void setBgimgurl(String bgimgurl) {
        this.bgimgurl = bgimgurl;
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

    public String getInfoweb() {
        return infoweb;
    }

    public void setInfoweb(String infoweb) {
        this.infoweb = infoweb;
    }

    public String getIslink() {
        return islink;
    }

    public void setIslink(String islink) {
        this.islink = islink;
    }

    /**
     * Wraps string fields in quotes and prints dates with Date.toString, so a null string shows as
     * 'null' inside quotes.
     */
    @Override
    public String toString() {
        return "Eceguide{" +
                "id=" + id +
                ", rtype='" + rtype + '\'' +
                ", title='" + title + '\'' +
                ", brief='" + brief + '\'' +
                ", ebody='" + ebody + '\'' +
                ", smimgurl='" + smimgurl + '\'' +
                ", bgimgurl='" + bgimgurl + '\'' +
                ", startdt=" + startdt +
                ", enddt=" + enddt +
                ", note='" + note + '\'' +
                ", infoweb='" + infoweb + '\'' +
                ", islink='" + islink + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(rtype);
        dest.writeString(title);
        dest.writeString(brief);
        dest.writeString(ebody);
        dest.writeString(smimgurl);
        dest.writeString(bgimgurl);
        dest.writeLong(startdt != null ? startdt.getTime() : -1L);
        dest.writeLong(enddt != null ? enddt.getTime() : -1L);
        dest.writeString(note);
        dest.writeString(infoweb);
        dest.writeString(islink);
    }
}
