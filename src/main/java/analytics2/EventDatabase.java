package analytics2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import analytics.AppInfo;
import app.core.ServerTime;

/**
 * The SDK's SQLite store: the events and user records waiting for upload, and a slot table of
 * texts (DbCache keeps its map in slot 1). One database is opened per process.
 */
public class EventDatabase extends SQLiteOpenHelper {
    static final String DB_NAME = "eas_events.db";
    private static EventDatabase instance;
    private final SQLiteDatabase db;

    private EventDatabase(Context context) {
        super(context, DB_NAME, null, 1);
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, data TEXT, time INTEGER)");
        db.execSQL("CREATE TABLE slots (slot INTEGER PRIMARY KEY, text TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static synchronized EventDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new EventDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public static EventDatabase open(Context context) {
        return getInstance(context);
    }

    /**
     * True when the database file exists.
     */
    public boolean isAvailable(Context context) {
        return context.getDatabasePath(DB_NAME).exists();
    }

    /**
     * Stores one record: name is "event" or "user".
     */
    public void insertEvent(String name, JSONObject json) {
        ContentValues values = new ContentValues();
        values.put("type", name);
        values.put("data", json.toString());
        values.put("time", ServerTime.getInstance().getCurrentTimeMillis());
        db.insert("events", null, values);
    }

    public long count() {
        return DatabaseUtils.queryNumEntries(db, "events");
    }

    /**
     * Takes the oldest rows, at most AppInfo.maxBatch, out of the table and returns them as one
     * JSON array text; "" when there are none.
     */
    public synchronized String readEvents() {
        JSONArray batch = new JSONArray();
        long lastId = -1;
        db.beginTransaction();
        try {
            try (Cursor c = db.query("events", new String[]{"_id", "data"}, null, null, null, null,
                    "_id", String.valueOf(AppInfo.maxBatch))) {
                while (c.moveToNext()) {
                    lastId = c.getLong(0);
                    batch.put(new JSONObject(c.getString(1)));
                }
            }
            if (lastId >= 0) {
                db.delete("events", "_id <= ?", new String[]{String.valueOf(lastId)});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            return "";
        } finally {
            db.endTransaction();
        }
        return batch.length() == 0 ? "" : batch.toString();
    }

    public void deleteOlderThan(long millis) {
        db.delete("events", "time < ?", new String[]{String.valueOf(millis)});
    }

    /**
     * The text kept in a slot, null when none.
     */
    public String read(int slot) {
        try (Cursor c = db.query("slots", new String[]{"text"}, "slot = ?",
                new String[]{String.valueOf(slot)}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public void write(int slot, String text) {
        ContentValues values = new ContentValues();
        values.put("slot", slot);
        values.put("text", text);
        db.insertWithOnConflict("slots", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
