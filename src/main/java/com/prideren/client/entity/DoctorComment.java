/*
 * Serializable record of one comment on a doctor: the author's id, name and photo, with the text,
 * time and status.
 */
package com.prideren.client.entity;

import java.io.Serializable;

public class DoctorComment implements  Serializable {

    public int userid;
    public String nickname;

    public String doctorid;
    public String contents;
    public String createtime;
    public int status;
    public String remark;
    public String photo;

}
