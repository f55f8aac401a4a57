/*
 * Recognises and summarises card-message XML held as strings. The is...CardXML checks only look
 * for fixed substrings: the link, file and music checks each require one exact <type> tag on top
 * of isValidMsgCardXML, and the official-card check also reads the certflag attribute as an
 * integer. The outline methods pull the type, title, description, app name or nickname through
 * XmlUtils helpers and join them into one line, turning numeric types into labels through
 * ALL_MSG_CARD_TYPES. genLinkMsgStuff instead builds a full dom4j tree and copies four appmsg
 * children into a LinkMsgStuff. The constant type map is the only shared state, and main prints
 * outlines for sample texts.
 */
package com.ixtavan.storm.lib.util;

import com.ixtavan.storm.lib.model.LinkMsgStuff;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Every public entry point is static and takes the raw XML text, and nothing is kept between
 * calls, so callers need no instance and no call order.
 */
public class CardUtils {
	/**
	 * Returns true only when each fixed fragment appears somewhere in the text and the type is
	 * exactly 3, 5 or 6. The text is never parsed, so the fragments need not be nested or ordered
	 * as real XML would require. Cards of type 19, 24 or 33 fail here even though
	 * ALL_MSG_CARD_TYPES has labels for them. Null or empty input gives false before any contains
	 * call.
	 */
	public static boolean isValidMsgCardXML(String xmlContent) {
		if (StringUtils.isEmpty(xmlContent)) {
			return false;
		}
		// The appid fragment is matched literally, so appid must be the first attribute: <appmsg
		// appid="" sdkver="0"> passes, while <appmsg sdkver="0" appid=""> fails. Likewise <type>
		// must hold the bare digit, so <type> 5 </type> matches none of the three types.
		return xmlContent.contains("<msg>") 
				&& xmlContent.contains("<appmsg appid=")
				&& xmlContent.contains("<title>") && xmlContent.contains("</title>")
				&& xmlContent.contains("</appmsg>") && xmlContent.contains("</msg>")
				&& (xmlContent.contains("<type>5</type>") || xmlContent.contains("<type>3</type>")  || xmlContent.contains("<type>6</type>"));
	}
	
	/**
	 * The type test runs before isValidMsgCardXML and calls contains on the argument directly, so
	 * a null argument throws NullPointerException instead of returning false. An empty string
	 * gives false.
	 */
	public static boolean isLinkCardXML(String xmlContent) {
		return xmlContent.contains("<type>5</type>") && isValidMsgCardXML(xmlContent);
	}

	/**
	 * Same pattern as isLinkCardXML, with type 6: a null argument throws, and the type tag and the
	 * general card fragments must all be present.
	 */
	public static boolean isFileCardXML(String xmlContent) {
		return xmlContent.contains("<type>6</type>") && isValidMsgCardXML(xmlContent);
	}
	
	/**
	 * Same pattern with type 3: the exact <type>3</type> fragment plus the general card fragments
	 * from isValidMsgCardXML.
	 */
	public static boolean isMusicCardXML(String xmlContent) {
		return xmlContent.contains("<type>3</type>") && isValidMsgCardXML(xmlContent);
	}

	/**
	 * Accepts text that contains all five attribute prefixes and whose certflag value parses to an
	 * integer above zero. For example certflag="24" passes and certflag="0" fails. Because &&
	 * short-circuits, a text without certflag=" never reaches the extraction. Null or empty input
	 * gives false.
	 */
	public static boolean isValidOfficialCardXML(String xmlContent) {
		if (StringUtils.isEmpty(xmlContent)) {
			return false;
		}
		return xmlContent.contains("<msg bigheadimgurl=\"")
				&& xmlContent.contains("username=\"")
				&& xmlContent.contains("nickname=\"")
				&& xmlContent.contains("certflag=\"")
				&& xmlContent.contains("certinfo=\"")
				&& NumberUtils.isNumber(TextUtils.subString(xmlContent,
						"certflag=\"", "\"")) && Integer.valueOf(TextUtils
				.subString(xmlContent, "certflag=\"", "\"")) > 0;
	}

	/**
	 * Maps card type numbers to display labels: 3 music, 5 link, 6 file, 19 chat history, 24 voice
	 * record, 33 mini program. The double-brace form creates an anonymous HashMap subclass filled
	 * by an instance initializer. final fixes only the reference, not the entries. Any type
	 * missing from the map is shown as unknown by msgCardOutline.
	 */
	public static final Map<Integer, String> ALL_MSG_CARD_TYPES = new HashMap<Integer, String>() {
		{
			put(3, "音乐");
			put(5, "链接");
			put(6, "文件");
			put(19, "聊天记录");
			put(24, "语音记录");
			put(33, "小程序");
		}
	};

	/**
	 * Builds a one-line summary from the type label, the title, the description and, when present,
	 * the app name. It does not call isValidMsgCardXML, so any card type gets an outline. Null,
	 * empty or whitespace-only input returns an empty string.
	 */
	public static String msgCardOutline(String content) {
		if (StringUtils.isBlank(content)) {
			return "";
		}

		// getMsgCardType can return null. HashMap.get(null) then finds no entry and returns null,
		// so the label falls back to 未知 (unknown), the same as for an unlisted number such as 7.
		Integer type = getMsgCardType(content);
		String typeDesc = ALL_MSG_CARD_TYPES.get(type);
		if (StringUtils.isEmpty(typeDesc)) {
			typeDesc = "未知";
		}

		String title = getMsgCardTitle(content);
		String desc = getMsgCardDesc(content);
		String appname = getMsgCardAppname(content);

		// Title and description are always written, even when empty. For the zip sample in main
		// this gives "MsgCard: type[未知]; title[untitled.zip]; desc[...]".
		String result = "MsgCard: type[" + typeDesc + "]; title[" + title
				+ "]; desc[" + desc + "]";
		// The app name segment is appended only when XmlUtils yields a non-empty value, so cards
		// whose appname element is empty end after the desc segment.
		if (StringUtils.isNotEmpty(appname)) {
			result += "; appname[" + appname + "]";
		}

		return result;
	}

	private void chatHistoryComment() {

	}

	private void miniProgramComment() {

	}

	/**
	 * Returns "" for null or blank input. It does not call isValidOfficialCardXML, so any text with
	 * a nickname attribute gets an outline.
	 */
	public static String officialCardOutline(String content) {
		if (StringUtils.isBlank(content)) {
			return "";
		}

		// The nickname attribute value is inserted as XmlUtils returns it; nickname="X" would
		// produce OfficalCard: nickname[X].
		String nickname = getOfficialCardNickname(content);

		return "OfficalCard: nickname[" + nickname + "]";
	}

	/**
	 * Prints outlines for sample texts: one official-account card, then cards of types 3, 24, 5, 7
	 * and 33. Types 24, 7 and 33 would fail isValidMsgCardXML, which shows that msgCardOutline
	 * formats them anyway.
	 */
	public static void main(String[] args) {
		System.out
				.println(CardUtils
						.officialCardOutline("<?xml version=\"1.0\"?>\n"
								+ "<msg bigheadimgurl=\"http://wx.qlogo.cn/mmhead/Q3auHgzwzM65WnRNFRF7ac9AiaBHrOrq6GuaqW0JjxuMEicTFGguwQhg/0\" smallheadimgurl=\"http://wx.qlogo.cn/mmhead/Q3auHgzwzM65WnRNFRF7ac9AiaBHrOrq6GuaqW0JjxuMEicTFGguwQhg/96\" username=\"gh_e7a23c829463\" nickname=\"百度\" fullpy=\"baidu\" "
								+ "shortpy=\"\" alias=\"baidu_2000\" imagestatus=\"4\" scene=\"17\" province=\"北京\" city=\"中国\" sign=\"\" sex=\"0\" certflag=\"24\" "
								+ "certinfo=\"百度在线网络技术(北京)有限公司\" brandIconUrl=\"http://mmbiz.qpic.cn/mmbiz_png/0VQlwOsFb0kG7uGXaa9jZHwEcRsYmvdu93icdpWXHCEXIbtg7uJ2cdD8QaFUZAc3o8Zoydg81yW1TYYPP5I2fQw/0?wx_fmt=png\" "
								+ "brandHomeUrl=\"\" brandSubscriptConfigUrl=\"{&quot;urls&quot;:[{&quot;title&quot;:&quot;查看历史消息&quot;,&quot;url&quot;:&quot;http:\\/\\/mp.weixin.qq.com\\/mp\\/getmasssendmsg?__biz=MjM5NzU2OTgyMg==#wechat_webview_type=1&amp;wechat_redirect&quot;,&quot;title_key&quot;:&quot;__mp_wording__brandinfo_history_massmsg&quot;}]}\" "
								+ "brandFlags=\"2\" regionCode=\"CN_Beijing_Haidian\" />"));

		// A type 3 card with a filled appname, so its outline gets the music label and the appname
		// segment.
		System.out
				.println(CardUtils
						.msgCardOutline("<msg><appmsg appid=\"APP_ID_PLACEHOLDER\" sdkver=\"0\"><title>挥着翅膀的女孩 </title><des>容祖儿</des><action></action><type>3</type><showtype>0</showtype><soundtype>0</soundtype>"
								+ "<mediatagname></mediatagname><messageext></messageext><messageaction></messageaction><content></content><contentattr>0</contentattr><url>"
								+ "https://i.y.qq.com/v8/playsong.html?hostuin="
								+ "10000000&amp;sharefrom=&amp;f…)&amp;_wv=1&amp;source=qq&amp;appshare=iphone&amp;media_mid="
								+ "000Y4byc1P2fL7</url>"
								+ "<lowurl>https://i.y.qq.com/v8/playsong.html?hostuin="
								+ "10000000&amp;sharefrom=&amp;f…)&amp;_wv=1&amp;source=qq&amp;appshare=iphone&amp;media_mid="
								+ "000Y4byc1P2fL7</lowurl><dataurl>http://i.y.qq.com/rsc/fcgi-bin/fcg_pyq_play.fcg?songid=0&amp;songmid="
								+ "000Y4byc1P2fL7&amp;songtype=1&amp;fromtag=46&amp;uin="
								+ "10000000&amp;code=faf5f</dataurl><lowdataurl>http://i.y.qq.com/rsc/fcgi-bin/fcg_pyq_play.fcg?"
								+ "songid=0&amp;songmid="
								+ "000Y4byc1P2fL7&amp;songtype=1&amp;fromtag=46&amp;uin="
								+ "10000000&amp;code=faf5f</lowdataurl><appattach><totallen>0</totallen><attachid></attachid><emoticonmd5></emoticonmd5><fileext></fileext>"
								+ "<cdnthumburl>304d0201000446304402010002041238d91302033d390d02047911a3b4020458f4a01b0422777869645f703069"
								+ "6b33617a70387270363231313834345f313439323432363737390201000201000400</cdnthumburl>"
								+ "<cdnthumbmd5>2b7ca28acda678bfffbb35a11fcadc8e</cdnthumbmd5><cdnthumblength>9650</cdnthumblength><cdnthumbwidth>150</cdnthumbwidth><cdnthumbheight>"
								+ "150</cdnthumbheight><cdnthumbaeskey>"
								+ "AES_KEY_PLACEHOLDER</cdnthumbaeskey><aeskey>"
								+ "AES_KEY_PLACEHOLDER</aeskey><encryver>0</encryver></appattach><extinfo></extinfo><sourceusername></sourceusername><sourcedisplayname>"
								+ "</sourcedisplayname><thumburl></thumburl><md5></md5><statextstr>"
								+ "GhQKEnd4NWFhMzMzNjA2NTUwZGZkNQ==</statextstr></appmsg><fromusername>"
								+ "sample_user"
								+ "</fromusername><scene>0</scene>"
								+ "<appinfo><version>48</version><appname>QQ音乐</appname></appinfo>"
								+ "<commenturl></commenturl></msg>"));

		// A type 24 card with an empty title and an empty appname. Its outline shows the voice
		// record label and an empty title, with no appname segment.
		System.out
				.println(CardUtils
						.msgCardOutline("<msg><appmsg appid=\"\" sdkver=\"0\"><title></title><des>E e F f G g跟读 [语音]3&quot; [语音]4&quot; [语音]3&quot;...</des>"
								+ "<username></username><action>view</action><type>24</type><showtype>0</showtype><content></content><url>"
								+ "https://support.weixin.qq.com/cgi-bin/mmsupport-bin/readtemplate?t=page/common_page__upgrade&amp;btn_text="
								+ "btn_text_0&amp;text=text008"
								+ "</url><lowurl></lowurl><dataurl></dataurl><lowdataurl></lowdataurl><contentattr>0</contentattr><streamvideo><streamvideourl></streamvideourl>"
								+ "<streamvideototaltime>0</streamvideototaltime><streamvideotitle></streamvideotitle><streamvideowording></streamvideowording>"
								+ "<streamvideoweburl></streamvideoweburl><streamvideothumburl></streamvideothumburl><streamvideoaduxinfo></streamvideoaduxinfo>"
								+ "<streamvideopublishid></streamvideopublishid></streamvideo><canvasPageItem><canvasPageXml><![CDATA["
								+ "]]></canvasPageXml></canvasPageItem><recorditem>&lt;recordinfo&gt;&lt;title&gt;&lt;/title&gt;&lt;desc&gt;E&#x20;&#x20;e&#x20;&#x20;"
								+ "&#x20;&#x20;&#x20;&#x20;&#x20;"
								+ "F&#x20;f&#x20;&#x20;&#x20;&#x20;&#x20;&#x20;&#x20;&#x20;G&#x20;g跟读&#x0A;[语音]3&amp;quot;&#x0A;[语音]4&amp;quot;&#x0A;[语音]3&amp;quot;...&lt;/desc&gt;"
								+ "&lt;datalist count=&apos;5&apos;&gt;&lt;dataitem datatype=&apos;8&apos; datastatus=&apos;0&apos; dataid=&apos;1b6ae16743192c74d51b10db5e63f95e&apos; "
								+ "htmlid=&apos;WeNoteHtmlFile&apos; dataillegaltype=&apos;0&apos;&gt;&lt;datafmt&gt;.htm&lt;/datafmt&gt;&lt;thumbwidth&gt;0&lt;/thumbwidth&gt;&lt;thumbheight&gt;0&lt;/thumbheight&gt;&lt;cdndataurl&gt;306002010004593057020100020430ebda7502033d0af50204324c977b020458f4ca4504353162366165313637343331393263373464353162313064623565363366393565407265636f72645f75706c6f6164403435363138320201000201000400&lt;/cdndataurl&gt;&lt;cdndatakey&gt;CDN_DATA_KEY_PLACEHOLDER&lt;/cdndatakey&gt;&lt;fullmd5&gt;8a66fe784a0803228ff93883cc9be228&lt;/fullmd5&gt;&lt;head256md5&gt;7e565f82226bc8001c92f148ea626b42&lt;/head256md5&gt;&lt;datasize&gt;368&lt;/datasize&gt;&lt;/dataitem&gt;&lt;dataitem datatype=&apos;1&apos; datastatus=&apos;0&apos; dataid=&apos;405a062a228d5acb87afd5f4b7f1f5ee&apos; htmlid=&apos;-1&apos; dataillegaltype=&apos;0&apos;&gt;&lt;datadesc&gt;E&#x20;&#x20;e&#x20;&#x20;&#x20;&#x20;&#x20;&#x20;&#x20;F&#x20;f&#x20;&#x20;&#x20;&#x20;&#x20;&#x20;&#x20;&#x20;G&#x20;g跟读&lt;/datadesc&gt;&lt;thumbwidth&gt;0&lt;"
								+ "/thumbwidth&gt;&lt;thumbheight&gt;0&lt;/thumbheight&gt;&lt;/dataitem&gt;&lt;dataitem datatype=&apos;3&apos; datastatus=&apos;0&apos; dataid=&apos;016c80f26084ea59ffec13db082a880c&apos; htmlid=&apos;WeNote_1&apos; dataillegaltype=&apos;0&apos;&gt;&lt;datafmt&gt;amr&lt;/datafmt&gt;&lt;thumbwidth&gt;0&lt;/thumbwidth&gt;&lt;thumbheight&gt;0&lt;/thumbheight&gt;&lt;cdndataurl&gt;306002010004593057020100020430ebda7502033d0af50204324c977b020458f4ca4504353031366338306632363038346561353966666563313364623038326138383063407265636f72645f75706c6f6164403435363138320201000201000400&lt;/cdndataurl&gt;&lt;cdndatakey&gt;CDN_DATA_KEY_PLACEHOLDER&lt;/cdndatakey&gt;&lt;duration&gt;2718&lt;/duration&gt;&lt;fullmd5&gt;27f0d947a82a430caac33ab8fc6d53f6&lt;/fullmd5&gt;&lt;head256md5&gt;1d8741cf71cc7ffef6bd970687b3938d&lt;/head256md5&gt;&lt;datasize&gt;4070&lt;/datasize&gt;&lt;/dataitem&gt;&lt;dataitem datatype=&apos;3&apos; datastatus=&apos;"
								+ "0&apos; dataid=&apos;0804b8613e141e3d3a3d3d4a69866e48&apos; htmlid=&apos;WeNote_2&apos; dataillegaltype=&apos;0&apos;&gt;&lt;datafmt&gt;amr&lt;/datafmt&gt;&lt;thumbwidth&gt;0&lt;/thumbwidth&gt;&lt;thumbheight&gt;0&lt;/thumbheight&gt;&lt;cdndataurl&gt;306002010004593057020100020430ebda7502033d0af50204324c977b020458f4ca4404353038303462383631336531343165336433613364336434613639383636653438407265636f72645f75706c6f6164403435363138320201000201000400&lt;/cdndataurl&gt;&lt;cdndatakey&gt;CDN_DATA_KEY_PLACEHOLDER&lt;/cdndatakey&gt;&lt;duration&gt;3774&lt;/duration&gt;&lt;fullmd5&gt;f79786ef9521da19e845ddb8e3e8feb3&lt;/fullmd5&gt;&lt;head256md5&gt;1d8741cf71cc7ffef6bd970687b3938d&lt;/head256md5&gt;&lt;datasize&gt;5798&lt;/datasize&gt;&lt;/dataitem&gt;&lt;dataitem datatype=&apos;3&apos; datastatus"
								+ "=&apos;0&apos; dataid=&apos;a77011255579a940dbac8660084e3aa2&apos; htmlid=&apos;WeNote_3&apos; dataillegaltype=&apos;0&apos;&gt;&lt;datafmt&gt;amr&lt;/datafmt&gt;&lt;thumbwidth&gt;0&lt;/thumbwidth&gt;&lt;thumbheight&gt;0&lt;/thumbheight&gt;&lt;cdndataurl&gt;306002010004593057020100020430ebda7502033d0af50204324c977b020458f4ca4504356137373031313235353537396139343064626163383636303038346533616132407265636f72645f75706c6f6164403435363138320201000201000400&lt;/cdndataurl&gt;&lt;cdndatakey&gt;CDN_DATA_KEY_PLACEHOLDER&lt;/cdndatakey&gt;&lt;duration&gt;2894&lt;/duration&gt;&lt;fullmd5&gt;39436553ac76b326aabbe4f60752239b&lt;/fullmd5&gt;&lt;head256md5&gt;1d8741cf71cc7ffef6bd970687b3938d&lt;/head256md5&gt;&lt;datasize&gt;4390&lt;/datasize&gt;&lt;/dataitem&gt;&lt;/datalist&gt;&lt;favusername&gt;&lt;/favusername&gt;"
								+ "&lt;/recordinfo&gt;</recorditem><appattach><totallen>0</totallen><attachid></attachid><cdnattachurl></cdnattachurl><emoticonmd5></emoticonmd5><aeskey>"
								+ "</aeskey><fileext></fileext><islargefilemsg>0</islargefilemsg></appattach><extinfo></extinfo><androidsource>0</androidsource><thumburl>"
								+ "</thumburl><mediatagname></mediatagname><messageaction><![CDATA["
								+ "]]></messageaction><messageext><![CDATA["
								+ "]]></messageext><emoticongift><packageflag>0</packageflag><packageid>"
								+ "</packageid></emoticongift><emoticonshared><packageflag>0</packageflag><packageid>"
								+ "</packageid></emoticonshared><weappinfo><username>"
								+ "</username><appid>"
								+ "</appid></weappinfo><designershared><designeruin>0</designeruin><designername>null</designername><designerrediretcturl>null</designerrediretcturl></designershared><emotionpageshared>"
								+ "<tid>0</tid><title>null</title><desc>null</desc><iconUrl>null</iconUrl><secondUrl>null</secondUrl><pageType>0</pageType></emotionpageshared><webviewshared><shareUrlOriginal>"
								+ "</shareUrlOriginal><shareUrlOpen>"
								+ "</shareUrlOpen><jsAppId>"
								+ "</jsAppId><publisherId>"
								+ "</publisherId></webviewshared><template_id>0</template_id><statextstr>"
								+ "</statextstr><md5></md5></appmsg><fromusername>"
								+ "wxid_sampleuser01"
								+ "</fromusername><scene>0</scene><appinfo><version>1</version><appname>"
								+ "</appname></appinfo><commenturl></commenturl></msg>"));

		// A type 5 card, giving the link label, with a long description that is copied into desc
		// unchanged.
		System.out
				.println(CardUtils
						.msgCardOutline("<msg><appmsg appid=\"APP_ID_PLACEHOLDER\" sdkver=\"0\"><title></title><des>"
								+ "迷糊萝莉小狐妖，正太道士没节操。自古人妖生死恋，千载孽缘一线牵！（注：狐妖是每周二、六更新。） 呼，今天（周二）的更新延迟到明早（周三），大家都懂的……"
								+ "（毕竟昨天凌晨刚更新嘛</des>"
								+ "<action></action><type>5</type><showtype>0</showtype><soundtype>0</soundtype><mediatagname></mediatagname><messageext></messageext><messageaction></messageaction>"
								+ "<content></content><contentattr>0</contentattr><url>"
								+ "http://m.ac.qq.com/Chapter/index/id/518333/seqno/1?flag=ios_share"
								+ "</url><lowurl></lowurl><dataurl></dataurl><lowdataurl></lowdataurl><appattach><totallen>0</totallen><attachid></attachid>"
								+ "<emoticonmd5></emoticonmd5><fileext></fileext><cdnthumburl>"
								+ "304b020100044430420201000204a3a51e6302033d601f02040bc2c0b7020458f48dcb0420777869645f74366e333234637339346c39313231355f"
								+ "313439323432323039310201000201000400</cdnthumburl><cdnthumbmd5>e00eeaa573f580517a693021ed01be09</cdnthumbmd5><cdnthumblength>"
								+ "10105</cdnthumblength><cdnthumbwidth>114</cdnthumbwidth><cdnthumbheight>151</cdnthumbheight><cdnthumbaeskey>"
								+ "AES_KEY_PLACEHOLDER</cdnthumbaeskey><aeskey>"
								+ "AES_KEY_PLACEHOLDER</aeskey><encryver>0</encryver></appattach><extinfo></extinfo><sourceusername></sourceusername><sourcedisplayname>"
								+ "</sourcedisplayname><thumburl></thumburl><md5></md5><statextstr>"
								+ "GhQKEnd4OTEyMzlhYjMyZGE3ODU0OA==</statextstr></appmsg><fromusername>"
								+ "sample_user"
								+ "</fromusername><scene>0</scene><appinfo><version>59</version><appname>"
								+ "腾讯动漫"
								+ "</appname></appinfo><commenturl></commenturl></msg>"));

		// Type 7 is not in ALL_MSG_CARD_TYPES, so this outline shows the unknown label.
		System.out
				.println(CardUtils
						.msgCardOutline("<msg>"
								+ "<appmsg appid=\"\" sdkver=\"0\">"
								+ "<title>untitled.zip</title>"
								+ "<des></des><action></action><type>7</type><showtype>0</showtype><mediatagname></mediatagname><content></content><url></url><lowurl></lowurl><dataurl></dataurl><lowdataurl></lowdataurl><appattach><totallen>797933</totallen><attachid>@cdn_304b020100044430420201000204a3dc612502033d390d02043311a3b4020458f5ae690420777869645f6a65336179356e627a696972323233365f313439323439353937350201000201000400_AES_KEY_PLACEHOLDER_1</attachid><emoticonmd5></emoticonmd5><fileext>zip</fileext><cdnattachurl>304b020100044430420201000204a3dc612502033d390d02043311a3b4020458f5ae690420777869645f6a65336179356e627a696972323233365f313439323439353937350201000201000400</cdnattachurl><aeskey>AES_KEY_PLACEHOLDER</aeskey><encryver>0</encryver></appattach><extinfo></extinfo><sourceusername></sourceusername><sourcedisplayname></sourcedisplayname><commenturl></commenturl><thumburl></thumburl><md5>db58fb037af7a73b3339246f73a01315</md5></appmsg>"
								+ "<fromusername>sample_user</fromusername>"
								+ "<scene>0</scene>"
								+ "<appinfo><version>1</version><appname></appname></appinfo>"
								+ "<commenturl>"
								+ "</commenturl></msg>"));

		// A type 33 card, which is labelled as a mini program. Its <username> sits inside
		// weappinfo, not at the appmsg level that the outline reads.
		System.out
				.println(CardUtils
						.msgCardOutline("<msg>"
								+ "<appmsg appid=\"\" sdkver=\"0\"><title>今日头条lite</title>"
								+ "<des>今日头条lite</des>"
								+ "<action></action>"
								+ "<type>33</type>"
								+ "<showtype>0</showtype>"
								+ "<soundtype>0</soundtype>"
								+ "<mediatagname></mediatagname>"
								+ "<messageext></messageext>"
								+ "<messageaction></messageaction>"
								+ "<content></content>"
								+ "<contentattr>0</contentattr>"
								+ "<url>https://mp.weixin.qq.com/mp/waerrpage?appid=APP_ID_PLACEHOLDER&amp;type=upgrade#wechat_redirect</url>"
								+ "<lowurl></lowurl>"
								+ "<dataurl></dataurl>"
								+ "<lowdataurl></lowdataurl>"
								+ "<appattach><totallen>0</totallen><attachid></attachid><emoticonmd5></emoticonmd5><fileext></fileext><cdnthumburl>304c0201000445304302010002040c5f4ae002033d390d02047111a3b4020458f5a39a0421777869645f6a65336179356e627a69697232323631385f313439323439333231300201000201000400</cdnthumburl><cdnthumbmd5>ac6507db287b37f5c760916f39e50abd</cdnthumbmd5><cdnthumblength>400409</cdnthumblength><cdnthumbwidth>750</cdnthumbwidth><cdnthumbheight>1206</cdnthumbheight><cdnthumbaeskey>AES_KEY_PLACEHOLDER</cdnthumbaeskey><aeskey>AES_KEY_PLACEHOLDER</aeskey><encryver>0</encryver></appattach>"
								+ "<extinfo></extinfo>"
								+ "<sourceusername>gh_7687a2929db1@app</sourceusername>"
								+ "<sourcedisplayname>今日头条lite</sourcedisplayname>"
								+ "<thumburl></thumburl>"
								+ "<md5></md5>"
								+ "<statextstr></statextstr>"
								+ "<weappinfo><username><![CDATA[gh_7687a2929db1@app]]></username><appid><![CDATA[APP_ID_PLACEHOLDER]]></appid><type>2</type><version>3</version><weappiconurl><![CDATA[http://mmbiz.qpic.cn/mmbiz_png/17Pia1DNfSy2D5WBvwxsXABo73FjPJpCA6B236vcsiawXiar87VN4ZDzpGShicoFE6DtXyxazTj29OEPAkrRqlnagA/0?wx_fmt=png]]></weappiconurl><pagepath><![CDATA[pages/index/index.html]]></pagepath><shareId><![CDATA[0_APP_ID_PLACEHOLDER_207571680_1492493209_0]]></shareId></weappinfo>"
								+ "</appmsg><fromusername>sample_user</fromusername>"
								+ "<scene>0</scene>"
								+ "<appinfo><version>1</version><appname></appname></appinfo>"
								+ "<commenturl></commenturl></msg>"));
	}

	/**
	 * Reads only the nickname attribute. Which element it is taken from, and how a missing
	 * attribute is handled, is left to XmlUtils.getAttributeValue.
	 */
	private static String getOfficialCardNickname(String xmlContent) {
		return XmlUtils.getAttributeValue(xmlContent, "nickname");
	}

	/**
	 * Returns the numeric type of the appmsg card, or null when the extracted text is not
	 * number-like. For example "5" gives 5 and an empty string gives null.
	 */
	private static Integer getMsgCardType(String xmlContent) {
		String str = XmlUtils.getValue(xmlContent, "appmsg", "type");
		// isNumber also accepts forms such as "5.0". For those, toInt cannot convert and falls
		// back to its default of 0, which has no label in the map and is shown as unknown.
		if (NumberUtils.isNumber(str)) {
			return NumberUtils.toInt(str);
		}

		return null;
	}

	/**
	 * The title is read from the appmsg context. A title elsewhere, such as inside weappinfo in
	 * the type 33 sample, is a different element.
	 */
	private static String getMsgCardTitle(String xmlContent) {
		return XmlUtils.getValue(xmlContent, "appmsg", "title");
	}
	
	/**
	 * The card's description lives in the element named des, not desc. The same name is used again
	 * in genLinkMsgStuff.
	 */
	private static String getMsgCardDesc(String xmlContent) {
		return XmlUtils.getValue(xmlContent, "appmsg", "des");
	}
	
	/**
	 * The app name is taken from the appinfo section, which sits beside appmsg inside msg, not
	 * within it.
	 */
	private static String getMsgCardAppname(String xmlContent) {
		return XmlUtils.getValue(xmlContent, "appinfo", "appname");
	}
	
	/**
	 * Unlike the substring helpers, this parses the text as XML, so malformed input makes read
	 * throw DocumentException instead of returning a partly filled result. The fields are read
	 * from the appmsg child of the root element, whatever the root's name.
	 */
	public static LinkMsgStuff genLinkMsgStuff(String xmlContent) throws DocumentException {
		LinkMsgStuff linkMsgStuff = new LinkMsgStuff();

		// external entities and DTDs are not loaded
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		// The string is wrapped in a StringReader so that dom4j parses the text itself rather than
		// treating it as a file path or URL.
		Document document = reader.read(new StringReader(xmlContent));

		// xml根节点元素
		Element node = document.getRootElement();
		// When this guard fails, the LinkMsgStuff is returned exactly as its constructor left it,
		// with no setter called.
		if(null !=node) {
			// If the root has no appmsg child, element returns null, and that null is passed to
			// each getElementValue call below.
			Element appMsgNode =  node.element("appmsg");
			// Four children are copied into the result: title, url, des (stored as desc) and
			// thumburl (stored as thumbUrl). Any other appmsg children, such as type, are ignored.
			linkMsgStuff.setTitle(XmlUtils.getElementValue(appMsgNode, "title"));
			linkMsgStuff.setUrl(XmlUtils.getElementValue(appMsgNode, "url"));
			linkMsgStuff.setDesc(XmlUtils.getElementValue(appMsgNode, "des"));
			linkMsgStuff.setThumbUrl(XmlUtils.getElementValue(appMsgNode, "thumburl"));
		}
		return linkMsgStuff;
	}
}
