/*
 * Keeps the local copy of the signed-in user's profile in the user-info table of the shared
 * database. insertOrUpdataUser writes the full profile, inserting it or replacing it by user id.
 * The other write methods change a subset of columns on existing rows and never insert: the photo
 * path, the photo plus nickname, or ten editable profile fields. getProfile reads a row back into
 * a User, turning numeric fields stored as text back into numbers. All methods reach the table
 * through the process-wide database helper.
 */
package com.prideren.client.db.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prideren.client.db.KBWDatabase;
import com.prideren.client.entity.TableUserInfo;
import com.prideren.client.entity.User;

public class UserInfoDBUtil {

    private Context context;
    private static UserInfoDBUtil instanse = null;

    public UserInfoDBUtil(Context context) {
        this.context = context;
    }

    /**
     * 单例
     *
     * @param context
     * @return
     */
    public static UserInfoDBUtil getinstanse(Context context) {
        if (instanse == null) {
            instanse = new UserInfoDBUtil(context);
        }
        return instanse;
    }

    /**
     * Changes only the photo column; if no row has this user id, nothing is changed and no row is
     * created.
     */
    public void updataHeraderUrl(String headerPath,String userId){
        ContentValues values = new ContentValues();
        values.put(TableUserInfo.photo, headerPath);
        KBWDatabase databaseHelper = KBWDatabase.getinstanse(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String where =TableUserInfo.userid + "=?";
        String[] whereArgs = new String[]{String.valueOf(userId)};
        Cursor c = db.query(TableUserInfo.tableName, null, where, whereArgs, null,null, null);
        if (c != null){
            // The cursor is tested only for null, not for rows, so the update runs whenever the
            // query returned a cursor and simply matches zero rows when the user is absent.
            db.update(TableUserInfo.tableName, values, where, whereArgs);
        }
        if (c != null && !c.isClosed()){
            c.close();
        }
    }

    /**
     * Works like the two-argument form but also writes the nickname, in the same single update on
     * that user's rows.
     */
    public void updataHeraderUrl(String headerPath,String userId,String nikeName ){
        ContentValues values = new ContentValues();
        values.put(TableUserInfo.photo, headerPath);
        values.put(TableUserInfo.nickname, nikeName);
        KBWDatabase databaseHelper = KBWDatabase.getinstanse(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String where =TableUserInfo.userid + "=?";
        Cursor c = db.query(TableUserInfo.tableName, null, where, new String[]{String.valueOf(userId)}, null,null, null);
        if (c != null){
            db.update(TableUserInfo.tableName, values, "userid=?",new String[]{userId});
        }
        if (c != null && !c.isClosed()){
            c.close();
        }
    }

    /**
     * Rewrites ten editable fields (names, sex, step goal, card id, height, weight, email, phone,
     * birthday) of the rows for this user. Identity, token and device columns are left as they
     * are, and no row is inserted when none matches.
     */
    public void updataUser(User pfile) throws Exception{
  /* 设定要插入的键值对 */
        ContentValues values = new ContentValues();
        values.put(TableUserInfo.nickname, pfile.nickname);
        values.put(TableUserInfo.truename, pfile.truename);
        values.put(TableUserInfo.sex, pfile.sex);
        values.put(TableUserInfo.goalstep, pfile.goalstep);
        values.put(TableUserInfo.cardid, pfile.cardid);
        values.put(TableUserInfo.height, pfile.height);
        values.put(TableUserInfo.email, pfile.email);
        values.put(TableUserInfo.weight, pfile.weight);
        values.put(TableUserInfo.phone, pfile.phone);
        values.put(TableUserInfo.birthday, pfile.birthday);
        KBWDatabase databaseHelper = KBWDatabase.getinstanse(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
            // The id is joined into the clause as a literal, with no bound arguments. For example,
            // an id of 42 gives a clause ending in "=42", which SQLite compares against the TEXT
            // column as the text '42'.
            String where =TableUserInfo.userid + "=" + pfile.userid;
            db.update(TableUserInfo.tableName, values, where, null);

    }
    /**
     * Writes every profile column, replacing the stored rows for this user id or creating one when
     * none exists. The method is declared to throw Exception, so callers must handle it or pass it
     * on.
     */
    public void insertOrUpdataUser(User pfile) throws Exception{
        /* 设定要插入的键值对 */
        ContentValues values = new ContentValues();
        values.put(TableUserInfo.userid, pfile.userid);
        values.put(TableUserInfo.loginid, pfile.loginid);
        values.put(TableUserInfo.nickname, pfile.nickname);
        values.put(TableUserInfo.truename, pfile.truename);
        values.put(TableUserInfo.phone, pfile.phone);
        values.put(TableUserInfo.sex, pfile.sex);
        values.put(TableUserInfo.photo, pfile.photo);
        values.put(TableUserInfo.birthday, pfile.birthday);
        values.put(TableUserInfo.goalstep, pfile.goalstep);
        values.put(TableUserInfo.chatid, pfile.chatid);
        values.put(TableUserInfo.openid, pfile.openid);
        values.put(TableUserInfo.tokenid, pfile.tokenid);
        values.put(TableUserInfo.channelid, pfile.channelid);
        values.put(TableUserInfo.apptype, pfile.apptype);
        values.put(TableUserInfo.devicename, pfile.devicename);
        values.put(TableUserInfo.version, pfile.version);
        values.put(TableUserInfo.signcode, pfile.signcode);
        values.put(TableUserInfo.height, pfile.height);
        values.put(TableUserInfo.weight, pfile.weight);
        values.put(TableUserInfo.email, pfile.email);
        values.put(TableUserInfo.cardid, pfile.cardid);
        values.put(TableUserInfo.sickness, pfile.sickness);
        KBWDatabase databaseHelper = KBWDatabase.getinstanse(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
            String where =TableUserInfo.userid + "=" + pfile.userid;
            Cursor c = db.query(TableUserInfo.tableName, null, where, null, null,null, null);
            // The row count decides the path: more than zero means all rows with this id are
            // updated, and zero means one new row is inserted. This keeps a single row per user as
            // long as inserts go only through this method.
            if (c != null && c.getCount( )> 0){
                db.update(TableUserInfo.tableName, values, where, null);
            }else{
                db.insert(TableUserInfo.tableName, null, values);
            }
            if (c != null && !c.isClosed()){
                c.close();
            }
    }

    /**
     * Returns null when no row matches; when several rows match, the values of the last one read
     * win.
     */
    public User getProfile(int userid) {
        User profile = null;
        KBWDatabase databaseHelper = KBWDatabase.getinstanse(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
            String where =TableUserInfo.userid + "=" + userid;
            Cursor c = db.query(TableUserInfo.tableName, null, where, null, null,null, null);
            if (c != null){
                while (c.moveToNext()){
                    profile = new User();
                    // All columns are TEXT, so getInt and getDouble rely on SQLite converting the
                    // stored text. For example, "1" for sex yields 1 and "65.5" for weight yields
                    // 65.5, while NULL or text with no leading number yields 0.
                    profile.userid = c.getInt(c.getColumnIndexOrThrow(TableUserInfo.userid));
                    profile.loginid = c.getString(c.getColumnIndexOrThrow(TableUserInfo.loginid));
                    profile.nickname = c.getString(c.getColumnIndexOrThrow(TableUserInfo.nickname));
                    profile.truename = c.getString(c.getColumnIndexOrThrow(TableUserInfo.truename));
                    profile.phone = c.getString(c.getColumnIndexOrThrow(TableUserInfo.phone));
                    profile.sex = c.getInt(c.getColumnIndexOrThrow(TableUserInfo.sex));
                    profile.birthday = c.getString(c
                            .getColumnIndexOrThrow(TableUserInfo.birthday));
                    profile.photo = c.getString(c.getColumnIndexOrThrow(TableUserInfo.photo));
                    profile.goalstep = c.getInt(c.getColumnIndexOrThrow(TableUserInfo.goalstep));
                    profile.chatid = c.getString(c.getColumnIndexOrThrow(TableUserInfo.chatid));
                    profile.openid = c.getString(c.getColumnIndexOrThrow(TableUserInfo.openid));
                    profile.tokenid = c.getString(c.getColumnIndexOrThrow(TableUserInfo.tokenid));
                    profile.channelid = c.getString(c.getColumnIndexOrThrow(TableUserInfo.channelid));
                    profile.apptype = c.getString(c.getColumnIndexOrThrow(TableUserInfo.apptype));
                    profile.devicename = c.getString(c.getColumnIndexOrThrow(TableUserInfo.devicename));
                    profile.version = c.getString(c.getColumnIndexOrThrow(TableUserInfo.version));
                    profile.signcode = c.getString(c.getColumnIndexOrThrow(TableUserInfo.signcode));
                    // Height, unlike weight, is read back as a string, so no numeric conversion
                    // happens for it.
                    profile.height = c.getString(c.getColumnIndexOrThrow(TableUserInfo.height));
                    profile.weight = c.getDouble(c.getColumnIndexOrThrow(TableUserInfo.weight));
                    profile.email = c.getString(c.getColumnIndexOrThrow(TableUserInfo.email));
                    profile.cardid = c.getString(c.getColumnIndexOrThrow(TableUserInfo.cardid));
                    profile.sickness = c.getString(c.getColumnIndexOrThrow(TableUserInfo.sickness));
                }
            }
            if (c != null && !c.isClosed()){
                c.close();
            }

        return profile;
    }

}
