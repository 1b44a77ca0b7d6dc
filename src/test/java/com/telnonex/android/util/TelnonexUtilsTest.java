/*
 * Runs TelnonexUtils under Robolectric against a simulated device whose SIM, network, permissions,
 * storage, alarms and activity launches are set through shadows. setUp gives each test a fresh
 * Activity set as UnityPlayer.currentActivity, grants the phone-state and network-state
 * permissions, and sets SIM operator 46001. Each test then changes one part of that state and
 * checks what the utility returns. The permission flow is followed through the tip dialog, the
 * request the fragment starts and a result fed back to it, with the answers sent to the game read
 * back from the "Unity" log tag. Exit calls are caught by a security manager that refuses them,
 * and the private country lookup is reached by reflection.
 */
package com.telnonex.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TelnonexUtilsTest {
    /**
     * These are short names for the two permissions setUp grants; tests deny one of them to reach
     * the fallback answers.
     */
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private static final String NETWORK = Manifest.permission.ACCESS_NETWORK_STATE;

    private Application app;
    private Activity activity;
    private TelephonyManager telephony;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The field is static, so it is reset here to make any code reading
        // UnityPlayer.currentActivity see this test's Activity and not one left over from an
        // earlier test.
        UnityPlayer.currentActivity = activity;
        // Both permissions start granted. networkTypeNeedsBothPermissions shows that denying only
        // the phone one is enough to get "NULL".
        shadowOf(app).grantPermissions(PHONE, NETWORK);
        telephony = app.getSystemService(TelephonyManager.class);
        // 46001 is the baseline operator that carrierOfTheSimOperator and operatorCodeOfTheSim
        // rely on.
        shadowOf(telephony).setSimOperator("46001");
        connectivity = app.getSystemService(ConnectivityManager.class);
        // FileProvider keeps the roots it found for an authority; each test has a new files dir.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    // Carrier and SIM operator.

    @Test
    public void carrierOfTheSimOperator() {
        assertEquals("中国联通", TelnonexUtils.getCarrier(activity));
    }

    @Test
    public void carrierGroupsAndUnknownCode() {
        // Each pair is an operator code and the carrier name expected for it. Several codes map to
        // the same name, and an unlisted code such as 46099 gives "NULL". The code is passed as
        // the assertion message so that a failure names its case.
        String[][] cases = {{"46007", "中国移动"}, {"46009", "中国联通"}, {"46011", "中国电信"}, {"46099", "NULL"}};
        for (String[] c : cases) {
            shadowOf(telephony).setSimOperator(c[0]);
            assertEquals(c[0], c[1], TelnonexUtils.getCarrier(activity));
        }
    }

    @Test
    public void operatorCodeOfTheSim() {
        assertEquals("46001", TelnonexUtils.getNetworkOperatorName(activity));
    }

    @Test
    public void noSimOrNoPermission() {
        // An empty operator makes getNetworkOperatorName give "unknown". A denied phone permission
        // makes getCarrier give "NULL" even with a valid operator, and checkHasPermission reports
        // the denial.
        shadowOf(telephony).setSimOperator("");
        assertEquals("unknown", TelnonexUtils.getNetworkOperatorName(activity));
        shadowOf(telephony).setSimOperator("46001");
        shadowOf(app).denyPermissions(PHONE);
        assertEquals("NULL", TelnonexUtils.getCarrier(activity));
        assertFalse(TelnonexUtils.checkHasPermission(activity, PHONE));
    }

    // Network type.

    @Test
    public void wifiNetwork() {
        // With only a connected Wi-Fi entry registered under TYPE_WIFI, getNetworkType answers
        // "WIFI".
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("WIFI", TelnonexUtils.getNetworkType(activity));
    }

    @Test
    public void mobileGenerations() {
        // Subtype numbers follow TelephonyManager's NETWORK_TYPE constants: 1 GPRS, 8 HSDPA, 13
        // LTE, 20 NR, 17 TD-SCDMA and 19 LTE_CA. A CONNECTING state still counts, as the HSDPA
        // case shows. Subtype 19 is outside the mapped groups and gives "NETWORN_MOBILE", and a
        // DISCONNECTED state gives "NULL".
        assertEquals("2G", mobile(1, "GPRS", NetworkInfo.State.CONNECTED));
        assertEquals("3G", mobile(8, "HSDPA", NetworkInfo.State.CONNECTING));
        assertEquals("4G", mobile(13, "LTE", NetworkInfo.State.CONNECTED));
        assertEquals("5G", mobile(20, "NR", NetworkInfo.State.CONNECTED));
        assertEquals("3G", mobile(17, "TD-SCDMA", NetworkInfo.State.CONNECTED));
        assertEquals("NETWORN_MOBILE", mobile(19, "LTE_CA", NetworkInfo.State.CONNECTED));
        assertEquals("NULL", mobile(13, "LTE", NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void activeNetworkWithoutAMobileRadio() {
        // Both the Wi-Fi and mobile slots are emptied so only the active ethernet network is left.
        // With no mobile entry the answer is "NULL".
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("NULL", TelnonexUtils.getNetworkType(activity));
    }

    @Test
    public void networkTypeNeedsBothPermissions() {
        // Network state stays granted, so this shows that the phone permission alone decides the
        // "NULL" answer.
        shadowOf(app).denyPermissions(PHONE);
        assertEquals("NULL", TelnonexUtils.getNetworkType(activity));
    }

    /**
     * Builds a mobile NetworkInfo with the given subtype, name and state. It then clears the Wi-Fi
     * slot so Wi-Fi cannot be reported, installs the info as both the TYPE_MOBILE entry and the
     * active network, and asks for the type.
     */
    private String mobile(int subtype, String name, NetworkInfo.State state) {
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, subtype, true, state);
        // Gives the subtype its name beside its number, so the info reads like one from a real
        // radio.
        info.setSubtype(subtype, name);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info);
        shadowOf(connectivity).setActiveNetworkInfo(info);
        return TelnonexUtils.getNetworkType(activity);
    }

    // Permission check and free space.

    @Test
    public void permissionGranted() {
        assertTrue(TelnonexUtils.checkHasPermission(activity, PHONE));
    }

    @Test
    public void freeDiskSpaceInMiB() {
        // registerStats takes block counts (total, free, available). With the shadow's 4096-byte
        // default block size, 1310720 available blocks are 5 GiB, which is 5120 MiB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 4 * 1310720, 1310720, 1310720);
        assertEquals(5120L, TelnonexUtils.GetFreeDiskSpace());
    }

    // The permission flow.

    @Test
    public void permissionTipsAskAndAnswerStart() {
        // CAMERA is not granted in setUp, so PermissionTips returns false and shows the tip with
        // the given title and message. The game is sent "pauses" straight away.
        assertFalse(ask(Manifest.permission.CAMERA));
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Camera", shadowOf(tip).getTitle().toString());
        assertEquals("Needed to scan codes.", shadowOf(tip).getMessage().toString());
        assertEquals(List.of("pauses"), callbacks());

        // Confirming makes the fragment request the permission. Robolectric records that as an
        // activity started for result with the request-permissions action.
        Intent request = confirm(tip);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // A granted result is expected to send "start" after "pauses".
        answer(request, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("pauses", "start"), callbacks());
    }

    @Test
    public void permissionTipsRefused() {
        ask(Manifest.permission.CAMERA);
        // A denied result sends "refused" and shows a second dialog carrying the refusal text.
        answer(confirm(ShadowAlertDialog.getLatestAlertDialog()), PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("pauses", "refused"), callbacks());
        assertEquals("Without it no codes can be scanned.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void permissionTipsAlreadyGranted() {
        // READ_PHONE_STATE is already granted, so PermissionTips returns true. It adds no fragment
        // under TelnonexUtils' canonical name and sends no message to the game.
        assertTrue(ask(PHONE));
        assertNull(activity.getFragmentManager().findFragmentByTag(TelnonexUtils.class.getCanonicalName()));
        assertEquals(List.of(), callbacks());
    }

    private boolean ask(String permission) {
        boolean granted = TelnonexUtils.PermissionTips(activity, "Camera", "OK", "Needed to scan codes.",
                "Without it no codes can be scanned.", permission, "GameManager");
        // The dialog and fragment from PermissionTips are posted to the main looper. Idling it
        // makes them appear before the test looks for them.
        shadowOf(Looper.getMainLooper()).idle();
        return granted;
    }

    /** Clicks the tip's confirm button and gives the request the fragment sent to the system. */
    private Intent confirm(AlertDialog tip) {
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's work is posted, so the looper is idled to start the request before it is
        // read back.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void answer(Intent request, int result) {
        // Delivers the result for the request as the system's permission screen would: RESULT_OK,
        // with CAMERA and the given grant code in the standard extras.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    /**
     * Collects, in log order, the argument of each CallbackPermission message to GameManager. For
     * example, "UnitySendMessage GameManager.CallbackPermission(start)" becomes "start". The text
     * is taken from after the first '(' and its last character, the ')', is dropped.
     */
    private static List<String> callbacks() {
        return ShadowLog.getLogsForTag("Unity").stream()
                .filter(log -> log.msg.contains("GameManager.CallbackPermission("))
                .map(log -> log.msg.substring(log.msg.indexOf('(') + 1, log.msg.length() - 1))
                .collect(Collectors.toList());
    }

    // Files and the installer.

    @Test
    public void fileExists() throws Exception {
        assertTrue(TelnonexUtils.isFileExist(apk().getPath()));
    }

    @Test
    public void installStartsTheInstallerWithAContentUri() throws Exception {
        // A return of 0 means the installer was started. The APK under files/update is passed as a
        // content URI on the asserted authority, typed as a package archive, with only read
        // permission granted on it.
        assertEquals(0, TelnonexUtils.installAPK(apk().getPath(), activity));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://com.qk.zjzk.fileProvider/files/update/game.apk", intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
    }

    @Test
    public void installErrors() throws Exception {
        File apk = apk();
        // An empty path and a missing file both give -1, and a directory does not count as an
        // existing file. With checkActivities on, no activity resolves the install intent, so
        // installAPK gives -3.
        assertEquals(-1, TelnonexUtils.installAPK("", activity));
        assertEquals(-1, TelnonexUtils.installAPK(apk.getPath() + ".missing", activity));
        assertFalse(TelnonexUtils.isFileExist(apk.getParent()));
        shadowOf(app).checkActivities(true);
        assertEquals(-3, TelnonexUtils.installAPK(apk.getPath(), activity));
    }

    /**
     * Creates an empty update/game.apk under the Activity's files dir, making the folder first.
     * Its content plays no part in these checks.
     */
    private File apk() throws Exception {
        File apk = new File(activity.getFilesDir(), "update/game.apk");
        apk.getParentFile().mkdirs();
        new FileOutputStream(apk).close();
        return apk;
    }

    // Restart.

    @Test
    public void restartSchedulesTheLaunchAndExits() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        long before = System.currentTimeMillis();
        // doRestart is expected to ask for exit code 0 exactly once, and exitsDuring records each
        // exit code asked for.
        assertEquals(List.of(0), exitsDuring(() -> TelnonexUtils.doRestart(activity, 3000)));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC, alarm.type);
        // The trigger time must fall between before + 3000 and now + 3000. For example, a call
        // that starts at 1000 and ends at 1005 accepts trigger times from 4000 to 4005.
        assertTrue(alarm.triggerAtTime >= before + 3000 && alarm.triggerAtTime <= System.currentTimeMillis() + 3000);
        // The scheduled pending intent must relaunch UnityPlayerActivity.
        assertEquals("com.unity3d.player.UnityPlayerActivity",
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void restartWithoutContext() {
        // With a null context, nothing is scheduled and no exit is asked for.
        assertEquals(List.of(), exitsDuring(() -> TelnonexUtils.doRestart(null, 3000)));
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    /** Runs the call with System.exit refused, and gives the exit codes it asked for. */
    @SuppressWarnings("removal")
    private static List<Integer> exitsDuring(Runnable call) {
        List<Integer> exits = new ArrayList<>();
        // The manager allows every permission check so the rest of the run works as usual, and
        // refuses only exits. Throwing from checkExit keeps the JVM, and with it the test runner,
        // alive.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
        try {
            call.run();
        } finally {
            // The manager is removed in finally so that later tests run without it even when the
            // call throws.
            System.setSecurityManager(null);
        }
        return exits;
    }

    // Country code.

    @Test
    public void countryOfTheSim() throws Exception {
        // A SIM country of "CN" comes back lower-cased.
        shadowOf(telephony).setSimCountryIso("CN");
        assertEquals("cn", country());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void countryFallbacks() throws Exception {
        // Each step empties one source to reach the next: SIM country first, then network country
        // ("gb"), then the locale's country from the fr-rFR qualifier ("fr"). A CDMA phone with
        // home operator 460030 gives "cn" while the French locale is still set. Denying the phone
        // permission gives "N".
        shadowOf(telephony).setSimCountryIso("");
        shadowOf(telephony).setNetworkCountryIso("GB");
        assertEquals("gb", country());
        shadowOf(telephony).setNetworkCountryIso("");
        assertEquals("fr", country());
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        ShadowSystemProperties.override("ro.cdma.home.operator.numeric", "460030");
        assertEquals("cn", country());
        shadowOf(app).denyPermissions(PHONE);
        assertEquals("N", country());
    }

    private String country() throws Exception {
        // getDeviceCountryCode is private and called with a null receiver. It is looked up by name
        // and parameter type and opened with setAccessible.
        Method method = TelnonexUtils.class.getDeclaredMethod("getDeviceCountryCode", Context.class);
        method.setAccessible(true);
        return (String) method.invoke(null, activity);
    }
}
