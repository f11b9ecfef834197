/*
 * Opens and creates the app's local SQLite database, which holds three tables: the signed-in
 * user's profile, chat contacts and step records. One process-wide helper, reached through
 * getinstanse, is shared by the DB utility classes. The first getWritableDatabase call makes the
 * platform run onCreate, which builds the tables. Every column is declared TEXT and no table
 * declares a key, so keeping one row per user is left to the helpers' query-then-update-or-insert
 * logic.
 */
package com.prideren.client.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prideren.client.entity.ChartUser;
import com.prideren.client.entity.StepData;
import com.prideren.client.entity.TableUserInfo;

public class KBWDatabase extends SQLiteOpenHelper {
    public final static String DATABASE_NAME = "prideren.db";
    /**
     * The platform stores this number in the file; a different value here makes it call onUpgrade
     * instead of onCreate when an existing file is opened.
     */
    private final static int DATABASE_VERSION = 1;
    private static KBWDatabase instanse = null;
    private Context context = null;

    public KBWDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * 单例构造
     *
     * @param context
     * @return
     */
    public static KBWDatabase getinstanse(Context context) {
        // The helper is created lazily on the first call; later calls return that same helper and
        // ignore the context they pass.
        if (instanse == null) {
            instanse = new KBWDatabase(context);
        }
        return instanse;
    }

    /**
     * 创建表
     */
    public void creatTables(SQLiteDatabase database) {
        // IF NOT EXISTS lets this run against a file that already holds some of the tables without
        // failing on them.
        database.execSQL("CREATE TABLE IF NOT EXISTS "+ TableUserInfo.tableName+" ("
                +TableUserInfo.userid+" TEXT,"
                +TableUserInfo.apptype+" TEXT,"
                +TableUserInfo.devicename+" TEXT,"
                +TableUserInfo.version+" TEXT,"
                +TableUserInfo.signcode+" TEXT,"
                +TableUserInfo.height+" TEXT,"
                +TableUserInfo.weight+" TEXT,"
                +TableUserInfo.email+" TEXT,"
                +TableUserInfo.cardid+" TEXT,"
                +TableUserInfo.sickness+" TEXT,"
                +TableUserInfo.openid+" TEXT,"
                +TableUserInfo.channelid+" TEXT,"
                +TableUserInfo.tokenid+" TEXT,"
                +TableUserInfo.chatid+" TEXT,"
                +TableUserInfo.goalstep+" TEXT,"
                +TableUserInfo.birthday+" TEXT,"
                +TableUserInfo.photo+" TEXT,"
                +TableUserInfo.sex+" TEXT,"
                +TableUserInfo.phone+" TEXT,"
                +TableUserInfo.truename+" TEXT,"
                +TableUserInfo.nickname+" TEXT,"
                +TableUserInfo.loginid+" TEXT"
                +");");
        database.execSQL("CREATE TABLE IF NOT EXISTS "+ ChartUser.tableName+" ("
                +ChartUser.userid+" TEXT,"
                +ChartUser.loginid+" TEXT,"
                +ChartUser.nickname+" TEXT,"
                +ChartUser.truename+" TEXT,"
                +ChartUser.chatid+" TEXT,"
                +ChartUser.photo+" TEXT,"
                +ChartUser.Tokenid+" TEXT"
                +");");
        database.execSQL("CREATE TABLE IF NOT EXISTS "+ StepData.tableName+" ("
                +StepData.UserTime+" TEXT,"
                +StepData.Distance+" TEXT,"
                +StepData.GoalSteps+" TEXT,"
                +StepData.FinishRate+" TEXT,"
                +StepData.Steps+" TEXT,"
                +StepData.Calories+" TEXT,"
                +StepData.RunTime+" TEXT"
                +");");
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The platform calls this only when the database file has no stored version yet, so the
        // tables are built once, on first open.
        creatTables(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
