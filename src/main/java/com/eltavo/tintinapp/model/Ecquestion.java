/*
 * Holds the five text fields of a question form so it can be passed between Android components as
 * a Parcelable. The Parcel constructor and writeToParcel form a pair. writeToParcel writes the
 * five strings in a fixed order, and the Parcel constructor reads them back in that same order, so
 * the two must always change together.
 */
package com.eltavo.tintinapp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Ecquestion implements Parcelable {

    private String name; // 姓名
    private String orderid; // 交易編號
    private String question; // 問題內容
    private String telno; // 聯絡電話
    private String email; // email

    public Ecquestion() {
    }

    public Ecquestion(String name, String orderid, String question, String telno, String email) {
        this.name = name;
        this.orderid = orderid;
        this.question = question;
        this.telno = telno;
        this.email = email;
    }

    /**
     * Rebuilds an instance from a parcel written by writeToParcel. Each readString takes the next
     * string in the stream, so moving any line here without the same move there would put values
     * into the wrong fields.
     */
    protected Ecquestion(Parcel in) {
        name = in.readString();
        orderid = in.readString();
        question = in.readString();
        telno = in.readString();
        email = in.readString();
    }

    /**
     * Used by the Android framework to rebuild instances, and arrays of them, when a parcel is
     * unmarshalled. newArray only allocates, so every slot starts as null.
     */
    public static final Creator<Ecquestion> CREATOR = new Creator<Ecquestion>() {
        @Override
        public Ecquestion createFromParcel(Parcel in) {
            return new Ecquestion(in);
        }

        @Override
        public Ecquestion[] newArray(int size) {
            return new Ecquestion[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getTelno() {
        return telno;
    }

    public void setTelno(String telno) {
        this.telno = telno;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String toString() {
        return "Ecquestion{" +
                "name='" + name + '\'' +
                ", orderid='" + orderid + '\'' +
                ", ic_m_usage='" + question + '\'' +
                ", telno='" + telno + '\'' +
                ", email='" + email + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(orderid);
        dest.writeString(question);
        dest.writeString(telno);
        dest.writeString(email);
    }
}
