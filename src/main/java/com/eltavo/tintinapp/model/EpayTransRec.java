/*
 * Describes one payment transaction record, with identifiers, a timestamp, a card suffix, integer
 * amounts, a result code and message, and product details. Unlike the card and message models it
 * is Serializable rather than Parcelable, so it travels through standard Java serialization.
 * toJson turns it into a JSONObject, formatting the timestamp as text and replacing each null
 * string it writes with an empty string. The resulting object therefore has no null values for
 * those keys.
 */
package com.eltavo.tintinapp.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EpayTransRec implements Serializable {

    /**
     * Fixes the serialized form's version, so serialized instances keep deserializing while this
     * value stays the same. Changing it makes previously serialized data fail with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;


    private int id;
    private String transid;
    private String mberno;
    private Date transdt;
    private String rectype;
    private String rectradetype;
    private String cardno4;
    /**
     * amount, bonus, transamount, ecpoint, prdtbonus and useamt are primitives, so an unset value
     * reads as 0 rather than null. This is why toJson puts amount, bonus and transamount without a
     * null check.
     */
    private int amount;
    private int bonus;
    private int transamount;
    private String invoiceid;
    private String transresultcode;
    private String transresultmsg;
    private String transsid;
    private String transsname;
    private String note;
    private String reserve;
    private int ecpoint;
    private String prdtname;
    private String prdtamt;
    private int prdtbonus;
    private int useamt;

    public int getId() {
        return id;
    }


    public void setId(int id) {
        this.id = id;
    }


    public String getTransid() {
        return transid;
    }


    public void setTransid(String transid) {
        this.transid = transid;
    }


    public String getMberno() {
        return mberno;
    }


    public void setMberno(String mberno) {
        this.mberno = mberno;
    }


    public Date getTransdt() {
        return transdt;
    }


    public void setTransdt(Date transdt) {
        this.transdt = transdt;
    }


    public String getRectype() {
        return rectype;
    }


    public void setRectype(String rectype) {
        this.rectype = rectype;
    }


    public String getRectradetype() {
        return rectradetype;
    }


    public void setRectradetype(String rectradetype) {
        this.rectradetype = rectradetype;
    }


    public String getCardno4() {
        return cardno4;
    }


    public void setCardno4(String cardno4) {
        this.cardno4 = cardno4;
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


    public int getTransamount() {
        return transamount;
    }


    public void setTransamount(int transamount) {
        this.transamount = transamount;
    }


    public String getInvoiceid() {
        return invoiceid;
    }


    public void setInvoiceid(String invoiceid) {
        this.invoiceid = invoiceid;
    }


    public String getTransresultcode() {
        return transresultcode;
    }


    public void setTransresultcode(String transresultcode) {
        this.transresultcode = transresultcode;
    }


    public String getTransresultmsg() {
        return transresultmsg;
    }


    public void setTransresultmsg(String transresultmsg) {
        this.transresultmsg = transresultmsg;
    }


    public String getTranssid() {
        return transsid;
    }


    public void setTranssid(String transsid) {
        this.transsid = transsid;
    }


    public String getTranssname() {
        return transsname;
    }


    public void setTranssname(String transsname) {
        this.transsname = transsname;
    }


    public String getNote() {
        return note;
    }


    public void setNote(String note) {
        this.note = note;
    }


    public String getReserve() {
        return reserve;
    }


    public void setReserve(String reserve) {
        this.reserve = reserve;
    }


    public int getEcpoint() {
        return ecpoint;
    }


    public void setEcpoint(int ecpoint) {
        this.ecpoint = ecpoint;
    }


    public String getPrdtname() {
        return prdtname;
    }


    public void setPrdtname(String prdtname) {
        this.prdtname = prdtname;
    }


    public String getPrdtamt() {
        return prdtamt;
    }


    public void setPrdtamt(String prdtamt) {
        this.prdtamt = prdtamt;
    }


    public int getPrdtbonus() {
        return prdtbonus;
    }


    public void setPrdtbonus(int prdtbonus) {
        this.prdtbonus = prdtbonus;
    }


    public int getUseamt() {
        return useamt;
    }


    public void setUseamt(int useamt) {
        this.useamt = useamt;
    }

    @Override
    public String toString() {
        return "EpayTransRec{id=" + id + ", transid=" + transid + ", mberno="
                + mberno + ", transdt=" + transdt + ", rectype=" + rectype
                + ", rectradetype=" + rectradetype + ", cardno4=" + cardno4
                + ", amount=" + amount + ", bonus=" + bonus + ", ecpoint="
                + ecpoint + ", transamount=" + transamount + ", invoiceid="
                + invoiceid + ", transresultcode=" + transresultcode
                + ", transresultmsg=" + transresultmsg + ", transsid="
                + transsid + ", transsname=" + transsname + ", note=" + note
                + ", reserve=" + reserve + "}";
    }

    /**
     * Builds a new JSONObject on each call from the current field values, using keys that match
     * the field names. Each String field it writes is checked for null and replaced with an empty
     * string, so a record with no transid gives "transid": "". The id and the three amount fields
     * are written as numbers. Throws JSONException if a put fails.
     */
    public JSONObject toJson() throws JSONException {
        // A fresh formatter is created per call, because SimpleDateFormat is not thread-safe and a
        // local instance is never shared across threads. The pattern gives a four-digit year,
        // month and day separated by dashes, a space, then a 24-hour time to seconds separated by
        // colons, in the default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
        JSONObject jPayRecObj = new JSONObject();
        jPayRecObj.put("id", getId());
        jPayRecObj.put("transid",
                (getTransid() == null) ? "" : getTransid());
        jPayRecObj.put("mberno", (getMberno() == null) ? "" : getMberno());
        // A null timestamp becomes an empty string rather than formatted text, the same way the
        // string fields are handled.
        jPayRecObj.put("transdt",
                (getTransdt() == null) ? "" : formatter.format(getTransdt()));
        jPayRecObj
                .put("rectype", (getRectype() == null) ? "" : getRectype());
        jPayRecObj.put("rectradetype", (getRectradetype() == null) ? ""
                : getRectradetype());
        jPayRecObj.put("cardno4", (getCardno4() == null) ? "" : getCardno4());
        jPayRecObj.put("amount", getAmount());
        jPayRecObj.put("bonus", getBonus());
        jPayRecObj.put("transamount", getTransamount());
        jPayRecObj.put("invoiceid",
                (getInvoiceid() == null) ? "" : getInvoiceid());
        jPayRecObj.put("transresultcode",
                (getTransresultcode() == null) ? "" : getTransresultcode());
        jPayRecObj.put("transresultmsg",
                (getTransresultmsg() == null) ? "" : getTransresultmsg());
        jPayRecObj.put("transsid",
                (getTranssid() == null) ? "" : getTranssid());
        jPayRecObj.put("transsname",
                (getTranssname() == null) ? "" : getTranssname());
        jPayRecObj.put("note", (getNote() == null) ? "" : getNote());
        jPayRecObj.put("reserve", (getReserve() == null) ? "" : getReserve());

        return jPayRecObj;
    }
}
