// Stand-in for the host server's conference: the room only holds it and passes it on.
package com.smiletiger.wps;

public class Conference {
}
