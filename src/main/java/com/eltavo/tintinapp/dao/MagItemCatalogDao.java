/*
 * Maps MagItemCatalog objects to and from rows of the ecmcatalogs table, using the database handle
 * inherited from the parent class. Writes build a ContentValues with the four columns cid, name,
 * ord and ccode, and update and delete match rows on cid. Reads copy cursor columns by position in
 * the order they were requested, log and swallow any exception, and close the cursor in a finally
 * block.
 */
package com.eltavo.tintinapp.dao;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.eltavo.tintinapp.model.MagItemCatalog;

import java.util.ArrayList;

import net.sqlcipher.Cursor;

public class MagItemCatalogDao extends MagItemCatalogDBDao{
    private static final String TAG = MagItemCatalogDao.class.getSimpleName();

    /**
     * Selection shared by update and delete; the cid is bound as text, so cid 7 is passed as the
     * argument "7".
     */
    private static final String WHERE_ID_EQUALS = "cid = ?";

    public MagItemCatalogDao(Context context) {
        super(context);
    }

    public long save(MagItemCatalog catalog) {
        ContentValues cv = new ContentValues();
        cv.put("cid", catalog.getCid());
        cv.put("name", catalog.getName());
        cv.put("ord", catalog.getOrd());
        cv.put("ccode", catalog.getCcode());
        // Returns the new row id, or -1 if the insert fails.
        return database.insert("ecmcatalogs", null, cv);
    }

    public long update(MagItemCatalog catalog) {
        ContentValues cv = new ContentValues();
        cv.put("cid", catalog.getCid());
        cv.put("name", catalog.getName());
        cv.put("ord", catalog.getOrd());
        cv.put("ccode", catalog.getCcode());
        // cid is also in the values, so the key is rewritten with its own value; the result is the
        // number of rows matched, 0 when no catalog has this cid.
        long result = database.update("ecmcatalogs", cv, WHERE_ID_EQUALS,
                new String[]{Integer.toString(catalog.getCid())});
        Log.d(TAG, " xxx Update Result: =" + result);
        return result;
    }

    public int delete(MagItemCatalog catalog) {
        return database.delete("ecmcatalogs", WHERE_ID_EQUALS,
                new String[]{Integer.toString(catalog.getCid())});
    }

    public int deleteAll() {
        return database.delete("ecmcatalogs", null,null);
    }

    /**
     * Returns null when no row has this cid or when reading throws; the limit "1" keeps at most
     * one row.
     */
    public MagItemCatalog getCatalogById(int catId) {
        MagItemCatalog catalog = null;
        Cursor cursor = database.query("ecmcatalogs", new String[] {"cid", "name",
                        "ord", "ccode"}, " cid = ? ",
                new String[] {Integer.toString(catId)}, null, null, "cid ASC", "1");
        try {
            // Columns are read by index, so the order here must follow the projection above: 0
            // cid, 1 name, 2 ord, 3 ccode.
            if (cursor.moveToNext()) {
                catalog = new MagItemCatalog();
                catalog.setCid(cursor.getInt(0));
                catalog.setName(cursor.getString(1));
                catalog.setOrd(cursor.getInt(2));
                catalog.setCcode(cursor.getString(3));
            }
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
        } finally {
            if (!cursor.isClosed()) cursor.close();
        }

        return catalog;
    }

    /**
     * Returns catalogs sorted by ord ascending: an empty list for an empty table, and only the
     * rows read so far if an exception occurs.
     */
    public ArrayList<MagItemCatalog> getAllCatalogs() {
        ArrayList<MagItemCatalog> catalogs = new ArrayList<MagItemCatalog>();
        Cursor cursor = database.query("ecmcatalogs", new String[] {"cid", "name",
                "ord", "ccode"}, null, null, null, null, "ord ASC", null);
        try {
            while (cursor.moveToNext()) {
                MagItemCatalog catalog = new MagItemCatalog();
                catalog.setCid(cursor.getInt(0));
                catalog.setName(cursor.getString(1));
                catalog.setOrd(cursor.getInt(2));
                catalog.setCcode(cursor.getString(3));
                catalogs.add(catalog);
            }
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
        } finally {
            if (!cursor.isClosed()) cursor.close();
        }
        return catalogs;
    }
}
