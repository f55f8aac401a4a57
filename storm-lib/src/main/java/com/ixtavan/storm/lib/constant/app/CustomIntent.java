/*
 * Names a custom intent action string for a phone reboot.
 */
package com.ixtavan.storm.lib.constant.app;

public class CustomIntent {

    //重启手机
    public static String ACTION_REBOOT = "com.ixtavan.intent.action.REBOOT";

}
