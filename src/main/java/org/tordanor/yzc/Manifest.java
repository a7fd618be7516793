/*
 * Constants naming custom permission strings, nested in a permission class so callers reference
 * them as Manifest.permission.NAME.
 */
package org.tordanor.yzc;

public final class Manifest {

    public static final class permission {
        public static final String TOPPUSH_RECEIVE =
                "org.tordanor.yzc.permission.TOPPUSH_RECEIVE";
        public static final String MIPUSH_RECEIVE =
                "org.tordanor.yzc.permission.MIPUSH_RECEIVE";
        public static final String MESSAGE =
                "org.tordanor.yzc.push.permission.MESSAGE";

        /**
         * Unlike the other three values, this one does not start with the org.tordanor.yzc prefix.
         */
        public static final String yzc =
                "getui.permission.GetuiService.org.kcsm.yzc";
    }
}
