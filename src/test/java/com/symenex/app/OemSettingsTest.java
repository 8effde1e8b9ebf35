/*
 * Drives MainActivity's channel "com.symenex.app/medication_alarm" under Robolectric the way the
 * Dart side would, to check the phone-maker settings calls. Before each test a new activity is set
 * up, and its engine's messenger is the one the tests call through. Each call sends a method with
 * no arguments and reads back only the success value. The fake build manufacturer decides which
 * brand the activity reports, and the shadow package manager decides which settings screens
 * resolve, so each test arranges both before the calls that depend on them.
 */
package com.symenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.provider.Settings;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The phone makers' background settings, through MainActivity's channel as Dart calls it. */
@RunWith(RobolectricTestRunner.class)
public class OemSettingsTest {

    private Application app;

    private BinaryMessenger messenger;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        // The manufacturer is set before the activity is built; the expected answers show it comes
        // back lowercased, so "Xiaomi" gives "xiaomi".
        ShadowBuild.setManufacturer("Xiaomi");
        messenger = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    private Object call(String method) {
        // Only a success sets value, so an error or notImplemented reply gives null and fails the
        // assertion rather than throwing.
        return messenger.send("com.symenex.app/medication_alarm", method, null).value;
    }

    @Test
    public void brandAndItsGuideSteps() {
        assertEquals("xiaomi", call("oemBrand"));
        Object xiaomiSteps = call("oemGuideSteps");
        // The activity is already running, so a changed answer shows the brand is read at each
        // call and not fixed at launch.
        ShadowBuild.setManufacturer("Google");
        assertEquals("google", call("oemBrand"));
        assertNotEquals(xiaomiSteps, call("oemGuideSteps"));
    }

    @Test
    public void openCallsStartTheBrandScreenElseAppDetailsElseNothing() {
        // With checking on, starting an intent that resolves to nothing throws, so the open calls
        // can answer false instead of seeming to succeed.
        shadowOf(app).checkActivities(true);
        ComponentName autostart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autostart);
        assertEquals(Boolean.TRUE, call("openAutostartSettings"));
        assertEquals(autostart, shadowOf(app).getNextStartedActivity().getComponent());

        // Nothing resolves yet: neither the battery screen nor the app's details.
        assertEquals(Boolean.FALSE, call("openBatteryOptimizationSettings"));

        // The filter needs the action, the default category and the "package" scheme to match the
        // implicit details intent, whose data is "package:com.symenex.app".
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.AppDetails");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter details = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        details.addCategory(Intent.CATEGORY_DEFAULT);
        details.addDataScheme("package");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, details);
        // No brand screen is registered for this call, so it falls back to the app's details
        // screen.
        assertEquals(Boolean.TRUE, call("openBackgroundPopupSettings"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.symenex.app", started.getDataString());
    }

    @Test
    public void batteryOptimizationRequestAndExemption() {
        // Activity checking is off in this test, so the request intent is recorded even though
        // nothing resolves it.
        assertEquals(Boolean.TRUE, call("requestIgnoreBatteryOptimizations"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.getAction());
        assertEquals("package:com.symenex.app", started.getDataString());

        // The shadow power manager reports false until the package is marked as exempt.
        assertEquals(Boolean.FALSE, call("isIgnoringBatteryOptimizations"));
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.symenex.app", true);
        assertEquals(Boolean.TRUE, call("isIgnoringBatteryOptimizations"));
    }
}
