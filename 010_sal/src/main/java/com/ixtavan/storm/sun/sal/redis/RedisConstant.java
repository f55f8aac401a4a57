package com.ixtavan.storm.sun.sal.redis;

/**
 * Holds Redis key names shared through static constants.
 */
public class RedisConstant {
	
	/** sun任务反馈池 hash key **/
	public static final String KEY_HASH_SUN_TASK_FEEDBACK_POOL = "storm_sun_task_feedback_pool";
}
