/*
 * Turns a text message into chat tasks for the configured receivers and pushes them onto the
 * friend queue, doing nothing when no receiver is configured.
 */
package com.ixtavan.storm.sun.service.wechat;

import com.ixtavan.storm.sun.api.common.model.SunTask;
import com.ixtavan.storm.sun.sal.factory.SunTaskFactory;
import com.ixtavan.storm.sun.service.task.SunTaskService;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 向配置的接收人发送微信通知
 */
@Service
public class WeChatNotifyServiceImpl implements WeChatNotifyService {

  @Resource
  private SunTaskService sunTaskService;
  @Resource
  private SunTaskFactory sunTaskFactory;

  //接收消息人，多个接收人使用英文逗号分割，未配置时不发送
  @Value("${wechat.notify.receiver:}")
  private String receiver;

  @Override
  public void send(String content) {
    // The property defaults to empty, so an unset receiver makes every call a no-op.
    if (StringUtils.isEmpty(receiver)) {
      return;
    }
    // Spaces are not trimmed: "a, b" yields "a" and " b".
    List<String> receivers = Arrays.asList(receiver.split(","));
    List<SunTask> sunTaskList = sunTaskFactory.genInstances4Chat(1, content, receivers, 2);
    sunTaskService.pushTasks2FriendQueue(sunTaskList);
  }
}
