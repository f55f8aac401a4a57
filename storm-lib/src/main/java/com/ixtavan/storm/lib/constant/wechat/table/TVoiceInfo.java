/*
 * Column names for the voiceinfo table in capitalized form such as FileName and MsgId, covering
 * file, user, message ids, offset and sizes, status, times, length and message source, flag and
 * sequence.
 */
package com.ixtavan.storm.lib.constant.wechat.table;

public class TVoiceInfo {

    public static final String FILE_NAME = "FileName";
    public static final String USER = "User";
    public static final String MSG_ID = "MsgId";
    public static final String NETOFFSET = "NetOffset";
    public static final String FILENOWSIZE = "FileNowSize";
    public static final String TOTALLEN = "TotalLen";
    /**
     * EVoiceInfo holds status codes 3 for sending and 99 for sent.
     */
    public static final String STATUS = "Status";
    public static final String CREATETIME = "CreateTime";
    public static final String LASTMODIFYTIME = "LastModifyTime";
    public static final String CLIENTID = "ClientId";
    public static final String VOICELENGTH = "VoiceLength";
    public static final String MSG_LOCALID = "MsgLocalId";
    public static final String HUMAN = "Human";
    /**
     * reserved1 and reserved2 are the only names in this class that start lowercase.
     */
    public static final String RESERVED1 = "reserved1";
    public static final String RESERVED2 = "reserved2";
    public static final String MSGSOURCE = "MsgSource";
    public static final String MSGFLAG = "MsgFlag";
    public static final String MSGSEQ = "MsgSeq";

}
