/*
 * Keeps at most one row per unlocked category in its own SQLite file, with column names taken from
 * a BusinessVariables instance; getAdUnlockedCategories reads every row and
 * deleteCategoryFromAdUnlock removes one by id.
 */
package com.tech.buzen.businesschinese;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Categories unlocked by watching an ad: the category id and the unlock date in
 * bv.dateTimeFormat. MainActivity removes unlocks older than 30 days.
 */
public class AdDB extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "business_chinese_ads.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_UNLOCKS = "category_ad_unlocks";
    private BusinessVariables bv = new BusinessVariables();

    public AdDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id is the primary key, so a category never has two unlock rows.
        db.execSQL("CREATE TABLE " + TABLE_UNLOCKS + " (" + bv.cau_id + " TEXT PRIMARY KEY, "
                + bv.cau_date + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every stored unlock before the table is rebuilt.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_UNLOCKS);
        onCreate(db);
    }

    public ArrayList<HashMap<String, Object>> getAdUnlockedCategories() {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        // With no ORDER BY, the rows come back in no set order.
        Cursor cursor = getReadableDatabase().query(TABLE_UNLOCKS, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put(bv.cau_id, cursor.getString(cursor.getColumnIndex(bv.cau_id)));
            map.put(bv.cau_date, cursor.getString(cursor.getColumnIndex(bv.cau_date)));
            list.add(map);
        }
        // An empty table gives an empty list, not null.
        cursor.close();
        return list;
    }

    public void deleteCategoryFromAdUnlock(String id) {
        // The id is bound as an argument; an unknown id deletes nothing.
        getWritableDatabase().delete(TABLE_UNLOCKS, bv.cau_id + " = ?", new String[]{id});
    }
}
