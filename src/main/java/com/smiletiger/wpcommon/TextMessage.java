/*
 * Carries one chat line: the sender's name, the text and a version number. The version stays 0
 * until whoever stores the message sets it; the room numbers messages from 1.
 */
package com.smiletiger.wpcommon;

public class TextMessage {
    private String userName;
    private String message;
    private int version;

    public TextMessage(String userName, String message) {
        this.userName = userName;
        this.message = message;
    }

    public String getUserName() {
        return userName;
    }

    public String getMessage() {
        return message;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
