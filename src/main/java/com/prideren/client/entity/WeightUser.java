/*
 * Public fields for one weight-tracking person, with userid and weightuserid as ints and the rest
 * as Strings.
 */
package com.prideren.client.entity;

public class WeightUser {

    public String birthday;
    public String bodyheight;
    public String createtime;
    public String goalweight;
    public String sex;
    public String truename;
    public int userid;
    public int weightuserid;

}
