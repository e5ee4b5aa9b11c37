package com.velleno.eagle.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velleno.eagle.MyApplication;

import java.util.Arrays;
import java.util.List;

/** A phone maker's auto-start or protected-app settings screen, which push needs the app to be allowed in. */
public class IntentUtils {
    public static final List<IntentUtils> IntentLists = Arrays.asList(
            new IntentUtils("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            new IntentUtils("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            new IntentUtils("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new IntentUtils("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            new IntentUtils("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));

    private final Intent intent;

    public IntentUtils(String packageName, String className) {
        intent = new Intent().setComponent(new ComponentName(packageName, className));
    }

    /** Whether this phone has the screen. */
    public boolean isIntentAvailable() {
        return !MyApplication.app.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /** Opens the screen; the activity hears of its return as request code 0x1111. */
    public void setPermission(Activity activity) {
        activity.startActivityForResult(intent, 0x1111);
    }
}
