/*
 * Declares the two inspection passes over robot-held chatrooms: handing ownership back, and making
 * idle robots leave.
 */
package com.ixtavan.storm.sun.biz.service.inspect;

@Deprecated
public interface WeChatroomInspector {
    void givebackChatroomOwner();

    void retreat();
}
