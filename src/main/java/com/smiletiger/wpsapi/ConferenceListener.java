/*
 * Callbacks a room makes when a user joins or leaves.
 */
package com.smiletiger.wpsapi;

import java.util.EventListener;

public interface ConferenceListener extends EventListener {
    void userJoined(ConferenceEvent e);

    void userLeft(ConferenceEvent e);
}
