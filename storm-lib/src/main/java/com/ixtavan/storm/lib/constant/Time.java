/*
 * Durations in milliseconds, from 100 ms to thirty days, plus a post delay and waits named for
 * after sending plain messages, message cards and voice cards.
 */
package com.ixtavan.storm.lib.constant;

public class Time {

    public static final long ONE_HUNDRED_MILLISECOND = 100;
    public static final long TWO_HUNDRED_MILLISECOND = 200;


    public static final long HALF_SECOND = 500;
    public static final long ONE_SECOND = 1000;
    public static final long ONE_AND_HALF_SECOND = 1500;
    public static final long TWO_SECOND = 2000;
    public static final long TWO_AND_HALF_SECOND = 2500;
    public static final long THREE_SECOND = 3000;
    public static final long THREE_AND_HALF_SECOND = 3500;
    public static final long FOUR_SECOND = 4000;
    public static final long FIVE_SECOND = 5000;
    public static final long SEVEN_SECOND = 7000;
    public static final long EIGHT_SECOND = 8000;
    public static final long TEN_SECOND = 10000;
    public static final long TWELVE_SECOND = 12000;
    public static final long FIFTEEN_SECOND = 15000;
    public static final long TWENTY_SECOND = 20000;
    public static final long TWENTY_FIVE_SECOND = 25000;
    public static final long HALF_MINUTE = 30000;
    public static final long FORTY_FIVE_SECOND = 45000;
    public static final long ONE_MINUTE = 60000;
    public static final long TWO_MINUTES = 120000;
    public static final long TEN_MINUTES = 600000;
    public static final long ONE_AND_HALF_MINUTE = 90000;
    public static final long FIVE_MINUTE = 300000;
    public static final long HALF_HOUR = 1800000;
    public static final long ONE_HOUR = 3600000;
    /**
     * ONE_DAY is 24 * 60 * 60 * 1000 = 86,400,000; FIVE_DAY and TEN_DAYS are five and ten times
     * that.
     */
    public static final long ONE_DAY = 86400000;
    public static final long FIVE_DAY = 432000000;
    public static final long TEN_DAYS = 864000000;
    /**
     * ONE_DAY is a long, so 30 * ONE_DAY is computed in long arithmetic and gives 2,592,000,000,
     * above the int maximum of 2,147,483,647.
     */
    public static final long THIRTY_DAYS = 30 * ONE_DAY;

    public static final long OPT_POST_DELAY = 300;
    /**
     * The send waits grow by half a second per kind, 2500, 3000 and 3500, equal to
     * TWO_AND_HALF_SECOND, THREE_SECOND and THREE_AND_HALF_SECOND.
     */
    public static final long AFTER_SEND_NORMAL = 2500;
    public static final long AFTER_SEND_MSG_CARD = 3000;
    public static final long AFTER_SEND_VOICE_CARD = 3500;

}
