package com.ixtavan.storm.sun.api.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Prism record types robots report, e.g. 1 chatroom message, 2 join chatroom, 4 transfer owner,
 * 5/6 leave chatroom, 9 added friend, 14 chatroom prepared, 15 QR code relation deleted, 18 close
 * verify invitation, 40/41 deleted friend, 51 dialog message, 100 friend message, 101 package, 102
 * robot said.
 */
public class PrismRecordType {

    public static final Set<Integer> TYPE_SET_ALL = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15, 16, 18, 40, 41, 50, 51, 100, 101, 102)));

    // Types that have an actor (see PrismConfiguration).
    public static final Set<Integer> TYPE_SET_ACT = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            2, 4, 5, 6, 9, 14, 18, 40, 41, 51, 102)));
}
