/*
 * Stores, changes, removes and reads rows of the ecdticketnotify table, each identified by the
 * pair mberno and itemid, through the database field opened by EcdTicketNotifyDBDao. Writes copy
 * every field of an EcdTicketMyItem into ContentValues and turn the three dates into text with the
 * pattern yyyy-MM-dd HH:mm:ss. Reads parse that text back with the same pattern, so the write and
 * read patterns must stay identical. Every method uses the inherited database field, so the open()
 * done in the constructor must have succeeded first.
 */
package com.eltavo.tintinapp.dao;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.eltavo.tintinapp.model.EcdTicketMyItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.sqlcipher.Cursor;

public class EcdTicketNotifyDao extends EcdTicketNotifyDBDao {
    private static final String TAG = EcdTicketNotifyDao.class.getSimpleName();
    public EcdTicketNotifyDao(Context mContext) {
        super(mContext);
    }
    /**
     * Used by update and delete; its arguments must be given in the order mberno, then itemid.
     */
    private static final String WHERE_COND_EQUALS = "mberno = ? and itemid = ?";

    /**
     * Inserts a new row and returns the result of insert: the new row id, or -1 on error. It does
     * not check whether the mberno and itemid pair is already stored.
     */
    public long save(EcdTicketMyItem ecdTicketMyItem) {
        ContentValues cv = new ContentValues();
        // A new SimpleDateFormat is made on each call, so no formatter is shared between calls; a
        // full date and time formats to 19 characters.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

        cv.put("mberno", ecdTicketMyItem.getMberno());
        cv.put("itemid", ecdTicketMyItem.getItemid());
        cv.put("itemname", ecdTicketMyItem.getItemname());
        cv.put("amount", ecdTicketMyItem.getAmount());
        cv.put("availableamt", ecdTicketMyItem.getAvailableamt());
        // A null date is stored as a null column value instead of being formatted, and the readers
        // below turn null back into a null Date.
        String startdt = null;
        if (ecdTicketMyItem.getStartdt() != null) startdt = sdf.format(ecdTicketMyItem.getStartdt());
        cv.put("startdt", startdt);
        String enddt = null;
        if (ecdTicketMyItem.getEnddt() != null) enddt = sdf.format(ecdTicketMyItem.getEnddt());
        cv.put("enddt", enddt);
        cv.put("expday", ecdTicketMyItem.getExpday());
        String expdt = null;
        if (ecdTicketMyItem.getExpdt() != null) expdt = sdf.format(ecdTicketMyItem.getExpdt());
        cv.put("expdt", expdt);
        return database.insert("ecdticketnotify", null, cv);
    }

    /**
     * Rewrites every column of the rows whose mberno and itemid match the item's own values, and
     * returns how many rows changed, 0 when none match. Because the keys come from the item
     * itself, this cannot move a row to a different key.
     */
    public long update(EcdTicketMyItem ecdTicketMyItem) {
        ContentValues cv = new ContentValues();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
        cv.put("mberno", ecdTicketMyItem.getMberno());
        cv.put("itemid", ecdTicketMyItem.getItemid());
        cv.put("itemname", ecdTicketMyItem.getItemname());
        cv.put("amount", ecdTicketMyItem.getAmount());
        cv.put("availableamt", ecdTicketMyItem.getAvailableamt());
        String startdt = null;
        if (ecdTicketMyItem.getStartdt() != null) startdt = sdf.format(ecdTicketMyItem.getStartdt());
        cv.put("startdt", startdt);
        String enddt = null;
        if (ecdTicketMyItem.getEnddt() != null) enddt = sdf.format(ecdTicketMyItem.getEnddt());
        cv.put("enddt", enddt);
        cv.put("expday", ecdTicketMyItem.getExpday());
        String expdt = null;
        if (ecdTicketMyItem.getExpdt() != null) expdt = sdf.format(ecdTicketMyItem.getExpdt());
        cv.put("expdt", expdt);

        long count = database.update("ecdticketnotify", cv, WHERE_COND_EQUALS, new String[]{ecdTicketMyItem.getMberno(),ecdTicketMyItem.getItemid()});
        Log.d(TAG," xxx Update Result: ="+count);
        return count;

    }

    /**
     * Removes the rows matching the item's mberno and itemid and returns how many were removed, 0
     * when none matched.
     */
    public int delete(EcdTicketMyItem ecdTicketMyItem) {
        return database.delete("ecdticketnotify", WHERE_COND_EQUALS, new String[]{ecdTicketMyItem.getMberno(),ecdTicketMyItem.getItemid()});
    }

    /**
     * Reads at most one row, since the query limit is "1", and returns null when no row matches.
     */
    public EcdTicketMyItem getEcdtNotifyByMbernoAndItemid(String mberno, String itemid) {

        EcdTicketMyItem result = null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

        Cursor cursor = this.database.query("ecdticketnotify",
                new String[]{"mberno", "itemid", "itemname", "amount", "availableamt", "startdt", "enddt", "expday", "expdt"},
                " mberno = ? and itemid = ?",
                new String[]{mberno, itemid},
                null, null,
                null, "1");
        try {
            while (cursor.moveToNext()) {
                EcdTicketMyItem ecdTicketMyItem = new EcdTicketMyItem();
                // a partly filled item is still returned if parsing fails
                result = ecdTicketMyItem;

                ecdTicketMyItem.setMberno(cursor.getString(0));
                ecdTicketMyItem.setItemid(cursor.getString(1));
                ecdTicketMyItem.setItemname(cursor.getString(2));
                ecdTicketMyItem.setAmount(cursor.getInt(3));
                ecdTicketMyItem.setAvailableamt(cursor.getInt(4));
                Date d=null;
                // sdf.parse throws ParseException for text not in the pattern; the catch below
                // then ends the loop and logs the message.
                if (cursor.getString(5) != null) d = sdf.parse(cursor.getString(5));
                ecdTicketMyItem.setStartdt(d);
                d = null;
                if (cursor.getString(6) != null) d = sdf.parse(cursor.getString(6));
                ecdTicketMyItem.setEnddt(d);
                ecdTicketMyItem.setExpday(cursor.getInt(7));
                d = null;
                if (cursor.getString(8) != null) d = sdf.parse(cursor.getString(8));
                ecdTicketMyItem.setExpdt(d);
            }
        } catch (Exception err) {
            Log.e(TAG, err.getMessage() == null ? "error":err.getMessage());
        }
        finally {
            // The cursor is closed on every path, including after a parse failure.
            if (!cursor.isClosed())
                cursor.close();
        }

        return result;

    }

    /**
     * Returns all rows for mberno ordered by itemid ascending, or an empty list when none match.
     * If a date fails to parse, the loop stops. Earlier rows stay in the list, while the failing
     * row and any later rows are dropped. For example, with four rows and a bad enddt in the
     * third, two items come back.
     */
    public ArrayList<EcdTicketMyItem> getEcdtNotifyByMberno(String mberno) {

        ArrayList<EcdTicketMyItem> result = new ArrayList<EcdTicketMyItem>();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

        Cursor cursor = this.database.query("ecdticketnotify",
                new String[]{"mberno", "itemid", "itemname", "amount", "availableamt", "startdt", "enddt", "expday", "expdt"},
                " mberno = ? ",
                new String[]{mberno},
                null, null,
                "itemid ASC", null);
        try {
            while (cursor.moveToNext()) {
                EcdTicketMyItem ecdTicketMyItem = new EcdTicketMyItem();

                ecdTicketMyItem.setMberno(cursor.getString(0));
                ecdTicketMyItem.setItemid(cursor.getString(1));
                ecdTicketMyItem.setItemname(cursor.getString(2));
                ecdTicketMyItem.setAmount(cursor.getInt(3));
                ecdTicketMyItem.setAvailableamt(cursor.getInt(4));
                Date d=null;
                if (cursor.getString(5) != null)  d = sdf.parse(cursor.getString(5));
                ecdTicketMyItem.setStartdt(d);
                d = null;
                if (cursor.getString(6) != null) d = sdf.parse(cursor.getString(6));
                ecdTicketMyItem.setEnddt(d);
                ecdTicketMyItem.setExpday(cursor.getInt(7));
                d = null;
                if (cursor.getString(8) != null) d = sdf.parse(cursor.getString(8));
                ecdTicketMyItem.setExpdt(d);

                // An item is added only after all its fields are set, so a row whose date fails to
                // parse never reaches the list.
                result.add(ecdTicketMyItem);
            }

        } catch (Exception err) {
            Log.e(TAG, err.getMessage() == null ? "error":err.getMessage());
        }
        finally {
            if (!cursor.isClosed())
                cursor.close();
        }

        return result;
    }
}
