/*
 * Describes one shop location and makes it Parcelable: number, name, coordinates, address, phone,
 * a parking value, transport notes, three yes/no markers, a picture URL and an ordering number.
 * Writing and reading follow the constructor's parameter sequence rather than the field
 * declarations, so isMetro, order, isLtc and picurl come last. Booleans travel as single bytes.
 * There are two text forms: toShopLocFormString gives a short identity-and-location line, and
 * toString gives a fuller dump.
 */
package com.eltavo.tintinapp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ShopLocForm implements Parcelable {
    private String shop_no;

    private String shop_name;
    /**
     * Latitude and longitude are kept as Strings. Any map or distance use must parse them, and a
     * malformed value only fails at that point.
     */
    private String shop_lat;
    private String shop_lng;
    private String shop_addr;
    private String shop_phone;
    private int shop_park;
    private boolean isHiShop;
    private String shop_onBus;
    private String shop_offBus;
    private boolean isMetro;
    private boolean isLtc;
    private String picurl;
    private int order;

    public ShopLocForm() {
    }

    /**
     * The parameter order differs from the field declarations, with order between isMetro and
     * isLtc and picurl last, so positional calls must follow this signature.
     */
    public ShopLocForm(String shop_no, String shop_name, String shop_lat, String shop_lng, String shop_addr, String shop_phone, int shop_park, boolean isHiShop, String shop_onBus, String shop_offBus, boolean isMetro, int order, boolean isLtc, String picurl) {
        this.shop_no = shop_no;
        this.shop_name = shop_name;
        this.shop_lat = shop_lat;
        this.shop_lng = shop_lng;
        this.shop_addr = shop_addr;
        this.shop_phone = shop_phone;
        this.shop_park = shop_park;
        this.isHiShop = isHiShop;
        this.shop_onBus = shop_onBus;
        this.shop_offBus = shop_offBus;
        this.isMetro = isMetro;
        this.order = order;
        this.isLtc = isLtc;
        this.picurl = picurl;

    }

    protected ShopLocForm(Parcel in) {
        shop_no = in.readString();
        shop_name = in.readString();
        shop_lat = in.readString();
        shop_lng = in.readString();
        shop_addr = in.readString();
        shop_phone = in.readString();
        shop_park = in.readInt();
        // Reads one byte per flag to match the writeByte calls; any nonzero byte means true.
        isHiShop = in.readByte() != 0;
        shop_onBus = in.readString();
        shop_offBus = in.readString();
        isMetro = in.readByte() != 0;
        // order is read between isMetro and isLtc to match its write position, not where it is
        // declared.
        order = in.readInt();
        isLtc = in.readByte() != 0;
        picurl = in.readString();
    }

    /**
     * createFromParcel delegates to the Parcel constructor, so the same field sequence applies
     * whenever the platform rebuilds a shop from an Intent or Bundle.
     */
    public static final Creator<ShopLocForm> CREATOR = new Creator<ShopLocForm>() {
        @Override
        public ShopLocForm createFromParcel(Parcel in) {
            return new ShopLocForm(in);
        }

        @Override
        public ShopLocForm[] newArray(int size) {
            return new ShopLocForm[size];
        }
    };

    public String getShop_no() {
        return shop_no;
    }

    public void setShop_no(String shop_no) {
        this.shop_no = shop_no;
    }

    public String getShop_name() {
        return shop_name;
    }

    public void setShop_name(String shop_name) {
        this.shop_name = shop_name;
    }

    public String getShop_lat() {
        return shop_lat;
    }

    public void setShop_lat(String shop_lat) {
        this.shop_lat = shop_lat;
    }

    public String getShop_lng() {
        return shop_lng;
    }

    public void setShop_lng(String shop_lng) {
        this.shop_lng = shop_lng;
    }

    public String getShop_addr() {
        return shop_addr;
    }

    public void setShop_addr(String shop_addr) {
        this.shop_addr = shop_addr;
    }

    public String getShop_phone() {
        return shop_phone;
    }

    public void setShop_phone(String shop_phone) {
        this.shop_phone = shop_phone;
    }

    public int getShop_park() {
        return shop_park;
    }

    public void setShop_park(int shop_park) {
        this.shop_park = shop_park;
    }

    public boolean isHiShop() {
        return isHiShop;
    }

    public void setHiShop(boolean hiShop) {
        isHiShop = hiShop;
    }

    public boolean isMetro() {
        return isMetro;
    }

    public boolean isLtc() {
        return isLtc;
    }

    public void setLtc(boolean ltc) {
        isLtc = ltc;
    }

    public void setMetro(boolean metro) {
        isMetro = metro;
    }

    public String getShop_onBus() {
        return shop_onBus;
    }

    public void setShop_onBus(String shop_onBus) {
        this.shop_onBus = shop_onBus;
    }

    public String getShop_offBus() {
        return shop_offBus;
    }

    public void setShop_offBus(String shop_offBus) {
        this.shop_offBus = shop_offBus;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    /**
     * Gives only the number, name, address, phone and coordinates. It leaves out parking,
     * transport, the flags, the picture and order.
     */
    public String toShopLocFormString() {
        return "SHOP ID: " + shop_no + ", NAME: " + shop_name + ", ADDR: " + shop_addr
                + ", PHONE: " + shop_phone
                + ", LAT: " + shop_lat + ", LNG: " + shop_lng;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(shop_no);
        parcel.writeString(shop_name);
        parcel.writeString(shop_lat);
        parcel.writeString(shop_lng);
        parcel.writeString(shop_addr);
        parcel.writeString(shop_phone);
        parcel.writeInt(shop_park);
        // Each boolean is written as one byte, 1 for true and 0 for false.
        parcel.writeByte((byte) (isHiShop ? 1 : 0));
        parcel.writeString(shop_onBus);
        parcel.writeString(shop_offBus);
        parcel.writeByte((byte) (isMetro ? 1 : 0));
        parcel.writeInt(order);
        parcel.writeByte((byte) (isLtc ? 1 : 0));
        parcel.writeString(picurl);
    }

    /**
     * Lists every field except isLtc and picurl. isMetro and order are printed in quotes even
     * though they are a boolean and an int.
     */
    @Override
    public String toString() {
        return "ShopLocForm{" +
                "shop_no='" + shop_no + '\'' +
                ", shop_name='" + shop_name + '\'' +
                ", shop_lat='" + shop_lat + '\'' +
                ", shop_lng='" + shop_lng + '\'' +
                ", shop_addr='" + shop_addr + '\'' +
                ", shop_phone='" + shop_phone + '\'' +
                ", shop_park=" + shop_park +
                ", isHiShop=" + isHiShop +
                ", shop_onBus='" + shop_onBus + '\'' +
                ", shop_offBus='" + shop_offBus + '\'' +
                ", isMetro='" + isMetro + '\'' +
                ", order='" + order + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
