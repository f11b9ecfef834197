/*
 * Public fields gathered for creating an activity, plus a flag and a list of paths. pathList
 * starts null, and groupNameList is a single String rather than a collection.
 */
package com.prideren.client.entity;

import java.util.List;

public class CreatActivity {


    public String userid;
    public String activityTemplateID;
    public String activityPwd;
    public String startTime;
    public String endTime;
    public String titles;
    public String subTitles;
    public String address;
    public String companyName;
    public String groupNameList;
    public String contents;

    public int flag;


    public List<String > pathList;



}
