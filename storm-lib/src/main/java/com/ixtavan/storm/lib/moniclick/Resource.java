package com.ixtavan.storm.lib.moniclick;

/**
 * Element type of ClickGodGetImgItemResponse.resourceList; nothing in the tree reads a member of it.
 */
public class Resource {
}
