/*
 * Serializable record of one friend: photo, id, name, chat id and sex, all as Strings.
 */
package com.prideren.client.entity;

import java.io.Serializable;

public class Friend implements  Serializable  {

    public String photo;
    public String frienduserid;
    public String nickname;
    public String chatid;
    public String sex;


}
