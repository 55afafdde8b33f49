/*
 * Stores message rows in the fcmmsg table of a SQLCipher database and reads them back as FcmMsg
 * objects, with insert, update, delete, a bulk mark-as-read, and queries by topic, mberno, msgid,
 * row id and notify-time range. Every query projects the same twelve columns in the same order and
 * copies them into FcmMsg by index, so the projection and the setter sequence must change
 * together. Both timestamps are stored as text through the one shared formatter, and an empty
 * string stands for a missing time. save is the only method that runs in a transaction and skips
 * duplicates by msgid. update and delete find the row by id, and the mark-as-read method finds
 * rows by topic.
 */
package com.eltavo.tintinapp.dao;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.eltavo.tintinapp.model.FcmMsg;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteStatement;

/**
 * DAO For Fcmmsg Entity
 */
public class FcmMsgDao extends FcmMsgDBDao {
    private static final String TAG = FcmMsgDao.class.getSimpleName();
    /**
     * Used by update and delete, which both bind the row id, converted to a string, as the only
     * argument.
     */
    private static final String WHERE_ID_EQUALS = "id" + " = ?";
    /**
     * Used only by setFcmMsgsReadedByTopic, which appends an isread condition to it.
     */
    private static final String WHERE_TOPIC_EQUALS = "topic" + " = ?";

    public FcmMsgDao(Context context) {
        super(context);
    }

    /**
     * Every write formats dates with this pattern and every read parses with it, so stored text
     * round-trips. Because the fields are fixed-width and zero-padded, comparing the strings as
     * text gives the same order as comparing the times, which the recvtime sort and the
     * notifyDateTime BETWEEN depend on. The pattern has no zone, so the device's default time zone
     * applies both when writing and when reading.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

    /**
     * Inserts the message only if no row already has its msgid, and returns the value from
     * executeInsert. If any step throws, it returns -1 and rolls back, because
     * setTransactionSuccessful is never reached.
     */
    public long save(FcmMsg fcmmsg) {
        long id = -1;
        try {
            Log.d(TAG, " xxxx SAVED: " + fcmmsg.toString());
            database.beginTransaction();
            // Insert only when no row with the same msgid exists yet
            String sql = "INSERT INTO fcmmsg(title_o, body, topic, imgurl, linkurl, recvtime, isread, " +
                            "msgid, notifyDateTime, htmlbody, mberno) " +
                            "SELECT ?,?,?,?,?,?,?,?,?,?,? " +
                            "WHERE NOT EXISTS (SELECT 1 FROM fcmmsg WHERE msgid = ? )";
            // The statement has twelve placeholders: the first eleven follow the column list in
            // order, and the twelfth is the msgid used in the NOT EXISTS check.
            SQLiteStatement st = this.database.compileStatement(sql);
            st.bindString(1, fcmmsg.getTitle());
            st.bindString(2, fcmmsg.getBody());
            st.bindString(3, fcmmsg.getTopic());
            st.bindString(4, fcmmsg.getImgurl());
            st.bindString(5, fcmmsg.getLinkurl());
            // bindString does not accept null, so a missing time is stored as an empty string;
            // queries read an empty string back as a null date.
            if (fcmmsg.getRecvDateTime() != null){
                st.bindString(6, formatter.format(fcmmsg.getRecvDateTime()));
            }else{
                st.bindString(6, "");
            }
            // The read flag is stored as 1 or 0, and the queries rebuild it by comparing the
            // column text with "1".
            st.bindLong(7, fcmmsg.isReaded() ? 1 : 0);
            st.bindString(8, fcmmsg.getMsgid());
            if (fcmmsg.getNotifyDateTime() != null){
                st.bindString(9, formatter.format(fcmmsg.getNotifyDateTime()));
            }else{
                st.bindString(9, "");
            }
            st.bindString(10, fcmmsg.getHtmlbody());
            st.bindString(11, fcmmsg.getMberno());
            // The second copy of msgid feeds the subquery. An unbound parameter would be NULL,
            // msgid = NULL matches no row, and every call would insert.
            st.bindString(12, fcmmsg.getMsgid());
            id = st.executeInsert();
            this.database.setTransactionSuccessful();
        } catch (Exception ex) {
            // Any exception ends up here, including a null passed to one of the other bindString
            // calls, so the caller only ever sees -1.
            Log.w("Exception:", ex);
            id = -1;
        } finally {
            // Commits only if setTransactionSuccessful ran; otherwise it discards the insert.
            this.database.endTransaction();
        }
        return id;
    }

    /**
     * Overwrites every column of the row whose id equals fcmmsg.getId() and returns the number of
     * rows changed, which is 0 when no row has that id.
     */
    public long update(FcmMsg fcmmsg) {
        ContentValues values = new ContentValues();
        values.put("title_o", fcmmsg.getTitle());
        values.put("body", fcmmsg.getBody());
        values.put("topic", fcmmsg.getTopic());
        values.put("imgurl", fcmmsg.getImgurl());
        values.put("linkurl", fcmmsg.getLinkurl());
        // Unlike save, a null time leaves the column out of the update, so the stored time stays
        // as it was and is not cleared.
        if (fcmmsg.getRecvDateTime() != null)
            values.put("recvtime", formatter.format(fcmmsg.getRecvDateTime()));
        values.put("isread", fcmmsg.isReaded() ? 1 : 0);
        values.put("msgid", fcmmsg.getMsgid());
        if (fcmmsg.getNotifyDateTime() != null)
            values.put("notifyDateTime", formatter.format(fcmmsg.getNotifyDateTime()));
        values.put("htmlbody", fcmmsg.getHtmlbody());
        values.put("mberno", fcmmsg.getMberno());

        Log.d(TAG, " xxxx UPDATED: " + fcmmsg.toString());

        long result = database.update("fcmmsg", values, WHERE_ID_EQUALS,
                new String[]{String.valueOf(fcmmsg.getId())});

        Log.d(TAG, " xxx Update Result: =" + result);

        return result;
    }

    /**
     * Deletes by row id alone, ignoring the other fields, and returns how many rows were removed
     * (0 or more).
     */
    public int delete(FcmMsg fcmmsg) {
        String[] id = {"" + fcmmsg.getId()};
        return database.delete("fcmmsg", WHERE_ID_EQUALS, id);
    }

    /**
     * Returns all messages, newest receive time first; the list is empty when the table has no
     * rows.
     */
    public ArrayList<FcmMsg> getAllFcmMsgs() {
        ArrayList<FcmMsg> fcmMsgList = new ArrayList<>();
        // DESC on the text times puts the latest first. An empty recvtime sorts below any
        // formatted time, so rows without one come last.
        Cursor cursor = database.query("fcmmsg",
                new String[]{"id", "title_o", "body", "topic", "imgurl", "linkurl", "recvtime", "isread", "msgid",
                        "notifyDateTime", "htmlbody", "mberno"},
                null, null, null, null, "recvtime DESC", null);
        try {
            while (cursor.moveToNext()) {
                FcmMsg fcmMsg = new FcmMsg();
                // The indexes 0 to 11 follow the projection order above; reordering the column
                // array without changing these calls would put values in the wrong fields.
                fcmMsg.setId(cursor.getInt(0));
                fcmMsg.setTitle(cursor.getString(1));
                fcmMsg.setBody(cursor.getString(2));
                fcmMsg.setTopic(cursor.getString(3));
                fcmMsg.setImgurl(cursor.getString(4));
                fcmMsg.setLinkurl(cursor.getString(5));
                // A null or empty column becomes a null date, which mirrors how save writes a
                // missing time.
                if (cursor.getString(6) != null && !cursor.getString(6).isEmpty())
                    fcmMsg.setRecvDateTime(formatter.parse(cursor.getString(6)));
                else
                    fcmMsg.setRecvDateTime(null);

                // A row written by save or update holds 1 or 0, so only 1 reads as true.
                fcmMsg.setReaded(cursor.getString(7).equals("1"));
                fcmMsg.setMsgid(cursor.getString(8));
                if (cursor.getString(9) != null && !cursor.getString(9).isEmpty())
                    fcmMsg.setNotifyDateTime(formatter.parse(cursor.getString(9)));
                else
                    fcmMsg.setNotifyDateTime(null);

                fcmMsg.setHtmlbody(cursor.getString(10));
                fcmMsg.setMberno(cursor.getString(11));
                fcmMsgList.add(fcmMsg);
            }
        } catch (ParseException e) {
            // A ParseException leaves the loop, so the method still returns a list, holding only
            // the rows mapped before the row whose date failed to parse.
            e.printStackTrace();
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        } finally {
            // The cursor is closed on every path, including after a parse failure.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return fcmMsgList;
    }

    /**
     * topicid is used as a LIKE pattern as given, with no wildcards added. Without % or _ it
     * matches the whole topic, ignoring ASCII case in SQLite. With them it widens: "news%" matches
     * "news" and "news_tw".
     */
    public ArrayList<FcmMsg> getFcmMsgsByTopic(String topicid) {
        ArrayList<FcmMsg> fcmMsgList = new ArrayList<>();
        Cursor cursor = database.query("fcmmsg",
                new String[]{"id", "title_o", "body", "topic", "imgurl", "linkurl", "recvtime", "isread", "msgid",
                        "notifyDateTime", "htmlbody", "mberno"},
                " topic like ? ", new String[] { topicid }, null, null, "recvtime DESC", null);
        try {
            while (cursor.moveToNext()) {
                FcmMsg fcmMsg = new FcmMsg();
                fcmMsg.setId(cursor.getInt(0));
                fcmMsg.setTitle(cursor.getString(1));
                fcmMsg.setBody(cursor.getString(2));
                fcmMsg.setTopic(cursor.getString(3));
                fcmMsg.setImgurl(cursor.getString(4));
                fcmMsg.setLinkurl(cursor.getString(5));
                if (cursor.getString(6) != null && !cursor.getString(6).isEmpty())
                    fcmMsg.setRecvDateTime(formatter.parse(cursor.getString(6)));
                else
                    fcmMsg.setRecvDateTime(null);

                fcmMsg.setReaded(cursor.getString(7).equals("1"));
                fcmMsg.setMsgid(cursor.getString(8));
                if (cursor.getString(9) != null && !cursor.getString(9).isEmpty())
                    fcmMsg.setNotifyDateTime(formatter.parse(cursor.getString(9)));
                else
                    fcmMsg.setNotifyDateTime(null);

                fcmMsg.setHtmlbody(cursor.getString(10));
                fcmMsg.setMberno(cursor.getString(11));
                fcmMsgList.add(fcmMsg);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return fcmMsgList;
    }

    /**
     * mberno is a LIKE pattern in the same way: it is exact apart from ASCII case unless the
     * caller adds % or _. Results are newest first.
     */
    public ArrayList<FcmMsg> getFcmMsgsByMberno(String mberno) {
        ArrayList<FcmMsg> fcmMsgList = new ArrayList<>();
        Cursor cursor = database.query("fcmmsg",
                new String[]{"id", "title_o", "body", "topic", "imgurl", "linkurl", "recvtime", "isread", "msgid",
                        "notifyDateTime", "htmlbody", "mberno"},
                " mberno like ? ", new String[] { mberno }, null, null, "recvtime DESC", null);

        try {
            while (cursor.moveToNext()) {
                FcmMsg fcmMsg = new FcmMsg();
                fcmMsg.setId(cursor.getInt(0));
                fcmMsg.setTitle(cursor.getString(1));
                fcmMsg.setBody(cursor.getString(2));
                fcmMsg.setTopic(cursor.getString(3));
                fcmMsg.setImgurl(cursor.getString(4));
                fcmMsg.setLinkurl(cursor.getString(5));
                if (cursor.getString(6) != null && !cursor.getString(6).isEmpty())
                    fcmMsg.setRecvDateTime(formatter.parse(cursor.getString(6)));
                else
                    fcmMsg.setRecvDateTime(null);

                fcmMsg.setReaded(cursor.getString(7).equals("1"));
                fcmMsg.setMsgid(cursor.getString(8));
                if (cursor.getString(9) != null && !cursor.getString(9).isEmpty())
                    fcmMsg.setNotifyDateTime(formatter.parse(cursor.getString(9)));
                else
                    fcmMsg.setNotifyDateTime(null);

                fcmMsg.setHtmlbody(cursor.getString(10));
                fcmMsg.setMberno(cursor.getString(11));
                fcmMsgList.add(fcmMsg);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return fcmMsgList;
    }

    /**
     * Marks every unread message with exactly this topic as read, using =, not LIKE. Returns the
     * number of rows updated.
     */
    public long setFcmMsgsReadedByTopic(String topicid) {
        ContentValues values = new ContentValues();
        values.put("isread", 1);

        // The isread = 0 condition skips rows that are already read, so the result counts only
        // messages that changed. String.valueOf turns a null topic into the text "null", which
        // matches only a topic with exactly that value.
        long result = database.update("fcmmsg", values, WHERE_TOPIC_EQUALS + " and isread = 0",
                new String[]{String.valueOf(topicid)});

        Log.d(TAG, " xxx Update Result: =" + result);

        return result;
    }

    /**
     * Both placeholders get the same pattern, mberTopic followed by %, so a row matches when its
     * topic starts with mberTopic. For example, "m12" matches "m12", "m123" and "m12_area".
     */
    public ArrayList<FcmMsg> getFcmMsgsByMberTopic(String mberTopic) {
        ArrayList<FcmMsg> fcmMsgList = new ArrayList<>();
        Cursor cursor = database.query("fcmmsg",
                new String[]{"id", "title_o", "body", "topic", "imgurl", "linkurl", "recvtime", "isread", "msgid",
                        "notifyDateTime", "htmlbody", "mberno"},
                " topic like ? or topic like ? ", new String[] { mberTopic + "%", mberTopic + "%" }, null, null, "recvtime DESC", null);
        try {
            while (cursor.moveToNext()) {
                FcmMsg fcmMsg = new FcmMsg();
                fcmMsg.setId(cursor.getInt(0));
                fcmMsg.setTitle(cursor.getString(1));
                fcmMsg.setBody(cursor.getString(2));
                fcmMsg.setTopic(cursor.getString(3));
                fcmMsg.setImgurl(cursor.getString(4));
                fcmMsg.setLinkurl(cursor.getString(5));
                if (cursor.getString(6) != null && !cursor.getString(6).isEmpty())
                    fcmMsg.setRecvDateTime(formatter.parse(cursor.getString(6)));
                else
                    fcmMsg.setRecvDateTime(null);

                fcmMsg.setReaded(cursor.getString(7).equals("1"));
                fcmMsg.setMsgid(cursor.getString(8));
                if (cursor.getString(9) != null && !cursor.getString(9).isEmpty())
                    fcmMsg.setNotifyDateTime(formatter.parse(cursor.getString(9)));
                else
                    fcmMsg.setNotifyDateTime(null);

                fcmMsg.setHtmlbody(cursor.getString(10));
                fcmMsg.setMberno(cursor.getString(11));
                fcmMsgList.add(fcmMsg);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return fcmMsgList;
    }

    /**
     * Returns rows whose topic matches either pattern, newest first; neither argument gets
     * wildcards added.
     */
    public ArrayList<FcmMsg> getFcmMsgsByTopicAndArea(String mberTopic, String areaTopic) {
        ArrayList<FcmMsg> fcmMsgList = new ArrayList<>();
        Cursor cursor = database.query("fcmmsg",
                new String[]{"id", "title_o", "body", "topic", "imgurl", "linkurl", "recvtime", "isread", "msgid",
                        "notifyDateTime", "htmlbody", "mberno"},
                " topic like ? or topic like ? ", new String[] { mberTopic, areaTopic},
                null, null, "recvtime DESC", null);
        try {
            while (cursor.moveToNext()) {
                FcmMsg fcmMsg = new FcmMsg();
                fcmMsg.setId(cursor.getInt(0));
                fcmMsg.setTitle(cursor.getString(1));
                fcmMsg.setBody(cursor.getString(2));
                fcmMsg.setTopic(cursor.getString(3));
                fcmMsg.setImgurl(cursor.getString(4));
                fcmMsg.setLinkurl(cursor.getString(5));
                if (cursor.getString(6) != null && !cursor.getString(6).isEmpty())
                    fcmMsg.setRecvDateTime(formatter.parse(cursor.getString(6)));
                else
                    fcmMsg.setRecvDateTime(null);

                fcmMsg.setReaded(cursor.getString(7).equals("1"));
                fcmMsg.setMsgid(cursor.getString(8));
                if (cursor.getString(9) != null && !cursor.getString(9).isEmpty())
                    fcmMsg.setNotifyDateTime(formatter.parse(cursor.getString(9)));
                else
                    fcmMsg.setNotifyDateTime(null);

                fcmMsg.setHtmlbody(cursor.getString(10));
                fcmMsg.setMberno(cursor.getString(11));
                fcmMsgList.add(fcmMsg);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return fcmMsgList;
    }

    /**
     * Returns the first row with this exact msgid, or null when none exists or when any exception
     * is thrown while reading it.
     */
    public FcmMsg getFcmMsgByMsgId(String msgid) {
        Cursor cursor = null;
        FcmMsg fcmMsg = null;
        try {
            // "" + msgid turns a null argument into "null", so a null msgid finds only a row with
            // that exact text. The limit of "1" returns at most one row.
            cursor = database.query("fcmmsg",
                    new String[]{"id", "title_o", "body", "topic", "imgurl", "linkurl", "recvtime", "isread", "msgid",
                            "notifyDateTime", "htmlbody", "mberno"},
                    "msgid = ? ", new String[]{"" + msgid}, null, null, null, "1");
            if (cursor.moveToNext()) {
                fcmMsg = new FcmMsg();
                fcmMsg.setId(cursor.getInt(0));
                fcmMsg.setTitle(cursor.getString(1));
                fcmMsg.setBody(cursor.getString(2));
                fcmMsg.setTopic(cursor.getString(3));
                fcmMsg.setImgurl(cursor.getString(4));
                fcmMsg.setLinkurl(cursor.getString(5));
                if (cursor.getString(6) != null && !cursor.getString(6).isEmpty())
                    fcmMsg.setRecvDateTime(formatter.parse(cursor.getString(6)));
                else
                    fcmMsg.setRecvDateTime(null);

                fcmMsg.setReaded(cursor.getString(7).equals("1"));
                fcmMsg.setMsgid(cursor.getString(8));
                if (cursor.getString(9) != null && !cursor.getString(9).isEmpty())
                    fcmMsg.setNotifyDateTime(formatter.parse(cursor.getString(9)));
                else
                    fcmMsg.setNotifyDateTime(null);

                fcmMsg.setHtmlbody(cursor.getString(10));
                fcmMsg.setMberno(cursor.getString(11));
            }
        } catch (Exception e) {
            // Unlike the list queries, which catch only ParseException, this catches every
            // exception, and a parse failure returns null rather than a partly filled object.
            e.printStackTrace();
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fcmMsg;
    }

    /**
     * Returns messages whose notify time is between from and to, inclusive on both ends and
     * earliest first. It returns null, not an empty list, when a bound cannot be formatted.
     */
    public ArrayList<FcmMsg> getFcmMsgByNotifyDt(Date from, Date to) {
        ArrayList<FcmMsg> fcmMsgList = new ArrayList<>();
        String fromDt;
        String endDt;
        try {
            // The bounds are formatted with the same pattern as the stored values, so the text
            // comparison in BETWEEN matches the time order.
            fromDt = formatter.format(from);
            endDt = formatter.format(to);
        }catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");

            return null;
        }
        // Rows with an empty notifyDateTime never match, because an empty string sorts below any
        // formatted lower bound.
        Cursor cursor = database.query("fcmmsg",
                new String[]{"id", "title_o", "body", "topic", "imgurl", "linkurl", "recvtime", "isread", "msgid",
                        "notifyDateTime", "htmlbody", "mberno"},
                " notifyDateTime between ? and ? ",
                new String[] { fromDt, endDt }, null, null, "notifyDateTime ASC", null);
        try {
            while (cursor.moveToNext()) {
                FcmMsg fcmMsg = new FcmMsg();
                fcmMsg.setId(cursor.getInt(0));
                fcmMsg.setTitle(cursor.getString(1));
                fcmMsg.setBody(cursor.getString(2));
                fcmMsg.setTopic(cursor.getString(3));
                fcmMsg.setImgurl(cursor.getString(4));
                fcmMsg.setLinkurl(cursor.getString(5));
                if (cursor.getString(6) != null && !cursor.getString(6).isEmpty())
                    fcmMsg.setRecvDateTime(formatter.parse(cursor.getString(6)));
                else
                    fcmMsg.setRecvDateTime(null);

                fcmMsg.setReaded(cursor.getString(7).equals("1"));
                fcmMsg.setMsgid(cursor.getString(8));
                if (cursor.getString(9) != null && !cursor.getString(9).isEmpty())
                    fcmMsg.setNotifyDateTime(formatter.parse(cursor.getString(9)));
                else
                    fcmMsg.setNotifyDateTime(null);

                fcmMsg.setHtmlbody(cursor.getString(10));
                fcmMsg.setMberno(cursor.getString(11));
                fcmMsgList.add(fcmMsg);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return fcmMsgList;
    }

    /**
     * Looks up a single row by its primary key and returns null when no row has that id or when an
     * exception is thrown.
     */
    public FcmMsg getFcmMsgById(long id) {
        Cursor cursor = null;
        FcmMsg fcmMsg = null;
        try {
            cursor = database.query("fcmmsg",
                    new String[]{"id", "title_o", "body", "topic", "imgurl", "linkurl", "recvtime", "isread", "msgid",
                            "notifyDateTime", "htmlbody", "mberno"},
                    "id = ? ", new String[]{"" + id}, null, null,
                    "notifyDateTime ASC", null);
            // An id matches at most one row, so only the first result is read and the ORDER BY has
            // no effect.
            if (cursor.moveToNext()) {
                fcmMsg = new FcmMsg();
                fcmMsg.setId(cursor.getInt(0));
                fcmMsg.setTitle(cursor.getString(1));
                fcmMsg.setBody(cursor.getString(2));
                fcmMsg.setTopic(cursor.getString(3));
                fcmMsg.setImgurl(cursor.getString(4));
                fcmMsg.setLinkurl(cursor.getString(5));
                if (cursor.getString(6) != null && !cursor.getString(6).isEmpty())
                    fcmMsg.setRecvDateTime(formatter.parse(cursor.getString(6)));
                else
                    fcmMsg.setRecvDateTime(null);

                fcmMsg.setReaded(cursor.getString(7).equals("1"));
                fcmMsg.setMsgid(cursor.getString(8));
                if (cursor.getString(9) != null && !cursor.getString(9).isEmpty())
                    fcmMsg.setNotifyDateTime(formatter.parse(cursor.getString(9)));
                else
                    fcmMsg.setNotifyDateTime(null);

                fcmMsg.setHtmlbody(cursor.getString(10));
                fcmMsg.setMberno(cursor.getString(11));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return fcmMsg;
    }

}
