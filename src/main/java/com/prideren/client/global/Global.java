/*
 * Holds fixed endpoint addresses as constants, one for unread message counts and one for workout
 * data upload.
 */
package com.prideren.client.global;

public class Global {
    /** 未读消息数 */
    public static final String GET_MSG_COUNT = "http://api.server.example/User/GetMsgCount.aspx";
    /** 运动数据上传 */
    public static final String UPLOADRUNLIST = "http://api.interface.upload.run.example/UpLoadRunList.aspx";
}
