/*
 * Public fields for one activity entry. CommunityFragment lists these entries and, when a row is
 * tapped, opens linkurl with titles and activitycompanyid.
 */
package com.prideren.client.entity;

public  class  Community{

    public int activitycompanyid;
    public String titles;
    public String subtitles;
    public String imgurl;
    public String linkurl;
    public String starttime;
    public String endtime;
    public String signstarttime;
    public String signendtime;
    public int activitystatus;
    public String membercount;
    public String chatroomid;

}
