/*
 * Carries one record made of a theme string, two int bounds (dm_from, dm_to), two URL strings and
 * two date strings, with a getter and setter for each and Parcelable support. Dates stay as plain
 * strings, so no parsing or format check happens in this class. The Parcel constructor and
 * writeToParcel must list the seven fields in the same order: theme, dm_from, dm_to, dmurl,
 * dm_small_url, rundate, deadline.
 */
package com.eltavo.tintinapp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DmUrlForm implements Parcelable {

    private String theme;
    private int dm_from;
    private int dm_to;
    private String dmurl;
    private String dm_small_url;
    private String rundate;
    private String deadline;

    public DmUrlForm() {
    }

    public DmUrlForm(String theme, int dm_from, int dm_to, String dmurl, String dm_small_url, String rundate, String deadline) {
        this.theme = theme;
        this.dm_from = dm_from;
        this.dm_to = dm_to;
        this.dmurl = dmurl;
        this.dm_small_url = dm_small_url;
        this.rundate = rundate;
        this.deadline = deadline;
    }

    /**
     * Restores fields in write order; the two ints sit between theme and dmurl, so moving either
     * read shifts every string that follows it.
     */
    protected DmUrlForm(Parcel in) {
        theme = in.readString();
        dm_from = in.readInt();
        dm_to = in.readInt();
        dmurl = in.readString();
        dm_small_url = in.readString();
        rundate = in.readString();
        deadline = in.readString();
    }

    /**
     * Looked up by name by the Android framework when unparceling; newArray sizes arrays for typed
     * array reads.
     */
    public static final Creator<DmUrlForm> CREATOR = new Creator<DmUrlForm>() {
        @Override
        public DmUrlForm createFromParcel(Parcel in) {
            return new DmUrlForm(in);
        }

        @Override
        public DmUrlForm[] newArray(int size) {
            return new DmUrlForm[size];
        }
    };

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public int getDm_from() {
        return dm_from;
    }

    public void setDm_from(int dm_from) {
        this.dm_from = dm_from;
    }

    public int getDm_to() {
        return dm_to;
    }

    public void setDm_to(int dm_to) {
        this.dm_to = dm_to;
    }

    public String getDmurl() {
        return dmurl;
    }

    public void setDmurl(String dmurl) {
        this.dmurl = dmurl;
    }

    public String getDm_small_url() {
        return dm_small_url;
    }

    public void setDm_small_url(String dm_small_url) {
        this.dm_small_url = dm_small_url;
    }

    public String getRundate() {
        return rundate;
    }

    public void setRundate(String rundate) {
        this.rundate = rundate;
    }

    public String getDeadline() {
        return deadline;
    }

    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }

    @Override
    public String toString() {
        // rundate and deadline are printed without quotes, unlike the other strings, and any null
        // field prints as the text null.
        return "DmUrlForm{" +
                "theme='" + theme + '\'' +
                ", dm_from=" + dm_from +
                ", dm_to=" + dm_to +
                ", dmurl='" + dmurl + '\'' +
                ", dm_small_url='" + dm_small_url + '\'' +
                ", rundate=" + rundate +
                ", deadline=" + deadline +
                '}';
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the flattened data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Kept in lockstep with the Parcel constructor above; a new field must be added at the
        // same position in both.
        dest.writeString(theme);
        dest.writeInt(dm_from);
        dest.writeInt(dm_to);
        dest.writeString(dmurl);
        dest.writeString(dm_small_url);
        dest.writeString(rundate);
        dest.writeString(deadline);
    }
}
