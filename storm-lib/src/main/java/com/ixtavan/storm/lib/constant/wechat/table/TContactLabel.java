/*
 * Column names for contact label rows: id, name, the labelPYFull and labelPYShort forms, creation
 * time and a temporary flag.
 */
package com.ixtavan.storm.lib.constant.wechat.table;

public class TContactLabel {

    public static final String LABEL_ID = "labelID";
    public static final String LABEL_NAME = "labelName";
    public static final String LABEL_PY_FULL = "labelPYFull";
    public static final String LABEL_PY_SHORT = "labelPYShort";
    public static final String CREATE_TIME = "createTime";
    public static final String IS_TEMPORARY = "isTemporary";

}
