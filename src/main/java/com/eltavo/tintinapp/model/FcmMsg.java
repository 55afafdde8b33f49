/*
 * Models one received push message: text and HTML bodies, topic, image and link addresses, a
 * message id, an owner number, a read flag, and receive and notify times. It is Parcelable, and
 * writeToParcel and the Parcel constructor share one field order in which the two dates travel as
 * millisecond longs and the read flag as a byte. equals treats two messages as the same when their
 * id and read flag match, ignoring every other field. hashCode is built from id alone, so equal
 * messages always share a hash.
 */
package com.eltavo.tintinapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class FcmMsg implements Parcelable {
    private int id;
    private String title;
    private String body;
    private Date recvDateTime;
    /**
     * The full constructor takes imgurl before recvDateTime, while the parcel order places
     * recvDateTime before topic and imgurl. The two orders are independent of each other.
     */
    private  boolean isReaded;
    private String topic;
    private String imgurl;
    private String linkurl;
    private String msgid;
    private Date notifyDateTime;
    private String htmlbody;
    private String mberno;

    public FcmMsg() {
    }

    public FcmMsg(int id, String title, String body, String imgurl, Date recvDateTime, boolean isReaded, String topic, String linkurl, String msgid, Date notifyDateTime, String htmlbody, String mberno) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.recvDateTime = recvDateTime;
        this.isReaded = isReaded;
        this.topic = topic;
        this.imgurl = imgurl;
        this.linkurl = linkurl;
        this.msgid = msgid;
        this.notifyDateTime = notifyDateTime;
        this.htmlbody = htmlbody;
        this.mberno = mberno;
    }

    /**
     * Reads in writeToParcel's order: an int, then two strings. Next comes a long for
     * recvDateTime, where -1 means null, and a byte for isReaded, where non-zero means true. Last
     * come four strings, a long for notifyDateTime, and two strings.
     */
    protected FcmMsg(Parcel in) {
        id = in.readInt();
        title = in.readString();
        body = in.readString();
        long tmpRecvDateTime = in.readLong();
        recvDateTime = tmpRecvDateTime == -1 ? null : new Date(tmpRecvDateTime);
        isReaded = in.readByte() != 0;
        topic = in.readString();
        imgurl = in.readString();
        linkurl = in.readString();
        msgid = in.readString();
        long tmpNotifyDateTime = in.readLong();
        notifyDateTime = tmpNotifyDateTime == -1 ? null : new Date(tmpNotifyDateTime);
        htmlbody = in.readString();
        mberno = in.readString();
    }

    public static final Creator<FcmMsg> CREATOR = new Creator<FcmMsg>() {
        @Override
        public FcmMsg createFromParcel(Parcel in) {
            return new FcmMsg(in);
        }

        @Override
        public FcmMsg[] newArray(int size) {
            return new FcmMsg[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Date getRecvDateTime() {
        return recvDateTime;
    }

    public void setRecvDateTime(Date recvDateTime) {
        this.recvDateTime = recvDateTime;
    }

    public boolean isReaded() {
        return isReaded;
    }

    public void setReaded(boolean readed) {
        isReaded = readed;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public String getLinkurl() {
        return linkurl;
    }

    public void setLinkurl(String linkurl) {
        this.linkurl = linkurl;
    }

    public String getMsgid() {
        return msgid;
    }

    public void setMsgid(String msgid) {
        this.msgid = msgid;
    }

    public Date getNotifyDateTime() {
        return notifyDateTime;
    }

    public void setNotifyDateTime(Date notifyDateTime) {
        this.notifyDateTime = notifyDateTime;
    }

    public String getHtmlbody() {
        return htmlbody;
    }

    public void setHtmlbody(String htmlbody) {
        this.htmlbody = htmlbody;
    }

    public String getMberno() {
        return mberno;
    }

    public void setMberno(String mberno) {
        this.mberno = mberno;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(body);
        // A long is written even for a null date, which keeps every later field at a fixed
        // position in the stream.
        dest.writeLong(recvDateTime != null ? recvDateTime.getTime() : -1);
        dest.writeByte((byte) (isReaded ? 1 : 0));
        dest.writeString(topic);
        dest.writeString(imgurl);
        dest.writeString(linkurl);
        dest.writeString(msgid);
        dest.writeLong(notifyDateTime != null ? notifyDateTime.getTime() : -1);
        dest.writeString(htmlbody);
        dest.writeString(mberno);
    }

    /**
     * Only isReaded and id are compared. Messages with the same id but different titles are
     * therefore equal, while the same message before and after being marked read is not. The
     * getClass check keeps subclasses from matching.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FcmMsg fcmMsg = (FcmMsg) o;
        return !(isReaded != fcmMsg.isReaded || id != fcmMsg.id);
    }

    /**
     * Uses id alone, which keeps the contract with equals: equal objects share an id and therefore
     * a hash. For example, id 5 gives 31 * 1 + 5 = 36, whatever the read flag.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + id;
        return result;
    }

    @Override
    public String toString() {
        return "FcmMsg{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", body='" + body + '\'' +
                ", recvDateTime=" + recvDateTime +
                ", isReaded=" + isReaded +
                ", topic='" + topic + '\'' +
                ", imgurl='" + imgurl + '\'' +
                ", linkurl='" + linkurl + '\'' +
                ", msgid='" + msgid + '\'' +
                ", notifyDateTime=" + notifyDateTime +
                ", htmlbody=" + htmlbody +
                ", mberno=" + mberno +
                '}';
    }
}
