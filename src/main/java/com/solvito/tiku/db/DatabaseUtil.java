package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * The app's database: the download state (status, localPath) of each recording, by vodId.
 */
public class DatabaseUtil extends SQLiteOpenHelper {
    private static final String TABLE = "live_vod";

    public DatabaseUtil(Context context) {
        super(context, "tiku.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The stored row, or a new empty LiveVod when none is stored. */
    public LiveVod queryByVodId(String vodId) {
        LiveVod vod = new LiveVod();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"status", "localPath"},
                "vodId = ?", new String[]{vodId}, null, null, null);
        if (cursor.moveToFirst()) {
            vod.status = cursor.getString(0);
            vod.localPath = cursor.getString(1);
        }
        cursor.close();
        return vod;
    }

    /** Writes the bean's status and localPath under vodId, inserting the row when there is none. */
    public void UpdateVodId(LiveVod vod, String vodId) {
        ContentValues values = new ContentValues();
        values.put("vodId", vodId);
        values.put("status", vod.status);
        values.put("localPath", vod.localPath);
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
