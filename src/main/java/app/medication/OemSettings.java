/*
 * Maps the device maker to a family key, and uses that key to pick the guide steps shown to the
 * user and the settings screens to open. Every opener goes through startFirst, which tries its
 * intents in order and stops at the first one that starts. Each opener except
 * requestIgnoreBatteryOptimizations ends its list with the app's own details page, so an unknown
 * maker or a missing maker screen still opens something. A maker outside the known families gets
 * the empty key, and with it the generic steps and screens.
 */
package app.medication;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Several phone makers stop background apps, and then alarms do not ring. These calls tell the Dart
 * UI the maker and open the screens where the user lets the app run in the background.
 */
public final class OemSettings {

    @NotNull
    public static final OemSettings INSTANCE = new OemSettings();

    private OemSettings() {
    }

    /**
     * Locale.ROOT keeps the lowercasing the same whatever the device language, so the result
     * matches brandFamily's lowercase keys.
     */
    @NotNull
    public final String oemBrand() {
        return Build.MANUFACTURER.toLowerCase(Locale.ROOT);
    }

    /** The makers whose screens this class knows, by the name of the family's system UI. */
    private final String brandFamily() {
        // Several brands share one family key. Any brand not listed yields the empty string, which
        // falls to the default branch of every switch below.
        switch (oemBrand()) {
            case "xiaomi":
                return "miui";
            case "huawei":
            case "honor":
                return "emui";
            case "oppo":
            case "realme":
            case "oneplus":
                return "coloros";
            case "vivo":
                return "vivo";
            default:
                return "";
        }
    }

    /**
     * Always three steps for the user to follow by hand, chosen by family key; the default list is
     * general advice for makers whose layout is not known. Arrays.asList gives a fixed-size list.
     */
    @NotNull
    public final List<String> oemGuideSteps() {
        switch (brandFamily()) {
            case "miui":
                return Arrays.asList("打开「安全中心」→「应用管理」→「权限」→「自启动管理」，允许本应用自启动", "在「设置」→「应用设置」→本应用→「省电策略」中选择「无限制」", "在本应用的「其他权限」中允许「后台弹出界面」和「锁屏显示」");
            case "emui":
                return Arrays.asList("打开「手机管家」→「应用启动管理」，关闭本应用的「自动管理」，并允许自启动、关联启动和后台活动", "在「设置」→「电池」→「更多电池设置」中关闭对本应用的休眠限制", "在本应用的权限中允许「后台弹窗」和「锁屏显示」");
            case "coloros":
                return Arrays.asList("在「设置」→「应用」→「自启动管理」中允许本应用自启动", "在「设置」→「电池」→本应用中选择「允许后台运行」", "在本应用的权限中允许「后台弹出界面」和「锁屏显示」");
            case "vivo":
                return Arrays.asList("打开「i管家」→「应用管理」→「权限管理」→「自启动」，允许本应用", "在「设置」→「电池」→「后台耗电管理」中允许本应用在后台高耗电运行", "在本应用的权限中允许「后台弹出界面」和「锁屏显示」");
            default:
                return Arrays.asList("如系统有「自启动」设置，请允许本应用自启动", "在「设置」→「电池」中把本应用的电池使用设为「不受限制」", "允许本应用在后台弹出界面和在锁屏上显示");
        }
    }

    /**
     * The system's page for this package. Every opener except requestIgnoreBatteryOptimizations
     * keeps it as the last candidate.
     */
    @NotNull
    private final Intent appDetailsIntent(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
    }

    /** Tries each screen in turn: a maker's screen may be missing or closed to other apps. */
    private final boolean startFirst(Context context, Intent... candidates) {
        // Returns true at the first intent the system accepts. It returns false only when every
        // candidate threw one of the two caught exceptions; any other exception reaches the
        // caller.
        for (Intent intent : candidates) {
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException | SecurityException e) {
                Log.w("medication_alarm", "cannot open " + intent + ": " + e);
            }
        }
        return false;
    }

    /**
     * An explicit component, so the call reaches that activity, or fails with
     * ActivityNotFoundException when the package or class is absent.
     */
    private final Intent componentIntent(String packageName, String className) {
        return new Intent().setComponent(new ComponentName(packageName, className));
    }

    public final boolean openAutostartSettings(@NotNull Context context) {
        switch (brandFamily()) {
            case "miui":
                return startFirst(context, componentIntent("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"), appDetailsIntent(context));
            case "emui":
                // This family has two system-manager packages, so both are tried before the
                // details page.
                return startFirst(context, componentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"), componentIntent("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"), appDetailsIntent(context));
            case "coloros":
                return startFirst(context, componentIntent("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"), appDetailsIntent(context));
            case "vivo":
                return startFirst(context, componentIntent("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"), appDetailsIntent(context));
            default:
                return startFirst(context, appDetailsIntent(context));
        }
    }

    public final boolean openBackgroundPopupSettings(@NotNull Context context) {
        // Only this family has its own permission-editor action, which takes the package name as
        // an extra; every other family goes straight to the details page.
        if (brandFamily().equals("miui")) {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.putExtra("extra_pkgname", context.getPackageName());
            return startFirst(context, intent, appDetailsIntent(context));
        }
        return startFirst(context, appDetailsIntent(context));
    }

    public final boolean openBatteryOptimizationSettings(@NotNull Context context) {
        // Opens the system list of battery-optimization exemptions, falling back to the app's
        // details page.
        return startFirst(context, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), appDetailsIntent(context));
    }

    public final boolean requestIgnoreBatteryOptimizations(@NotNull Context context) {
        // Asks for this package's exemption through the system dialog directly, with no fallback,
        // so false means that screen could not be shown.
        return startFirst(context, new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.getPackageName())));
    }

    public final boolean isIgnoringBatteryOptimizations(@NotNull Context context) {
        // True when the system already exempts this package from battery optimization.
        return context.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public final boolean openAppDetails(@NotNull Context context) {
        return startFirst(context, appDetailsIntent(context));
    }
}
