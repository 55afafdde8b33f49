/*
 * Holds one record made of two int ids, several strings, two int counters and two timestamps. It
 * passes between Android components as a Parcelable and can be written out as a JSONObject. The
 * Parcel constructor reads ints, strings and longs in exactly the order writeToParcel writes them,
 * with -1 in place of a null Date. toJson formats timestamps to the second and returns null after
 * logging under TAG on any failure. It leaves String fields as they are, so a null string drops
 * its key.
 */
package com.eltavo.tintinapp.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Ecmrprec implements Parcelable {
    /**
     * Log tag used for failures inside toJson.
     */
    private final static String TAG = "Ecmrprec";

    private int chgid;
    private int rpid;
    private String cardno;
    private String telno;
    private String sid;
    private int num;
    /**
     * Stored and sent as a plain int; no value is checked or interpreted here.
     */
    private int closed;
    private String agent;
    private String remark;
    private Date regdt;
    private Date updated;

    public Ecmrprec() {
    }

    /**
     * Takes every field by position, with regdt and updated last. Several neighbouring parameters
     * share a type, so swapped arguments still compile and end up in the wrong fields.
     */
    public Ecmrprec(int chgid, int rpid, String cardno, String telno, String sid, int num, int closed, String agent, String remark, Date regdt, Date updated) {
        this.chgid = chgid;
        this.rpid = rpid;
        this.cardno = cardno;
        this.telno = telno;
        this.sid = sid;
        this.num = num;
        this.closed = closed;
        this.agent = agent;
        this.remark = remark;
        this.regdt = regdt;
        this.updated = updated;
    }

    /**
     * Reads in writeToParcel's order: two ints, three strings, two ints, two strings, then the two
     * dates as longs.
     */
    protected Ecmrprec(Parcel in) {
        chgid = in.readInt();
        rpid = in.readInt();
        cardno = in.readString();
        telno = in.readString();
        sid = in.readString();
        num = in.readInt();
        closed = in.readInt();
        agent = in.readString();
        remark = in.readString();
        long tmpRegdt = in.readLong();
        // -1 restores null; any other long is treated as epoch milliseconds.
        regdt = tmpRegdt == -1 ? null : new Date(tmpRegdt);
        long tmpUpdated = in.readLong();
        updated = tmpUpdated == -1 ? null : new Date(tmpUpdated);
    }

    public static final Creator<Ecmrprec> CREATOR = new Creator<Ecmrprec>() {
        @Override
        public Ecmrprec createFromParcel(Parcel in) {
            return new Ecmrprec(in);
        }

        @Override
        public Ecmrprec[] newArray(int size) {
            return new Ecmrprec[size];
        }
    };

    public int getChgid() {
        return chgid;
    }

    public void setChgid(int chgid) {
        this.chgid = chgid;
    }

    public int getRpid() {
        return rpid;
    }

    public void setRpid(int rpid) {
        this.rpid = rpid;
    }

    public String getCardno() {
        return cardno;
    }

    public void setCardno(String cardno) {
        this.cardno = cardno;
    }

    public String getTelno() {
        return telno;
    }

    public void setTelno(String telno) {
        this.telno = telno;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getClosed() {
        return closed;
    }

    public void setClosed(int closed) {
        this.closed = closed;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Date getRegdt() {
        return regdt;
    }

    public void setRegdt(Date regdt) {
        this.regdt = regdt;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }


    @Override
    public String toString() {
        return "Ecmrprec{" +
                "chgid=" + chgid +
                ", rpid=" + rpid +
                ", cardno=" + cardno +
                ", telno=" + telno +
                ", sid=" + sid +
                ", num=" + num +
                ", closed=" + closed +
                ", agent=" + agent +
                ", remark=" + remark +
                ", regdt=" + regdt +
                ", updated=" + updated +
                "}";
    }

    /**
     * Builds a new object on each call, using a date-and-time pattern in the default time zone.
     * Any exception in the try block is logged with its message, or with "error" if the message is
     * null, and the method returns null instead of throwing.
     */
    public JSONObject toJson(){
        JSONObject json = null;
        try{
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
            json = new JSONObject();
            json.put("chgid",getChgid());
            json.put("rpid",getRpid());
            // cardno, telno, sid, agent and remark are passed unchanged. With Android's JSONObject
            // a null value removes the key instead of writing null or "".
            json.put("cardno",getCardno());
            json.put("telno",getTelno());
            json.put("sid",getSid());
            json.put("num",getNum());
            json.put("closed",getClosed());
            json.put("agent",getAgent());
            json.put("remark",getRemark());
            // A null timestamp becomes "", so the regdt and updated keys are always present.
            json.put("regdt",getRegdt()==null?"":df.format(getRegdt()));
            json.put("updated",getUpdated()==null?"":df.format(getUpdated()));
        }catch (Exception e){
            Log.e(TAG,e.getMessage()==null?"error":e.getMessage());
            return null;
        }
        return json;
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(chgid);
        dest.writeInt(rpid);
        dest.writeString(cardno);
        dest.writeString(telno);
        dest.writeString(sid);
        dest.writeInt(num);
        dest.writeInt(closed);
        dest.writeString(agent);
        dest.writeString(remark);
        // -1L marks a null Date, matching the check in the Parcel constructor.
        dest.writeLong(regdt != null ? regdt.getTime() : -1L);
        dest.writeLong(updated != null ? updated.getTime() : -1L);
    }
}
