/*
 * Flattens a PrismRecord into a Lombok bean whose fields mirror a table row. The recipient names
 * are kept as JSON text and the whole record as JSON in rawContent, while the creation time in
 * seconds becomes a Date.
 */
package com.ixtavan.storm.sun.dal.po;

import com.ixtavan.storm.sun.api.common.conf.BizConf;
import com.ixtavan.storm.sun.api.common.model.PrismRecord;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PrismRecordPo {
    private Long id;
    private Integer type;
    private Integer logicId;
    private String chatroom;
    private String fromUsername;
    private String fromNickname;
    private String toUsernames;
    private Integer weChatMsgType;
    private Integer byQRCode;
    private Integer byOwner;
    private String content;
    private String md5;
    private Long packageId;
    private String whatever;
    private Boolean isSent;
    private Byte toUserType;
    private Boolean isReporterMentioned;
    private Boolean isRobotMentioned;
    private String extContent;
    private Byte reporter;
    private Byte isFromRobot;
    private String rawContent;
    private Date createTime;

    /**
     * Copies each matching field; reporter and isFromRobot are not taken from the record and stay
     * null until set.
     */
    public PrismRecordPo(PrismRecord record) {
        this.id = record.getId();
        this.type = record.getType();
        this.logicId = record.getLogicId();
        this.chatroom = record.getChatroom();
        this.fromUsername = record.getFromUsername();
        this.fromNickname = record.getFromNickname();
        // The recipient names are stored as Gson JSON text; a null value stays null instead of
        // becoming the text null.
        this.toUsernames = record.getToUsernames() == null ? null : BizConf.gson.toJson(record.getToUsernames());
        this.weChatMsgType = record.getWeChatMsgType();
        this.byQRCode = record.getByQRCode();
        this.byOwner = record.getByOwner();
        this.content = record.getContent();
        this.md5 = record.getMd5();
        this.packageId = record.getPackageId();
        this.whatever = record.getWhatever();
        this.isSent = record.getIsSent();
        this.toUserType = record.getToUserType();
        this.isReporterMentioned = record.getIsReporterMentioned();
        this.isRobotMentioned = record.getIsRobotMentioned();
        this.extContent = record.getExtContent();
        // rawContent keeps the whole record serialized by Gson, so values without a column of
        // their own are still stored.
        this.rawContent = BizConf.gson.toJson(record);
        // The robots report createTime in seconds.
        this.createTime = new Date(record.getCreateTime() * 1000L);
    }
}
