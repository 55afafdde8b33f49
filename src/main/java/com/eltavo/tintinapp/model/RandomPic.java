/*
 * Holds one picture entry, with run date and deadline strings, two picture addresses, and an
 * integer range from picfrom to picto, and makes it Parcelable. An entry built with the
 * no-argument constructor reports -1 for id, picfrom and picto until they are set. writeToParcel
 * and the Parcel constructor share one order: an int, four strings, then two ints.
 */
package com.eltavo.tintinapp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RandomPic implements Parcelable {
    /**
     * The -1 initializers only take effect with the no-argument constructor, since the other two
     * constructors overwrite all three ints.
     */
    private int id = -1;
    private String rundate;
    private String deadline;
    private String picurl;
    private String piclurl;
    private int picfrom = -1;
    private int picto = -1;

    public RandomPic(int id, String rundate, String deadline, String picurl, String piclurl, int picfrom, int picto) {
        this.id = id;
        this.rundate = rundate;
        this.deadline = deadline;
        this.picurl = picurl;
        this.piclurl = piclurl;
        this.picfrom = picfrom;
        this.picto = picto;
    }


    public RandomPic() {
    }

    /**
     * Reads the values back in the order writeToParcel wrote them. A written id of 7 and range 2
     * to 5 reappear as id 7, picfrom 2 and picto 5, with the -1 defaults replaced by whatever was
     * written.
     */
    protected RandomPic(Parcel in) {
        id = in.readInt();
        rundate = in.readString();
        deadline = in.readString();
        picurl = in.readString();
        piclurl = in.readString();
        picfrom = in.readInt();
        picto = in.readInt();
    }

    public static final Creator<RandomPic> CREATOR = new Creator<RandomPic>() {
        @Override
        public RandomPic createFromParcel(Parcel in) {
            return new RandomPic(in);
        }

        @Override
        public RandomPic[] newArray(int size) {
            return new RandomPic[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    public String getPiclurl() {
        return piclurl;
    }

    public void setPiclurl(String piclurl) {
        this.piclurl = piclurl;
    }

    public int getPicfrom() {
        return picfrom;
    }

    public void setPicfrom(int picfrom) {
        this.picfrom = picfrom;
    }

    public int getPicto() {
        return picto;
    }

    public void setPicto(int picto) {
        this.picto = picto;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The ints are written as ints even when they still hold -1, so an unset entry round-trips
     * with its -1 values intact.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.rundate);
        dest.writeString(this.deadline);
        dest.writeString(this.picurl);
        dest.writeString(this.piclurl);
        dest.writeInt(this.picfrom);
        dest.writeInt(this.picto);
    }

    @Override
    public String toString() {
        return "RandomPic{" +
                "id=" + id +
                ", rundate=" + rundate +
                ", deadline=" + deadline +
                ", picurl='" + picurl + '\'' +
                ", piclurl='" + piclurl + '\'' +
                ", picfrom=" + picfrom +
                ", picto=" + picto +
                '}';
    }
}
