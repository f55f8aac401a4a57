package com.ixtavan.storm.sun.biz.service;

import com.ixtavan.storm.sun.api.common.proto.SunApiResponse;

import java.util.List;

/**
 * In ManageServiceImpl, bad input is returned as a param-error response rather than thrown.
 */
public interface ManageService {
  /**
   * 重启客户端
   * @param logicId
   * @return
   */
  SunApiResponse reboot(Integer logicId);

  /**
   * 清理北京的消息
   * @param specializedList
   * @return
   */
  SunApiResponse clearMsg4Bj(List<Byte> specializedList);

  /**
   * 清理武汉的消息
   * @param specializedList
   * @return
   */
  SunApiResponse clearMsg4Wh(List<Byte> specializedList);

  /**
   * 标记设备下线
   * @param logicIds
   * @param note
   * @return
   */
  SunApiResponse setOffline(List<Integer> logicIds, String note);
}
