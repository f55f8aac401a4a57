/*
 * Serializable holder that pairs a WeChatroom with its QrCodeChatroomRel, the list of robot
 * usernames and an isdel flag. Lombok supplies the accessors, a no-arg constructor, toString, and
 * equals/hashCode over all four fields.
 */
package com.ixtavan.storm.sun.api.common.model;

import com.ixtavan.storm.lib.model.QrCodeChatroomRel;
import com.ixtavan.storm.lib.model.WeChatroom;

import java.io.Serializable;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class SunWeChatroom implements Serializable {

    private static final long serialVersionUID = -8949357891227865766L;

    @Getter
    @Setter
    private WeChatroom original;

    @Getter
    @Setter
    private QrCodeChatroomRel qrCode;

    @Getter
    @Setter
    private List<String> robotUsernameList;

    /**
     * Starts as false on every newly built instance until a caller sets it.
     */
    @Getter
    @Setter
    private boolean isdel = false;

}
