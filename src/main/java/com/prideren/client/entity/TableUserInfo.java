/*
 * Name strings, one for each field of User with the same spelling, plus a table name. The values
 * are static Strings, so code can look them up without an instance. User types some of these
 * fields as int or Double, such as userid, sex, goalstep and weight. Here every entry is only its
 * name as text.
 */
package com.prideren.client.entity;

public class TableUserInfo {

    public static  String tableName = "kbuwuser";
    public static  String userid = "userid";
    public static  String apptype = "apptype";
    public static  String devicename = "devicename";
    public static  String version = "version";
    public static  String signcode = "signcode";
    public static  String height = "height";
    public static  String weight = "weight";
    public static  String email = "email";
    public static  String cardid = "cardid";
    public static  String sickness = "sickness";
    public static  String openid = "openid";
    public static  String channelid = "channelid";
    public static  String tokenid = "tokenid";
    public static  String chatid = "chatid";
    public static  String goalstep = "goalstep";
    public static  String birthday = "birthday";
    public static  String photo = "photo";
    public static  String sex = "sex";
    public static  String phone = "phone";
    public static  String truename = "truename";
    public static  String nickname = "nickname";
    public static  String loginid = "loginid";



}
