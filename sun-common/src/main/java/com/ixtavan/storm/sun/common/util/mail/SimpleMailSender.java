/*
 * Builds one JavaMail SMTP session per sender from host, port and optional credentials. Each
 * message then goes through that session as UTF-8 HTML to every given recipient in a single
 * delivery.
 */
package com.ixtavan.storm.sun.common.util.mail;

import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;

/**
 * Sends HTML mail over SMTP. It logs in only when both user and password are given; the user is
 * also the sender address, or sun@localhost without one.
 */
public class SimpleMailSender {

    private static final String DEFAULT_FROM = "sun@localhost";

    private final Session session;
    private final String from;

    public SimpleMailSender(String host, String user, String password, Integer port) {
        Properties props = new Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", String.valueOf(port));
        Authenticator authenticator = null;
        // Both must be non-empty. If either is missing, the session gets no authenticator and
        // mail.smtp.auth stays unset, so the server is reached without login.
        if (StringUtils.isNotEmpty(user) && StringUtils.isNotEmpty(password)) {
            props.put("mail.smtp.auth", "true");
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user, password);
                }
            };
        }
        // Session.getInstance creates a new session for these properties rather than the shared
        // default one.
        this.session = Session.getInstance(props, authenticator);
        this.from = StringUtils.isNotEmpty(user) ? user : DEFAULT_FROM;
    }

    public void send(List<String> recipients, String subject, String content) throws MessagingException {
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from));
        for (String recipient : recipients) {
            // InternetAddress parses each address and throws AddressException, a
            // MessagingException, for a malformed one, before anything is sent.
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
        }
        message.setSubject(subject, "UTF-8");
        message.setContent(content, "text/html;charset=UTF-8");
        // Transport.send connects with the session's host, port and authenticator, sends, and
        // closes the connection on every call.
        Transport.send(message);
    }
}
