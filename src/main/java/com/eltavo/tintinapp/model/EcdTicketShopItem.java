/*
 * Describes one ticket offered for issue: its id and name, group and category ints, icon URLs, old
 * and new price, a bonus, text fields, a display order, a status, issue counts, an issue window,
 * usage days and an expiry date. It has a getter and setter for each field, Parcelable support,
 * and identity by itemid alone. Unlike the held-ticket model, there is no JSON conversion here,
 * and the icon getters return the fields as stored, null included. Field defaults set in the
 * declarations apply only through the no-arg constructor, because the Parcel constructor
 * overwrites every field.
 */
package com.eltavo.tintinapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Objects;

public class EcdTicketShopItem implements Parcelable {

    /**
     * 票券編號
     */
    private String itemid;
    /**
     * 票券名稱
     */
    private String itemname;

    /**
     * 發券分類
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
     * 原始票券價格
     */
    private int oldprice = 0;
    /**
     * 新價格
     */
    private int newprice = 0;

    /**
     * 加碼量
     */
    private int bonus = 0;


    /**
     * 說明 - 使用說明 .... etc
     */
    private String description;
    /**
     * 商家備註
     */
    private String memo;
    /*
    推薦
     */
    private String recommend;

    /**
     * 首頁排序
     */
    private int itemorder = 99;
    /**
     *  Category ID
     */
    private int cid;

    /**
     * 狀態
     */
    private String status;
    /**
     * 新增日期
     */
    private Date createdt;
    /**
     * 發行數量
     */
    private int amount;
    /**
     * 已領取數量
     */
    private int stkamt;
    /**
     * 剩餘數量
     */
    private int remainamt;
    /**
     * 發行日期 - 開始
     */
    private Date startdt;
    /**
     * 發行日期 - 結束
     */
    private Date enddt;
    /**
     * 使用天數
     */
    private int expday;

    /**
     * 現券使用卡券的到期日
     */
    private Date expiredt;

    /**
     * Leaves oldprice, newprice and bonus at 0 and itemorder at 99 from the field initialisers;
     * every other field starts as null or 0.
     */
    public EcdTicketShopItem() {

    }

    /**
     * Field order must mirror writeToParcel: itemid, itemname, grpseq, two icons, three price
     * ints, three strings, itemorder, cid, status, createdt, three counts, startdt, enddt, expday,
     * then expiredt. A missing or reordered read shifts every later field.
     */
    protected EcdTicketShopItem(Parcel in) {
        itemid = in.readString();
        itemname = in.readString();
        grpseq = in.readInt();
        smallicon = in.readString();
        bigicon = in.readString();
        oldprice = in.readInt();
        newprice = in.readInt();
        bonus = in.readInt();

        description = in.readString();
        memo = in.readString();
        recommend = in.readString();
        // Replaces the default of 99 with whatever value was parceled, including 0.
        itemorder = in.readInt();
        cid = in.readInt();

        status = in.readString();
        long tmpCreatedt = in.readLong();
        // -1 is the null marker for each of the four Date fields read here.
        createdt = tmpCreatedt == -1 ? null : new Date(tmpCreatedt);
        amount = in.readInt();
        stkamt = in.readInt();
        remainamt = in.readInt();
        long tmpStartdt = in.readLong();
        startdt = tmpStartdt == -1 ? null : new Date(tmpStartdt);
        long tmpEnddt = in.readLong();
        enddt = tmpEnddt == -1 ? null : new Date(tmpEnddt);
        expday = in.readInt();

        long tmpExpireDt = in.readLong();
        expiredt = tmpExpireDt == -1 ? null : new Date(tmpExpireDt);
    }


    /**
     * Looked up by name by the Android framework when unparceling; newArray sizes arrays for typed
     * array reads.
     */
    public static final Creator<EcdTicketShopItem> CREATOR = new Creator<EcdTicketShopItem>() {
        @Override
        public EcdTicketShopItem createFromParcel(Parcel in) {
            return new EcdTicketShopItem(in);
        }

        @Override
        public EcdTicketShopItem[] newArray(int size) {
            return new EcdTicketShopItem[size];
        }
    };

    public String getItemid() {
        return itemid;
    }

    public void setItemid(String itemid) {
        this.itemid = itemid;
    }

    public String getItemname() {
        return itemname;
    }

    public void setItemname(String itemname) {
        this.itemname = itemname;
    }


    public int getGrpseq() {
        return grpseq;
    }

    public void setGrpseq(int grpseq) {
        this.grpseq = grpseq;
    }

    public String getSmallicon() {
        return smallicon;
    }

    public void setSmallicon(String smallicon) {
        this.smallicon = smallicon;
    }

    public String getBigicon() {
        return bigicon;
    }

    public void setBigicon(String bigicon) {
        this.bigicon = bigicon;
    }

    public int getBonus() {
        return bonus;
    }

    public void setBonus(int bonus) {
        this.bonus = bonus;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getRecommend() {
        return recommend;
    }

    public void setRecommend(String recommend) {
        this.recommend = recommend;
    }

    public int getItemorder() {
        return itemorder;
    }

    public void setItemorder(int itemorder) {
        this.itemorder = itemorder;
    }

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getCreatedt() {
        return createdt;
    }

    public void setCreatedt(Date createdt) {
        this.createdt = createdt;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getStkamt() {
        return stkamt;
    }

    public void setStkamt(int stkamt) {
        this.stkamt = stkamt;
    }

    public int getRemainamt() {
        return remainamt;
    }

    public void setRemainamt(int remainamt) {
        this.remainamt = remainamt;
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

    public Date getExpiredt() {
        return expiredt;
    }

    public void setExpiredt(Date expiredt) {
        this.expiredt = expiredt;
    }

    public int getOldprice() {
        return oldprice;
    }

    public void setOldprice(int oldprice) {
        this.oldprice = oldprice;
    }

    public int getNewprice() {
        return newprice;
    }

    public void setNewprice(int newprice) {
        this.newprice = newprice;
    }

    @Override
    public int hashCode() {
        // 37*3 is 111, so a null itemid hashes to 111 and any other id to 111 plus its String
        // hash; this uses the same field as equals.
        int hash = 3;
        hash = 37 * hash + Objects.hashCode(this.itemid);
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
        // Requires an exact class match, so subclasses never compare equal to this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final EcdTicketShopItem other = (EcdTicketShopItem) obj;
        // Only itemid decides equality, so two items with the same id but different prices or
        // counts are equal, and a HashSet keeps just the first one added.
        if (!Objects.equals(this.itemid, other.itemid)) {
            return false;
        }
        return true;
    }


    @Override
    public String toString() {
        // Prints the label EcDigiTicketItem, not the class name, and only six fields; null fields
        // show as the text null.
        return "EcDigiTicketItem{" + "itemid=" + itemid + ", itemname=" + itemname + ", oldprice=" + oldprice + ", newprice=" + newprice + ", description=" + description + ", expday=" + expday + '}';
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the flattened data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemid);
        dest.writeString(itemname);
        dest.writeInt(grpseq);
        dest.writeString(smallicon);
        dest.writeString(bigicon);
        dest.writeInt(oldprice);
        dest.writeInt(newprice);
        dest.writeInt(bonus);
        dest.writeString(description);
        dest.writeString(memo);
        dest.writeString(recommend);
        dest.writeInt(itemorder);
        dest.writeInt(cid);
        dest.writeString(status);
        // Null Dates are written as -1, matching the -1 checks in the Parcel constructor.
        dest.writeLong(createdt != null ? createdt.getTime() : -1);
        dest.writeInt(amount);
        dest.writeInt(stkamt);
        dest.writeInt(remainamt);
        dest.writeLong(startdt != null ? startdt.getTime() : -1);
        dest.writeLong(enddt != null ? enddt.getTime() : -1);
        dest.writeInt(expday);
        // expiredt is written last, so it is also read last; a new field must go at the same
        // position on both sides.
        dest.writeLong(expiredt != null ? expiredt.getTime() : -1);
    }

}
