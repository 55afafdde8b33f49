/*
 * Holds one display item (a title, an int local resource id and two image URL strings) and lets it
 * travel as an Android Parcel. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, and CREATOR hands that constructor to the framework when an instance
 * is rebuilt.
 */
package com.eltavo.tintinapp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DmItemData implements Parcelable {

    private String title;
    private int image_local_rid;
    private String image_URL;
    private String image_ori_URL;

    public DmItemData(String title, int image_local_rid, String image_URL, String image_ori_URL) {
        this.title = title;
        this.image_local_rid = image_local_rid;
        this.image_URL = image_URL;
        this.image_ori_URL = image_ori_URL;
    }

    public DmItemData() {
    }
    /**
     * Reads title, the int id, then the two URLs; this order must match writeToParcel, or later
     * fields are read from the wrong slots.
     */
    protected DmItemData(Parcel in) {
        title = in.readString();
        image_local_rid = in.readInt();
        image_URL = in.readString();
        image_ori_URL = in.readString();
    }

    public String getImageURL() {
        return image_URL;
    }

    public void setImageURL(String image_URL) {
        this.image_URL = image_URL;
    }

    public String getImageOriURL() {
        return image_ori_URL;
    }

    public void setImageOriURL(String image_ori_URL) {
        this.image_ori_URL = image_ori_URL;
    }

    public String getTitle() {
        return title;
    }

    public int getImageLocalRid() {
        return image_local_rid;
    }
    public void setImageLocalRid() {
        this.image_local_rid = image_local_rid;
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the flattened data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is title, image_local_rid, image_URL, image_ori_URL; a null string is
        // written as null and read back as null.
        dest.writeString(title);
        dest.writeInt(image_local_rid);
        dest.writeString(image_URL);
        dest.writeString(image_ori_URL);
    }

    /**
     * The framework finds this field by its name to rebuild instances and typed arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<DmItemData> CREATOR = new Parcelable.Creator<DmItemData>() {
        @Override
        public DmItemData createFromParcel(Parcel in) {
            return new DmItemData(in);
        }

        @Override
        public DmItemData[] newArray(int size) {
            return new DmItemData[size];
        }
    };

}
