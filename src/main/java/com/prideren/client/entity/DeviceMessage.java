/*
 * Pairs a device id string with a numeric user id.
 */
package com.prideren.client.entity;

public class DeviceMessage {

    public String deviceid;
    public int userid;
}
