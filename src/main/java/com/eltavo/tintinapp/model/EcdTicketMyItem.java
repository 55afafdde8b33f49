/*
 * Describes one ticket held by a member: the owner (mberno), the product (prdtcode, itemid,
 * itemname), category ints, icon URLs, a pick-up window, usage days, an expiry date, counts
 * obtained and still available, and a status string. Objects move as Parcels and are sent out as
 * JSON through toJson. Identity is the pair of member number and product code, so two entries with
 * the same pair compare equal. Null Date fields are stored as -1 in the Parcel and as an empty
 * string in JSON, while the icon getters turn null into an empty string.
 */
package com.eltavo.tintinapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class EcdTicketMyItem implements Parcelable {

    /**
     * 會員編號
     */
    private String mberno;
    /**
     * 票券編號
     */
    private String itemid;
    /**
     * 票券名稱
     */
    private String itemname;

    /**
     * 產品代號
     */
    private String prdtcode;
    /**
     * 票券類別
     */
    private int cid;
    /**
     * 票券分類
     */
    private int grpseq;
    /**
     * 票券小圖
     */
    private String smallicon;
    /**
     * 票券大圖
     */
    private String bigicon;

    /**
     * 取券日期 - 開始
     */
    private Date startdt;
    /**
     * 取券日期 - 結束
     */
    private Date enddt;
    /**
     * 使用天數
     */
    private int expday;

    /**
     * 到期日
     */
    private Date expdt;

    /**
     * 取得數量
     */
    private int amount;
    /**
     * 可用數量
     */
    private int availableamt;
    /*
     * 狀態
     */
    private String status;

    public EcdTicketMyItem() {

    }

    public void setMberno(String mberno) {
        this.mberno = mberno;
    }

    /**
     * This constructor is public here; it must read the fields in exactly the order writeToParcel
     * writes them: four strings, two ints, two strings, two longs, an int, a long, two ints, then
     * a string.
     */
    public EcdTicketMyItem(Parcel in) {
        mberno = in.readString();
        itemid = in.readString();
        itemname = in.readString();
        prdtcode = in.readString();
        cid = in.readInt();
        grpseq = in.readInt();
        smallicon = in.readString();
        bigicon = in.readString();
        long tmpStartdt = in.readLong();
        // -1 marks a null Date; every other long is epoch millis.
        startdt = tmpStartdt == -1 ? null : new Date(tmpStartdt);
        long tmpEnddt = in.readLong();
        enddt = tmpEnddt == -1 ? null : new Date(tmpEnddt);
        expday = in.readInt();
        long tmpExpdt = in.readLong();
        expdt = tmpExpdt == -1 ? null : new Date(tmpExpdt);
        amount = in.readInt();
        availableamt = in.readInt();
        status = in.readString();
    }


    public String getMberno() {
        return mberno;
    }

    public String getItemname() {
        return itemname;
    }

    public String getPrdtcode() {
        return prdtcode;
    }

    public void setPrdtcode(String prdtcode) {
        this.prdtcode = prdtcode;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setItemname(String itemname) {
        this.itemname = itemname;
    }

    public int getAvailableamt() {
        return availableamt;
    }

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public int getGrpseq() {
        return grpseq;
    }

    public void setGrpseq(int grpseq) {
        this.grpseq = grpseq;
    }


    public void setAvailableamt(int availableamt) {
        this.availableamt = availableamt;
    }

    public void setSmallicon(String smallicon) {
        this.smallicon = smallicon;
    }

    public String getSmallicon() {
        // Turns null into an empty string, so callers and toJson never see null here; a stored
        // empty string is returned as is.
        return (smallicon == null || smallicon.isEmpty()) ? "" : this.smallicon;
    }

    public void setBigicon(String bigicon) {
        this.bigicon = bigicon;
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

    public int getExpday() {
        return expday;
    }

    public void setExpday(int expday) {
        this.expday = expday;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getExpdt() {
        return expdt;
    }

    public void setExpdt(Date expdt) {
        this.expdt = expdt;
    }

    public String getBigicon() {
        // Same null-to-empty rule as getSmallicon.
        return (bigicon == null || bigicon.isEmpty()) ? "" : this.bigicon;
    }

    public String getItemid() {
        return itemid;
    }


    /**
     * Combines prdtcode, then mberno, with multiplier 79. With both null, 79*3+0 is 237, then
     * 79*237+0 gives 18723. It uses the same two fields as equals, so equal objects hash the same.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 79 * hash + Objects.hashCode(this.prdtcode);
        hash = 79 * hash + Objects.hashCode(this.mberno);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The getClass comparison means a subclass instance never equals an instance of this
        // class, even with the same keys.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final EcdTicketMyItem other = (EcdTicketMyItem) obj;
        // Only mberno and prdtcode decide equality; counts, dates and status are ignored.
        if (!Objects.equals(this.mberno, other.mberno)) {
            return false;
        }
        if (!Objects.equals(this.prdtcode, other.prdtcode)) {
            return false;
        }
        return true;
    }

    public void setItemid(String itemid) {
        this.itemid = itemid;
    }

    /**
     * 轉換 JSON 物件
     */
    public JSONObject toJson() throws JSONException {
        // A fresh formatter per call, in the device default time zone; dates print as yyyy-MM-dd
        // HH:mm:ss.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
        JSONObject jo = new JSONObject();
        // A null string makes JSONObject.put drop the key, so mberno, itemid, itemname, prdtcode
        // or status can be missing from the output; the int fields are always present.
        jo.put("mberno", this.getMberno());
        jo.put("itemid", this.getItemid());
        jo.put("itemname", this.getItemname());
        jo.put("prdtcode", this.getPrdtcode());
        jo.put("amount", this.getAmount());
        jo.put("availableamt", this.getAvailableamt());
        jo.put("cid", this.getCid());
        jo.put("grpseq", this.getGrpseq());
        // The icons go through the getters, so they appear as an empty string instead of being
        // dropped when null.
        jo.put("smallicon", this.getSmallicon());
        jo.put("bigicon", this.getBigicon());
        // Null dates become an empty string, which keeps the startdt, enddt and expdt keys
        // present.
        jo.put("startdt", this.getStartdt() == null ? "" : fmt.format(this.getStartdt()));
        jo.put("enddt", this.getEnddt() == null ? "" : fmt.format(this.getEnddt()));
        jo.put("expday", this.getExpday());
        jo.put("expdt", this.getExpdt() != null ? fmt.format(this.getExpdt()) : "");
        jo.put("status", this.getStatus());
        return jo;
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the flattened data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mberno);
        dest.writeString(itemid);
        dest.writeString(itemname);
        dest.writeString(prdtcode);
        dest.writeInt(cid);
        dest.writeInt(grpseq);
        // These write the raw fields, not the getters, so a null icon is still null after
        // unparceling.
        dest.writeString(smallicon);
        dest.writeString(bigicon);
        // Null dates are written as -1 to match the check in the Parcel constructor.
        dest.writeLong(startdt != null ? startdt.getTime() : -1);
        dest.writeLong(enddt != null ? enddt.getTime() : -1);
        dest.writeInt(expday);
        dest.writeLong(expdt != null ? expdt.getTime() : -1);
        dest.writeInt(amount);
        dest.writeInt(availableamt);
        dest.writeString(status);
    }

    /**
     * The framework finds this field by its name to rebuild instances from a Parcel.
     */
    public static final Creator<EcdTicketMyItem> CREATOR = new Creator<EcdTicketMyItem>() {
        @Override
        public EcdTicketMyItem createFromParcel(Parcel in) {
            return new EcdTicketMyItem(in);
        }

        @Override
        public EcdTicketMyItem[] newArray(int size) {
            return new EcdTicketMyItem[size];
        }
    };
}
