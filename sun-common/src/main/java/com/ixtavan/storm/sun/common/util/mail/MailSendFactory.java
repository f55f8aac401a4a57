/*
 * Builds a SimpleMailSender lazily from the host, user, password and port in the classpath file
 * email.properties, then gives that same instance to every later caller.
 */
package com.ixtavan.storm.sun.common.util.mail;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class MailSendFactory {
    private static SimpleMailSender sender = null;

    public static SimpleMailSender getSender() throws IOException {
        if (sender == null) {
            Resource resource = new ClassPathResource("/email.properties");
            Properties p = new Properties();
            try (InputStream in = resource.getInputStream()) {
                p.load(in);
            }
            // If mail_port is missing or not a number, Integer.valueOf throws. In that case sender
            // stays null, and the next call loads the file again.
            sender = new SimpleMailSender(p.getProperty("mail_host"), p.getProperty("mail_user"), p.getProperty("mail_pass"),
                    Integer.valueOf(p.getProperty("mail_port")));
        }
        return sender;
    }
}
