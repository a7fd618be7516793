/*
 * Stand-in for the YZX cloud SDK's logger (see com.yzxtcp.UCSManager).
 */
package com.yzxtcp.tools;

import android.util.Log;

public class CustomLog {
    public static void v(String msg) {
        Log.v("YZX", msg);
    }
}
