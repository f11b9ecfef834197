/*
 * Public fields for one user's profile and account values, named as the keys in TableUserInfo.
 * userid, goalstep and sex are ints that default to 0. weight is a Double that stays null until it
 * is set.
 */
package com.prideren.client.entity;

public class User {

    public int userid;
    public String apptype;
    public String channelid;
    public String signcode;
    public String version;
    public String devicename;
    public String height;
    public Double weight;
    public String email;
    public String cardid;
    public String sickness;
    public String openid;
    public String tokenid;
    public String chatid;
    public int goalstep;
    public String birthday;
    public String photo;
    public int sex;
    public String phone;
    public String truename;
    public String nickname;
    public String loginid;
}
