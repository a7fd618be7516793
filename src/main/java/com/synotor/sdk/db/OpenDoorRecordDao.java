/*
 * Stores open-door event records in the opendoor_record_info table, reached through a helper
 * object shared by every instance of this class. saveRecord inserts a record, or overwrites the
 * row with the same devSn and eventTime. queryRecords returns up to a given number of rows,
 * optionally only those with uploadResult 0. deleteRecord removes rows matching that same pair. An
 * instance must be constructed before any method runs, because the constructor sets the static
 * helper.
 */
package com.synotor.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class OpenDoorRecordDao {
    /**
     * Static, so each construction replaces the helper that all instances use.
     */
    public static DatabaseHelper database;

    public OpenDoorRecordDao(Context context) {
        database = DatabaseHelper.getInstance(context);
    }


    /**
     * Maps the row the cursor currently points at. The caller positions the cursor, and these
     * column names must match the table's.
     */
    private OpenDoorRecord readRecord(Cursor cursor){
        OpenDoorRecord record = new OpenDoorRecord();
        record.setDevSn(cursor.getString(cursor.getColumnIndex("devSn")));
        record.setEventType(cursor.getInt(cursor.getColumnIndex("eventType")));
        record.setTerminalApplyType(cursor.getInt(cursor.getColumnIndex("terminalApplyType")));
        record.setTerminalOsType(cursor.getInt(cursor.getColumnIndex("terminalOsType")));
        record.setEventTime(cursor.getString(cursor.getColumnIndex("eventTime")));
        record.setUploadResult(cursor.getInt(cursor.getColumnIndex("uploadResult")));
        record.setExpand(cursor.getString(cursor.getColumnIndex("expand")));
        return record;
    }

    /**
     * Returns the number of rows deleted, or -1 when the database is not open. Both devSn and
     * eventTime must match exactly.
     */
    public int deleteRecord(String devSn, String time) {
        int res = -1;
        SQLiteDatabase db = database.getWritableDatabase();
        if (db.isOpen()) {
            res = db.delete("opendoor_record_info", "devSn = ? and eventTime = ?", new String[]{devSn, time});
        }

        Log.d("OpenDoorRecordDao", "========delete Template from db by user ID: ret = " + res);
        return res;
    }


    /**
     * Returns null rather than an empty list when no row matches. With no ORDER BY, the rows come
     * in whatever order SQLite returns.
     */
    public List<OpenDoorRecord> queryRecords(boolean filter, int num) {
        SQLiteDatabase db = database.getReadableDatabase();
        List<OpenDoorRecord> records = null;
        String qsql = "select * from opendoor_record_info";
        // Selects only rows with uploadResult 0, which are then capped at num.
        qsql += filter ? " where uploadResult=0" : "";
        Cursor cursor = db.rawQuery(qsql, new String[]{});
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        records = new ArrayList<>();

        if (cursor.moveToFirst()) {
            int count = 0;
            // Stops after num rows. For example, 5 matching rows with num 3 gives the first 3, and
            // num of 0 or less gives an empty list.
            while (!cursor.isAfterLast() && count<num) {
                count++;
                OpenDoorRecord record = readRecord(cursor);
                records.add(record);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return records;
    }

    public void saveRecord(OpenDoorRecord openDoorRecord) {

        SQLiteDatabase db = database.getWritableDatabase();
        String qsql = "select * from opendoor_record_info where devSn=? and eventTime =?";
        Cursor cursor =  db.rawQuery(qsql,
                new String[]{openDoorRecord.getDevSn(), openDoorRecord.getEventTime()});

        long res;
        ContentValues initialValues = new ContentValues();
        initialValues.put("devSn", openDoorRecord.getDevSn());
        initialValues.put("eventTime", openDoorRecord.getEventTime());
        initialValues.put("eventType", openDoorRecord.getEventType());

        initialValues.put("terminalApplyType", openDoorRecord.getTerminalApplyType());
        initialValues.put("terminalOsType", openDoorRecord.getTerminalOsType());
        initialValues.put("uploadResult", openDoorRecord.getUploadResult());
        initialValues.put("expand", openDoorRecord.getExpand());
        // No row has this devSn and eventTime, so a new one is inserted.
        if(cursor.getCount() <= 0) {
            res = db.insert("opendoor_record_info", null, initialValues);
            Log.d("OpenDoorRecordDao", "========insert to db:ret=" + res);
        } else if (cursor.moveToFirst()) {
            res = db.update("opendoor_record_info", initialValues, "devSn=? and eventTime =?",
                    new String[]{openDoorRecord.getDevSn(), openDoorRecord.getEventTime()});
            Log.d("OpenDoorRecordDao", "========update to db:ret=" + res);
        }
        cursor.close();
    }
}
