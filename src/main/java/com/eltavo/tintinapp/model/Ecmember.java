/*
 * Holds one member's profile as plain fields, almost all of them strings: account, contact and
 * address, up to three children, dates, points and flags. writeToParcel and the Parcel constructor
 * move every field through a Parcel in one fixed order, with the three Dates as millisecond longs
 * and bonus as an int, so the two lists must change together. toJson builds a flat object with one
 * key per field, turning nulls into empty strings and dates into text. The getters and setters
 * store and return values as given, with no checks or copies.
 */
package com.eltavo.tintinapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Member record: one row of the ecmember table, passed between screens as a Parcelable and sent to
 * the server through toJson, whose keys are the table's column names.
 */
public class Ecmember implements Parcelable {
    private static final String TAG = Ecmember.class.getSimpleName();
    /**
     * BaseActivity treats a member whose number is null or empty as not logged in, and shows this
     * number in the drawer when name is empty.
     */
    private String mberno;
    /**
     * Shown in the drawer header when non-null and non-empty.
     */
    private String name;
    private String idno;
    private String sex;
    private String passwd;
    private String telno;
    private String mobile;
    /**
     * Year, month and day are three separate strings rather than a Date; toJson passes each one
     * through unchanged.
     */
    private String year;
    private String month;
    private String day;
    private String career;
    private String education;
    private String income;
    private String children;
    /**
     * Two separate email strings; toJson sends both, each as "" when null.
     */
    private String email1;
    private String email2;
    private String zipcode;
    private String city;
    private String area;
    private String kind;
    private String address;
    /**
     * A string of its own; nothing here ties it to how many of the baby1 to baby3 groups are
     * filled.
     */
    private String babynum;
    private String baby1name;
    private String baby1year;
    private String baby1month;
    private String baby1day;
    private String baby2name;
    private String baby2year;
    private String baby2month;
    private String baby2day;
    private String baby3name;
    private String baby3year;
    private String baby3month;
    private String baby3day;
    /**
     * datetime, datetimeup and expired are the only Date fields; each travels through a Parcel as
     * getTime() milliseconds and through toJson as formatted text.
     */
    private Date datetime;
    private Date datetimeup;
    private String vichy;
    /**
     * An int, so it starts at 0 and, unlike the strings, is never null.
     */
    private int bonus;
    private String isedm;
    private String uid;
    /**
     * enabled and isedm are strings, not booleans; whatever text they hold passes through the
     * Parcel and toJson unchanged.
     */
    private String enabled;
    private Date expired;
    private String remark;
    private String phonecode;
    private String promoshop;
    /**
     * A second member number next to mberno; BaseActivity's login check looks only at mberno.
     */
    private String pos_mberno;

    /**
     * Leaves every field null and bonus 0; toJson on such a member gives "" for every key except
     * bonus, which is 0.
     */
    public Ecmember() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them; -1 stands for a null Date.
     */
    protected Ecmember(Parcel in) {
        // The order must match writeToParcel exactly: a Parcel carries no field names, so reading
        // one field out of place shifts every later value.
        mberno = in.readString();
        name = in.readString();
        idno = in.readString();
        sex = in.readString();
        passwd = in.readString();
        telno = in.readString();
        mobile = in.readString();
        year = in.readString();
        month = in.readString();
        day = in.readString();
        career = in.readString();
        education = in.readString();
        income = in.readString();
        children = in.readString();
        email1 = in.readString();
        email2 = in.readString();
        zipcode = in.readString();
        city = in.readString();
        area = in.readString();
        kind = in.readString();
        address = in.readString();
        babynum = in.readString();
        baby1name = in.readString();
        baby1year = in.readString();
        baby1month = in.readString();
        baby1day = in.readString();
        baby2name = in.readString();
        baby2year = in.readString();
        baby2month = in.readString();
        baby2day = in.readString();
        baby3name = in.readString();
        baby3year = in.readString();
        baby3month = in.readString();
        baby3day = in.readString();
        // The first two Dates sit between baby3day and vichy in both methods, and expired sits
        // between enabled and remark.
        datetime = readDate(in);
        datetimeup = readDate(in);
        vichy = in.readString();
        // readInt pairs with writeInt in writeToParcel; reading this slot as a string would
        // misalign everything after it.
        bonus = in.readInt();
        isedm = in.readString();
        uid = in.readString();
        enabled = in.readString();
        expired = readDate(in);
        remark = in.readString();
        phonecode = in.readString();
        promoshop = in.readString();
        pos_mberno = in.readString();
    }

    /**
     * Reverses the writeLong in writeToParcel: -1 gives null, and any other millisecond count
     * gives a new Date.
     */
    private static Date readDate(Parcel in) {
        long time = in.readLong();
        return time == -1 ? null : new Date(time);
    }

    /**
     * Lets Android rebuild an Ecmember from a Parcel, for example one passed as an Intent extra.
     */
    public static final Creator<Ecmember> CREATOR = new Creator<Ecmember>() {
        @Override
        public Ecmember createFromParcel(Parcel in) {
            return new Ecmember(in);
        }

        @Override
        public Ecmember[] newArray(int size) {
            // An array of nulls of the requested size, for the Parcel machinery to fill.
            return new Ecmember[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract with the Parcel constructor; a field added here must be
        // read at the same point there.
        dest.writeString(mberno);
        dest.writeString(name);
        dest.writeString(idno);
        dest.writeString(sex);
        dest.writeString(passwd);
        dest.writeString(telno);
        dest.writeString(mobile);
        dest.writeString(year);
        dest.writeString(month);
        dest.writeString(day);
        dest.writeString(career);
        dest.writeString(education);
        dest.writeString(income);
        dest.writeString(children);
        dest.writeString(email1);
        dest.writeString(email2);
        dest.writeString(zipcode);
        dest.writeString(city);
        dest.writeString(area);
        dest.writeString(kind);
        dest.writeString(address);
        dest.writeString(babynum);
        dest.writeString(baby1name);
        dest.writeString(baby1year);
        dest.writeString(baby1month);
        dest.writeString(baby1day);
        dest.writeString(baby2name);
        dest.writeString(baby2year);
        dest.writeString(baby2month);
        dest.writeString(baby2day);
        dest.writeString(baby3name);
        dest.writeString(baby3year);
        dest.writeString(baby3month);
        dest.writeString(baby3day);
        // A null Date is written as -1L so that readDate can restore null.
        dest.writeLong(datetime != null ? datetime.getTime() : -1L);
        dest.writeLong(datetimeup != null ? datetimeup.getTime() : -1L);
        dest.writeString(vichy);
        dest.writeInt(bonus);
        dest.writeString(isedm);
        dest.writeString(uid);
        dest.writeString(enabled);
        dest.writeLong(expired != null ? expired.getTime() : -1L);
        dest.writeString(remark);
        dest.writeString(phonecode);
        dest.writeString(promoshop);
        dest.writeString(pos_mberno);
    }

    /**
     * Null strings and dates become ""; dates use yyyy-MM-dd HH:mm:ss.
     */
    public JSONObject toJson() throws JSONException {
        // A new formatter is made on each call, so no SimpleDateFormat instance, a class that is
        // not thread-safe, is shared between calls; it formats in the device's default time zone.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
        JSONObject nObj = new JSONObject();
        // Every key is always present; a null value becomes "", so the receiver cannot tell null
        // from an empty string.
        nObj.put("mberno", mberno == null ? "" : mberno);
        nObj.put("name", name == null ? "" : name);
        nObj.put("idno", idno == null ? "" : idno);
        nObj.put("sex", sex == null ? "" : sex);
        nObj.put("passwd", passwd == null ? "" : passwd);
        nObj.put("telno", telno == null ? "" : telno);
        nObj.put("mobile", mobile == null ? "" : mobile);
        nObj.put("year", year == null ? "" : year);
        nObj.put("month", month == null ? "" : month);
        nObj.put("day", day == null ? "" : day);
        nObj.put("career", career == null ? "" : career);
        nObj.put("education", education == null ? "" : education);
        nObj.put("income", income == null ? "" : income);
        nObj.put("children", children == null ? "" : children);
        nObj.put("email1", email1 == null ? "" : email1);
        nObj.put("email2", email2 == null ? "" : email2);
        nObj.put("zipcode", zipcode == null ? "" : zipcode);
        nObj.put("city", city == null ? "" : city);
        nObj.put("area", area == null ? "" : area);
        nObj.put("kind", kind == null ? "" : kind);
        nObj.put("address", address == null ? "" : address);
        nObj.put("babynum", babynum == null ? "" : babynum);
        nObj.put("baby1name", baby1name == null ? "" : baby1name);
        nObj.put("baby1year", baby1year == null ? "" : baby1year);
        nObj.put("baby1month", baby1month == null ? "" : baby1month);
        nObj.put("baby1day", baby1day == null ? "" : baby1day);
        nObj.put("baby2name", baby2name == null ? "" : baby2name);
        nObj.put("baby2year", baby2year == null ? "" : baby2year);
        nObj.put("baby2month", baby2month == null ? "" : baby2month);
        nObj.put("baby2day", baby2day == null ? "" : baby2day);
        nObj.put("baby3name", baby3name == null ? "" : baby3name);
        nObj.put("baby3year", baby3year == null ? "" : baby3year);
        nObj.put("baby3month", baby3month == null ? "" : baby3month);
        nObj.put("baby3day", baby3day == null ? "" : baby3day);
        // A set Date becomes 19 characters, with zero-padded fields and 24-hour time.
        nObj.put("datetime", datetime == null ? "" : df.format(datetime));
        nObj.put("datetimeup", datetimeup == null ? "" : df.format(datetimeup));
        nObj.put("vichy", vichy == null ? "" : vichy);
        // put with an int stores a JSON number, not a string.
        nObj.put("bonus", bonus);
        nObj.put("isedm", isedm == null ? "" : isedm);
        nObj.put("uid", uid == null ? "" : uid);
        nObj.put("enabled", enabled == null ? "" : enabled);
        nObj.put("expired", expired == null ? "" : df.format(expired));
        nObj.put("remark", remark == null ? "" : remark);
        nObj.put("phonecode", phonecode == null ? "" : phonecode);
        nObj.put("promoshop", promoshop == null ? "" : promoshop);
        nObj.put("pos_mberno", pos_mberno == null ? "" : pos_mberno);
        return nObj;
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

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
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

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getCareer() {
        return career;
    }

    public void setCareer(String career) {
        this.career = career;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getIncome() {
        return income;
    }

    public void setIncome(String income) {
        this.income = income;
    }

    public String getChildren() {
        return children;
    }

    public void setChildren(String children) {
        this.children = children;
    }

    public String getEmail1() {
        return email1;
    }

    public void setEmail1(String email1) {
        this.email1 = email1;
    }

    public String getEmail2() {
        return email2;
    }

    public void setEmail2(String email2) {
        this.email2 = email2;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBabynum() {
        return babynum;
    }

    public void setBabynum(String babynum) {
        this.babynum = babynum;
    }

    public String getBaby1name() {
        return baby1name;
    }

    public void setBaby1name(String baby1name) {
        this.baby1name = baby1name;
    }

    public String getBaby1year() {
        return baby1year;
    }

    public void setBaby1year(String baby1year) {
        this.baby1year = baby1year;
    }

    public String getBaby1month() {
        return baby1month;
    }

    public void setBaby1month(String baby1month) {
        this.baby1month = baby1month;
    }

    public String getBaby1day() {
        return baby1day;
    }

    public void setBaby1day(String baby1day) {
        this.baby1day = baby1day;
    }

    public String getBaby2name() {
        return baby2name;
    }

    public void setBaby2name(String baby2name) {
        this.baby2name = baby2name;
    }

    public String getBaby2year() {
        return baby2year;
    }

    public void setBaby2year(String baby2year) {
        this.baby2year = baby2year;
    }

    public String getBaby2month() {
        return baby2month;
    }

    public void setBaby2month(String baby2month) {
        this.baby2month = baby2month;
    }

    public String getBaby2day() {
        return baby2day;
    }

    public void setBaby2day(String baby2day) {
        this.baby2day = baby2day;
    }

    public String getBaby3name() {
        return baby3name;
    }

    public void setBaby3name(String baby3name) {
        this.baby3name = baby3name;
    }

    public String getBaby3year() {
        return baby3year;
    }

    public void setBaby3year(String baby3year) {
        this.baby3year = baby3year;
    }

    public String getBaby3month() {
        return baby3month;
    }

    public void setBaby3month(String baby3month) {
        this.baby3month = baby3month;
    }

    public String getBaby3day() {
        return baby3day;
    }

    public void setBaby3day(String baby3day) {
        this.baby3day = baby3day;
    }

    /**
     * Returns the stored Date object itself, so changing it changes this member too; the Date
     * setters likewise keep the caller's own object.
     */
    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public Date getDatetimeup() {
        return datetimeup;
    }

    public void setDatetimeup(Date datetimeup) {
        this.datetimeup = datetimeup;
    }

    public String getVichy() {
        return vichy;
    }

    public void setVichy(String vichy) {
        this.vichy = vichy;
    }

    public int getBonus() {
        return bonus;
    }

    /**
     * Accepts any int, including negative values; nothing here clamps it.
     */
    public void setBonus(int bonus) {
        this.bonus = bonus;
    }

    public String getIsedm() {
        return isedm;
    }

    public void setIsedm(String isedm) {
        this.isedm = isedm;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public Date getExpired() {
        return expired;
    }

    public void setExpired(Date expired) {
        this.expired = expired;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getPhonecode() {
        return phonecode;
    }

    public void setPhonecode(String phonecode) {
        this.phonecode = phonecode;
    }

    public String getPromoshop() {
        return promoshop;
    }

    public void setPromoshop(String promoshop) {
        this.promoshop = promoshop;
    }

    public String getPos_mberno() {
        return pos_mberno;
    }

    public void setPos_mberno(String pos_mberno) {
        this.pos_mberno = pos_mberno;
    }
}
