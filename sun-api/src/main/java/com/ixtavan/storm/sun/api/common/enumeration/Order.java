/*
 * Sort direction of SortDto; the constants are lowercase, so name() gives asc or desc.
 */
package com.ixtavan.storm.sun.api.common.enumeration;

public enum Order {
    asc, desc
}
