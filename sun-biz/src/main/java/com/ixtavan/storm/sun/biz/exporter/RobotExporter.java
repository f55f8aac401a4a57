/*
 * Builds a spreadsheet of which robot device manages which customer chatrooms.
 * getRobotManagementStat joins three sources in memory: managed allocations give
 * chatroom-to-logicId links, devices are indexed by logicId, and accounts are read page by page
 * with their chatrooms. The result is one RobotManagementStat per account and logicId pair, which
 * generateWorkbook turns into rows through the extractors in robotWorkbookGenerator.
 */
package com.ixtavan.storm.sun.biz.exporter;

import com.ixtavan.storm.sun.api.common.dto.PageDto;
import com.ixtavan.storm.sun.api.common.model.QueueKey;
import com.ixtavan.storm.sun.common.util.excel.ColExtractor;
import com.ixtavan.storm.sun.common.util.excel.WorkbookGenerator;
import com.ixtavan.storm.sun.dal.constant.StormSunAllocationConstant;
import com.ixtavan.storm.sun.dal.po.AmAccountPo;
import com.ixtavan.storm.sun.dal.po.StormSunAllocationPo;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.um.mapper.AccountMapper;
import com.ixtavan.storm.sun.dal.um.mapper.AmAccountPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAllocationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RobotExporter {

  private static final Logger log = LoggerFactory.getLogger(RobotExporter.class);

  @Resource
  private StormSunAllocationPoMapper allocationPoMapper;
  @Resource
  private StormSunDevicePoMapper devicePoMapper;
  @Resource
  private AmAccountPoMapper amAccountPoMapper;
  @Resource
  private AccountMapper accountMapper;

  /**
   * Column order here is the sheet's column order, and each extractor maps one stat to one cell.
   * The count column gives 0 rather than null when no chatroom list is set.
   */
  private WorkbookGenerator<RobotManagementStat> robotWorkbookGenerator =
      new WorkbookGenerator<>(new ColExtractor[]{
          new ColExtractor<>("客户名称", this::extractAccountName),
          new ColExtractor<>("客户id", this::extractAccountId),
          new ColExtractor<>("机器人昵称", this::extractRobotName),
          new ColExtractor<>("logicId", this::extractLogicId),
          new ColExtractor<>("specialized", this::extractSpecialized),
          new ColExtractor<>("群数",
              (RobotManagementStat stat) -> stat.getChatroomsManaged() == null ? 0 : stat.getChatroomsManaged().size()),
          new ColExtractor<>("群列表", RobotManagementStat::getChatroomsManaged)
      });

  public Workbook generateWorkbook(List<RobotManagementStat> statList) {
    return robotWorkbookGenerator.generateWorkbook(statList);
  }

  /**
   * Like the other extract helpers, this returns null when the stat or the object it reads is
   * absent, so a stat without a matching device still yields a row with empty device cells.
   */
  private String extractAccountName(RobotManagementStat stat) {
    if (stat != null && stat.getAmAccountPo() != null) {
      return stat.getAmAccountPo().getAccount();
    }
    return null;
  }

  private Integer extractAccountId(RobotManagementStat stat) {
    if (stat != null && stat.getAmAccountPo() != null) {
      return stat.getAmAccountPo().getId();
    }
    return null;
  }

  private String extractRobotName(RobotManagementStat stat) {
    if (stat != null && stat.getDevicePo() != null) {
      return stat.getDevicePo().getMachineInfo();
    }
    return null;
  }

  private Integer extractLogicId(RobotManagementStat stat) {
    if (stat != null && stat.getDevicePo() != null) {
      return stat.getDevicePo().getLogicId();
    }
    return null;
  }

  private Integer extractSpecialized(RobotManagementStat stat) {
    if (stat != null && stat.getDevicePo() != null) {
      return stat.getDevicePo().getSpecialized().intValue();
    }
    return null;
  }

  public List<RobotManagementStat> getRobotManagementStat() {
    // Only managed-status allocations are loaded. Grouping by the entity taken from each queue key
    // gives chatroom to logicIds: rows (c1,5), (c1,7), (c2,5) give c1→[5,7] and c2→[5]. The device
    // index needs unique logicIds, since Collectors.toMap throws IllegalStateException on a
    // repeated key.
    List<StormSunAllocationPo> allocationPoList = allocationPoMapper.selectByStatus(StormSunAllocationConstant.STATUS_MANAGED);

    // chatroomKey和对应的LogicId列表
    Map<String, List<Integer>> logicIdsByChatroom = allocationPoList.stream()
        .collect(Collectors.groupingBy(allocationPo -> QueueKey.extractEntity(allocationPo.getQueueKey()),
            Collectors.mapping(StormSunAllocationPo::getLogicId, Collectors.toList())));

    // logicId和设备的对应关系
    Map<Integer, StormSunDevicePo> devicePoMap = devicePoMapper.selectAll().stream()
        .collect(Collectors.toMap(StormSunDevicePo::getLogicId, Function.identity()));

    PageDto pageDto = new PageDto();
    List<RobotManagementStat> stats = Lists.newArrayList();

    List<AmAccountPo> amAccountPoList;
    // The loop ends after the first empty page, which passes through the body without adding
    // anything.
    do {
      amAccountPoList = amAccountPoMapper.selectByPage(pageDto);
      amAccountPoList.forEach(amAccountPo -> {
        // A fresh map per account turns its chatrooms into logicId→chatrooms, keeping only
        // chatrooms present in the managed map. Continuing the example, an account with c1, c2 and
        // c3 gets 5→[c1,c2] and 7→[c1], and c3 is dropped.
        Map<Integer, List<String>> chatroomsByLogicId = Maps.newHashMap();
        accountMapper.selectChatroomByAccountId(amAccountPo.getId()).forEach(chatroom -> {
          // 排除掉未被分配的群（指未在storm_sun_allocation库中属于1状态的群）
          if (logicIdsByChatroom.containsKey(chatroom)) {
            logicIdsByChatroom.get(chatroom).forEach(logicId -> {
              List<String> chatroomList = chatroomsByLogicId.computeIfAbsent(logicId, k -> Lists.newArrayList());
              chatroomList.add(chatroom);
            });
          }
        });

        // One stat is made per logicId for this account, so a device serving several accounts
        // appears once per account. devicePo is null when the logicId has no row in the device
        // table.
        chatroomsByLogicId.forEach((logicId, chatroomList) -> {
          RobotManagementStat stat = new RobotManagementStat();
          stat.setDevicePo(devicePoMap.get(logicId));
          stat.setAmAccountPo(amAccountPo);
          stat.setChatroomsManaged(chatroomList);
          stats.add(stat);
        });
      });
      pageDto = pageDto.nextPage();
    } while(CollectionUtils.isNotEmpty(amAccountPoList));

    return stats;
  }

  @Data
  public static class RobotManagementStat {
    private StormSunDevicePo devicePo;
    private AmAccountPo amAccountPo;
    private List<String> chatroomsManaged;
  }
}
