package com.ixtavan.storm.sun.api.common.enumeration;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Specialized: 1 X robot, 2 master, 3 slave, 4 individual. Status: 0 available, 1 offline, 2
 * banned forever, 3 full load, 4 join limit reached, 9 banned awaiting decision, 10 newly
 * registered.
 */
public class DeviceConstant {

    public static final Set<Byte> ALL_SPECIALIZED = bytes(1, 2, 3, 4);

    public static final Map<Byte, String> SPECIALIZED_NAME;

    static {
        Map<Byte, String> names = new HashMap<>();
        names.put((byte) 1, "X");
        names.put((byte) 2, "Master");
        names.put((byte) 3, "Slave");
        names.put((byte) 4, "个人号");
        SPECIALIZED_NAME = Collections.unmodifiableMap(names);
    }

    public static final Set<Byte> ONLINE_DEVICE_STATUS = bytes(0, 3, 4);

    public static final Set<Byte> COULD_PICK_TASK_STATUS = bytes(0, 3, 4);

    // Every device still run as a robot, whatever its state; only banned forever (2) is out.
    public static final Set<Byte> IS_VALID_ROBOT_STATUS = bytes(0, 1, 3, 4, 9, 10);

    public static final Set<Byte> BANNED_STATUS = bytes(2, 9);

    private static Set<Byte> bytes(int... values) {
        Set<Byte> set = new HashSet<>();
        Arrays.stream(values).forEach(v -> set.add((byte) v));
        return Collections.unmodifiableSet(set);
    }
}
