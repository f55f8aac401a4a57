package com.ixtavan.storm.sun.common.dict;

import org.apache.commons.lang3.tuple.ImmutablePair;

import sword.lib.dict.DyncDict;

/**
 * Units (account ids) whose managed chatrooms get no new slave once they have a master.
 */
public class ChatroomManageBlackList {

    // reloaded every 120000 ms; each line is "unit", optionally followed by a tab and a remark
    private static final DyncDict<Integer, String> instance = new DyncDict<Integer, String>(
            ChatroomManageBlackList.class.getClassLoader().getResource("chatroom-manage-blacklist.dict").getPath(),
            line -> {
                String[] kv = line.split("\t", 2);
                return new ImmutablePair<>(Integer.parseInt(kv[0].trim()), kv.length > 1 ? kv[1] : "");
            },
            120000L, "UTF-8"
    );

    public static DyncDict<Integer, String> instance() {
        return instance;
    }
}
