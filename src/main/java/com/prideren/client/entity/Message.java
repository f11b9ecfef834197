/*
 * Serializable record of one message, with every field, including id and status, kept as a String.
 */
package com.prideren.client.entity;

import java.io.Serializable;

public class Message implements  Serializable  {

    public String id;
    public String userid;
    public String titles;
    public String contents;
    public String linkurl;
    public String createtime;
    public String status;




}
