package com.elvalio.itelmobiledialer.pushhelper;

import android.content.Context;
import android.os.Build;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Devices whose makers stop background apps unless the user allows it: per brand (upper case), the
 * dialog texts and the maker's settings screen; and the models that need the pop-up window permission.
 */
public class PushStaticData
{
    public static final List<String> popupRequestList = Arrays.asList("Redmi Note 4", "Redmi Note 5", "Mi A1");
    public static final Map<String, DeviceMessages> mapDeviceMessages = new HashMap<>();

    static
    {
        put("XIAOMI", "Autostart", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        put("OPPO", "Startup manager", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
        put("VIVO", "Background apps", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
        put("HUAWEI", "Protected apps", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
    }

    private static void put(String brand, String setting, String packageName, String activityName)
    {
        DeviceMessages m = new DeviceMessages();
        m.setDeviceHeader("Allow " + setting);
        m.setMessagebody("To receive calls and messages, allow %s in " + setting + ".");
        m.setAppTypeName(setting);
        m.setPackageName(packageName);
        m.setActvityName(activityName);
        mapDeviceMessages.put(brand, m);
    }

    /** True on a listed brand until the user has been sent to its settings screen once. */
    public static boolean shouldShowPushNotificationPopup(Context context)
    {
        return mapDeviceMessages.containsKey(Build.BRAND.toUpperCase())
                && context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getBoolean("key_is_first_run_protected", true);
    }
}
