package com.ixtavan.storm.sun.prism.actor;

import com.ixtavan.storm.sun.api.common.conf.BizConf;
import com.ixtavan.storm.sun.api.common.dto.response.LaidOffResult;
import com.ixtavan.storm.sun.api.common.enumeration.DeviceConstant;
import com.ixtavan.storm.sun.api.common.model.PrismRecord;
import com.ixtavan.storm.sun.api.common.proto.SunApiResponse;
import com.ixtavan.storm.sun.api.robot.RobotApi;
import com.ixtavan.storm.sun.common.util.RetryUtil;
import com.ixtavan.storm.sun.common.util.ThreadLocalHelper;
import com.ixtavan.storm.sun.common.util.mail.MailUtil;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;
import com.ixtavan.storm.sun.service.sms.SmsSendService;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Reacts to dialog text shown on a device. Ban messages disable the robot and notify by mail and
 * SMS; login-lost messages send an SMS hint.
 */
@Component
public class DialogMessageActor extends AbstractActor{
    private static final Logger log= LoggerFactory.getLogger(DialogMessageActor.class);
    private static final String loginBanReportSubject = "机器人微信封禁 %s(%d) [%s] ";

    /**
     * Each of these is matched as a substring of the record content, so the dialog only has to
     * contain the text.
     */
    private static final String BE_BANNED_STR = "登录错误，请重新登录。";
    private static final String LOGIN_BY_OTHER_STR = "密码已经泄漏";
    private static final String LOGIN_EXPIRED_STR = "你的帐户信息已过期，请重新登录";
    private static final String LOGIN_EXPIRED_STR_V2 = "登录过期，请你重新登录。";

    @Resource
    private RobotApi robotApi;
    @Resource
    private StormSunDevicePoMapper stormSunDevicePoMapper;
    @Resource
    private SmsSendService smsSendService;
    @Override
    protected void doAct(PrismRecord prismRecord) {

        if (prismRecord == null || prismRecord.getContent() == null) {
            return;
        }

        StormSunDevicePo devicePo = stormSunDevicePoMapper.selectByLogicId(prismRecord.getLogicId());
        if (devicePo == null) {
            return;
        }

        // Devices already in a banned status are ignored, so a repeated ban dialog does not ban
        // and notify again.
        if (DeviceConstant.BANNED_STATUS.contains(devicePo.getStatus())) {
            return;
        }

        // The ban check runs before the online check, so a ban is handled for any status that is
        // not already banned.
        if (isBannedEvent(prismRecord)) {
            act4BeBanned(prismRecord, devicePo);
            return;
        }

        // Login-lost hints are sent only for devices in an online status.
        if(!DeviceConstant.ONLINE_DEVICE_STATUS.contains(devicePo.getStatus())){
            return;
        }

        if (isLoginByOtherEvent(prismRecord) || isLoginExpiredEvent(prismRecord) ) {
            act4CommonHint(prismRecord, devicePo);
        }
    }

    private boolean isBannedEvent(PrismRecord record) {
        return (record.getContent().contains(BE_BANNED_STR));
    }

    private boolean isLoginByOtherEvent(PrismRecord record) {
        return (record.getContent().contains(LOGIN_BY_OTHER_STR));
    }

    private boolean isLoginExpiredEvent(PrismRecord record) {
        return (record.getContent().contains(LOGIN_EXPIRED_STR))
                || record.getContent().contains(LOGIN_EXPIRED_STR_V2);
    }


    private void act4BeBanned(PrismRecord prismRecord, StormSunDevicePo stormSunDevicePo) {
        Integer banLogicId = 0;
        try {
            banLogicId = prismRecord.getLogicId();
            // 更新IP表
            updateRobotIp(prismRecord);
            // 封禁
            SunApiResponse response = robotApi.bannedByWeChat(banLogicId);
            // Mail and SMS go out only when the ban call succeeds. Any throwable here, including a
            // failed send, is logged and not rethrown.
            if (response.isCodeSuccess()) {
                String subject = buildEmailSubject(stormSunDevicePo);
                // The response data is cast to LaidOffResult; any other type throws
                // ClassCastException, which the catch below logs.
                String content = buildEmailBody(stormSunDevicePo, (LaidOffResult) response.getData());

                // 发送邮件
                RetryUtil.retryOnThrowable(Throwable.class, new RetryUtil.RetryNTimes(2, 100), () -> {
                    MailUtil.sendWithMoreRecipients(subject, content, MailUtil.beBannedRecipients());
                    return null;
                });

                // 发送短信
                sendSMSToSpecify(stormSunDevicePo.getDeviceId(),
                        new StringBuilder(subject).append("\n").append(content.replace("<br>", "\n")).toString());
            }
        } catch (Throwable e) {
            log.error("[DialogMessageActor] [act4BeBaned] [processing logicId:{} ban occurs error] ",
                    BizConf.gson.toJson(prismRecord), e);
        }
    }

    private static final List<String> XIAOXUE_RECEIVER =
            Arrays.asList("13800000001", "13800000002", "13800000003","13800000004");

    private static final List<String> CHUGAOZHONG_RECEIVER =
            Arrays.asList("13800000001", "13800000002", "13800000003","13800000004","13800000005","13800000006");

    private static final String BAN_MAIL_TEMPLATE = ""
            + "%s 簇 %s<br>"
            + "chatroom count: %d<br>"
            + "logic id: %d<br>"
            + "device id: %d<br>"
            + "username: %s<br>"
            + "alias: %s<br>"
            + "nickname: %s<br>";

    /**
     * The single-argument send always runs first. Device ids 2300–2399 add CHUGAOZHONG_RECEIVER,
     * and 2200–2299 or 4200–4299 add XIAOXUE_RECEIVER; all bounds are inclusive. A null device id
     * stops after the first send. A send that still fails after retries throws, which skips the
     * remaining sends.
     */
    private void sendSMSToSpecify(Integer deviceId, String content) throws Throwable {
        RetryUtil.retryOnThrowable(
                Exception.class, new RetryUtil.RetryNTimes(2, 100), () -> smsSendService.send(content));

        if (deviceId == null) {
            return;
        }

        // 初中高号段
        if (deviceId >= 2300 && deviceId <= 2399) {
            RetryUtil.retryOnThrowable(
                    Exception.class, new RetryUtil.RetryNTimes(2, 100), () -> smsSendService.send(CHUGAOZHONG_RECEIVER, content));
        }

        // 小学号段
        if (deviceId >= 4200 && deviceId <= 4299 || deviceId >= 2200 && deviceId <= 2299) {
            RetryUtil.retryOnThrowable(
                    Exception.class, new RetryUtil.RetryNTimes(2, 100), () -> smsSendService.send(XIAOXUE_RECEIVER, content));
        }


    }



    private void updateRobotIp(PrismRecord prismRecord) {
        String ipStr = ThreadLocalHelper.getPublicIpv4();
        Integer logicId = prismRecord.getLogicId();
        stormSunDevicePoMapper.updatePublicIpv4ByLogicId(logicId, ipStr);
    }

    private String buildEmailSubject(StormSunDevicePo devicePo) {
        // Example: machine info "m1", logic id 12 and device id 2305 give "机器人微信封禁 m1(12) [2305]
        // ". The logic id fills a %d, so it must be an integer.
        return String.format(loginBanReportSubject, devicePo.getMachineInfo(), devicePo.getLogicId(),
                devicePo.getDeviceId());
    }

    private String buildEmailBody(StormSunDevicePo devicePo, LaidOffResult laidOffResult) {

        // The switch unboxes the Byte, so a null specialized throws NullPointerException. The
        // catch in act4BeBanned logs it, and nothing is sent.
        Byte role = devicePo.getSpecialized();
        String roleStr;
        switch (role) {
            case 1: {
                roleStr = "X";
                break;
            }
            case 2: {
                roleStr = "Master";
                break;
            }
            case 3: {
                roleStr = "Slave";
                break;
            }
            case 4: {
                roleStr = "个人号";
                break;
            }
            default: {
                roleStr = "Unknown";
            }
        }
        // Argument order must match the template placeholders: cluster, role, allocation rows,
        // logic id, device id, username, alias, then machine info in the nickname slot.
        return String.format(BAN_MAIL_TEMPLATE, devicePo.getCluster(), roleStr,
                laidOffResult.getAllocationRowsAffected(), devicePo.getLogicId(), devicePo.getDeviceId(),
                devicePo.getWechatUsername(), devicePo.getWechatAlias(), devicePo.getMachineInfo());
    }

    private void act4CommonHint(PrismRecord record, StormSunDevicePo devicePo) {
        try {
            // A failure that remains after the retries is logged and not rethrown.
            RetryUtil.retryOnThrowable(Throwable.class, new RetryUtil.RetryNTimes(3, 100), ()
                    -> smsSendService.send(buildNote(record, devicePo)));
        } catch (Throwable e) {
            log.error("Error while send sms notification, {}", ExceptionUtils.getStackTrace(e));
        }
    }

    private String buildNote(PrismRecord record, StormSunDevicePo devicePo) {

        // Example: "机器人状态异常: m1[12] 设备号[2305]", followed by the raw content between the >>>> and
        // <<<< markers.
        StringBuilder sb = new StringBuilder("机器人状态异常: ").append(devicePo.getMachineInfo())
                .append("[").append(devicePo.getLogicId()).append("] ")
                .append("设备号[").append(devicePo.getDeviceId()).append("]");

        sb.append("\n原始信息:>>>>\n");
        sb.append(record.getContent());
        sb.append("\n<<<<\n");
        return sb.toString();
    }
}
