package com.ixtavan.storm.sun.common.dict;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;

import sword.lib.dict.DyncDict;

/**
 * Risky devices, by logic id, with the only units that may still use them.
 */
public class RiskDeviceDict {

    // reloaded every 120000 ms; each line is "logicId<TAB>unit,unit,..."
    private static final DyncDict<Integer, Set<Integer>> instance = new DyncDict<Integer, Set<Integer>>(
            RiskDeviceDict.class.getClassLoader().getResource("risk-device.dict").getPath(),
            line -> {
                String[] kv = line.split("\t");
                Set<Integer> units = new HashSet<>();
                for (String unit : kv[1].split(",")) {
                    units.add(Integer.parseInt(unit.trim()));
                }
                return new ImmutablePair<>(Integer.parseInt(kv[0].trim()), units);
            },
            120000L, "UTF-8"
    );

    public static DyncDict<Integer, Set<Integer>> instance() {
        return instance;
    }
}
