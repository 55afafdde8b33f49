/*
 * Describes one event link entry and makes it Parcelable. An entry has a name, an enabled flag, an
 * integer order, icon and action addresses, and two date strings. The Parcel constructor must read
 * the fields in the same order, and with the same types, that writeToParcel writes them.
 */
package com.eltavo.tintinapp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class EventUrlForm implements Parcelable {
    private String name;
    /**
     * The accessors are isEnabled and setEnabled, following JavaBean naming for booleans.
     */
    private boolean isEnabled;
    private int order;
    private String iconurl;
    private String actionurl;
    private String rundate;
    private String deadline;

    public EventUrlForm(String name, boolean isEnabled, int order, String iconurl, String actionurl, String rundate, String deadline) {
        this.name = name;
        this.isEnabled = isEnabled;
        this.order = order;
        this.iconurl = iconurl;
        this.actionurl = actionurl;
        this.rundate = rundate;
        this.deadline = deadline;
    }

    public EventUrlForm() {
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getIconurl() {
        return iconurl;
    }

    public void setIconurl(String iconurl) {
        this.iconurl = iconurl;
    }

    public String getActionurl() {
        return actionurl;
    }

    public void setActionurl(String actionurl) {
        this.actionurl = actionurl;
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

    /**
     * The flag is read back from a single byte. writeToParcel stores 1 for true and 0 for false,
     * and any non-zero byte reads as true.
     */
    protected EventUrlForm(Parcel in) {
        name = in.readString();
        isEnabled = in.readByte() != 0;
        order = in.readInt();
        iconurl = in.readString();
        actionurl = in.readString();
        rundate = in.readString();
        deadline = in.readString();
    }

    public static final Creator<EventUrlForm> CREATOR = new Creator<EventUrlForm>() {
        @Override
        public EventUrlForm createFromParcel(Parcel in) {
            return new EventUrlForm(in);
        }

        @Override
        public EventUrlForm[] newArray(int size) {
            return new EventUrlForm[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes name, the flag as one byte, order as an int, then the four remaining strings. For
     * example, an enabled form with order 3 puts byte 1 and then int 3 right after the name.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeByte((byte) (isEnabled ? 1 : 0));
        dest.writeInt(order);
        dest.writeString(iconurl);
        dest.writeString(actionurl);
        dest.writeString(rundate);
        dest.writeString(deadline);
    }
}
