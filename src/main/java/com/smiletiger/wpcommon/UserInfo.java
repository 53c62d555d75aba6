/*
 * Describes one user: a fixed key and display name, a short temporary id, the last poll time and
 * two feature flags. The tmp id and poll time stay 0 until the room sets them.
 */
package com.smiletiger.wpcommon;

public class UserInfo {
    private String key;
    private String username;
    private short tmpID;
    private long lastPollingTime;
    public boolean appSharingEnabled = false;
    public boolean audioEnabled = false;

    public UserInfo(String key, String username) {
        this.key = key;
        this.username = username;
    }

    public String getKey() {
        return key;
    }

    public String getUsername() {
        return username;
    }

    public short getTmpID() {
        return tmpID;
    }

    public void setTmpID(short tmpID) {
        this.tmpID = tmpID;
    }

    public long getLastPollingTime() {
        return lastPollingTime;
    }

    public void setLastPollingTime(long time) {
        lastPollingTime = time;
    }
}
