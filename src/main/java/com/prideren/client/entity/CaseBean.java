/*
 * Holds the case-image list reply: a status, where 1 means success to SubmitCaseActivity, a
 * message, and the page of entries, each with an image URL; datas may be null.
 */
package com.prideren.client.entity;

import java.util.List;

/**
 * 病例图片列表（health/UpLoadDiseaseList.aspx 的返回，由 Gson 解析）
 */
public class CaseBean {

    private int status;
    private String msg;
    private List<DatasBean> datas;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public List<DatasBean> getDatas() {
        return datas;
    }

    public static class DatasBean {
        private String imgurl;

        public String getImgurl() {
            return imgurl;
        }
    }
}
