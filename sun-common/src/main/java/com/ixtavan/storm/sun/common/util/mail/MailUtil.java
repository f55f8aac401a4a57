/*
 * Sends notification mails to addresses listed in email.properties. The current time and the
 * server's IPv4 address are appended to each subject. send reads mail_touser directly, while
 * sendWithMoreRecipients merges it with addresses from the caller. Both go through sendTo, which
 * uses the single sender shared by MailSendFactory. recipients turns a comma-separated key into
 * trimmed addresses and also serves the banned-robot list.
 */
package com.ixtavan.storm.sun.common.util.mail;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.MessagingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class MailUtil {
    private static final Logger log = LoggerFactory.getLogger(MailUtil.class);

    public static void send(String subject, Object content) throws IOException, MessagingException {
        Resource resource = new ClassPathResource("/email.properties");
        Properties p = new Properties();
        try (InputStream in = resource.getInputStream()) {
            p.load(in);
        }

        // Unlike recipients, this path neither trims nor filters entries. If the key is absent,
        // getProperty returns null and split throws a NullPointerException.
        String tousers = p.getProperty("mail_touser");
        String[] touserArray = tousers.split(",");
        sendTo(Arrays.asList(touserArray), subject, content);
    }

    private static void sendTo(List<String> recipients, String subject, Object content) throws IOException, MessagingException {
        SimpleMailSender ss = MailSendFactory.getSender();
        // "HH" is the 24-hour clock, so 15:05 prints as 15:05.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentTime = sdf.format(new Date());
        // A subject "Alert" goes out as "Alert  [time] [ip]", with two spaces before the first
        // bracket. content must be non-null, since toString is called on it.
        ss.send(recipients, subject + "  [" + currentTime + "] [" + getServerIP() + "]", content.toString());
    }

    /**
     * Sends to the mail_touser addresses and to the given ones as well, each address once.
     */
    public static void sendWithMoreRecipients(String subject, Object content, List<String> moreRecipients)
            throws IOException, MessagingException {
        // LinkedHashSet keeps first-seen order and drops repeats. For example, mail_touser "a,b"
        // plus [b,c] sends to a, b, c in that order.
        Set<String> recipients = new LinkedHashSet<>(recipients("mail_touser"));
        recipients.addAll(moreRecipients);
        sendTo(new ArrayList<>(recipients), subject, content);
    }

    /**
     * The extra recipients of robot-ban mails, from mail_banned_touser.
     */
    public static List<String> beBannedRecipients() throws IOException {
        return recipients("mail_banned_touser");
    }

    /**
     * The comma-separated addresses under key in email.properties, trimmed; empty when unset.
     */
    private static List<String> recipients(String key) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new ClassPathResource("/email.properties").getInputStream()) {
            p.load(in);
        }
        List<String> result = new ArrayList<>();
        // The "" default makes an unset key give one empty piece, which the check below drops, so
        // the result is an empty list. For example, " a@x , ,b@y" becomes [a@x, b@y].
        for (String address : p.getProperty(key, "").split(",")) {
            if (!address.trim().isEmpty()) {
                result.add(address.trim());
            }
        }
        return result;
    }

    /**
     * Returns the first IPv4 address on an interface whose name contains "eth". Failing that, it
     * returns the last IPv4 address seen on any interface, which may be loopback. If no address
     * was seen or the lookup throws, it returns "no ip address".
     */
    private static String getServerIP() {
        Enumeration<NetworkInterface> e1 = null;
        String serverIp = "no ip address";
        try {
            e1 = NetworkInterface.getNetworkInterfaces();
            while (e1.hasMoreElements()) {
                NetworkInterface ni = e1.nextElement();
                Enumeration<InetAddress> e2 = ni.getInetAddresses();
                while (e2.hasMoreElements()) {
                    InetAddress ia = e2.nextElement();
                    // IPv6 addresses are skipped, so only IPv4 can be chosen.
                    if (ia instanceof Inet6Address) {
                        continue;
                    }
                    serverIp = ia.getHostAddress();
                    // This is a substring match, so names such as "eth0" or "veth1" both qualify.
                    if (ni.getName().indexOf("eth") != -1) {
                        return serverIp;
                    }
                }
            }
        } catch (SocketException e) {
            log.error("[IndexBuildAop] [getServerIP] [cannot fetch server ip]", e);
        }
        return serverIp;
    }

}
