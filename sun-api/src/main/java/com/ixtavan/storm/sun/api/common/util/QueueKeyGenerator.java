/*
 * Builds the string keys of the task queues by joining a one-letter type, the entity and, for
 * chatrooms, a one-letter role with "_". Every chatroom helper funnels into the private
 * two-argument genChatroomQueueKey, so that layout is set in one place. QueueKey parses keys with
 * these same constants, so a change here has to stay in step with its parsing.
 */
package com.ixtavan.storm.sun.api.common.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds queue keys "<type>_<entity>[_<role>]": chatroom "c_<chatroom>_m|s|i", friend
 * "f_<username>", robot "l_<logicId>", x robot "x_<logicId>". QueueKey parses them back.
 */
public class QueueKeyGenerator {

    public static final String TYPE_CHATROOM = "c";
    public static final String TYPE_FRIEND = "f";
    public static final String TYPE_LOGIC_ID = "l";
    public static final String TYPE_X_ROBOT = "x";
    public static final String ROLE_MASTER = "m";
    public static final String ROLE_SLAVE = "s";
    public static final String ROLE_INDIVIDUAL = "i";
    public static final String SEPARATOR = "_";

    /**
     * The roles that QueueKey.isValid accepts on chatroom keys; ROLE_INDIVIDUAL is left out, so a
     * key ending in "_i" parses but never counts as valid. The set is unmodifiable.
     */
    public static final Set<String> SET_QUEUE_KEY_ROLE = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(ROLE_MASTER, ROLE_SLAVE)));

    /**
     * For example, ("100@chatroom", true) gives "c_100@chatroom_m" and ("100@chatroom", false)
     * gives "c_100@chatroom_s".
     */
    public static String genChatroomQueueKey(String chatroom, boolean isMaster) {
        return genChatroomQueueKey(chatroom, isMaster ? ROLE_MASTER : ROLE_SLAVE);
    }

    public static String genChatroomMasterQueueKey(String chatroom) {
        return genChatroomQueueKey(chatroom, true);
    }

    public static String genChatroomSlaveQueueKey(String chatroom) {
        return genChatroomQueueKey(chatroom, false);
    }

    public static String genChatroomIndividualQueueKey(String chatroom) {
        return genChatroomQueueKey(chatroom, ROLE_INDIVIDUAL);
    }

    /**
     * The master and slave keys; individual robots never get an allocation row.
     */
    public static List<String> genChatroomQueueKeyAll(String chatroom) {
        // Arrays.asList returns a fixed-size list in master, then slave order; adding to it
        // throws.
        return Arrays.asList(genChatroomMasterQueueKey(chatroom), genChatroomSlaveQueueKey(chatroom));
    }

    public static String genFriendQueueKey(String username) {
        return TYPE_FRIEND + SEPARATOR + username;
    }

    /**
     * The int is written as a decimal number, so 7 gives "l_7"; genXRobotQueueKey gives "x_7" the
     * same way.
     */
    public static String genLogicIdQueueKey(int logicId) {
        return TYPE_LOGIC_ID + SEPARATOR + logicId;
    }

    public static String genXRobotQueueKey(int logicId) {
        return TYPE_X_ROBOT + SEPARATOR + logicId;
    }

    private static String genChatroomQueueKey(String chatroom, String role) {
        return TYPE_CHATROOM + SEPARATOR + chatroom + SEPARATOR + role;
    }
}
