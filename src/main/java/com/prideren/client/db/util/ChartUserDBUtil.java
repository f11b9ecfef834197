/*
 * Stores and looks up chat contacts in the contact table of the shared local database.
 * insertOrUpdataUser copies every field of a contact into rows keyed by its user id, updating them
 * if they exist and inserting a new row if not. getFrindByChartId reads a row back by chat id into
 * a fresh object. Both go through the process-wide database helper, so the tables exist before the
 * first query runs.
 */
package com.prideren.client.db.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prideren.client.db.KBWDatabase;
import com.prideren.client.entity.ChartFrind;
import com.prideren.client.entity.ChartUser;

public class ChartUserDBUtil {

    private Context context;
    /**
     * Kept for the life of the process after the first getinstanse call, so the context given on
     * that call is the one every later database access uses.
     */
    private static ChartUserDBUtil instanse = null;

    public ChartUserDBUtil(Context context) {
        this.context = context;
    }

    /**
     * 单例
     *
     * @param context
     * @return
     */
    public static ChartUserDBUtil getinstanse(Context context) {
        if (instanse == null) {
            instanse = new ChartUserDBUtil(context);
        }
        return instanse;
    }


    public void insertOrUpdataUser(ChartFrind pfile) {
        /**
         * 设定要插入的键值对
         */
        ContentValues values = new ContentValues();
        values.put(ChartUser.userid, pfile.userid);
        values.put(ChartUser.loginid, pfile.loginid);
        values.put(ChartUser.nickname, pfile.nickname);
        values.put(ChartUser.truename, pfile.truename);
        values.put(ChartUser.photo, pfile.photo);
        values.put(ChartUser.chatid, pfile.chatid);
        values.put(ChartUser.Tokenid, pfile.Tokenid);
        KBWDatabase databaseHelper = KBWDatabase.getinstanse(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
            String where =ChartUser.userid + "=?";
            String[] whereArgs = new String[]{String.valueOf(pfile.userid)};
            // The existence check uses the same bound where clause as the update. A contact whose
            // id already has one or more rows gets all of them overwritten, and only a contact
            // with no row is inserted.
            Cursor c = db.query(ChartUser.tableName, null, where, whereArgs, null,null, null);
            if (c != null && c.getCount( )> 0){
                db.update(ChartUser.tableName, values, where, whereArgs);
            }else{
                db.insert(ChartUser.tableName, null, values);
            }
            if (c != null && !c.isClosed()){
                c.close();
            }
    }

    public ChartFrind getFrindByChartId(String chartId){
        ChartFrind profile = null;
        KBWDatabase databaseHelper = KBWDatabase.getinstanse(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
            String where =ChartUser.chatid + "=?";
            Cursor c = db.query(ChartUser.tableName, null, where, new String[]{String.valueOf(chartId)}, null,null, null);
            if (c != null){
                // Each matching row overwrites profile, so when several rows share a chat id the
                // caller gets the last one the cursor yields; with no match the method returns
                // null.
                while (c.moveToNext()){
                    profile = new ChartFrind();
                    profile.userid =c.getString(c.getColumnIndexOrThrow(ChartUser.userid));
                    profile.loginid =c.getString(c.getColumnIndexOrThrow(ChartUser.loginid));
                    profile.nickname =c.getString(c.getColumnIndexOrThrow(ChartUser.nickname));
                    profile.truename =c.getString(c.getColumnIndexOrThrow(ChartUser.truename));
                    profile.photo =c.getString(c.getColumnIndexOrThrow(ChartUser.photo));
                    profile.chatid =c.getString(c.getColumnIndexOrThrow(ChartUser.chatid));
                    profile.Tokenid =c.getString(c.getColumnIndexOrThrow(ChartUser.Tokenid));
                }
            }
            if (c != null && !c.isClosed()){
                c.close();
            }
        return profile;
    }
}
