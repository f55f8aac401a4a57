/*
 * Stores and loads chat-related records, each kept as a row of a few key columns plus the whole
 * object serialized to JSON by one shared Gson. Update methods validate the full list, log and
 * throw ParamException if any entry fails, and only then upsert rows one at a time. Query methods
 * parse the stored JSON back and key results by fields read from it. Chatroom reads and writes go
 * through ChatroomBoost, and QR-code validation can send a notification through
 * WeChatNotifyService.
 */
package com.ixtavan.storm.sun.service.data;

import com.ixtavan.storm.lib.model.QrCodeChatroomRel;
import com.ixtavan.storm.lib.model.UsernameChatroomRel;
import com.ixtavan.storm.lib.model.WeChatFriend;
import com.ixtavan.storm.lib.model.WeChatroom;
import com.ixtavan.storm.sun.api.common.exception.ParamException;
import com.ixtavan.storm.sun.api.common.util.LogUtil;
import com.ixtavan.storm.sun.api.common.util.WeChatUtils;
import com.ixtavan.storm.sun.common.util.FileUtil;
import com.ixtavan.storm.sun.dal.condition.ChatroomQuery;
import com.ixtavan.storm.sun.dal.po.StormSunChatroomPo;
import com.ixtavan.storm.sun.dal.po.StormSunWeChatFriendChatroomRelPo;
import com.ixtavan.storm.sun.dal.po.StormSunWeChatFriendPo;
import com.ixtavan.storm.sun.dal.po.StormSunWeChatQrCodeChatroomRelPo;
import com.ixtavan.storm.sun.dal.um.boost.ChatroomBoost;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunChatroomModificationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunWeChatChatroomPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunWeChatFriendChatroomRelPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunWeChatFriendPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunWeChatQrCodeChatroomRelPoMapper;
import com.ixtavan.storm.sun.service.wechat.WeChatNotifyService;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class DataServiceImpl implements DataService {

    @Resource
    private StormSunWeChatFriendPoMapper stormSunWeChatFriendPoMapper;
    @Resource
    private StormSunWeChatChatroomPoMapper stormSunWeChatChatroomPoMapper;
    @Resource
    private StormSunWeChatQrCodeChatroomRelPoMapper stormSunWeChatQrCodeChatroomRelPoMapper;
    @Resource
    private StormSunWeChatFriendChatroomRelPoMapper stormSunWeChatFriendChatroomRelPoMapper;
    @Resource
    private StormSunChatroomModificationPoMapper modificationPoMapper;

    @Resource
    private ChatroomBoost chatroomBoost;

    @Resource
    private WeChatNotifyService weChatNotifyService;

    /**
     * One Gson serves every thread; Gson instances are thread-safe, and it both writes rawContent
     * and reads it back.
     */
    private Gson gson = new Gson();

    @Override
    public Map<String, WeChatFriend> queryFriendInfo(List<String> usernameList) {
        if (CollectionUtils.isEmpty(usernameList)) {
            return new HashMap<>();
        }
        List<StormSunWeChatFriendPo> poList = stormSunWeChatFriendPoMapper.selectByUsernameList(usernameList);
        Map<String, WeChatFriend> result = new HashMap<>();
        for (StormSunWeChatFriendPo stormSunWeChatFriendPo : poList) {
            // The map key is the username inside the stored JSON, not a column; if two rows parse
            // to the same username the later one wins, and names with no row are simply absent.
            WeChatFriend weChatFriend = gson.fromJson(stormSunWeChatFriendPo.getRawContent(), WeChatFriend.class);
            result.put(weChatFriend.getUsername(), weChatFriend);
        }
        return result;
    }

    @Override
    public void updateWeChatFriend(List<WeChatFriend> weChatFriendList) {
        if (CollectionUtils.isEmpty(weChatFriendList)) {
            return;
        }
        // Validation covers the whole list before any write, so one bad entry rejects the batch
        // with nothing stored.
        if (!validateF(weChatFriendList)) {
            log.error("{} weChatFriend[{}]", "PARAM_ERROR", LogUtil.toString(weChatFriendList));
            throw new ParamException();
        }
        for (WeChatFriend weChatFriend : weChatFriendList) {
            // The key columns are copied out for lookup, while the full object goes into the JSON
            // column that queryFriendInfo() reads.
            stormSunWeChatFriendPoMapper.insertOrUpdate(new StormSunWeChatFriendPo(weChatFriend.getUsername(),
                    weChatFriend.getAlias(), weChatFriend.getNickname(), weChatFriend.getSoftbankName(),
                    gson.toJson(weChatFriend)));
        }
    }

    private boolean validateF(List<WeChatFriend> weChatFriendList) {
        for (WeChatFriend weChatFriend : weChatFriendList) {
            // Whitespace-only names fail too: "  " trims to "" and returns false.
            if (weChatFriend == null || weChatFriend.getUsername() == null || weChatFriend.getUsername().trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public List<WeChatroom> queryWeChatroomInfo(List<String> chatroomNameList) {
        if (CollectionUtils.isEmpty(chatroomNameList)) {
            return new LinkedList<>();
        }
        return chatroomBoost.queryChatroom(chatroomNameList);
    }

    @Override
    public List<WeChatroom> queryChatroomInfo(ChatroomQuery chatroomQuery) {
        // No input check here; the query object is passed through as given.
        return chatroomBoost.queryChatroom(chatroomQuery);
    }

    @Override
    public WeChatroom queryWeChatroomInfo(String chatroom) {
        if (StringUtils.isBlank(chatroom)) {
            return null;
        }
        return chatroomBoost.queryChatroom(chatroom);
    }

    @Override
    public void updateChatroom(List<WeChatroom> weChatroomList) throws ParamException {
        // Unlike the other update methods, an empty or null list is rejected with ParamException
        // instead of being ignored, because validateC() returns false for it.
        if (!validateC(weChatroomList)) {
            log.error("{} weChatroomList[{}]", "PARAM_ERROR", LogUtil.toString(weChatroomList));
            throw new ParamException();
        }
        // Every chatroom is converted and sent to ChatroomBoost as one list rather than written
        // row by row.
        List<StormSunChatroomPo> chatroomPos = weChatroomList.stream().map(StormSunChatroomPo::new).collect
                (Collectors.toList());
        chatroomBoost.updateChatroom(chatroomPos);
    }

    private boolean validateC(List<WeChatroom> weChatroomList) {
        if (CollectionUtils.isEmpty(weChatroomList)) {
            return false;
        }
        for (WeChatroom weChatroom : weChatroomList) {
            // Chatroom names are judged by WeChatUtils; the first failing name stops the check.
            if (WeChatUtils.isNotValidChatroomname(weChatroom.getChatroomName())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Map<String, List<QrCodeChatroomRel>> queryQrCodeChatroomRel(List<String> chatroomNameList) {
        if (CollectionUtils.isEmpty(chatroomNameList)) {
            return new HashMap<>();
        }
        List<StormSunWeChatQrCodeChatroomRelPo> poList =
                stormSunWeChatQrCodeChatroomRelPoMapper.selectByChatroomList(chatroomNameList);
        Map<String, List<QrCodeChatroomRel>> result = new HashMap<>();
        for (StormSunWeChatQrCodeChatroomRelPo po : poList) {
            QrCodeChatroomRel qrCodeChatroomRel = gson.fromJson(po.getRawContent(), QrCodeChatroomRel.class);
            // Groups relations by chatroom name from the JSON, keeping row order: rows A/u1, A/u2,
            // B/u3 give {A=[u1, u2], B=[u3]}.
            List<QrCodeChatroomRel> targetList = result.get(qrCodeChatroomRel.getChatroomName());
            if (targetList == null) {
                targetList = new LinkedList<>();
            }
            targetList.add(qrCodeChatroomRel);
            // Needed for a newly created list; for an existing one it re-puts the same list.
            result.put(qrCodeChatroomRel.getChatroomName(), targetList);
        }
        return result;
    }

    @Override
    public void updateQrCodeChatroomRel(List<QrCodeChatroomRel> qrCodeChatroomRelList) {
        if (CollectionUtils.isEmpty(qrCodeChatroomRelList)) {
            return;
        }
        if (!validateQCR(qrCodeChatroomRelList)) {
            log.error("{} qrCodeChatroomRelList[{}]", "PARAM_ERROR", gson.toJson(qrCodeChatroomRelList));
            throw new ParamException();
        }
        for (QrCodeChatroomRel qrCodeChatroomRel : qrCodeChatroomRelList) {
            // Upserts on chatroom name and username, so saving the same pair again replaces the
            // stored JSON.
            stormSunWeChatQrCodeChatroomRelPoMapper.insertOrUpdate(new StormSunWeChatQrCodeChatroomRelPo(
                    qrCodeChatroomRel.getChatroomName(),
                    qrCodeChatroomRel.getUsername(), gson.toJson(qrCodeChatroomRel)));
        }
    }

    private boolean validateQCR(List<QrCodeChatroomRel> qrCodeChatroomRelList) {
        for (QrCodeChatroomRel qrCodeChatroomRel : qrCodeChatroomRelList) {
            // The null checks run first, so a null URL never reaches FileUtil.
            if (qrCodeChatroomRel.getChatroomName() == null || qrCodeChatroomRel.getUsername() == null || qrCodeChatroomRel.getQrcodeUrl() == null) {
                return false;
            }

            // 群二维码url指向的文件长度为0
            if (FileUtil.originFileLength(qrCodeChatroomRel.getQrcodeUrl()) == 0) {
                String content = new StringBuilder("群二维码url内容为空\n")
                        .append(qrCodeChatroomRel.getChatroomName())
                        .append("\n")
                        .append(qrCodeChatroomRel.getQrcodeUrl()).toString();
                // The notification goes out during validation even though nothing is then stored,
                // and only for the first empty QR file, since the loop returns here and later
                // entries are not checked.
                weChatNotifyService.send(content);

                return false;
            }
        }
        return true;
    }

    @Override
    public Map<String, UsernameChatroomRel> queryUsernameChatroomInfo(String chatroomName, List<String> usernameList) {
        // A null chatroom or empty username list returns an empty map without querying.
        if (chatroomName == null || CollectionUtils.isEmpty(usernameList)) {
            return new HashMap<>();
        }
        List<StormSunWeChatFriendChatroomRelPo> poList =
                stormSunWeChatFriendChatroomRelPoMapper.selectByChatroomAndUsernameList(chatroomName, usernameList);
        Map<String, UsernameChatroomRel> result = new HashMap<>();
        for (StormSunWeChatFriendChatroomRelPo po : poList) {
            UsernameChatroomRel usernameChatroomRel =
                    gson.fromJson(po.getRawContent(), UsernameChatroomRel.class);
            // Keyed by the username read from the JSON; a duplicate username keeps the last row.
            result.put(usernameChatroomRel.getUsername(), usernameChatroomRel);
        }
        return result;
    }

    @Override
    public void updateUsernameChatroomRel(List<UsernameChatroomRel> usernameChatroomRelList) {
        if (CollectionUtils.isEmpty(usernameChatroomRelList)) {
            return;
        }
        if (!validateUCR(usernameChatroomRelList)) {
            log.error("{} usenameChatroomRelList[{}]", "PARAM_ERROR",
                    LogUtil.toString(usernameChatroomRelList));
            throw new ParamException();
        }
        for (UsernameChatroomRel usernameChatroomRel : usernameChatroomRelList) {
            // Same upsert pattern as the QR relations: key columns plus the whole object as JSON.
            stormSunWeChatFriendChatroomRelPoMapper.insertOrUpdate(new StormSunWeChatFriendChatroomRelPo(
                    usernameChatroomRel.getChatroomName(),
                    usernameChatroomRel.getUsername(), gson.toJson(usernameChatroomRel)));
        }
    }

    private boolean validateUCR(List<UsernameChatroomRel> usernameChatroomRelList) {
        for (UsernameChatroomRel usernameChatroomRel : usernameChatroomRelList) {
            // Only nulls are rejected here; an empty or blank name passes, unlike the trim check
            // in validateF().
            if (usernameChatroomRel.getChatroomName() == null || usernameChatroomRel.getUsername() == null) {
                return false;
            }
        }
        return true;
    }
}
