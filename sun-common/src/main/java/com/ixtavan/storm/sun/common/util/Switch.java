/*
 * Holds the heartbeat flag, which Spring fills from the switch_heartbeat property.
 */
package com.ixtavan.storm.sun.common.util;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class Switch {

	@Value("${switch_heartbeat}")
    public boolean heartbeat;
	
}
