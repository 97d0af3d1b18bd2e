/*
 * Stores JSON text under a name in two SQLite tables, pages and suggestions, replacing any earlier
 * row of the same name and stamping it with the save time. Reads return a row only when it is
 * newer than a time the caller gives, so the caller decides how old a cached copy may be. Every
 * public call opens the database through the helper and closes it again before returning.
 */
package org.telneza.moepad.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saved pages (their titles are the history) and search suggestions, each stored as JSON text
 * with its save time in Unix seconds.
 */
public class PageCache extends SQLiteOpenHelper {

    public PageCache(Context context) {
        super(context, "page_cache.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE pages (name TEXT PRIMARY KEY, json TEXT, time INTEGER)");
        db.execSQL("CREATE TABLE suggestions (name TEXT PRIMARY KEY, json TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    // The revision id stays inside the stored JSON ("revid").
    public void save(String title, int revId, JSONObject json) {
        put("pages", title, json.toString());
    }

    /**
     * Returns null both when no fresh row exists and when the stored text is not valid JSON, so
     * callers cannot tell the two apart.
     */
    public JSONObject load(String title, long newerThan) {
        String json = find("pages", title, newerThan);
        try {
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public void putSuggestion(String query, JSONArray result) {
        put("suggestions", query, result.toString());
    }

    public JSONArray getSuggestion(String query, long newerThan) {
        String json = find("suggestions", query, newerThan);
        try {
            return json == null ? null : new JSONArray(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Lists every saved page title except currentTitle, newest first. Rows saved in the same
     * second are ordered by rowid, and a replaced row is inserted anew, so the latest save comes
     * first.
     */
    public ArrayList<String> getHistory(String currentTitle) {
        ArrayList<String> titles = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("pages", new String[] {"name"}, "name != ?",
                new String[] {currentTitle}, null, null, "time DESC, rowid DESC");
        while (cursor.moveToNext()) titles.add(cursor.getString(0));
        // The cursor is fully read and closed before the database itself is closed.
        cursor.close();
        close();
        return titles;
    }

    public void removeHistory(String title) {
        getWritableDatabase().delete("pages", "name = ?", new String[] {title});
        close();
    }

    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("pages", null, null);
        db.delete("suggestions", null, null);
        close();
    }

    private void put(String table, String name, String json) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("json", json);
        // Seconds, not milliseconds, to match the newerThan values compared in find().
        values.put("time", System.currentTimeMillis() / 1000);
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        close();
    }

    /**
     * The time test is strict: a row saved at time 100 is found with newerThan 99 but not with
     * 100, and newerThan 0 accepts any saved row.
     */
    private String find(String table, String name, long newerThan) {
        Cursor cursor = getReadableDatabase().query(table, new String[] {"json"}, "name = ? AND time > ?",
                new String[] {name, String.valueOf(newerThan)}, null, null, null);
        String json = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        close();
        return json;
    }
}
