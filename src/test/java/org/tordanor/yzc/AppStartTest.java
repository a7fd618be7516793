/*
 * Robolectric tests that the app starts as its launcher starts it and that its manifest declares
 * every permission the app's own Manifest.permission class names. The first test starts
 * MainActivity through CordovaHarness, then checks the application class and the two plugins
 * Cordova built. The second test compares the installed package's declared permissions with that
 * class's fields.
 */
package org.tordanor.yzc;

import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.dalbemex.ble.CallBlePlugin;

import org.apache.cordova.yunzhixun.YunZhiXun;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsMainActivityWithBothPlugins() {
        MainActivity activity = CordovaHarness.startApp();

        assertTrue(activity.getApplication() instanceof myApplication);
        assertTrue(CordovaHarness.plugin(activity, "YunZhiXun") instanceof YunZhiXun);
        assertTrue(CordovaHarness.plugin(activity, "CallBlePlugin") instanceof CallBlePlugin);
    }

    @Test
    public void declaresEachManifestPermission() throws Exception {
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("org.tordanor.yzc", PackageManager.GET_PERMISSIONS);
        Set<String> declared = new HashSet<>();
        for (PermissionInfo permission : info.permissions) {
            declared.add(permission.name);
        }
        // Each public field holds a permission name as a static String, so get(null) reads it
        // without an instance. The field name is the failure message, naming any permission left
        // out.
        for (Field field : Manifest.permission.class.getFields()) {
            assertTrue(field.getName(), declared.contains((String) field.get(null)));
        }
    }
}
