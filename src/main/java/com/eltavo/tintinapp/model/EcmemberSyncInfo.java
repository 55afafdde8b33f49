/*
 * Carries eight string fields as a mutable bean that can pass between Android components as a
 * Parcelable and can be sent out as a JSONObject. Because every field is a String, the parcel form
 * is eight strings in a fixed order, and the Parcel constructor and writeToParcel must keep that
 * order in step. toJson writes each field with null replaced by an empty string, so the output
 * always has the same eight keys.
 */
package com.eltavo.tintinapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EcmemberSyncInfo implements Parcelable {
    private String posmberno;
    private String birth;
    private String name;
    private String telno;
    private String mobile;
    private String addr;
    private String email;
    /**
     * Kept as raw text; toJson publishes it under a key spelled differently from this field.
     */
    private String lastd;

    public EcmemberSyncInfo() {
    }

    public String getPosmberno() {
        return posmberno;
    }

    public void setPosmberno(String posmberno) {
        this.posmberno = posmberno;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTelno() {
        return telno;
    }

    public void setTelno(String telno) {
        this.telno = telno;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLastd() {
        return lastd;
    }

    public void setLastd(String lastd) {
        this.lastd = lastd;
    }

    @Override
    public String toString() {
        return "EcmemberSyncInfo{" +
                ", posmberno='" + posmberno + '\'' +
                ", birth='" + birth + '\'' +
                ", name='" + name + '\'' +
                ", telno='" + telno + '\'' +
                ", mobile='" + mobile + '\'' +
                ", addr='" + addr + '\'' +
                ", email='" + email + '\'' +
                ", lastd='" + lastd + '\'' +
                '}';
    }

    /**
     * Reads the eight strings in the order writeToParcel wrote them. readString gives back null
     * for a null written by writeString, so unset fields stay null.
     */
    protected EcmemberSyncInfo(Parcel in) {
        posmberno = in.readString();
        birth = in.readString();
        name = in.readString();
        telno = in.readString();
        mobile = in.readString();
        addr = in.readString();
        email = in.readString();
        lastd = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(posmberno);
        dest.writeString(birth);
        dest.writeString(name);
        dest.writeString(telno);
        dest.writeString(mobile);
        dest.writeString(addr);
        dest.writeString(email);
        dest.writeString(lastd);
    }

    /**
     * Each field goes out as text exactly as stored, or as "" when it is null, so no key is ever
     * missing.
     */
    public JSONObject toJson() throws JSONException {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
        JSONObject json = new JSONObject();
        json.put("name",getName()==null?"":getName());
        json.put("birth",getBirth()==null?"":getBirth());
        json.put("posmberno",getPosmberno()==null?"":getPosmberno());
        json.put("telno",getTelno()==null?"":getTelno());
        json.put("mobile",getMobile()==null?"":getMobile());
        json.put("addr",getAddr()==null?"":getAddr());
        json.put("email",getEmail()==null?"":getEmail());
        // The key is "last_d" with an underscore, not the field name, so anything reading this
        // JSON must use that spelling.
        json.put("last_d",getLastd()==null?"":getLastd());
        return json;
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so the flag mask is zero.
        return 0;
    }

    /**
     * Required by the Parcelable contract. createFromParcel delegates to the Parcel constructor,
     * and newArray returns an array of nulls.
     */
    public static final Creator<EcmemberSyncInfo> CREATOR = new Creator<EcmemberSyncInfo>() {
        @Override
        public EcmemberSyncInfo createFromParcel(Parcel in) {
            return new EcmemberSyncInfo(in);
        }

        @Override
        public EcmemberSyncInfo[] newArray(int size) {
            return new EcmemberSyncInfo[size];
        }
    };
}
