/*
 * Stand-in for the YZX cloud SDK's sign-in outcome (see com.yzxtcp.UCSManager).
 */
package com.yzxtcp.data;

public class UcsReason {
    public static final int CONNECT_OK = 300107;
    public static final int TOKEN_REFUSED = 300101;

    private final int reason;
    private final String msg;

    public UcsReason(int reason, String msg) {
        this.reason = reason;
        this.msg = msg;
    }

    public int getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "UcsReason{reason=" + reason + ", msg=" + msg + "}";
    }
}
