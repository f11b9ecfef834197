/*
 * Holds a status, a message and a list of points, each a list of doubles.
 */
package com.prideren.client.bean;

import java.util.List;

public class TrackHistoryBean {
    public int status;
    public String message;
    public List<List<Double>> points;
}
