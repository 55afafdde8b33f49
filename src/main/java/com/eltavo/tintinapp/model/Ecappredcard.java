/*
 * Models a card record keyed by vipcode, carrying identity and contact strings plus two Date
 * values: the last update and an expiry. It can be flattened three ways: into a Parcel, into a
 * JSONObject through toJson, and into a debug string through toString. The dates are the only
 * non-string fields, and the Parcel and JSON paths each need a rule for null: the Parcel uses -1
 * millis, JSON uses an empty string. Equality and hashing depend on vipcode alone, so two objects
 * with the same vipcode count as one in sets and map keys, even if every other field differs.
 */
package com.eltavo.tintinapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Ecappredcard implements Parcelable {

    private static final long serialVersionUID = 1L;

    private String vipcode;
    private String birth;
    private String uuid;
    private String cardno;
    private String mberno;
    private String name;
    private String idno;
    private String status;
    private String tel1;
    private String tel2;

    /**
     * Time of the last update; it may be null, and both the Parcel and JSON paths handle that
     * case.
     */
    private Date updt;
    /**
     * 到期日
     */
    private Date validdate;


    public Ecappredcard() {
    }

    public Ecappredcard(String vipcode, String birth, String uuid, String cardno, String mberno, String name, String idno, String status, String tel1, String tel2, Date updt, Date validdate) {
        this.vipcode = vipcode;
        this.birth = birth;
        this.uuid = uuid;
        this.cardno = cardno;
        this.mberno = mberno;
        this.name = name;
        this.idno = idno;
        this.status = status;
        this.tel1 = tel1;
        this.tel2 = tel2;

        this.updt = updt;
        this.validdate = validdate;
    }

    /**
     * Reads the ten strings in write order, then two longs; -1 marks a null Date, and any other
     * value is epoch millis passed to new Date.
     */
    protected Ecappredcard(Parcel in) {
        vipcode = in.readString();
        birth = in.readString();
        uuid = in.readString();
        cardno = in.readString();
        mberno = in.readString();
        name = in.readString();
        idno = in.readString();
        status = in.readString();
        tel1 = in.readString();
        tel2 = in.readString();

        long tmpUpdt = in.readLong();
        // For example, a stored 0 becomes a Date at the epoch, while a stored -1 becomes null.
        updt = tmpUpdt == -1 ? null : new Date(tmpUpdt);
        long tmpVaildDate = in.readLong();
        validdate = tmpVaildDate == -1 ? null : new Date(tmpVaildDate);
    }

    public static final Creator<Ecappredcard> CREATOR = new Creator<Ecappredcard>() {
        @Override
        public Ecappredcard createFromParcel(Parcel in) {
            return new Ecappredcard(in);
        }

        @Override
        public Ecappredcard[] newArray(int size) {
            return new Ecappredcard[size];
        }
    };

    public String getVipcode() {
        return vipcode;
    }

    public void setVipcode(String vipcode) {
        this.vipcode = vipcode;
    }

    public String getCardno() {
        return cardno;
    }

    public void setCardno(String cardno) {
        this.cardno = cardno;
    }

    public String getMberno() {
        return mberno;
    }

    public void setMberno(String mberno) {
        this.mberno = mberno;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdno() {
        return idno;
    }

    public void setIdno(String idno) {
        this.idno = idno;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getUpdt() {
        return updt;
    }

    public void setUpdt(Date updt) {
        this.updt = updt;
    }

    public Date getValiddate() {
        return validdate;
    }

    public void setValiddate(Date validdate) {
        this.validdate = validdate;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTel1() {
        return tel1;
    }

    public void setTel1(String tel1) {
        this.tel1 = tel1;
    }

    public String getTel2() {
        return tel2;
    }

    public void setTel2(String tel2) {
        this.tel2 = tel2;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also accepts subclasses and returns false for null, so no separate null check
        // is needed.
        if (!(obj instanceof Ecappredcard)) return false;

        Ecappredcard instance = (Ecappredcard) obj;
        // Null-safe comparison: two null vipcodes are equal, a null and a non-null are not, and
        // all other fields are ignored.
        return this.getVipcode() == null ? instance.getVipcode() == null : this.getVipcode().equals(instance.getVipcode());
    }

    @Override
    public int hashCode() {
        // Matches equals: a null vipcode hashes to 0, otherwise to the String hash, so equal
        // objects share a hash.
        return vipcode == null ? 0 : vipcode.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(vipcode);
        dest.writeString(birth);
        dest.writeString(uuid);
        dest.writeString(cardno);
        dest.writeString(mberno);
        dest.writeString(name);
        dest.writeString(idno);
        dest.writeString(status);
        dest.writeString(tel1);
        dest.writeString(tel2);

        // Null dates become -1 so the reader can tell absent from present; both longs come after
        // all ten strings.
        dest.writeLong(updt != null ? updt.getTime() : -1);
        dest.writeLong(validdate != null ? validdate.getTime() : -1);
    }


    @Override
    public String toString() {
        return "Ecappredcard{" +
                "vipcode='" + vipcode + '\'' +
                ", birth='" + birth + '\'' +
                ", uuid='" + uuid + '\'' +
                ", cardno='" + cardno + '\'' +
                ", mberno='" + mberno + '\'' +
                ", name='" + name + '\'' +
                ", tel1='" + tel1 + '\'' +
                ", tel2='" + tel2 + '\'' +
                ", idno='" + idno + '\'' +
                ", status='" + status + '\'' +
                ", updt=" + updt +
                ", validdate=" + validdate +
                '}';
    }

    /**
     * 轉換 JSON 物件
     */
    public JSONObject toJson() throws JSONException {
        // A new formatter on each call keeps instances from being shared across calls; it uses the
        // device default time zone, so the same Date can format differently on devices in other
        // zones.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
        JSONObject jo = new JSONObject();
        // JSONObject.put with a null value removes the key, so null string fields are left out of
        // the result rather than written as null.
        jo.put("cardno", this.getCardno());
        jo.put("mberno", this.getMberno());
        jo.put("name", this.getName());
        jo.put("idno", this.getIdno());
        jo.put("status", this.getStatus());
        jo.put("uuid", this.getUuid());
        jo.put("birth", this.getBirth());
        jo.put("tel1", this.getTel1());
        jo.put("tel2", this.getTel2());
        jo.put("vipcode", this.getVipcode());
        // Null dates become an empty string, so the updt and validdt keys are always present; a
        // non-null date becomes text in the form yyyy-MM-dd HH:mm:ss.
        jo.put("updt", this.getUpdt() == null ? "" : fmt.format(this.getUpdt()));
        // The JSON key is validdt, not the field name validdate, and code that reads this JSON
        // must use that key.
        jo.put("validdt", this.getValiddate() != null ? fmt.format(this.getValiddate()) : "");
        return jo;
    }

}
