/*
 * Builds enriched chatroom views, reports which robot devices hold master and slave roles in
 * chatrooms, queues QR-code refresh tasks and launches chatrooms taken from a pool. Chatroom rows
 * fetched through ChatroomBoost pass into getSunWechatroomList, which joins them with QR-code
 * relations from DataService and with robot usernames from the device mapper. Allocation rows are
 * keyed by queue-key strings, and QueueKey parses these back into the chatroom entity and the
 * role. A launch picks a pool row, may record it in a Redis set, and passes the rest of the work
 * to an asynchronous service.
 */
package com.ixtavan.storm.sun.biz.service.chatroom;

import com.ixtavan.storm.lib.model.QrCodeChatroomRel;
import com.ixtavan.storm.lib.model.WeChatroom;
import com.ixtavan.storm.sun.api.common.constant.ChatroomStatus;
import com.ixtavan.storm.sun.api.common.dto.PageDto;
import com.ixtavan.storm.sun.api.common.dto.response.ChatroomStatusAnalysis;
import com.ixtavan.storm.sun.api.common.model.LaunchChatroomStuff;
import com.ixtavan.storm.sun.api.common.model.QueueKey;
import com.ixtavan.storm.sun.api.common.model.SunWeChatroom;
import com.ixtavan.storm.sun.api.common.proto.SunApiResponse;
import com.ixtavan.storm.sun.api.common.proto.SunApiResponseWithPage;
import com.ixtavan.storm.sun.api.common.util.ListUtil;
import com.ixtavan.storm.sun.api.common.util.LogUtil;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.biz.service.device.DeviceService;
import com.ixtavan.storm.sun.common.util.PageUtil;
import com.ixtavan.storm.sun.common.util.function.FunctionUtil;
import com.ixtavan.storm.sun.dal.condition.ChatroomQuery;
import com.ixtavan.storm.sun.dal.constant.StormSunAllocationConstant;
import com.ixtavan.storm.sun.dal.constant.StormSunChatroomPoolConstant;
import com.ixtavan.storm.sun.dal.po.StormSunAllocationPo;
import com.ixtavan.storm.sun.dal.po.StormSunChatroomPo;
import com.ixtavan.storm.sun.dal.po.StormSunChatroomPoolPo;
import com.ixtavan.storm.sun.dal.um.boost.ChatroomBoost;
import com.ixtavan.storm.sun.dal.um.boost.ChatroomPoolBoost;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAllocationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunChatroomPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunChatroomPoolPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;
import com.ixtavan.storm.sun.sal.factory.SunTaskFactory;
import com.ixtavan.storm.sun.sal.redis.RedisClient;
import com.ixtavan.storm.sun.sal.redis.RedisConstant;
import com.ixtavan.storm.sun.service.data.DataService;
import com.ixtavan.storm.sun.service.task.SunTaskService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ChatroomServiceImpl implements ChatroomService {

	private static final Logger log = LoggerFactory.getLogger(ChatroomServiceImpl.class);

	@Resource
	private StormSunAllocationPoMapper allocationPoMapper;

	@Resource
	private DeviceService deviceService;

	@Resource
	private DataService dataService;

	@Resource
	private StormSunDevicePoMapper devicePoMapper;
	@Resource
	private StormSunChatroomPoolPoMapper chatroomPoolPoMapper;

	@Resource
	private SunTaskFactory sunTaskFactory;

	@Resource
	private SunTaskService sunTaskService;

    @Resource
    private ChatroomPoolBoost chatroomPoolBoost;

    @Resource
    private ChatroomServiceAsync chatroomServiceAsync;

    @Resource
    private ChatroomBoost chatroomBoost;

    @Resource
    private StormSunChatroomPoMapper chatroomPoMapper;

    @Resource
    private RedisClient redisClient;

	/**
	 * Read from chatroom_qrcode_rel_update_interval_ms; the default of 518400000 ms equals six
	 * days.
	 */
	@Value("${chatroom_qrcode_rel_update_interval_ms:518400000}")
	private int maxUpdateInterval;


	@Override
	public SunApiResponseWithPage getChatroomByNameLike(String keyword, PageDto pageDto) {
		// A missing PageDto is replaced by a freshly constructed one, so the validity check below
		// always has an object to test.
		pageDto = FunctionUtil.firstNotNull(pageDto, PageDto::new);

		if (!pageDto.isValid()) {
			return SunApiResponseWithPage.createResponse(-1, "分页信息有误");
		}

		ChatroomQuery cq = chatroomBoost.genChatroomQuery(keyword, pageDto.getPageNum(), pageDto.getPageSize());
		List<SunWeChatroom> chatroomList = getSunWechatroomList(chatroomBoost.queryChatroom(cq));

		// The total comes from the same ChatroomQuery as the page, so the count matches the
		// keyword filter; it is written back into pageDto so the caller receives it alongside the
		// data.
		pageDto.setCount(chatroomBoost.queryChatroomCount(cq));

		SunApiResponseWithPage responseWithPage = SunApiResponseWithPage.createResponse(0);
		responseWithPage.setData(chatroomList);
		responseWithPage.setPageDto(pageDto);

		return responseWithPage;
	}


	@Override
	public SunApiResponse getChatroomStatusAnalysis(List<String> chatroomList) {
		Map<String, ChatroomStatusAnalysis> chatroomStatusAnalysisMap;
		if (CollectionUtils.isEmpty(chatroomList)) {
			chatroomStatusAnalysisMap = Collections.emptyMap();

		} else {
			// Each chatroom expands into all of its role queue keys, and these are flattened into
			// a single batch lookup of managed allocations. The rows are then grouped by the
			// entity part of their queue key, which recovers the chatroom name.
			Map<String, List<StormSunAllocationPo>> allocationsByChatroom = allocationPoMapper
				.selectByQueueKeyListAndStatus(
					chatroomList.stream()
						.map(QueueKeyGenerator::genChatroomQueueKeyAll)
						.flatMap(Collection::stream)
						.collect(Collectors.toList()),
					StormSunAllocationConstant.STATUS_MANAGED)
				.stream()
				.collect(Collectors.groupingBy(allocationPo -> new QueueKey(allocationPo.getQueueKey()).getEntity()));

			// Chatrooms without any allocation get a null list from the map, which
			// getStatusAnalysis treats as empty. Duplicate names in chatroomList make
			// Collectors.toMap throw IllegalStateException.
			chatroomStatusAnalysisMap = chatroomList
				.stream()
				.collect(Collectors.toMap(
					Function.identity(),
					chatroom -> getStatusAnalysis(allocationsByChatroom.get(chatroom))
				));
		}
		SunApiResponse response = SunApiResponse.createResponse(0);
		response.setData(chatroomStatusAnalysisMap);
		return response;
	}

	/**
	 * Picks one managed allocation at random for each role ("m" for master, "s" for slave),
	 * attaches that device's report, and sets the matching flag on the status.
	 */
	private ChatroomStatusAnalysis getStatusAnalysis(List<StormSunAllocationPo> allocationPos) {
		ChatroomStatusAnalysis analysis = new ChatroomStatusAnalysis();

		ChatroomStatus status = new ChatroomStatus();

		if (CollectionUtils.isNotEmpty(allocationPos)) {
			Map<String, List<StormSunAllocationPo>> byRole = allocationPos.stream()
				.filter(StormSunAllocationConstant::isAllocationManaged)
				.collect(Collectors.groupingBy(allocationPo -> new QueueKey(allocationPo.getQueueKey()).getRole()));

			// When a role has no allocations the grouping lookup yields null, and the null checks
			// below then treat that role as absent.
			StormSunAllocationPo masterAllocation = ListUtil.getRandom(byRole.get("m"));
			StormSunAllocationPo slaveAllocation = ListUtil.getRandom(byRole.get("s"));

			if (masterAllocation != null) {
				analysis.setMaster(deviceService.getDeviceReportByLogicId(masterAllocation.getLogicId()));
				status.setExistMaster();
			}

			if (slaveAllocation != null) {
				analysis.setSlave(deviceService.getDeviceReportByLogicId(slaveAllocation.getLogicId()));
				status.setExistSlave();
			}
		}

		// With no allocations, neither flag is set, so the status reports an empty chatroom.
		analysis.setStatus(status.getStatus());

		return analysis;
	}


	@Override
	public List<SunWeChatroom> getSunWechatroomList(List<WeChatroom> weChatroomList) {

		if (CollectionUtils.isEmpty(weChatroomList)) {
			return Collections.emptyList();
		}

		// QR-code relations for every chatroom are fetched in one batch call keyed by chatroom
		// name, rather than one call per chatroom.
		Map<String, List<QrCodeChatroomRel>>  qrCodeTable = dataService.queryQrCodeChatroomRel(
				weChatroomList.stream().map(WeChatroom::getChatroomName).collect(Collectors.toList())
		);

		// Loaded once per call and reused for every chatroom in the loop.
		List<String> robotUserNames = devicePoMapper.getUsernameListExceptFB();

		List<SunWeChatroom> result = new ArrayList<>(weChatroomList.size());
		for (WeChatroom weChatroom : weChatroomList) {
			String chatroom = weChatroom.getChatroomName();

			SunWeChatroom sunWeChatroom = new SunWeChatroom();
			sunWeChatroom.setOriginal(weChatroom);
			sunWeChatroom.setQrCode(recentlyOne(qrCodeTable.get(chatroom)));
			// Keeps only those chatroom members whose usernames belong to robot devices.
			sunWeChatroom.setRobotUsernameList(ListUtils.intersection(
					robotUserNames,
					weChatroom.getMemberUsernameList()
			));

			result.add(sunWeChatroom);
		}

		return result;
	}


	/**
	 * Returns the relation with the latest createTime, or null for a null or empty list. Because
	 * the comparison is >=, a tie goes to the later element: for createTimes 5, 9, 9 the third
	 * relation is returned.
	 */
	private QrCodeChatroomRel recentlyOne(List<QrCodeChatroomRel> qrCodeChatroomRelList) {
		if (CollectionUtils.isEmpty(qrCodeChatroomRelList)) {
			return null;
		}

		QrCodeChatroomRel recentlyRel = null;
		long recentlyTime = 0;
		for (QrCodeChatroomRel qrCodeChatroomRel : qrCodeChatroomRelList) {
			if (qrCodeChatroomRel.getCreateTime() >= recentlyTime) {
				recentlyTime = qrCodeChatroomRel.getCreateTime();
				recentlyRel = qrCodeChatroomRel;
			}
		}

		return recentlyRel;
	}


	@Override
	public SunApiResponse updateChatroomQrcode(List<String> chatroomList) {
		if (CollectionUtils.isEmpty(chatroomList)) {
			return SunApiResponse.createResponse(0);
		}

		// Chatrooms still free in the pool map to the queue key of the device that holds them.
		Map<String, String> queueKeyByChatroom = chatroomPoolPoMapper.selectByChatroomListAndStatus(
				chatroomList, StormSunChatroomPoolConstant.STATUS_FREE
		)
				.stream()
				.collect(Collectors.toMap(
						StormSunChatroomPoolPo::getChatroom,
						chatroomPoolPo -> QueueKeyGenerator.genLogicIdQueueKey(chatroomPoolPo.getLogicId())
				));

		// Managed master allocations are applied second, so when a chatroom has both kinds of
		// entry its master queue key replaces the pool device key.
		allocationPoMapper.selectByQueueKeyListAndStatus(
				chatroomList.stream()
						.map(QueueKeyGenerator::genChatroomMasterQueueKey)
						.collect(Collectors.toList()),
				StormSunAllocationConstant.STATUS_MANAGED
		)
				.forEach(allocationPo -> {
					String queueKey = allocationPo.getQueueKey();
					queueKeyByChatroom.put(new QueueKey(queueKey).getEntity(), queueKey);
				});

		// Pushes one refresh task per chatroom that has either kind of entry; chatrooms with
		// neither receive no task.
		queueKeyByChatroom.forEach(this::updateQrcode);

		return SunApiResponse.createResponse(0);
	}

	private void updateQrcode(String chatroom, String queueKey) {
		log.info("qrcode of chatroom {} will be updated.", chatroom);
		// The task goes onto the queue named by queueKey, so either the pool device or the
		// chatroom master performs the refresh.
		sunTaskService.pushTask(queueKey, sunTaskFactory.genInstance4UpdateChatroomQrcodeRel(chatroom));
	}


	@Override
	public List<SunWeChatroom> getChatroomsManagedByRobot(int logicId, PageDto pageDto) {
		// Loads every managed allocation for this device, keeps only chatroom-type queue keys and
		// extracts the chatroom names. PageUtil pages this list in memory after the full load.
		List<String> allChatroomList = allocationPoMapper.selectByLogicIdAndStatus(
				logicId, StormSunAllocationConstant.STATUS_MANAGED)
				.stream()
				.map(allocationPo -> new QueueKey(allocationPo.getQueueKey()))
				.filter(QueueKey::isTypeChatroom)
				.map(QueueKey::getEntity)
				.collect(Collectors.toList());

		List<String> chatrooms = PageUtil.getPage(allChatroomList, pageDto);
		// An empty page returns early and skips the chatroom query.
		if (CollectionUtils.isEmpty(chatrooms)) {
			return Collections.emptyList();
		}

		return getSunWechatroomList(chatroomBoost.queryChatroom(chatrooms));
	}


    @Override
    public SunApiResponse launchChatroom(LaunchChatroomStuff stuff) {

        // A null or invalid request is logged as PARAM_ERROR and answered with code -1, with no
        // pool row consumed.
        if (stuff == null || !stuff.isValid()) {
            log.error("{} stuff[{}]", "PARAM_ERROR", LogUtil.toString(stuff));
            return SunApiResponse.createResponse(-1);
        }

        // Selects a pool row by unit and by whether the fans cluster is requested.
        StormSunChatroomPoolPo chatroomPoolPo = chatroomPoolBoost.selectOne(stuff.getUnit(), stuff.getUseFansCluster());

        if (stuff.getUseFansCluster()) {
            // Launches that use the fans cluster also add the chatroom name to a Redis set; the
            // count returned by addChatroom4u is ignored here.
            addChatroom4u(chatroomPoolPo.getChatroom());
        }

        String chatroomname = chatroomPoolPo.getChatroom();

        // 异步处理
        log.info("Launch chatroom: [{}]", chatroomname);
        // The launch work runs asynchronously, so a success response only means the chatroom was
        // chosen, not that the launch has finished.
        chatroomServiceAsync.task4LaunchChatroom(stuff, chatroomname, chatroomPoolPo.getLogicId());

        SunApiResponse response = SunApiResponse.createResponse(0);
        response.setData(chatroomname);
        return response;
    }

    private long addChatroom4u(String chatroom) {
        // Following Redis SADD semantics, returns 1 when the name is newly added and 0 when it is
        // already in the set.
        return redisClient.sadd(RedisConstant.genSCKeyChatroom4u(), chatroom);
    }

    @Override
    public Map<String, String> getChatroomname2Nickname(List<String> chatroomList) {
        // Collectors.toMap throws IllegalStateException if two rows share a chatroom and
        // NullPointerException if any nickname is null.
        return chatroomPoMapper.selectNicknameByChatroomList(chatroomList)
                .stream()
                .collect(Collectors.toMap(StormSunChatroomPo::getChatroom, StormSunChatroomPo::getNickname));
    }
}
