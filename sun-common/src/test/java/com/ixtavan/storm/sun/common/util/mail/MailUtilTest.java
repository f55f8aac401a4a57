/*
 * Sends a ban alert through MailUtil to a GreenMail SMTP server that the rule runs for each test.
 * It then checks the delivered copies, their recipients, the subject and the body.
 */
package com.ixtavan.storm.sun.common.util.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

public class MailUtilTest {

    // email.properties of the tests points at this server (127.0.0.1:3025, no login)
    @Rule
    public final GreenMailRule smtp = new GreenMailRule(ServerSetupTest.SMTP);

    @Test
    public void banMailGoesToAlertAndBanRecipientsOverSmtp() throws Exception {
        // The subject's trailing space plus the two spaces MailUtil puts before the time make the
        // three spaces checked below.
        MailUtil.sendWithMoreRecipients("机器人微信封禁 m1(12) [2305] ", "logic id: 12<br>", MailUtil.beBannedRecipients());

        MimeMessage[] received = smtp.getReceivedMessages();
        // one delivery per recipient: mail_touser, then the trimmed mail_banned_touser entries
        assertEquals(3, received.length);
        // All three addresses share one message, so every copy lists them all, in the order
        // MailUtil added them.
        assertEquals("ops@test.local, ban1@test.local, ban2@test.local",
                GreenMailUtil.getAddressList(received[0].getAllRecipients()));
        assertTrue(received[0].getSubject().startsWith("机器人微信封禁 m1(12) [2305]   ["));
        assertTrue(GreenMailUtil.getBody(received[0]).contains("logic id: 12<br>"));
    }
}
