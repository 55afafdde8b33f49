/*
 * Stores and reads saved payment-card rows in the epaycardinfo table over the encrypted connection
 * opened by EpaycardinfoDBDao. Writes build a ContentValues map from an EpayCardInfo and format
 * the two date fields as yyyy-MM-dd HH:mm:ss text. Update and delete match rows by mberno.
 * getPriEpayCardinfo reads back rows whose isdefault is Y, parses their dates with the same
 * pattern and returns the first one.
 */
package com.eltavo.tintinapp.dao;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.eltavo.tintinapp.model.EpayCardInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;

public class EpaycardinfoDao extends EpaycardinfoDBDao {

    private static final String TAG = EpaycardinfoDao.class.getSimpleName();
    private static final String WHERE_MBERNO_EQUALS = "mberno = ?";

    /**
     * Instantiates a new Epaycardinfo instance.
     *
     * @param context of the calling activity.
     */
    public EpaycardinfoDao(Context context) {
        super(context);
    }

    /**
     * Inserts one card row and returns its row id, or -1 when the insert fails. Null dates are
     * stored as SQL NULL, which the isNull check in getPriEpayCardinfo turns back into null.
     */
    public long save(EpayCardInfo record) {
        ContentValues contentValues = new ContentValues();
        // The pattern must stay identical to the one getPriEpayCardinfo parses with, or stored
        // dates can no longer be read back.
        SimpleDateFormat sdfSend = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

        contentValues.put("mberno", record.getMberno());
        contentValues.put("token", record.getToken());
        contentValues.put("orderno", record.getOrderno());
        contentValues.put("status", record.getStatus());
        contentValues.put("cardno", record.getCardno());
        contentValues.put("cardname", record.getCardname());
        contentValues.put("isdefault", record.getIsdefault());
        contentValues.put("updatedt", record.getUpdatedt() == null ? null : sdfSend.format(record.getUpdatedt()));
        contentValues.put("createdt", record.getCreatedt() == null ? null : sdfSend.format(record.getCreatedt()));
        contentValues.put("reserve", record.getReserve());
        contentValues.put("cardtype", record.getCardtype());
        contentValues.put("bankno", record.getBankno());
        contentValues.put("cobranded", record.getCobranded());

        long result = database.insert("epaycardinfo", null, contentValues);
        Log.d(TAG, "Insert Result: =" + result);
        return result;
    }

    /**
     * Rewrites every column except mberno on all rows whose mberno equals the record's. If a
     * member has several card rows, all of them receive the same values. Returns the number of
     * rows changed, 0 when none match.
     */
    public long updateToken(EpayCardInfo record) {
        ContentValues contentValues = new ContentValues();
        SimpleDateFormat sdfSend = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

        contentValues.put("token", record.getToken());
        contentValues.put("orderno", record.getOrderno());
        contentValues.put("status", record.getStatus());
        contentValues.put("cardno", record.getCardno());
        contentValues.put("cardname", record.getCardname());
        contentValues.put("isdefault", record.getIsdefault());
        contentValues.put("updatedt", record.getUpdatedt() == null ? null : sdfSend.format(record.getUpdatedt()));
        contentValues.put("createdt", record.getCreatedt() == null ? null : sdfSend.format(record.getCreatedt()));
        contentValues.put("reserve", record.getReserve());
        contentValues.put("cardtype", record.getCardtype());
        contentValues.put("bankno", record.getBankno());
        contentValues.put("cobranded", record.getCobranded());

        long result = database.update("epaycardinfo",
                contentValues,
                WHERE_MBERNO_EQUALS,
                new String[] { String.valueOf(record.getMberno())});
        Log.d(TAG, "Update Result:= " + result);
        return result;
    }

    /**
     * Deletes every card row for the member and returns how many were removed. The concatenation
     * turns a null mberno into the text "null".
     */
    public int delete(String mberno) {
        return
                database.delete("epaycardinfo",
                        WHERE_MBERNO_EQUALS,
                        new String[] { ""+mberno});
    };

    /**
     * Empties the whole table, unlike delete, which is limited to one member number.
     */
    public int deleteAll() {
        return database.delete("epaycardinfo", null, null);
    }

    /**
     * Finds the default card: it reads every row whose isdefault is Y, ordered by mberno
     * ascending, and returns the first. Returns null when none match or when reading any row
     * fails.
     */
    public EpayCardInfo getPriEpayCardinfo() {
        List<EpayCardInfo> records = new ArrayList<>();
        String where = " isdefault = ? ";
        // Bound to the ? in where, because query takes it in the selection-arguments position, not
        // as a grouping.
        String[] groupParam = new String[] { "Y" };
        String order = "mberno ASC";
        String[] selectedColumns = new String[] {"mberno", "token", "orderno",
                "status", "cardno", "cardname", "isdefault", "updatedt", "createdt",
                "reserve", "cardtype", "bankno", "cobranded"};
        EpayCardInfo record;

        // No limit is given, so all matching rows are read and built into objects even though only
        // the first is returned.
        Cursor cursor = database.query(
                "epaycardinfo",
                selectedColumns,
                where,
                groupParam,
                null,
                null,
                order,
                null);
        try {
            SimpleDateFormat sdfSend = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
            while (cursor.moveToNext()) {
                record = new EpayCardInfo();
                // Columns are looked up by name, so reordering selectedColumns does not break
                // these reads.
                record.setMberno(cursor.getString(cursor.getColumnIndexOrThrow("mberno")));
                record.setToken(cursor.getString(cursor.getColumnIndexOrThrow("token")));
                record.setOrderno(cursor.getString(cursor.getColumnIndexOrThrow("orderno")));
                record.setStatus(cursor.getString(cursor.getColumnIndexOrThrow("status")));
                record.setCardno(cursor.getString(cursor.getColumnIndexOrThrow("cardno")));
                record.setCardname(cursor.getString(cursor.getColumnIndexOrThrow("cardname")));
                record.setIsdefault(cursor.getString(cursor.getColumnIndexOrThrow("isdefault")));
                // Only SQL NULL counts as no date. An empty string, or text that does not fit the
                // pattern, makes parse throw, and the catch below then returns null for the whole
                // call.
                record.setUpdatedt(cursor.isNull(cursor.getColumnIndexOrThrow("updatedt")) ? null : sdfSend.parse(cursor.getString(cursor.getColumnIndexOrThrow("updatedt"))));
                record.setCreatedt(cursor.isNull(cursor.getColumnIndexOrThrow("createdt")) ? null : sdfSend.parse(cursor.getString(cursor.getColumnIndexOrThrow("createdt"))));
                record.setReserve(cursor.getString(cursor.getColumnIndexOrThrow("reserve")));
                record.setCardtype(cursor.getString(cursor.getColumnIndexOrThrow("cardtype")));
                record.setBankno(cursor.getString(cursor.getColumnIndexOrThrow("bankno")));
                record.setCobranded(cursor.getString(cursor.getColumnIndexOrThrow("cobranded")));
                records.add(record);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            // Any failure discards the rows already read and gives the same null result as finding
            // no default card.
            return null;
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        // If data is found in database.
        if (!records.isEmpty()) {
            // With ascending order, the first entry is the row with the smallest mberno in text
            // order, for example "A10" before "A9".
            return records.get(0);
        } else {
            return null;
        }
    }
}
