// Stand-in for the host server's down-link event: the room only takes it and passes it on.
package com.smiletiger.wps;

public class DownLinkEvent {
}
