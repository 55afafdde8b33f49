/*
 * Holds one record of six strings, five ints and a trailing reserve string, and carries it between
 * Android components as a Parcel. CREATOR calls the protected Parcel constructor, which reads the
 * data that writeToParcel produces. Both sides must keep the same order and types. There are no
 * dates or nested objects, and every int field defaults to 0 when not set.
 */
package com.eltavo.tintinapp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class EchealthAccInfo implements Parcelable {

    private String merchantId;
    private String accountId;
    private String name;
    private String accountType;
    private String status;
    private String guaranteeNo;
    /**
     * The five int fields are primitives, so an unset value is 0 in the object, in the Parcel and
     * in toString, never null.
     */
    private int eachUpper;
    private int dayUpper;
    private int monthUpper;
    private int amount;
    private int bonus;
    private String reserve;

    public EchealthAccInfo() {
    }

    /**
     * Reads six strings, five ints and then one string, the same order writeToParcel uses. Changing only one
     * side misreads everything after the change.
     */
    protected EchealthAccInfo(Parcel in) {
        merchantId = in.readString();
        accountId = in.readString();
        name = in.readString();
        accountType = in.readString();
        status = in.readString();
        guaranteeNo = in.readString();
        eachUpper = in.readInt();
        dayUpper = in.readInt();
        monthUpper = in.readInt();
        amount = in.readInt();
        bonus = in.readInt();
        reserve = in.readString();
    }

    /**
     * The platform uses this to create instances from a Parcel and to size arrays; every slot of
     * the array from newArray starts as null.
     */
    public static final Creator<EchealthAccInfo> CREATOR = new Creator<EchealthAccInfo>() {
        @Override
        public EchealthAccInfo createFromParcel(Parcel in) {
            return new EchealthAccInfo(in);
        }

        @Override
        public EchealthAccInfo[] newArray(int size) {
            return new EchealthAccInfo[size];
        }
    };

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getGuaranteeNo() {
        return guaranteeNo;
    }

    public void setGuaranteeNo(String guaranteeNo) {
        this.guaranteeNo = guaranteeNo;
    }

    public int getEachUpper() {
        return eachUpper;
    }

    public void setEachUpper(int eachUpper) {
        this.eachUpper = eachUpper;
    }

    public int getDayUpper() {
        return dayUpper;
    }

    public void setDayUpper(int dayUpper) {
        this.dayUpper = dayUpper;
    }

    public int getMonthUpper() {
        return monthUpper;
    }

    public void setMonthUpper(int monthUpper) {
        this.monthUpper = monthUpper;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getBonus() {
        return bonus;
    }

    public void setBonus(int bonus) {
        this.bonus = bonus;
    }

    public String getReserve() {
        return reserve;
    }

    public void setReserve(String reserve) {
        this.reserve = reserve;
    }

    /**
     * reserve is not printed, so two objects that differ only in reserve give the same text.
     */
    @Override
    public String toString() {
        return "EchealthAccInfo{" +
                "merchantId='" + merchantId + '\'' +
                ", accountId='" + accountId + '\'' +
                ", name='" + name + '\'' +
                ", accountType='" + accountType + '\'' +
                ", status='" + status + '\'' +
                ", guaranteeNo='" + guaranteeNo + '\'' +
                ", eachUpper=" + eachUpper +
                ", dayUpper=" + dayUpper +
                ", monthUpper=" + monthUpper +
                ", amount=" + amount +
                ", bonus=" + bonus +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(merchantId);
        dest.writeString(accountId);
        dest.writeString(name);
        dest.writeString(accountType);
        dest.writeString(status);
        dest.writeString(guaranteeNo);
        dest.writeInt(eachUpper);
        dest.writeInt(dayUpper);
        dest.writeInt(monthUpper);
        dest.writeInt(amount);
        dest.writeInt(bonus);
        dest.writeString(reserve);
    }
}
