/*
 * Holds a small record of an int id, two int counters and three strings. It travels between
 * Android components as a Parcelable and can be rendered as a JSONObject. The Parcel constructor
 * reads in exactly the order writeToParcel writes, and toJson logs and returns null on failure
 * instead of throwing.
 */
package com.eltavo.tintinapp.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONObject;

public class Ecmrpshop implements Parcelable {
    private final static String TAG = "Ecmrpshop";
    private int rpid;
    private String sid;
    private int num;
    private int regnum;
    private String status;
    private String name;

    public Ecmrpshop() {
    }


    /**
     * No checks are made, so null strings and any int values are accepted as given.
     */
    public Ecmrpshop(int rpid, String sid, int num, int regnum, String status, String name) {
        this.rpid = rpid;
        this.sid = sid;
        this.num = num;
        this.regnum = regnum;
        this.status = status;
        this.name = name;
    }

    /**
     * Reads an int, a string, two ints, then two strings, matching writeToParcel. Changing the
     * order on only one side shifts every later read.
     */
    protected Ecmrpshop(Parcel in) {
        rpid = in.readInt();
        sid = in.readString();
        num = in.readInt();
        regnum = in.readInt();
        status = in.readString();
        name = in.readString();
    }

    /**
     * The Parcelable lookup field; createFromParcel hands the Parcel to the protected constructor.
     */
    public static final Creator<Ecmrpshop> CREATOR = new Creator<Ecmrpshop>() {
        @Override
        public Ecmrpshop createFromParcel(Parcel in) {
            return new Ecmrpshop(in);
        }

        @Override
        public Ecmrpshop[] newArray(int size) {
            return new Ecmrpshop[size];
        }
    };

    public int getRpid() {
        return rpid;
    }

    public void setRpid(int rpid) {
        this.rpid = rpid;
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

    public int getRegnum() {
        return regnum;
    }

    public void setRegnum(int regnum) {
        this.regnum = regnum;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Ecmrpshop{" +
                "rpid=" + rpid +
                ", sid='" + sid + '\'' +
                ", num=" + num +
                ", regnum=" + regnum +
                ", status='" + status + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    /**
     * Android's JSONObject drops a key whose value is null, so a null sid, status or name leaves
     * that key out, while the int keys are always present. Any exception is logged with its
     * message, or with "error" when the message is null, and the method returns null.
     */
    public JSONObject toJson(){
        JSONObject json = null;
        try{

            json = new JSONObject();
            json.put("rpid",getRpid());
            json.put("sid",getSid());
            json.put("num",getNum());
            json.put("regnum",getRegnum());
            json.put("status",getStatus());
            json.put("name",getName());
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
        dest.writeString(sid);
        dest.writeInt(num);
        dest.writeInt(regnum);
        dest.writeString(status);
        dest.writeString(name);
    }
}
