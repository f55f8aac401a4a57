/*
 * Response holder for a list of Resource entries, with accessors, equals, hashCode and toString
 * generated by Lombok.
 */
package com.ixtavan.storm.sun.biz.service.common;

import com.ixtavan.storm.lib.moniclick.Resource;

import java.util.List;

import lombok.Data;

@Data
public class ClickGodGetImgItemResponse {
    private List<Resource> resourceList;
}
