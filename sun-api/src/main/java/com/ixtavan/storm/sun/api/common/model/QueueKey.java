package com.ixtavan.storm.sun.api.common.model;

import com.ixtavan.storm.sun.api.common.behavior.Validatable;
import com.ixtavan.storm.sun.api.common.efficient.QueueKeyPriority;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * A queue key parsed back into type, entity and role (see QueueKeyGenerator). Only chatroom keys
 * carry a role, split off at the last "_", so friend usernames may contain "_".
 */
@Getter
@ToString
public class QueueKey implements Validatable {

    private static final List<String> TYPES = Arrays.asList(QueueKeyGenerator.TYPE_CHATROOM,
            QueueKeyGenerator.TYPE_FRIEND, QueueKeyGenerator.TYPE_LOGIC_ID, QueueKeyGenerator.TYPE_X_ROBOT);

    private final String origin;
    private String type;
    private String entity;
    private String role;
    @Setter
    private Integer priority = QueueKeyPriority.NORMAL.getLevel();

    public QueueKey(String queueKey) {
        this.origin = queueKey;
        int typeEnd = queueKey == null ? -1 : queueKey.indexOf(QueueKeyGenerator.SEPARATOR);
        if (typeEnd <= 0) {
            return;
        }
        this.type = queueKey.substring(0, typeEnd);
        this.entity = queueKey.substring(typeEnd + 1);
        int roleStart = entity.lastIndexOf(QueueKeyGenerator.SEPARATOR);
        if (isTypeChatroom() && roleStart > 0) {
            this.role = entity.substring(roleStart + 1);
            this.entity = entity.substring(0, roleStart);
        }
    }

    public static String extractEntity(String queueKey) {
        return new QueueKey(queueKey).getEntity();
    }

    public boolean isTypeChatroom() {
        return QueueKeyGenerator.TYPE_CHATROOM.equals(type);
    }

    /**
     * Known type and a non-blank entity; a chatroom key also needs role "m" or "s".
     */
    @Override
    public boolean isValid() {
        return TYPES.contains(type) && StringUtils.isNotBlank(entity)
                && (!isTypeChatroom() || QueueKeyGenerator.SET_QUEUE_KEY_ROLE.contains(role));
    }
}
