/*
 * Goal callbacks: a read returns mode and value, and a set is acknowledged.
 */
package com.example.b018test.minterface;

public interface GoalListener {
    public void getGoal(int mode, int value);
    public void setGoalCallback();
}
