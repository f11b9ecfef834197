/*
 * Plain pair of String fields, isexist and msgcount, with no logic.
 */
package com.prideren.client.entity;

public class MessageNum {

    public String isexist;
    public String msgcount;
}
