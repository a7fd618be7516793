/*
 * Stand-in for the YZX cloud SDK's sign-in callback (see com.yzxtcp.UCSManager).
 */
package com.yzxtcp.listener;

import com.yzxtcp.data.UcsReason;

public interface ILoginListener {
    void onLogin(UcsReason reason);
}
