/*
 * Serializable record of one doctor's details as public fields. doctorid is an int here, while
 * DoctorComment stores it as a String.
 */
package com.prideren.client.entity;

import java.io.Serializable;

public class Doctor implements  Serializable {

    public int doctorid;
    public String doctorcode;
    public String doctorname;
    public String doctorgood;
    public String introduction;
    public String doctorphoto;
    public String doctorphone;
    public String chatid;
    public String doctortitle;
    public String doctordepartment;



}
