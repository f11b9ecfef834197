/*
 * Holds an update's download url, version string and contents text.
 */
package com.prideren.client.entity;

public class UpGradeApp {

    public String url;
    public String version;
    public String contents;
}
