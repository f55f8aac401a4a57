/*
 * Contract for chatroom operations: searching rooms by name a page at a time, analysing room
 * status, converting raw rooms into the service's own model, refreshing QR codes, listing rooms a
 * robot manages, launching a room, and mapping room names to nicknames.
 */
package com.ixtavan.storm.sun.biz.service.chatroom;

import com.ixtavan.storm.lib.model.WeChatroom;
import com.ixtavan.storm.sun.api.common.dto.PageDto;
import com.ixtavan.storm.sun.api.common.model.LaunchChatroomStuff;
import com.ixtavan.storm.sun.api.common.model.SunWeChatroom;
import com.ixtavan.storm.sun.api.common.proto.SunApiResponse;
import com.ixtavan.storm.sun.api.common.proto.SunApiResponseWithPage;

import java.util.List;
import java.util.Map;

public interface ChatroomService {
    SunApiResponseWithPage getChatroomByNameLike(String keyword, PageDto pageDto);

    SunApiResponse getChatroomStatusAnalysis(List<String> chatrooms);

    List<SunWeChatroom> getSunWechatroomList(List<WeChatroom> chatrooms);

    SunApiResponse updateChatroomQrcode(List<String> chatroomnames);

    /**
     * Unlike the name search, this takes a page but returns a plain list instead of a paged
     * response.
     */
    List<SunWeChatroom> getChatroomsManagedByRobot(int logicId, PageDto pageDto);

    SunApiResponse launchChatroom(LaunchChatroomStuff stuff);

    Map<String, String> getChatroomname2Nickname(List<String> chatroomNames);

}
