/*
 * Serializable record of one body measurement for a weight user, holding values such as weight,
 * bmi, fat and muscle plus related text fields. Every field, including both ids, is a String,
 * unlike WeightUser, where the ids are ints.
 */
package com.prideren.client.entity;

import java.io.Serializable;

public class WeightUserDetailEntity implements  Serializable {

    public String weightuserid;
    public String userid;
    public String weight;
    public String height;
    public String bmi;
    public String basalmetabolism;
    public String bone;
    public String water;
    public String protein;
    public String fat;
    public String visceralfat;
    public String visceralfattext;
    public String createtime;
    public String doctortext;
    public String score;
    public String scoretext;
    public String muscle;

    public String bodyage;
    public String balancetext;
    public String testtext;
}
