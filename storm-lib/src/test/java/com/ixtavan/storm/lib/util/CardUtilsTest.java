/*
 * Tests CardUtils from outside: what its main prints, the link card it builds from appmsg XML, its
 * certflag check on official cards, and which tags its outline reads. The first test captures
 * standard output, so System.out must be restored before any assertion can fail.
 */
package com.ixtavan.storm.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtavan.storm.lib.model.LinkMsgStuff;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CardUtilsTest {

	@Test
	public void mainPrintsOutlinesAndLinkCardParses() throws Exception {
		// Kept so the finally block can put standard output back even when main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush plus UTF-8 on both the writing and the reading side, so the Chinese text main
		// prints reads back unchanged from buf.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			CardUtils.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The optional \r accepts either line ending; a length of six means main printed exactly
		// six outlines.
		String[] lines = buf.toString("UTF-8").split("\\r?\\n");
		assertEquals(6, lines.length);
		assertEquals("OfficalCard: nickname[百度]", lines[0]);
		assertEquals("MsgCard: type[音乐]; title[挥着翅膀的女孩 ]; desc[容祖儿]; appname[QQ音乐]", lines[1]);
		assertTrue(lines[2].startsWith("MsgCard: type[语音记录]; title[]; desc[E e F f G g跟读"));
		assertTrue(lines[3].startsWith("MsgCard: type[链接]; title[]; desc[迷糊萝莉小狐妖") && lines[3].endsWith("; appname[腾讯动漫]"));
		assertEquals("MsgCard: type[未知]; title[untitled.zip]; desc[]", lines[4]);
		assertEquals("MsgCard: type[小程序]; title[今日头条lite]; desc[今日头条lite]", lines[5]);

		// The url is written with &amp; and expected back as a plain &, so the built link card
		// must hold the unescaped text.
		LinkMsgStuff stuff = CardUtils.genLinkMsgStuff("<msg><appmsg appid=\"\"><title>T</title><des>D</des>"
				+ "<type>5</type><url>http://a/b?x=1&amp;y=2</url><thumburl>http://a/t.png</thumburl></appmsg></msg>");
		assertArrayEquals(new String[] { "T", "http://a/b?x=1&y=2", "D", "http://a/t.png" },
				new String[] { stuff.getTitle(), stuff.getUrl(), stuff.getDesc(), stuff.getThumbUrl() });
	}

	@Test
	public void officialCardNeedsNumericCertflagAboveZero() {
		String card = "<msg bigheadimgurl=\"h\" username=\"gh_1\" nickname=\"N\" certflag=\"%s\" certinfo=\"c\" />";
		// certflag 24 passes; 0 fails for not being above zero, and x fails for not being a
		// number.
		assertTrue(CardUtils.isValidOfficialCardXML(String.format(card, "24")));
		assertFalse(CardUtils.isValidOfficialCardXML(String.format(card, "0")));
		assertFalse(CardUtils.isValidOfficialCardXML(String.format(card, "x")));
	}

	@Test
	public void outlineReadsFirstTagsInsideTheirParent() {
		// <type> and <title> outside <appmsg> are not read; appname comes from <appinfo>
		String card = "<msg><title>outer</title><appmsg appid=\"\"><title>inner</title><des>d</des><type>33</type>"
				+ "<weappinfo><type>2</type></weappinfo></appmsg><appinfo><appname>A</appname></appinfo></msg>";
		assertEquals("MsgCard: type[小程序]; title[inner]; desc[d]; appname[A]", CardUtils.msgCardOutline(card));
	}
}
