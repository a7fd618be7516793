/*
 * Stand-in for the YZX cloud SDK's sign-in service, which no package registry serves: only the
 * members that the app calls. It signs in any non-empty token and refuses an empty one.
 */
package com.yzxtcp;

import com.yzxtcp.data.UcsReason;
import com.yzxtcp.listener.ILoginListener;

public class UCSManager {
    public static void connect(String token, ILoginListener listener) {
        if (token != null && !token.isEmpty()) {
            listener.onLogin(new UcsReason(UcsReason.CONNECT_OK, "connected"));
        } else {
            listener.onLogin(new UcsReason(UcsReason.TOKEN_REFUSED, "token refused"));
        }
    }

    /** Nothing stays open here, so there is nothing to close. */
    public static void disconnect() {
    }
}
