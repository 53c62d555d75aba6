/*
 * Event handed to conference listeners, carrying the firing source and the user who joined or
 * left.
 */
package com.smiletiger.wpsapi;

import com.smiletiger.wpcommon.UserInfo;

import java.util.EventObject;

public class ConferenceEvent extends EventObject {
    private UserInfo user;

    public ConferenceEvent(Object source, UserInfo user) {
        super(source);
        this.user = user;
    }

    public UserInfo getUserInfo() {
        return user;
    }
}
