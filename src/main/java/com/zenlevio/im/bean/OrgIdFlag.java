package com.zenlevio.im.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * Version flag of one org (and its room), kept in the org_id_flag table keyed by the org id.
 */
@Table(name = "org_id_flag")
public class OrgIdFlag {

    @Column(name = "id", isId = true, autoGen = false)
    private int id;

    /** Same value as id: DBCoreData updates rows through the orgId column. */
    @Column(name = "orgId")
    private int orgId;

    @Column(name = "roomId")
    private String roomId;

    @Column(name = "flag")
    private int flag;

    @Column(name = "membVersion")
    private int membVersion;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
        this.orgId = id;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
