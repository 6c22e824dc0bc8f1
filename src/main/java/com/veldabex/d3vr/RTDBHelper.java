/*
 * Stores the app's local data in an SQLite database with two tables: a single settings row (id 1)
 * and a run table with one row per run. The settings row holds server, validation id, participant
 * id and uuid. onCreate builds both tables and seeds the settings row. Callers read that row
 * through getSetting and overwrite its participant fields with insertID. They append runs with
 * insertRun and then patch a participant's newest run through updateRun or updateOffRun. The
 * cursors returned here belong to the caller, who closes them.
 */
package com.veldabex.d3vr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RTDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "RT.db";
    public static final String SETTING_TABLE_NAME = "setting";
    public static final String SETTING_ID = "setting_id";
    public static final String SETTING_SERVER = "server";
    public static final String SETTING_VALIDATE_ID = "validate_id";
    public static final String SETTING_PARTICIPANT_ID = "participant_id";
    public static final String SETTING_UUID = "participant_uuid";


    public static final String RUN_TABLE_NAME = "run";
    public static final String RUN_ID = "_id";
    public static final String RUN_PART_ID = "run_part_id";
    public static final String RUN_DISTANCE = "run_distance";
    public static final String RUN_TIMING = "run_timing";
    public static final String RUN_DATE = "run_datetime";

    public RTDBHelper(Context context) {
        // Version 1 is the schema version; raising it makes onUpgrade run on the next open.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE IF NOT EXISTS setting(setting_id integer PRIMARY KEY, server text, validate_id text, participant_id text, participant_uuid text)");
        // Every run column except _id is text, so distances and timings are stored as strings, and
        // run_datetime orders by its fixed-format text.
        db.execSQL("CREATE TABLE IF NOT EXISTS run( _id INTEGER PRIMARY KEY AUTOINCREMENT, run_part_id text, run_distance text, run_timing text,run_datetime text )");
        // Seeds the only settings row; getSetting and insertID address it by setting_id = 1, so
        // without it getSetting returns no row and insertID changes nothing.
        db.execSQL("INSERT INTO setting(setting_id, server, validate_id, participant_id,participant_uuid) VALUES (1, 'https://runner-portal.example', '8888', '123', '0000');");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards all stored runs and settings: both tables are dropped and
        // rebuilt with the default settings row.
        db.execSQL("DROP TABLE IF EXISTS setting;");
        db.execSQL("DROP TABLE IF EXISTS run;");
        onCreate(db);
    }

    public Cursor getSetting() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Returns zero or one row, since setting_id is the primary key.
        Cursor res = db.rawQuery("select * from setting where " + SETTING_ID + "=1", null);
        return res;
    }

    public boolean insertID(String  participant_id,String  participant_uuid){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues participant = new ContentValues();
        participant.put(SETTING_PARTICIPANT_ID, participant_id);
        participant.put(SETTING_UUID, participant_uuid);

        // This is an update, so it only ever touches the seeded row; the affected-row count is not
        // checked and true is returned regardless.
        db.update(SETTING_TABLE_NAME, participant, "setting_id = 1", null);

        return true;
    }


    public boolean insertRun(String  run_part_id, String  run_timing,String run_distance){
        Log.d("Processing : ","Inserting run");
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues participant = new ContentValues();


        participant.put(RUN_PART_ID, run_part_id);
        participant.put(RUN_TIMING, run_timing);
        participant.put(RUN_DISTANCE, run_distance);
        // Stamped with the device's local time at insertion; getTenRun sorts on this value.
        participant.put(RUN_DATE, getNow());

        db.insert(RUN_TABLE_NAME, null, participant);

        return true;
    }


    public Cursor getTenRun() {
        SQLiteDatabase db = this.getWritableDatabase();
        // The _id alias gives CursorAdapter the column name it requires. DESC on the datetime text
        // returns the newest ten, because getNow writes fixed-width, largest-unit-first fields
        // that compare as text in time order.
        Cursor res = db.rawQuery("SELECT "+RUN_ID+" as _id, "+RUN_PART_ID+", "+RUN_DISTANCE+", "+RUN_TIMING+" FROM "+RUN_TABLE_NAME+" ORDER BY "
                        +RUN_DATE+" DESC LIMIT 10",
               null);
        return res;
    }
    public Cursor getRunDetails(long id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Zero or one row for the given autoincrement id; the caller closes the cursor.
        Cursor res = db.rawQuery("select * from run where _id=" + id, null);
        return res;
    }


    private String getNow() {
        // HH is the 0–23 hour and every field is zero-padded, so all stamps have the same length;
        // the device's default time zone applies.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }


    public boolean updateRun(String  participant_id, String  run_timing,String run_distance){
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the latest run whose run_part_id matches is updated; earlier runs keep their
        // figures. LIKE compares ASCII letters case-insensitively.
        String strSQL = "UPDATE "+RUN_TABLE_NAME+" SET "+RUN_TIMING+" = ?,"+RUN_DISTANCE+"= ? WHERE "+RUN_ID+" = (SELECT MAX("+RUN_ID+") FROM "+RUN_TABLE_NAME+" WHERE "+RUN_PART_ID+" LIKE ?)";
        Log.v("sql:",strSQL);
        // The bound values fill the three ? placeholders in order: timing, distance, then the
        // participant pattern. If no run matches, the subquery yields NULL and no row changes.
        db.execSQL(strSQL, new Object[]{run_timing, run_distance, participant_id});
        return true;
    }

    public boolean updateOffRun(String  participant_id,String run_distance){
        SQLiteDatabase db = this.getWritableDatabase();
        // Same newest-matching-run selection as updateRun, but only the distance is replaced; the
        // stored timing is kept.
        String strSQL = "UPDATE "+RUN_TABLE_NAME+" SET "+RUN_DISTANCE+"= ? WHERE "+RUN_ID+" = (SELECT MAX("+RUN_ID+") FROM "+RUN_TABLE_NAME+" WHERE "+RUN_PART_ID+" LIKE ?)";
        Log.v("sql:",strSQL);
        db.execSQL(strSQL, new Object[]{run_distance, participant_id});
        return true;
    }




}
