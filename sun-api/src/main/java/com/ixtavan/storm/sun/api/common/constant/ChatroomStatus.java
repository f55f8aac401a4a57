package com.ixtavan.storm.sun.api.common.constant;

import java.io.Serializable;

import lombok.Data;

/**
 * 司令部内各种群的逻辑存活状态
 *
 */
@Data
public class ChatroomStatus implements Serializable {
    private static final long serialVersionUID = -2363669712048635758L;

    /**
     * 0, 二进制为00000, 没有 master 也没有 slave
     */
    public static final int NONE = 0;

    /**
     * 1, 二进制为00001, 没有 master, 有 slave
     */
    public static final int NONE_MASTER = 1;

    /**
     * 2, 二进制为00010, 有 master, 没有 slave
     */
    public static final int NONE_SLAVE = 2;

    /**
     * 3, 二进制为00011, 有 master 也有 slave
     */
    public static final int OK = 3;

    /**
     * 对应bit位为1,说明有相应身份的群.
     * 目前只用了00001, 00010, 00011, 其它的可以作为日后备用
     *
     */
    private int status = NONE;

    private Integer masterLogicId;
    private Integer slaveLogicId;

    /**
     * Set when the master or slave runs on a virtual machine, which sends no reports.
     */
    private boolean masterNotReport;
    private boolean slaveNotReport;

    /**
     * default 不存在, 置0
     */
    public ChatroomStatus() {

    }

    /**
     * Raw bits are stored as given. Bits above the low two are kept but ignored by every check.
     */
    public ChatroomStatus(int bitStatus) {
        this.status = bitStatus;
    }

    /**
     * The master bit is value 2, the same value as NONE_SLAVE. ORing keeps any slave bit, so 1
     * becomes 3.
     */
    public void setExistMaster() {
        this.status |= NONE_SLAVE;
    }

    /**
     * The slave bit is value 1 (NONE_MASTER). Setting it again changes nothing.
     */
    public void setExistSlave() {
        this.status |= NONE_MASTER;
    }

    /**
     * Tests only the master bit, so the result does not depend on the slave bit.
     */
    public boolean existMaster() {
        return (this.status & NONE_SLAVE) != 0;
    }

    public boolean existSlave() {
        return (this.status & NONE_MASTER) != 0;
    }

    public boolean notExistMaster() {
        return ! existMaster();
    }

    public boolean notExistSlave() {
        return ! existSlave();
    }

    public boolean isOk() {
        return existMaster() && existSlave();
    }

    public boolean notExistMasterAndSlave() {
        return !existMasterOrSlave();
    }

    public void setMasterNotReport() {
        this.masterNotReport = true;
    }

    public void setSlaveNotReport() {
        this.slaveNotReport = true;
    }

    public boolean existMasterOrSlave() {
        return existMaster() || existSlave();
    }
}
