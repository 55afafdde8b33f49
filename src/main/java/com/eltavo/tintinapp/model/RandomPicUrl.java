/*
 * Holds one picture entry, made of an index, a link URL, a picture URL and a name, and flattens it
 * into an Android Parcel so it can pass between components. writeToParcel and the Parcel
 * constructor must handle the fields in the same sequence. CREATOR is what the platform calls to
 * rebuild single instances and arrays.
 */
package com.eltavo.tintinapp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RandomPicUrl implements Parcelable{
    private int index;

    private String linkurl;
    private String picname;
    private String picurl;

    public RandomPicUrl() { }

    /**
     * Reads in the same sequence that writeToParcel writes: index, linkurl, picurl, then picname.
     * Here picurl comes before picname, unlike the field declarations. Swapping the order on only
     * one side would put the name into picurl and the URL into picname.
     */
    protected RandomPicUrl(Parcel in) {
        index = in.readInt();
        linkurl = in.readString();
        picurl = in.readString();
        picname = in.readString();
    }

    public static final Creator<RandomPicUrl> CREATOR = new Creator<RandomPicUrl>() {
        @Override
        public RandomPicUrl createFromParcel(Parcel in) {
            return new RandomPicUrl(in);
        }

        @Override
        public RandomPicUrl[] newArray(int size) {
            return new RandomPicUrl[size];
        }
    };

    public static Creator<RandomPicUrl> getCREATOR() {
        return CREATOR;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getLinkurl() {
        return linkurl;
    }

    public void setLinkurl(String linkurl) {
        this.linkurl = linkurl;
    }

    public String getPicname() {
        return picname;
    }

    public void setPicname(String picname) {
        this.picname = picname;
    }

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    @Override
    public String toString() {
        return "RandomPicUrl{" +
                "" +
                ", index=" + index +
                ", linkurl='" + linkurl + '\'' +
                ", picname='" + picname + '\'' +
                ", picurl='" + picurl + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(linkurl);
        dest.writeString(picurl);
        dest.writeString(picname);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
