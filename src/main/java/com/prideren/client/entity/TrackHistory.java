/*
 * Serializable record of one tracked session. Start, end and used time, distance, calorie, lbs,
 * average speed and creation time are all held as Strings.
 */
package com.prideren.client.entity;

import java.io.Serializable;

public class TrackHistory  implements  Serializable{

    public String id;
    public String userid;
    public String starttime;
    public String endtime;
    public String usetime;
    public String distance;
    public String calorie;
    public String lbs;
    public String createtime;
    public String averagespeed;
}
