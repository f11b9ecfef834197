/*
 * Name strings that equal the field names of ChartFrind, plus a table name. They are static, so
 * code can read them without an instance.
 */
package com.prideren.client.entity;

public class ChartUser {

    public static  String tableName = "chartUser";
    public static  String userid = "userid";
    public static  String loginid = "loginid";
    public static  String nickname = "nickname";
    public static  String truename = "truename";
    public static  String chatid = "chatid";
    public static  String photo = "photo";
    public static  String Tokenid = "Tokenid";


}
