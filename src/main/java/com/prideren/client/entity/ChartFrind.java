/*
 * Plain holder for a chat contact's ids, names, photo and token, all as public String fields.
 */
package com.prideren.client.entity;

public class ChartFrind {

    public String userid;
    public String loginid;
    public String nickname;
    public String truename;
    public String chatid;
    public String photo;
    public String Tokenid;


}
