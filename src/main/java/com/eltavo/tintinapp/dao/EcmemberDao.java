/*
 * Reads and writes member rows in the ecmember table using the inherited protected database
 * connection, converting between Ecmember objects and column values. save and update copy every
 * model field into a ContentValues map. The narrower update methods change a few columns plus
 * datetimeup, always selecting the row by mberno. Date fields are stored as text in the pattern
 * yyyy-MM-dd HH:mm:ss: they are formatted on write and parsed back by getAllEcmember, so both
 * directions must keep the same pattern. Every method uses the connection directly, so it must
 * already be open when any of them is called.
 */
package com.eltavo.tintinapp.dao;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.eltavo.tintinapp.model.Ecmember;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;

public class EcmemberDao extends EcmemberDBDao {

    private static final String TAG = EcmemberDao.class.getSimpleName();
    /**
     * Shared selection for the single-member updates and delete. The ? placeholder is bound to the
     * member number, so the value is passed as an argument and never spliced into the SQL text.
     */
    private static final String WHERE_MBERNO_EQUALS = "mberno = ?";

    /**
     * Instantiates a new EcmemberDao instance.
     *
     * @param context of the calling activity.
     */
    public EcmemberDao(Context context) {
        super(context);
    }

    /**
     * Probes whether the ecmember table can be queried. Returns 0 when a trivial select runs, and
     * -1 when it throws, either a SQLException or any other exception, such as one caused by a
     * null connection.
     */
    public long checkTable() {
        long result = -1;
        try {
            // Only whether the query can run matters, so the cursor is closed at once and no row
            // is read.
            Cursor cursor = database.rawQuery("select 1 from ecmember", null);
            cursor.close();
            // Reached only when rawQuery and close both returned without throwing, so 0 always
            // means the table was reachable.
            result = 0;
        } catch (SQLException e) {
            e.printStackTrace();
            Log.d(TAG, "ERROR CODE: " + e.getCause() );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Inserts one new row built from every field of member. Returns the new row id, or -1 when the
     * insert fails. No mberno check is made here, so duplicates are handled only by whatever
     * constraints the table declares.
     */
    public long save(Ecmember member) {
        ContentValues contentValues = new ContentValues();
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between threads. Its pattern must match the one getAllEcmember parses with.
        SimpleDateFormat sdfSend = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

        contentValues.put("mberno", member.getMberno());
        contentValues.put("name", member.getName());
        contentValues.put("idno", member.getIdno());
        contentValues.put("sex", member.getSex());
        contentValues.put("passwd", member.getPasswd());
        contentValues.put("telno", member.getTelno());
        contentValues.put("mobile", member.getMobile());
        contentValues.put("year", member.getYear());
        contentValues.put("month", member.getMonth());
        contentValues.put("day", member.getDay());
        contentValues.put("career", member.getCareer());
        contentValues.put("education", member.getEducation());
        contentValues.put("income", member.getIncome());
        contentValues.put("children", member.getChildren());
        contentValues.put("email1", member.getEmail1());
        contentValues.put("email2", member.getEmail2());
        contentValues.put("zipcode", member.getZipcode());
        contentValues.put("city", member.getCity());
        contentValues.put("area", member.getArea());
        contentValues.put("kind", member.getKind());
        contentValues.put("address", member.getAddress());
        contentValues.put("babynum", member.getBabynum());

        contentValues.put("baby1name", member.getBaby1name());
        contentValues.put("baby1year", member.getBaby1year());
        contentValues.put("baby1month", member.getBaby1month());
        contentValues.put("baby1day", member.getBaby1day());
        contentValues.put("baby2name", member.getBaby2name());
        contentValues.put("baby2year", member.getBaby2year());
        contentValues.put("baby2month", member.getBaby2month());
        contentValues.put("baby2day", member.getBaby2day());
        contentValues.put("baby3name", member.getBaby3name());
        contentValues.put("baby3year", member.getBaby3year());
        contentValues.put("baby3month", member.getBaby3month());
        contentValues.put("baby3day", member.getBaby3day());

        // Here a missing date is stored as SQL NULL, whereas update writes an empty string;
        // getAllEcmember maps both back to null.
        contentValues.put("datetime", member.getDatetime() == null ? null : sdfSend.format(member.getDatetime()));
        contentValues.put("datetimeup", member.getDatetimeup() == null ? null : sdfSend.format(member.getDatetimeup()));
        contentValues.put("vichy", member.getVichy());
        contentValues.put("bonus", member.getBonus());
        contentValues.put("isedm", member.getIsedm());
        contentValues.put("uid", member.getUid());

        contentValues.put("enabled", member.getEnabled());
        contentValues.put("expired", member.getExpired() == null ? null : sdfSend.format(member.getExpired()));
        contentValues.put("remark", member.getRemark());
        contentValues.put("phonecode", member.getPhonecode());
        contentValues.put("promoshop", member.getPromoshop());
        contentValues.put("pos_mberno", member.getPos_mberno());

        // The Android-style insert returns -1 rather than throwing when the row cannot be added,
        // so callers must check the sign.
        long result = database.insert("ecmember", null, contentValues);
        Log.d(TAG, "Insert Result: =" + result);
        return result;
    }

    /**
     * Updates ecmember record in the database. The record to be updated is selected by getMberno() of the Ecmember passed to the method as a parameter.
     *
     * @param member the Ecmember object containing the values to be updated in the database.
     * @return the number of rows affected.
     */
    public long update(Ecmember member) {
        ContentValues contentValues = new ContentValues();
        SimpleDateFormat sdfSend = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

        // mberno is written back with the same value that the where clause matches, so the key
        // column keeps its value.
        contentValues.put("mberno", member.getMberno());
        contentValues.put("name", member.getName());
        contentValues.put("idno", member.getIdno());
        contentValues.put("sex", member.getSex());
        contentValues.put("passwd", member.getPasswd());
        contentValues.put("telno", member.getTelno());
        contentValues.put("mobile", member.getMobile());
        contentValues.put("year", member.getYear());
        contentValues.put("month", member.getMonth());
        contentValues.put("day", member.getDay());
        contentValues.put("career", member.getCareer());
        contentValues.put("education", member.getEducation());
        contentValues.put("income", member.getIncome());
        contentValues.put("children", member.getChildren());
        contentValues.put("email1", member.getEmail1());
        contentValues.put("email2", member.getEmail2());
        contentValues.put("zipcode", member.getZipcode());
        contentValues.put("city", member.getCity());
        contentValues.put("area", member.getArea());
        contentValues.put("kind", member.getKind());
        contentValues.put("address", member.getAddress());
        contentValues.put("babynum", member.getBabynum());

        contentValues.put("baby1name", member.getBaby1name());
        contentValues.put("baby1year", member.getBaby1year());
        contentValues.put("baby1month", member.getBaby1month());
        contentValues.put("baby1day", member.getBaby1day());
        contentValues.put("baby2name", member.getBaby2name());
        contentValues.put("baby2year", member.getBaby2year());
        contentValues.put("baby2month", member.getBaby2month());
        contentValues.put("baby2day", member.getBaby2day());
        contentValues.put("baby3name", member.getBaby3name());
        contentValues.put("baby3year", member.getBaby3year());
        contentValues.put("baby3month", member.getBaby3month());
        contentValues.put("baby3day", member.getBaby3day());

        // Unlike save, a missing date becomes an empty string rather than NULL, so any reader must
        // treat empty text as "no date".
        contentValues.put("datetime", member.getDatetime() == null ? "" : sdfSend.format(member.getDatetime()));
        contentValues.put("datetimeup", member.getDatetimeup() == null ? "" : sdfSend.format(member.getDatetimeup()));
        contentValues.put("vichy", member.getVichy());
        contentValues.put("bonus", member.getBonus());
        contentValues.put("isedm", member.getIsedm());
        contentValues.put("uid", member.getUid());

        contentValues.put("enabled", member.getEnabled());
        contentValues.put("expired", member.getExpired() != null ? sdfSend.format(member.getExpired()) : "");
        contentValues.put("remark", member.getRemark());
        contentValues.put("phonecode", member.getPhonecode());
        contentValues.put("promoshop", member.getPromoshop());
        contentValues.put("pos_mberno", member.getPos_mberno());

        // String.valueOf turns a null member number into the text "null", which is then the value
        // matched.
        long result = database.update("ecmember", contentValues, WHERE_MBERNO_EQUALS, new String[] { String.valueOf(member.getMberno())});
        Log.d(TAG, "Update Result:= " + result);
        return result;
    }

    /**
     * Sets phonecode on the member's row and stamps datetimeup with the current device time.
     * Returns the number of rows changed, so 0 means no row has that mberno.
     */
    public long updateInvoice(String mberno, String phonecode) {
        ContentValues contentValues = new ContentValues();
        SimpleDateFormat sdfSend = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

        contentValues.put("mberno", mberno);
        contentValues.put("phonecode", phonecode);
        contentValues.put("datetimeup", sdfSend.format(new Date()));

        long result = database.update("ecmember", contentValues, WHERE_MBERNO_EQUALS, new String[] { String.valueOf(mberno)});
        Log.d(TAG, "Update Result:= " + result);
        return result;
    }

    /**
     * Same pattern as updateInvoice, but writes pos_mberno; datetimeup again takes the current
     * device time.
     */
    public long updatePosMberno(String mberno, String pos_mberno) {
        ContentValues contentValues = new ContentValues();
        SimpleDateFormat sdfSend = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

        contentValues.put("mberno", mberno);
        contentValues.put("pos_mberno", pos_mberno);
        contentValues.put("datetimeup", sdfSend.format(new Date()));

        long result = database.update("ecmember", contentValues, WHERE_MBERNO_EQUALS, new String[] { String.valueOf(mberno)});
        Log.d(TAG, "Update Result:= " + result);
        return result;
    }

    /**
     * Changes only name and sex, and stamps datetimeup with the current time; other columns keep
     * their stored values.
     */
    public long updateName(String mberno, String name, String sex) {
        ContentValues contentValues = new ContentValues();
        SimpleDateFormat sdfSend = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

        contentValues.put("mberno", mberno);
        contentValues.put("name", name);
        contentValues.put("sex", sex);
        contentValues.put("datetimeup", sdfSend.format(new Date()));

        long result = database.update("ecmember", contentValues, WHERE_MBERNO_EQUALS, new String[] { String.valueOf(mberno)});
        Log.d(TAG, "Update Result:= " + result);
        return result;
    }

    /**
     * Changes only the birth year, month and day. Unlike the other narrow updates, datetimeup
     * comes from the caller's datetime, which must be non-null because it is formatted without a
     * check.
     */
    public long updateOnlyBirth(String mberno, String year, String month, String day, Date datetime) {
        ContentValues contentValues = new ContentValues();
        SimpleDateFormat sdfSend = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

        contentValues.put("mberno", mberno);
        contentValues.put("year", year);
        contentValues.put("month", month);
        contentValues.put("day", day);
        contentValues.put("datetimeup", sdfSend.format(datetime));

        long result = database.update("ecmember", contentValues, WHERE_MBERNO_EQUALS, new String[] { String.valueOf(mberno)});
        Log.d(TAG, "Update Result:= " + result);
        return result;
    }

    /**
     * The query has no filter or ordering and a limit of 1. The result is whichever row the table
     * yields first, or null when the table is empty.
     */
    public Ecmember getAllEcmember() {
        SimpleDateFormat sdfSend = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
        String where = null;
        String[] groupParam = null;
        String order = null;
        // Positions in this array fix the numeric indexes read below: 0 is mberno, 34 datetime, 35
        // datetimeup, 37 bonus, 41 expired and 45 pos_mberno. Adding or reordering a column means
        // shifting every later index.
        String[] selectedColumns = new String[] {"mberno", "name", "idno", "sex", "passwd", "telno", "mobile",
                "year", "month", "day", "career", "education", "income", "children", "email1", "email2", "zipcode",
                "city", "area", "kind", "address", "babynum",
                "baby1name", "baby1year", "baby1month", "baby1day",
                "baby2name", "baby2year", "baby2month", "baby2day",
                "baby3name", "baby3year", "baby3month", "baby3day",
                "datetime", "datetimeup", "vichy", "bonus", "isedm", "uid",
                "enabled", "expired", "remark", "phonecode", "promoshop", "pos_mberno"};
        Ecmember record = null;

        // Arguments are, in order: table, columns, selection, selection args, group by, having,
        // order by and limit. The limit "1" means the loop below makes at most one pass.
        Cursor cursor =
                database.query(
                        "ecmember",
                        selectedColumns,
                        where,
                        groupParam,
                        null,
                        null,
                        order,
                        "1");
        try {
            // With the limit the loop runs zero or one time; zero passes leave record null.
            while (cursor.moveToNext()) {
                record = new Ecmember();
                record.setMberno(cursor.getString(0));
                record.setName(cursor.getString(1));
                record.setIdno(cursor.getString(2));
                record.setSex(cursor.getString(3));
                record.setPasswd(cursor.getString(4));
                record.setTelno(cursor.getString(5));
                record.setMobile(cursor.getString(6));
                record.setYear(cursor.getString(7));
                record.setMonth(cursor.getString(8));
                record.setDay(cursor.getString(9));
                record.setCareer(cursor.getString(10));
                record.setEducation(cursor.getString(11));
                record.setIncome(cursor.getString(12));
                record.setChildren(cursor.getString(13));

                record.setEmail1(cursor.getString(14));
                record.setEmail2(cursor.getString(15));
                record.setZipcode(cursor.getString(16));
                record.setCity(cursor.getString(17));
                record.setArea(cursor.getString(18));
                record.setKind(cursor.getString(19));
                record.setAddress(cursor.getString(20));
                record.setBabynum(cursor.getString(21));

                record.setBaby1name(cursor.getString(22));
                record.setBaby1year(cursor.getString(23));
                record.setBaby1month(cursor.getString(24));
                record.setBaby1day(cursor.getString(25));
                record.setBaby2name(cursor.getString(26));
                record.setBaby2year(cursor.getString(27));
                record.setBaby2month(cursor.getString(28));
                record.setBaby2day(cursor.getString(29));
                record.setBaby3name(cursor.getString(30));
                record.setBaby3year(cursor.getString(31));
                record.setBaby3month(cursor.getString(32));
                record.setBaby3day(cursor.getString(33));

                // NULL, as written by save, and empty text, as written by update, both become a
                // null date. Any other text must match the pattern, or parse throws.
                if(cursor.getString(34)!=null) {
                    if (cursor.getString(34).isEmpty())
                        record.setDatetime(null);
                    else
                        record.setDatetime(sdfSend.parse(cursor.getString(34)));
                }
                else
                    record.setDatetime(null);
                if(cursor.getString(35)!=null) {
                    if (cursor.getString(35).isEmpty())
                        record.setDatetimeup(null);
                    else
                        record.setDatetimeup(sdfSend.parse(cursor.getString(35)));
                }
                else
                    record.setDatetimeup(null);
                record.setVichy(cursor.getString(36));
                // bonus is the only column read as an integer; every other column is kept as a
                // string.
                record.setBonus(cursor.getInt(37));
                record.setIsedm(cursor.getString(38));
                record.setUid(cursor.getString(39));

                record.setEnabled(cursor.getString(40));
                if(cursor.getString(41)!=null) {
                    if (cursor.getString(41).isEmpty())
                        record.setExpired(null);
                    else
                        record.setExpired(sdfSend.parse(cursor.getString(41)));
                }
                else
                    record.setExpired(null);
                record.setRemark(cursor.getString(42));
                record.setPhonecode(cursor.getString(43));
                record.setPromoshop(cursor.getString(44));
                record.setPos_mberno(cursor.getString(45));
            }
        } catch (ParseException e) {
            // A malformed date stops filling the row partway. The partly populated record is still
            // returned, with the fields after the failing one left at their defaults.
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        } finally {

            // Closed in finally, so the cursor is released whether parsing succeeded or threw.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return record;
    }

    /**
     * Delete ecmember from the database.
     * @param ecmember the Ecmember object to be deleted. The mberno will be retrieved from this object.
     * @return the number of rows affected.
     */
    public int delete(Ecmember ecmember) {
        return
                database.delete("ecmember",
                        WHERE_MBERNO_EQUALS,
                        new String[] { String.valueOf(ecmember.getMberno())});
    };

    /**
     * Removes every row of ecmember by passing no where clause; the table itself stays in place.
     */
    public int deleteall() {
        return
                database.delete("ecmember", null, null);
    }

}
