/*
 * Holds the detailed record for one product (code, name, two prices, texts, picture references,
 * stock, status and advertising fields) and moves it across Android components as a Parcelable.
 * writeToParcel and the Parcel constructor process all twenty-six fields in one fixed sequence,
 * and CREATOR calls that constructor to rebuild objects. Most values are Strings; price1, price2,
 * limpoint and expiremonth are ints, and mediaequip is a nullable Boolean. Every accessor is a
 * plain get or set with no checks, so a field may be null or zero unless the caller set it.
 */
package com.eltavo.tintinapp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SalesItemInfo implements Parcelable {
    private String prdtcode;
    private String prdtname;
    private int price1;
    private int price2;

    private String recommend;
    private String description;
    private String smallpic;
    private String bigpic;

    private String status;
    private String freight;
    private String memo;
    private String heed;
    private int limpoint;
    /**
     * quantity is kept as a String while limpoint is an int, so any arithmetic on quantity needs
     * the caller to parse it first.
     */
    private String quantity;
    private String ups;

    private String barcode;
    private String flag1;
    private String flag2;
    private String vichy;
    private String datetime;

    /**
     * A boxed Boolean rather than boolean, so it has a third state, null. writeValue and readValue
     * carry that null through the parcel intact. Unboxing a null value into a boolean throws
     * NullPointerException.
     */
    private Boolean mediaequip;
    private String mepicture;
    private String mfg;
    private int expiremonth;
    private String adverword;
    private String adverno;

    public SalesItemInfo() {
    }

    /**
     * Each read matches the write at the same position in writeToParcel. The four int reads and
     * the single readValue sit between strings, so adding or dropping a field on only one side
     * misaligns every field after it.
     */
    protected SalesItemInfo(Parcel in) {
        prdtcode = in.readString();
        prdtname = in.readString();
        price1 = in.readInt();
        price2 = in.readInt();
        recommend = in.readString();
        description = in.readString();
        smallpic = in.readString();
        bigpic = in.readString();
        status = in.readString();
        freight = in.readString();
        memo = in.readString();
        heed = in.readString();
        limpoint = in.readInt();
        quantity = in.readString();
        ups = in.readString();
        barcode = in.readString();
        flag1 = in.readString();
        flag2 = in.readString();
        vichy = in.readString();
        datetime = in.readString();
        // readValue returns Object, so the cast is needed. writeValue stored a type tag with the
        // value, which is how null is told apart from true or false.
        mediaequip = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mepicture = in.readString();
        mfg = in.readString();
        expiremonth = in.readInt();
        adverword = in.readString();
        adverno = in.readString();
    }

    /**
     * createFromParcel delegates to the Parcel constructor for each object. newArray only
     * allocates an empty array of the requested size, leaving the slots null.
     */
    public static final Creator<SalesItemInfo> CREATOR = new Creator<SalesItemInfo>() {
        @Override
        public SalesItemInfo createFromParcel(Parcel in) {
            return new SalesItemInfo(in);
        }

        @Override
        public SalesItemInfo[] newArray(int size) {
            return new SalesItemInfo[size];
        }
    };

    public String getPrdtcode() {
        return prdtcode;
    }

    public void setPrdtcode(String prdtcode) {
        this.prdtcode = prdtcode;
    }

    public String getPrdtname() {
        return prdtname;
    }

    public void setPrdtname(String prdtname) {
        this.prdtname = prdtname;
    }

    public int getPrice1() {
        return price1;
    }

    public void setPrice1(int price1) {
        this.price1 = price1;
    }

    public int getPrice2() {
        return price2;
    }

    public void setPrice2(int price2) {
        this.price2 = price2;
    }

    public String getRecommend() {
        return recommend;
    }

    public void setRecommend(String recommend) {
        this.recommend = recommend;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSmallpic() {
        return smallpic;
    }

    public void setSmallpic(String smallpic) {
        this.smallpic = smallpic;
    }

    public String getBigpic() {
        return bigpic;
    }

    public void setBigpic(String bigpic) {
        this.bigpic = bigpic;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFreight() {
        return freight;
    }

    public void setFreight(String freight) {
        this.freight = freight;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getHeed() {
        return heed;
    }

    public void setHeed(String heed) {
        this.heed = heed;
    }

    public int getLimpoint() {
        return limpoint;
    }

    public void setLimpoint(int limpoint) {
        this.limpoint = limpoint;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getUps() {
        return ups;
    }

    public void setUps(String ups) {
        this.ups = ups;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getFlag1() {
        return flag1;
    }

    public void setFlag1(String flag1) {
        this.flag1 = flag1;
    }

    public String getFlag2() {
        return flag2;
    }

    public void setFlag2(String flag2) {
        this.flag2 = flag2;
    }

    public String getVichy() {
        return vichy;
    }

    public void setVichy(String vichy) {
        this.vichy = vichy;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    /**
     * Returns null when no value was set or when the parceled value was null.
     */
    public Boolean getMediaequip() {
        return mediaequip;
    }

    public void setMediaequip(Boolean mediaequip) {
        this.mediaequip = mediaequip;
    }

    public String getMepicture() {
        return mepicture;
    }

    public void setMepicture(String mepicture) {
        this.mepicture = mepicture;
    }

    public String getMfg() {
        return mfg;
    }

    public void setMfg(String mfg) {
        this.mfg = mfg;
    }

    public int getExpiremonth() {
        return expiremonth;
    }

    public void setExpiremonth(int expiremonth) {
        this.expiremonth = expiremonth;
    }

    public String getAdverword() {
        return adverword;
    }

    public void setAdverword(String adverword) {
        this.adverword = adverword;
    }

    public String getAdverno() {
        return adverno;
    }

    public void setAdverno(String adverno) {
        this.adverno = adverno;
    }

    /**
     * mediaequip is printed in quotes like the string fields, so an unset value shows as 'null'.
     */
    @Override
    public String toString() {
        return "SalesItemInfo{" +
                "prdtcode='" + prdtcode + '\'' +
                ", prdtname='" + prdtname + '\'' +
                ", price1=" + price1 +
                ", price2=" + price2 +
                ", recommend='" + recommend + '\'' +
                ", description='" + description + '\'' +
                ", smallpic='" + smallpic + '\'' +
                ", bigpic='" + bigpic + '\'' +
                ", status='" + status + '\'' +
                ", freight='" + freight + '\'' +
                ", memo='" + memo + '\'' +
                ", heed='" + heed + '\'' +
                ", limpoint=" + limpoint +
                ", quantity='" + quantity + '\'' +
                ", ups='" + ups + '\'' +
                ", barcode='" + barcode + '\'' +
                ", flag1='" + flag1 + '\'' +
                ", flag2='" + flag2 + '\'' +
                ", vichy='" + vichy + '\'' +
                ", datetime='" + datetime + '\'' +
                ", mediaequip='" + mediaequip + '\'' +
                ", mepicture='" + mepicture + '\'' +
                ", mfg='" + mfg + '\'' +
                ", expiremonth=" + expiremonth +
                ", adverword='" + adverword + '\'' +
                ", adverno='" + adverno + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(prdtcode);
        dest.writeString(prdtname);
        dest.writeInt(price1);
        dest.writeInt(price2);
        dest.writeString(recommend);
        dest.writeString(description);
        dest.writeString(smallpic);
        dest.writeString(bigpic);
        dest.writeString(status);
        dest.writeString(freight);
        dest.writeString(memo);
        dest.writeString(heed);
        dest.writeInt(limpoint);
        dest.writeString(quantity);
        dest.writeString(ups);
        dest.writeString(barcode);
        dest.writeString(flag1);
        dest.writeString(flag2);
        dest.writeString(vichy);
        dest.writeString(datetime);
        // Uses writeValue rather than writeInt or writeByte because the Boolean may be null.
        dest.writeValue(mediaequip);
        dest.writeString(mepicture);
        dest.writeString(mfg);
        dest.writeInt(expiremonth);
        dest.writeString(adverword);
        dest.writeString(adverno);
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
