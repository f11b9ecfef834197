/*
 * Holds one group's chat room id, image url and title.
 */
package com.prideren.client.entity;

public class Group {

    public String chatroomid;
    public String imgurl;
    public String titles;
}
