/*
 * Name strings that equal the field names of Rundata, plus a table name. They are static, so code
 * can read them without creating an instance.
 */
package com.prideren.client.entity;

public class StepData {

    public static  String tableName = "StepData";
    public static  String UserTime = "UserTime";
    public static  String Distance = "Distance";
    public static  String GoalSteps = "GoalSteps";
    public static  String FinishRate = "FinishRate";
    public static  String Steps = "Steps";
    public static  String Calories = "Calories";
    public static  String RunTime = "RunTime";




}
