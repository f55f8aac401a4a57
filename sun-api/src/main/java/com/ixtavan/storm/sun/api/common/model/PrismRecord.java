/*
 * Holds one serializable record made of a numeric type code and chatroom, sender, recipient and
 * content fields, and decides through isValid whether the record is complete. Validation runs in
 * two stages. basicValid checks the fields every record needs: a non-negative id and logicId, a
 * type in PrismRecordType.TYPE_SET_ALL, and a createTime. personalValid then checks the extra
 * fields that the given type code requires. Lombok generates the accessors, a no-arg constructor,
 * toString, and equals/hashCode over all fields.
 */
package com.ixtavan.storm.sun.api.common.model;

import com.ixtavan.storm.lib.constant.wechat.enumeration.EMessage;
import com.ixtavan.storm.sun.api.common.behavior.Validatable;
import com.ixtavan.storm.sun.api.common.constant.PrismRecordType;

import java.io.Serializable;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class PrismRecord implements Validatable, Serializable {

    private static final long serialVersionUID = 6475258532309802466L;

    @Setter
    @Getter
    private Long id;

    @Setter
    @Getter
    private Integer type;

    @Setter
    @Getter
    private Long createTime;

    @Setter
    @Getter
    private Integer logicId;

    @Setter
    @Getter
    private String chatroom;

    @Setter
    @Getter
    private String fromUsername;

    @Setter
    @Getter
    private String fromNickname;

    @Setter
    @Getter
    private List<String> toUsernames;

    @Setter
    @Getter
    private Integer weChatMsgType;

    @Setter
    @Getter
    private Integer byQRCode;

    @Setter
    @Getter
    private Integer byOwner;

    @Setter
    @Getter
    private String content;

    @Setter
    @Getter
    private String md5;

    @Setter
    @Getter
    private Long packageId;

    @Setter
    @Getter
    private String whatever;

    /**
     * Starts as true on every newly built instance, so a record counts as sent unless a caller
     * sets it to false.
     */
    @Setter
    @Getter
    private Boolean isSent = true;

    /**
     * 被拉人类型
     */
    @Setter
    @Getter
    private Byte toUserType;

    /**
     * 记者是否被AT
     */
    @Setter
    @Getter
    private Boolean isReporterMentioned;

    /**
     * 机器人是否被AT
     */
    @Setter
    @Getter
    private Boolean isRobotMentioned;

    @Setter
    @Getter
    private String extContent;

    @Override
    public boolean isValid() {
        // The && short-circuits, so personalValid runs only after basicValid has confirmed that
        // type is non-null; otherwise unboxing type for the switch would throw a
        // NullPointerException.
        return basicValid() && personalValid();
    }

    /**
     * Zero passes both the id and the logicId checks; for example, id 0, logicId 0, a type in the
     * set and any non-null createTime are accepted here.
     */
    private boolean basicValid() {
        //id
        if (id == null || id < 0) {
            return false;
        }

        //type
        if (type == null || !PrismRecordType.TYPE_SET_ALL.contains(type)) {
            return false;
        }

        //createTime
        if (createTime == null) {
            return false;
        }

        //lid
        if (logicId == null || logicId < 0) {
            return false;
        }

        return true;
    }

    // required fields depend on the record type
    private boolean personalValid() {
        // Each case names the fields that must be present for that type code. String fields are
        // only checked for null, so an empty string passes, while CollectionUtils.isEmpty rejects
        // both a null and an empty toUsernames list.
        switch (type) {
            case 1:
                // Type 1 is the strictest chatroom case: besides chatroom, sender, content and
                // md5, weChatMsgType must be a member of EMessage.TYPE__CHAT_MSG_SET.
                if (chatroom == null || fromUsername == null || !EMessage.TYPE__CHAT_MSG_SET.contains(weChatMsgType)
                        || content == null || md5 == null) {
                    return false;
                }
                break;
            // Types 2, 4, 12 and 16 share one rule: a chatroom and at least one entry in
            // toUsernames.
            case 2:
                if (chatroom == null || CollectionUtils.isEmpty(toUsernames)) {
                    return false;
                }
                break;
            case 4:
                if (chatroom == null || CollectionUtils.isEmpty(toUsernames)) {
                    return false;
                }
                break;
            case 5:
                if (chatroom == null) {
                    return false;
                }
                break;
            // Types 6 and 8 also require a sender on top of the chatroom and recipients.
            case 6:
                if (chatroom == null || fromUsername == null || CollectionUtils.isEmpty(toUsernames)) {
                    return false;
                }
                break;
            case 7:
                if (chatroom == null || fromUsername == null || content == null) {
                    return false;
                }
                break;
            case 8:
                if (chatroom == null || fromUsername == null || CollectionUtils.isEmpty(toUsernames)) {
                    return false;
                }
                break;
            // Types 9 and 40 need only fromUsername, and chatroom may be null for them.
            case 9:
                if (fromUsername == null) {
                    return false;
                }
                break;
            case 10:
                if (chatroom == null || content == null) {
                    return false;
                }
                break;
            case 11:
                if (chatroom == null || content == null) {
                    return false;
                }
                break;
            case 12:
                if (chatroom == null || CollectionUtils.isEmpty(toUsernames)) {
                    return false;
                }
                break;
            case 14:
                if (chatroom == null) {
                    return false;
                }
                break;
            case 16:
                if (chatroom == null || CollectionUtils.isEmpty(toUsernames)) {
                    return false;
                }
                break;
            case 40:
                if (fromUsername == null) {
                    return false;
                }
                break;
            // Types 50, 51 and 102 need only content.
            case 50:
                if (content == null) {
                    return false;
                }
                break;
            case 51:
                if (content == null) {
                    return false;
                }
                break;
            // Unlike type 1, type 100 does not require chatroom but does require a non-empty
            // toUsernames list, with the same message-type, content and md5 checks.
            case 100:
                if (CollectionUtils.isEmpty(toUsernames)
                        || fromUsername == null
                        || !EMessage.TYPE__CHAT_MSG_SET.contains(weChatMsgType) //需要判断字段-----接受消息类型
                        || content == null
                        || md5 == null) {
                    return false;
                }
                break;
            case 101:
                // Type 101 is the only case that checks packageId.
                if (packageId == null) {
                    return false;
                }
                break;
            case 102:
                if (content == null) {
                    return false;
                }
                break;
            // A type that is in TYPE_SET_ALL but has no case of its own reaches this branch and is
            // accepted with no extra required fields.
            default:
                if (!PrismRecordType.TYPE_SET_ALL.contains(type)) {
                    return false;
                }
        }

        return true;
    }

}
