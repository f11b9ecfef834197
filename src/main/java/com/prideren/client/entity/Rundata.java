/*
 * Serializable record of one step reading with every value as a String. The field names match the
 * keys in StepData.
 */
package com.prideren.client.entity;

import java.io.Serializable;

public class Rundata  implements Serializable {

    public String UserTime;
    public String Distance;
    public String GoalSteps;
    public String FinishRate;
    public String Steps;
    public String Calories;
    public String RunTime;
}
