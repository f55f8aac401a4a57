/*
 * Builds the Redis key names used for queues, locks, block lists and device sets. One fixed hash
 * key is a constant. The static methods either return a fixed string or append their argument to a
 * fixed prefix, so the same input always gives the same key.
 */
package com.ixtavan.storm.sun.sal.redis;

/**
 * Holds Redis key names shared through static constants.
 */
public class RedisConstant {
	
	/** sun任务反馈池 hash key **/
	public static final String KEY_HASH_SUN_TASK_FEEDBACK_POOL = "storm_sun_task_feedback_pool";

	/** Redis list of a task queue key (QueueKeyGenerator). */
	public static String toRedisKey(String queueKey) {
		// The argument is appended unchanged: toRedisKey("a") gives "storm_sun_queue_a", and a
		// null queueKey gives "storm_sun_queue_null" through string concatenation.
		return "storm_sun_queue_" + queueKey;
	}

	public static String genLockKey4OpenApiManage(String chatroom) {
		return "storm_sun_lock_open_api_manage_" + chatroom;
	}

	/** Set of the fans-cluster chatrooms. */
	public static String genSCKeyChatroom4u() {
		return "storm_sun_set_chatroom_4u";
	}

	public static String genKey4LiveLoadLimit() {
		return "storm_sun_live_load_limit";
	}

	public static String genKey4ClearMsg4Bj(Byte specialized) {
		// The Byte is appended in decimal, so 3 gives "storm_sun_clear_msg_bj_3"; null gives the
		// suffix "null".
		return "storm_sun_clear_msg_bj_" + specialized;
	}

	public static String genKey4ClearMsg4Wh(Byte specialized) {
		return "storm_sun_clear_msg_wh_" + specialized;
	}

	public static String genLockKey4RobotRegisterUsername(String wechatUsername) {
		return "storm_sun_lock_robot_register_username_" + wechatUsername;
	}

	public static String genLockKey4RobotRegisterLogicId(int logicId) {
		return "storm_sun_lock_robot_register_logic_id_" + logicId;
	}

	public static String genKey4GlobalBlockNickname() {
		return "storm_sun_block_nickname";
	}

	public static String genKey4ClusterBlockNickname(Integer cluster) {
		// This key differs from the global nickname key only by the "_" plus cluster suffix, so
		// global and per-cluster entries live under separate keys.
		return "storm_sun_block_nickname_" + cluster;
	}

	public static String genKey4GlobalBlockMsgRegex() {
		return "storm_sun_block_msg_regex";
	}

	public static String genKey4ClusterBlockMsgRegex(Integer cluster) {
		return "storm_sun_block_msg_regex_" + cluster;
	}

	/** Set of the protected devices' logicIds, as strings. */
	public static String genKey4ProtectedDevice() {
		return "storm_sun_protected_device";
	}
}
