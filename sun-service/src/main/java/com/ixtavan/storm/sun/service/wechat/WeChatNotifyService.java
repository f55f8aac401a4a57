/*
 * Declares a single operation that sends a text notification to recipients.
 */
package com.ixtavan.storm.sun.service.wechat;

/**
 * 对外提供消息通知服务
 */
public interface WeChatNotifyService {

  void send(String content);

}
