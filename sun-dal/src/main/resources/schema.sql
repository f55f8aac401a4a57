-- Tables of the sun back end (MariaDB). Table = PO name in snake_case without "Po";
-- columns = PO properties in snake_case (mapUnderscoreToCamelCase).

CREATE TABLE IF NOT EXISTS storm_sun_device (
    id                 INT          NOT NULL AUTO_INCREMENT,
    logic_id           INT          NOT NULL,
    wechat_username    VARCHAR(64)  NOT NULL,
    wechat_alias       VARCHAR(64)  NULL,
    nickname           VARCHAR(255) NULL,
    machine_is_virtual TINYINT      NULL,
    machine_info       VARCHAR(128) NULL,
    specialized        TINYINT      NULL,
    cluster            INT          NULL,
    device_id          INT          NULL,
    qr_code            VARCHAR(1024) NULL,
    ip                 VARCHAR(64)  NULL,
    public_ipv4        VARCHAR(64)  NULL,
    version            VARCHAR(64)  NULL,
    status             TINYINT      NULL,
    note               VARCHAR(512) NULL,
    create_time        DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time        DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_logic_id (logic_id),
    UNIQUE KEY uk_wechat_username (wechat_username),
    KEY idx_status_specialized (status, specialized)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- machineIsVirtual of StormSunAllocationPo is read from storm_sun_device by a join.
CREATE TABLE IF NOT EXISTS storm_sun_allocation (
    id          INT          NOT NULL AUTO_INCREMENT,
    logic_id    INT          NOT NULL,
    queue_key   VARCHAR(255) NOT NULL,
    status      TINYINT      NULL,
    create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_logic_queue (logic_id, queue_key),
    KEY idx_queue_status (queue_key, status),
    KEY idx_status_ctime (status, create_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- id is the record's own id (insertBatchIgnore drops repeats).
CREATE TABLE IF NOT EXISTS prism_record (
    id                    BIGINT        NOT NULL,
    type                  INT           NULL,
    logic_id              INT           NULL,
    chatroom              VARCHAR(128)  NULL,
    from_username         VARCHAR(1024) NULL,
    from_nickname         VARCHAR(255)  NULL,
    to_usernames          TEXT          NULL,
    we_chat_msg_type      INT           NULL,
    by_qr_code            INT           NULL,
    by_owner              INT           NULL,
    content               MEDIUMTEXT    NULL,
    md5                   VARCHAR(64)   NULL,
    package_id            BIGINT        NULL,
    whatever              TEXT          NULL,
    is_sent               TINYINT(1)    NULL,
    to_user_type          TINYINT       NULL,
    is_reporter_mentioned TINYINT(1)    NULL,
    is_robot_mentioned    TINYINT(1)    NULL,
    ext_content           VARCHAR(1024) NULL,
    reporter              TINYINT       NULL,
    is_from_robot         TINYINT       NULL,
    raw_content           MEDIUMTEXT    NULL,
    create_time           DATETIME      NULL,
    PRIMARY KEY (id),
    KEY idx_logic_type_time (logic_id, type, create_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_anti (
    id          BIGINT       NOT NULL AUTO_INCREMENT,
    logic_id    INT          NOT NULL,
    chatroom    VARCHAR(128) NOT NULL,
    md5         VARCHAR(64)  NOT NULL,
    touch_type  INT          NULL,
    create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_logic_chatroom_md5 (logic_id, chatroom, md5)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_banned_record (
    id                       INT           NOT NULL AUTO_INCREMENT,
    logic_id                 INT           NULL,
    status                   TINYINT       NULL,
    banned_time              DATETIME      NULL,
    unlock_time              DATETIME      NULL,
    remark                   VARCHAR(1024) NULL,
    affectted_allocation_ids TEXT          NULL,
    create_time              DATETIME      NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time              DATETIME      NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_logic_status (logic_id, status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- cluster -1: global
CREATE TABLE IF NOT EXISTS storm_sun_block_user (
    id          INT         NOT NULL AUTO_INCREMENT,
    cluster     INT         NOT NULL,
    username    VARCHAR(64) NOT NULL,
    create_time DATETIME    NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME    NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_cluster_username (cluster, username),
    KEY idx_username (username)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- StormSunChatroomPo, basic part
CREATE TABLE IF NOT EXISTS storm_sun_chatroom (
    id           BIGINT       NOT NULL AUTO_INCREMENT,
    chatroom     VARCHAR(128) NOT NULL,
    nickname     VARCHAR(255) NULL,
    room_owner   VARCHAR(64)  NULL,
    member_count INT          NULL,
    create_time  DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time  DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_chatroom (chatroom)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- StormSunChatroomPo, extended part
CREATE TABLE IF NOT EXISTS storm_sun_chatroom_ext (
    chatroom    VARCHAR(128) NOT NULL,
    member_list MEDIUMTEXT   NULL,
    notice      TEXT         NULL,
    PRIMARY KEY (chatroom)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_chatroom_modification (
    id                   BIGINT       NOT NULL AUTO_INCREMENT,
    chatroom             VARCHAR(128) NOT NULL,
    now_nickname         VARCHAR(255) NULL,
    old_nickname         VARCHAR(255) NULL,
    nickname_op_username VARCHAR(64)  NULL,
    nickname_op_nickname VARCHAR(255) NULL,
    create_time          DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time          DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_chatroom (chatroom)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_chatroom_pool (
    id          INT          NOT NULL AUTO_INCREMENT,
    logic_id    INT          NULL,
    chatroom    VARCHAR(128) NOT NULL,
    status      TINYINT      NULL,
    create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_chatroom (chatroom),
    KEY idx_status_logic_time (status, logic_id, create_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_chatroom_user_relation (
    id          BIGINT   NOT NULL AUTO_INCREMENT,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- click_id is given by the caller (max + 1)
CREATE TABLE IF NOT EXISTS storm_sun_clickgod_device (
    click_id    INT      NOT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (click_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_clickgod_pic_info (
    id          INT      NOT NULL AUTO_INCREMENT,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_device_conf (
    id          INT      NOT NULL AUTO_INCREMENT,
    logic_id    INT      NOT NULL,
    conf_json   TEXT     NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_logic_id (logic_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_device_specialized_conf (
    id          INT      NOT NULL AUTO_INCREMENT,
    specialized TINYINT  NOT NULL,
    conf_json   TEXT     NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_specialized (specialized)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- queryDeviceConf reads one row per role (1-4) and updateDeviceSpecializedConf only updates it
INSERT IGNORE INTO storm_sun_device_specialized_conf (specialized, conf_json) VALUES (1, '{}'), (2, '{}'), (3, '{}'), (4, '{}');

CREATE TABLE IF NOT EXISTS storm_sun_device_we_chat_info (
    id          INT          NOT NULL AUTO_INCREMENT,
    logic_id    INT          NOT NULL,
    nickname    VARCHAR(255) NULL,
    phone       VARCHAR(32)  NULL,
    email       VARCHAR(128) NULL,
    whats_up    VARCHAR(512) NULL,
    region      VARCHAR(128) NULL,
    create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_logic_id (logic_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_entity_priority (
    id          INT          NOT NULL AUTO_INCREMENT,
    entity      VARCHAR(128) NOT NULL,
    priority    INT          NULL,
    create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_entity (entity)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- unit = am_account.id
CREATE TABLE IF NOT EXISTS storm_sun_entity_unit (
    id          INT          NOT NULL AUTO_INCREMENT,
    entity      VARCHAR(128) NOT NULL,
    unit        INT          NULL,
    create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_entity (entity),
    KEY idx_unit (unit)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_exclusive (
    id          INT      NOT NULL AUTO_INCREMENT,
    logic_id    INT      NULL,
    unit        INT      NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_unit (unit)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_friend (
    id          BIGINT      NOT NULL AUTO_INCREMENT,
    username    VARCHAR(64) NOT NULL,
    create_time DATETIME    NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME    NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_username (username)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- count of StormSunFriendRelationPo is an aggregate, not a column
CREATE TABLE IF NOT EXISTS storm_sun_friend_relation (
    id            BIGINT      NOT NULL AUTO_INCREMENT,
    from_username VARCHAR(64) NOT NULL,
    to_username   VARCHAR(64) NOT NULL,
    create_time   DATETIME    NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time   DATETIME    NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_from_to (from_username, to_username),
    KEY idx_to (to_username)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_friend_request (
    id                  BIGINT        NOT NULL AUTO_INCREMENT,
    logic_id            INT           NULL,
    from_username       VARCHAR(64)   NULL,
    from_nickname       VARCHAR(255)  NULL,
    content             VARCHAR(1024) NULL,
    ticket              VARCHAR(512)  NULL,
    scene               INT           NULL,
    request_create_time DATETIME      NULL,
    create_time         DATETIME      NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time         DATETIME      NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_logic_from_time (logic_id, from_username, request_create_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_heartbeat (
    id          INT      NOT NULL AUTO_INCREMENT,
    logic_id    INT      NOT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_logic_id (logic_id),
    KEY idx_update_time (update_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_hive_app_conf_info (
    id          INT      NOT NULL AUTO_INCREMENT,
    click_id    INT      NOT NULL,
    app_type    INT      NOT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_click_app (click_id, app_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_hive_device_info (
    id          INT      NOT NULL AUTO_INCREMENT,
    click_id    INT      NOT NULL,
    status      INT      NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_click_id (click_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_hive_operation_info (
    id           INT      NOT NULL AUTO_INCREMENT,
    operation_id BIGINT   NULL,
    click_id     INT      NULL,
    is_reboot    TINYINT  NULL,
    status       TINYINT  NULL,
    create_time  DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time  DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_operation_id (operation_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_hive_path_conf (
    id          INT      NOT NULL AUTO_INCREMENT,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_join_record (
    id             INT      NOT NULL AUTO_INCREMENT,
    logic_id       INT      NOT NULL,
    count          INT      NULL,
    last_join_time DATETIME NULL,
    create_time    DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time    DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_logic_id (logic_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_live_history (
    id          INT      NOT NULL AUTO_INCREMENT,
    live_id     BIGINT   NOT NULL,
    chatrooms   TEXT     NULL,
    begin_time  DATETIME NULL,
    end_time    DATETIME NULL,
    status      TINYINT  NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_live_id (live_id),
    KEY idx_begin_time (begin_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_load_optimize_history (
    id            INT          NOT NULL AUTO_INCREMENT,
    chatroom      VARCHAR(128) NOT NULL,
    status        TINYINT      NULL,
    optimize_time DATETIME     NULL,
    create_time   DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time   DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_chatroom (chatroom)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_manage_sync (
    id          INT          NOT NULL AUTO_INCREMENT,
    entity      VARCHAR(128) NOT NULL,
    sync        TINYINT      NULL,
    create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_entity (entity)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_optimistic_lock (
    id          INT      NOT NULL AUTO_INCREMENT,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_robot_behavior (
    id          BIGINT   NOT NULL AUTO_INCREMENT,
    logic_id    INT      NULL,
    type        INT      NULL,
    content     TEXT     NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_time_logic_type (create_time, logic_id, type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- id is the task's own id
CREATE TABLE IF NOT EXISTS storm_sun_robot_task (
    id          BIGINT       NOT NULL,
    queue_key   VARCHAR(255) NULL,
    logic_id    INT          NULL,
    type        INT          NULL,
    chatroom    VARCHAR(128) NULL,
    status      TINYINT      NULL,
    package_id  BIGINT       NULL,
    content     MEDIUMTEXT   NULL,
    create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_task_callback (
    id          BIGINT       NOT NULL AUTO_INCREMENT,
    `key`       VARCHAR(255) NULL,
    type        INT          NULL,
    status      TINYINT      NULL,
    class_name  VARCHAR(255) NULL,
    method_name VARCHAR(128) NULL,
    param       TEXT         NULL,
    create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_key_type_status (`key`, type, status),
    KEY idx_status (status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_we_chat_chatroom (
    id              BIGINT       NOT NULL AUTO_INCREMENT,
    wechat_chatroom VARCHAR(128) NOT NULL,
    nickname        VARCHAR(255) NULL,
    raw_content     MEDIUMTEXT   NULL,
    is_del          TINYINT(1)   NOT NULL DEFAULT 0,
    create_time     DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time     DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_wechat_chatroom (wechat_chatroom),
    KEY idx_update_time (update_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_we_chat_friend_chatroom_rel (
    id              BIGINT       NOT NULL AUTO_INCREMENT,
    chatroom        VARCHAR(128) NOT NULL,
    wechat_username VARCHAR(64)  NOT NULL,
    raw_content     TEXT         NULL,
    create_time     DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time     DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_chatroom_username (chatroom, wechat_username)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_we_chat_friend (
    id              BIGINT       NOT NULL AUTO_INCREMENT,
    wechat_username VARCHAR(64)  NOT NULL,
    alias           VARCHAR(64)  NULL,
    nickname        VARCHAR(255) NULL,
    softbank_name   VARCHAR(255) NULL,
    raw_content     TEXT         NULL,
    create_time     DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time     DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_wechat_username (wechat_username)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS storm_sun_we_chat_qr_code_chatroom_rel (
    id              BIGINT       NOT NULL AUTO_INCREMENT,
    chatroom        VARCHAR(128) NOT NULL,
    wechat_username VARCHAR(64)  NOT NULL,
    raw_content     TEXT         NULL,
    create_time     DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time     DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_chatroom_username (chatroom, wechat_username)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS am_account (
    id                     INT          NOT NULL AUTO_INCREMENT,
    account                VARCHAR(128) NULL,
    master_robot_nick_name VARCHAR(255) NULL,
    slave_robot_nick_name  VARCHAR(255) NULL,
    create_time            DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time            DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- account <-> chatroom (AmChatroomPoMapper; the program links them through storm_sun_entity_unit)
CREATE TABLE IF NOT EXISTS am_chatroom (
    chatroom_id INT          NOT NULL AUTO_INCREMENT,
    account_id  INT          NULL,
    chatroom    VARCHAR(128) NULL,
    create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (chatroom_id),
    KEY idx_account (account_id),
    KEY idx_chatroom (chatroom)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
