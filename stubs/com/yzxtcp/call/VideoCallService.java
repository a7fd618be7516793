/*
 * Stand-in for the YZX cloud's video-call service, which no package registry serves: it only
 * keeps which call is up, for the calls that VideoConverseActivity makes.
 */
package com.yzxtcp.call;

public class VideoCallService {
    private static String activeCall;

    public static void dial(String phone) {
        activeCall = phone;
    }

    public static void hangUp() {
        activeCall = null;
    }

    /** The number of the call that is up, or null. */
    public static String activeCall() {
        return activeCall;
    }
}
