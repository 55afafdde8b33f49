/*
 * Maps ShopLocForm objects to rows of the shop table in the encrypted database opened by
 * ShopDBDao. Boolean flags are stored as the text "Y" or "N" and read back as true only when the
 * stored text equals "Y". save writes the id column from the shop number, while update leaves id
 * out of the values and matches on it instead. Both reads request the same fourteen columns in a
 * fixed order and copy them by position, so the projection and the setter indices must change
 * together.
 */
package com.eltavo.tintinapp.dao;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.eltavo.tintinapp.model.ShopLocForm;

import java.util.ArrayList;

import net.sqlcipher.Cursor;

public class ShopDao extends ShopDBDao {

    private static final String TAG = ShopDao.class.getSimpleName();
    /**
     * Selection used by update and delete, with the shop number bound as the single argument.
     */
    private static final String WHERE_ID_EQUALS = "id = ?";

    public ShopDao(Context context) {
        super(context);
    }

    public long save(ShopLocForm oObject) {
        ContentValues cv = new ContentValues();
        cv.put("id", oObject.getShop_no());
        cv.put("name", oObject.getShop_name());
        cv.put("address", oObject.getShop_addr());
        cv.put("phone", oObject.getShop_phone());
        cv.put("timerun", oObject.getShop_onBus());
        cv.put("timeup", oObject.getShop_offBus());
        // Flags are stored as text: true becomes "Y", false becomes "N"; both read methods decode
        // them the same way.
        cv.put("hi", oObject.isHiShop() ? "Y" : "N");
        cv.put("metro", oObject.isMetro() ? "Y" : "N");
        cv.put("park", oObject.getShop_park());
        cv.put("lat", oObject.getShop_lat());
        cv.put("lng", oObject.getShop_lng());
        cv.put("ord", oObject.getOrder());
        cv.put("ltc", oObject.isLtc() ? "Y" : "N");
        cv.put("picurl", oObject.getPicurl());

        // Returns the new row id, or -1 if the insert fails.
        return database.insert("shop", null, cv);
    }

    public long update(ShopLocForm oObject) {
        ContentValues cv = new ContentValues();
        // id is not among the values, so an update never changes a shop's key.
        cv.put("name", oObject.getShop_name());
        cv.put("address", oObject.getShop_addr());
        cv.put("phone", oObject.getShop_phone());
        cv.put("timerun", oObject.getShop_onBus());
        cv.put("timeup", oObject.getShop_offBus());
        cv.put("hi", oObject.isHiShop() ? "Y" : "N");
        cv.put("metro", oObject.isMetro() ? "Y" : "N");
        cv.put("park", oObject.getShop_park());
        cv.put("lat", oObject.getShop_lat());
        cv.put("lng", oObject.getShop_lng());
        cv.put("ord", oObject.getOrder());
        cv.put("ltc", oObject.isLtc() ? "Y" : "N");
        cv.put("picurl", oObject.getPicurl());
        // Returns the number of rows whose id equals the shop number, 0 when none match.
        long result = database.update("shop", cv, WHERE_ID_EQUALS, new String[] {oObject.getShop_no()});
        Log.d(TAG, " xxx Update Result: =" + result);
        return result;
    }

    public int delete(ShopLocForm oObject) {
        // Concatenating with "" turns the shop number into a String, and a null shop number into
        // the text "null"; returns the number of rows removed.
        return database.delete("shop", WHERE_ID_EQUALS, new String[] {""+oObject.getShop_no()});
    }

    /**
     * A null selection removes every row of the shop table; returns how many were removed.
     */
    public int deleteAll() {
        return database.delete("shop", null,null);
    }


    /**
     * Returns null when no row has this id or when the query yields nothing; the limit "1" keeps
     * at most one row.
     */
    public ShopLocForm getShopsById(String shopNo) {
        ShopLocForm _shopLocForm = null;
        Cursor cursor = database.query("shop", new String[] {"id", "name", "address", "phone",
                "timerun", "timeup", "hi", "metro", "park", "lat", "lng",
                "ord", "ltc", "picurl"}, " id = ? ",
                new String[] {shopNo}, null, null, "id ASC", "1");
        try {
            if (cursor.moveToNext()) {
                _shopLocForm = new ShopLocForm();
                _shopLocForm.setShop_no(cursor.getString(0));
                _shopLocForm.setShop_name(cursor.getString(1));
                _shopLocForm.setShop_addr(cursor.getString(2));
                _shopLocForm.setShop_phone(cursor.getString(3));
                _shopLocForm.setShop_onBus(cursor.getString(4));
                _shopLocForm.setShop_offBus(cursor.getString(5));
                // If reading any column from here on throws, the catch only logs it and the partly
                // filled form created above is still returned.
                _shopLocForm.setHiShop(cursor.getString(6).equals("Y") ? true : false);
                _shopLocForm.setMetro(cursor.getString(7).equals("Y") ? true : false);
                // park and ord are read as integers; every other column, including lat and lng, is
                // read as text.
                _shopLocForm.setShop_park(cursor.getInt(8));
                _shopLocForm.setShop_lat(cursor.getString(9));
                _shopLocForm.setShop_lng(cursor.getString(10));
                _shopLocForm.setOrder(cursor.getInt(11));
                _shopLocForm.setLtc(cursor.getString(12).equals("Y") ? true : false);
                _shopLocForm.setPicurl(cursor.getString(13));
            }
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
        } finally {
            // The cursor is closed whether or not reading succeeded.
            if (!cursor.isClosed()) cursor.close();
        }
        return _shopLocForm;
    }

    /**
     * Returns all shops sorted by id ascending: empty for an empty table, and only the shops read
     * before an exception if one occurs.
     */
    public ArrayList<ShopLocForm> getAllShops() {
        ArrayList<ShopLocForm> categories = new ArrayList<ShopLocForm>();
        Cursor cursor = database.query("shop", new String[] {"id", "name", "address", "phone",
                "timerun", "timeup", "hi", "metro", "park", "lat", "lng",
                "ord", "ltc", "picurl"}, null, null, null, null, "id ASC", null);
        try {
            while (cursor.moveToNext()) {
                ShopLocForm oShopLocForm = new ShopLocForm();
                oShopLocForm.setShop_no(cursor.getString(0));
                oShopLocForm.setShop_name(cursor.getString(1));
                oShopLocForm.setShop_addr(cursor.getString(2));
                oShopLocForm.setShop_phone(cursor.getString(3));
                oShopLocForm.setShop_onBus(cursor.getString(4));
                oShopLocForm.setShop_offBus(cursor.getString(5));
                oShopLocForm.setHiShop(cursor.getString(6).equals("Y") ? true : false);
                oShopLocForm.setMetro(cursor.getString(7).equals("Y") ? true : false);
                oShopLocForm.setShop_park(cursor.getInt(8));
                oShopLocForm.setShop_lat(cursor.getString(9));
                oShopLocForm.setShop_lng(cursor.getString(10));
                oShopLocForm.setOrder(cursor.getInt(11));
                oShopLocForm.setLtc(cursor.getString(12).equals("Y") ? true : false);
                oShopLocForm.setPicurl(cursor.getString(13));

                categories.add(oShopLocForm);
            }
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
        } finally {
            if (!cursor.isClosed()) cursor.close();
        }
        return categories;
    }
}
