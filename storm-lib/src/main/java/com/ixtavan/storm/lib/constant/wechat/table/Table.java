/*
 * Names of database tables for messages, contacts, chatrooms, user info, images, voice, video,
 * labels, packages, conversations and downloads, each kept with its exact casing. Column names for
 * some of them are in TVoiceInfo, TVideoInfo2, TContactLabel and TFmessageMsginfo.
 */
package com.ixtavan.storm.lib.constant.wechat.table;

/**
 * Casing differs per table: AppInfo, ImgInfo, Stranger, VideoHash and ContactLabel start
 * uppercase, while message, contact and rcontact are lowercase, so no single case rule fits them.
 */
public class Table {

    //message
    public static final String MESSAGE = "message";

    //contact
    public static final String CONTACT = "contact";

    //AppInfo
    public static final String APPINFO = "AppInfo";

    //ImgInfo
    public static final String IMGINFO = "ImgInfo";

    //iMGINFO2
    public static final String IMGINFO2 = "ImgInfo2";

    //chatroom
    public static final String CHATROOM = "chatroom";

    //stranger
    public static final String STRANGER = "Stranger";

    //rcontact
    public static final String RCONTACT = "rcontact";

    //userinfo
    public static final String USERINFO = "userinfo";

    //userinfo2
    public static final String USERINFO2 = "userinfo2";

    //qmessage
    public static final String QMESSAGE = "qmessage";

    //tmessage
    public static final String TMESSAGE = "tmessage";

    //role_info
    public static final String ROLE_INFO = "role_info";

    /**
     * voiceinfo is the table whose columns TVoiceInfo names.
     */
    public static final String VOICEINFO = "voiceinfo";

    //videoinfo
    public static final String VIDEOINFO = "videoinfo";

    //videoinfo2
    public static final String VIDEOINFO2 = "videoinfo2";

    //videohash
    public static final String VIDEOHASH = "VideoHash";

    //contactlabel
    public static final String CONTACT_LABEL = "ContactLabel";

    //contact_ext
    public static final String CONTACT_EXT = "contact_ext";

    //packageinfo
    public static final String PACKAGEINFO = "packageinfo";

    //packageinfo2
    public static final String PACKAGEINFO2 = "packageinfo2";

    //conversation
    public static final String CONVERSATION = "conversation";

    //UserCardInfo
    public static final String USER_CARD_INFO = "UserCardInfo";

    //rconversation
    public static final String RCONVERSATION = "rconversation";

    //FileDownloadInfo
    public static final String FILE_DOWNLOAD_INFO = "FileDownloadInfo";

    //fmessage_msginfo
    public static final String FMESSAGE_MESSAGEINFO = "fmessage_msginfo";

}
