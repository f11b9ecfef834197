/*
 * Serializable holder of one avgvalues String, which starts as an empty string rather than null.
 */
package com.prideren.client.entity;

import java.io.Serializable;

public class UpHeartData implements  Serializable {
    public String avgvalues = "";

}
