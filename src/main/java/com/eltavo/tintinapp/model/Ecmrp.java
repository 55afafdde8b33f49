/*
 * Holds one record made of an int id, a name, two dates, four int counters and three strings. It
 * converts the record to and from a Parcel and into a JSONObject. In the parcel form each Date is
 * written as epoch milliseconds with -1 for null, and the Parcel constructor must read fields in
 * the exact order writeToParcel writes them. toJson formats dates to the day, catches any failure,
 * logs it under TAG and returns null, so callers must check the result.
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

public class Ecmrp implements Parcelable {
    /**
     * Log tag used when building the JSON fails.
     */
    private static final String TAG = "Ecmrp";
    private int rpid;
    private String name;
    private Date rundate;
    private Date deadline;
    private int num;
    private int regnum;
    private int pnt;
    private int maxlimit;
    private String simg;
    private String bimg;
    private String note;

    public Ecmrp() {
    }

    /**
     * Stores every argument as given, with no range or null checks, so dates may be null and
     * counters may be negative.
     */
    public Ecmrp(int rpid, String name, Date rundate, Date deadline, int num, int regnum, int pnt, int maxlimit, String simg, String bimg, String note) {
        this.rpid = rpid;
        this.name = name;
        this.rundate = rundate;
        this.deadline = deadline;
        this.num = num;
        this.regnum = regnum;
        this.pnt = pnt;
        this.maxlimit = maxlimit;
        this.simg = simg;
        this.bimg = bimg;
        this.note = note;
    }

    /**
     * Mirrors writeToParcel in this order: an int, a string, two longs for the dates, four ints,
     * then three strings.
     */
    protected Ecmrp(Parcel in) {
        rpid = in.readInt();
        name = in.readString();
        long tmpRundate = in.readLong();
        rundate = tmpRundate == -1 ? null : new Date(tmpRundate);
        long tmpDeadline = in.readLong();
        // This is the same -1 test used for rundate, written the other way round: -1 gives null
        // and any other value gives a Date.
        deadline = tmpDeadline != -1 ? new Date(tmpDeadline) : null;
        num = in.readInt();
        regnum = in.readInt();
        pnt = in.readInt();
        maxlimit = in.readInt();
        simg = in.readString();
        bimg = in.readString();
        note = in.readString();
    }

    public static final Creator<Ecmrp> CREATOR = new Creator<Ecmrp>() {
        @Override
        public Ecmrp createFromParcel(Parcel in) {
            return new Ecmrp(in);
        }

        @Override
        public Ecmrp[] newArray(int size) {
            return new Ecmrp[size];
        }
    };

    public int getRpid() {
        return rpid;
    }

    public void setRpid(int rpid) {
        this.rpid = rpid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getRundate() {
        return rundate;
    }

    public void setRundate(Date rundate) {
        this.rundate = rundate;
    }

    public Date getDeadline() {
        return deadline;
    }

    public void setDeadline(Date deadline) {
        this.deadline = deadline;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getRegnum() {
        return regnum;
    }

    public void setRegnum(int regnum) {
        this.regnum = regnum;
    }

    public int getPnt() {
        return pnt;
    }

    public void setPnt(int pnt) {
        this.pnt = pnt;
    }

    public int getMaxlimit() {
        return maxlimit;
    }

    public void setMaxlimit(int maxlimit) {
        this.maxlimit = maxlimit;
    }

    public String getSimg() {
        return simg;
    }

    public void setSimg(String simg) {
        this.simg = simg;
    }

    public String getBimg() {
        return bimg;
    }

    public void setBimg(String bimg) {
        this.bimg = bimg;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public String toString() {
        return "Ecmrp{" +
                "rpid=" + rpid +
                ", name=" + name +
                ", rundate=" + rundate +
                ", deadline=" + deadline +
                ", num=" + num +
                ", regnum=" + regnum +
                ", pnt=" + pnt +
                ", maxlimit=" + maxlimit +
                ", simg=" + simg +
                ", bimg=" + bimg +
                ", note=" + note +
                "}";
    }

    /**
     * Returns null instead of throwing if anything in the try block fails, after logging the
     * exception message, or "error" when the message is null. The date pattern holds only year,
     * month and day, so time of day is left out of the output.
     */
    public JSONObject toJson(){
        JSONObject json = null;
        try{
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
            json = new JSONObject();
            json.put("rpid",getRpid());
            // String fields go in unchanged. Android's JSONObject drops a key whose value is null,
            // so a null name, simg, bimg or note leaves that key out instead of writing "".
            json.put("name",getName());
            // A null date becomes an empty string, so the rundate and deadline keys are always
            // present.
            json.put("rundate",getRundate()==null?"":df.format(getRundate()));
            json.put("deadline",getDeadline()==null?"":df.format(getDeadline()));
            json.put("num",getNum());
            json.put("regnum",getRegnum());
            json.put("pnt",getPnt());
            json.put("maxlimit",getMaxlimit());
            json.put("simg",getSimg());
            json.put("bimg",getBimg());
            json.put("note",getNote());
        }catch (Exception e){
            Log.e(TAG,e.getMessage()==null?"error":e.getMessage());
            return null;
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rpid);
        dest.writeString(name);
        // -1L marks a null Date for the reader; a set Date is written as its getTime() value.
        dest.writeLong(rundate != null ? rundate.getTime() : -1L);
        dest.writeLong(deadline != null ? deadline.getTime() : -1L);
        dest.writeInt(num);
        dest.writeInt(regnum);
        dest.writeInt(pnt);
        dest.writeInt(maxlimit);
        dest.writeString(simg);
        dest.writeString(bimg);
        dest.writeString(note);
    }
}
