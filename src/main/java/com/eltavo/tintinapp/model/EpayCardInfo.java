/*
 * Carries one stored payment card record, made of text fields and two timestamps, and lets it
 * cross Android component boundaries as a Parcelable. Fields are filled through the no-argument
 * constructor and setters, or by reading a parcel. writeToParcel and the Parcel constructor must
 * agree on field order and types: eleven strings and two longs, with the longs placed between
 * isdefault and reserve. A null timestamp travels as -1 and is turned back into null on reading.
 */
package com.eltavo.tintinapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class EpayCardInfo implements Parcelable {

	private String mberno;
	private String token;
	private String orderno;
	private String status;
	private String cardno;
	private String cardname;
	private String isdefault;
	/**
	 * updatedt and createdt may be null. The parcel code writes them as epoch milliseconds, with
	 * -1 standing for null.
	 */
	private Date updatedt;
	private Date createdt;
	private String reserve;
	private String cardtype;
	private String bankno;
	private String cobranded;

	public EpayCardInfo() {
	}


	public String getMberno() {
		return mberno;
	}

	public void setMberno(String mberno) {
		this.mberno = mberno;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getOrderno() {
		return orderno;
	}

	public void setOrderno(String orderno) {
		this.orderno = orderno;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCardname() {
		return cardname;
	}

	public void setCardname(String cardname) {
		this.cardname = cardname;
	}

	public String getIsdefault() {
		return isdefault;
	}

	public void setIsdefault(String isdefault) {
		this.isdefault = isdefault;
	}

	public String getCardno() {
		return cardno;
	}

	public void setCardno(String cardno) {
		this.cardno = cardno;
	}

	public Date getUpdatedt() {
		return updatedt;
	}

	public void setUpdatedt(Date updatedt) {
		this.updatedt = updatedt;
	}

	public Date getCreatedt() {
		return createdt;
	}

	public void setCreatedt(Date createdt) {
		this.createdt = createdt;
	}

	public String getReserve() {
		return reserve;
	}

	public void setReserve(String reserve) {
		this.reserve = reserve;
	}

	public String getCardtype() {
		return cardtype;
	}

	public void setCardtype(String cardtype) {
		this.cardtype = cardtype;
	}

	public String getBankno() {
		return bankno;
	}

	public void setBankno(String bankno) {
		this.bankno = bankno;
	}

	public String getCobranded() {
		return cobranded;
	}

	public void setCobranded(String cobranded) {
		this.cobranded = cobranded;
	}

	@Override
	public String toString() {
		return "EpayCardInfo{" +
				"mberno=" + mberno +
				", token=" + token +
				", orderno=" + orderno +
				", status=" + status +
				", cardno=" + cardno +
				", cardname=" + cardname +
				", isdefault=" + isdefault +
				", updatedt=" + updatedt +
				", createdt=" + createdt +
				", reserve=" + reserve +
				", cardtype=" + cardtype +
				", bankno=" + bankno +
				'}';
	}


	@Override
	public int describeContents() {
		return 0;
	}

	private static final long serialVersionUID = 1L;
	/**
	 * Reads fields in exactly the order writeToParcel writes them, and a mismatch in order or type
	 * would shift every later value. Each date comes back from its millisecond long: for example,
	 * 1500000000000 becomes new Date(1500000000000), while -1 becomes null.
	 */
	protected EpayCardInfo(Parcel in) {
		mberno = in.readString();
		token = in.readString();
		orderno = in.readString();
		status = in.readString();
		cardno = in.readString();
		cardname = in.readString();
		isdefault = in.readString();
		long tmpUpdatedt = in.readLong();
		updatedt = tmpUpdatedt == -1 ? null : new Date(tmpUpdatedt);
		long tmpCreatedt = in.readLong();
		createdt = tmpCreatedt == -1 ? null : new Date(tmpCreatedt);
		reserve = in.readString();
		cardtype = in.readString();
		bankno = in.readString();
		cobranded = in.readString();
	}

	/**
	 * Lets the framework rebuild card records, or empty arrays of them, from a parcel.
	 */
	public static final Creator<EpayCardInfo> CREATOR = new Creator<EpayCardInfo>() {
		@Override
		public EpayCardInfo createFromParcel(Parcel in) {
			return new EpayCardInfo(in);
		}

		@Override
		public EpayCardInfo[] newArray(int size) {
			return new EpayCardInfo[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mberno);
		dest.writeString(token);
		dest.writeString(orderno);
		dest.writeString(status);
		dest.writeString(cardno);
		dest.writeString(cardname);
		dest.writeString(isdefault);
		// getTime gives milliseconds since the epoch. A null date writes -1, so the reader can
		// tell it apart and restore null instead of a date.
		dest.writeLong(updatedt != null ? updatedt.getTime() : -1);
		dest.writeLong(createdt != null ? createdt.getTime() : -1);
		dest.writeString(reserve);
		dest.writeString(cardtype);
		dest.writeString(bankno);
		dest.writeString(cobranded);

	}
}
