/*
 * Goes through the whole plug-in surface once, in a fixed order. The device state is set before
 * any query, and the permission dialog is confirmed and answered before the phone-state queries.
 * The install runs before its started intent is read back. All output goes to standard out,
 * including the log lines routed there.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dalvalio.unity.base.Unity;
import com.telnonex.android.util.TelnonexUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

/**
 * Plays the host: stands up the Activity Unity would run in, sets the device's state, then calls
 * the plug-ins as the game's C# scripts do and prints what each one answers. Messages to game
 * objects are printed by the UnityPlayer stand-in through Android's log.
 * Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void runAsTheGameDoes() throws Exception {
        // Sending ShadowLog to standard out makes the game-object messages appear between the
        // printed answers.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This is set before Unity.ins.getActivity so that the call returns this Activity.
        UnityPlayer.currentActivity = activity;

        // The device: network state readable, a SIM of 46001 from China, Wi-Fi up, 5 GiB free.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimOperator("46001");
        shadowOf(tm).setSimCountryIso("CN");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // 1310720 available blocks of the shadow's 4096-byte default block size make 5 GiB, so
        // GetFreeDiskSpace should print 5120. The first count, the total, is twice that.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2 * 1310720, 1310720, 1310720);
        // An empty APK gives isFileExist and installAPK a real file to work on; its folder is made
        // first.
        File apk = new File(activity.getFilesDir(), "update/game.apk");
        apk.getParentFile().mkdirs();
        new FileOutputStream(apk).close();

        System.out.println("Unity.ins.getActivity: " + Unity.ins.getActivity());
        System.out.println("Unity.ins.call: " + Unity.ins.call("GameManager", "OnNative", "hello"));

        // The game asks for the phone state: the tip dialog, the user confirms, the system grants.
        String phone = Manifest.permission.READ_PHONE_STATE;
        System.out.println("PermissionTips: " + TelnonexUtils.PermissionTips(activity, "Phone", "OK",
                "The game reads the SIM to find your carrier.", "Without it the carrier stays unknown.",
                phone, "GameManager"));
        // The tip and its fragment are posted to the main looper, so the looper is idled before
        // the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("  dialog: " + shadowOf(tip).getTitle() + " / " + shadowOf(tip).getMessage());
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("  asks the system: " + request.getAction());
        // The shadow Application is granted the permission as well, because the later
        // checkHasPermission and carrier queries read it there. The result intent only answers the
        // fragment.
        shadowOf(app).grantPermissions(phone);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{phone})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));

        System.out.println("checkHasPermission READ_PHONE_STATE: " + TelnonexUtils.checkHasPermission(activity, phone));
        System.out.println("getCarrier: " + TelnonexUtils.getCarrier(activity));
        System.out.println("getNetworkOperatorName: " + TelnonexUtils.getNetworkOperatorName(activity));
        System.out.println("getNetworkType: " + TelnonexUtils.getNetworkType(activity));
        System.out.println("GetFreeDiskSpace (MiB): " + TelnonexUtils.GetFreeDiskSpace());
        System.out.println("isFileExist " + apk + ": " + TelnonexUtils.isFileExist(apk.getPath()));
        // The parent folder is printed to show that a directory is reported as not existing.
        System.out.println("isFileExist " + apk.getParent() + ": " + TelnonexUtils.isFileExist(apk.getParent()));
        System.out.println("installAPK: " + TelnonexUtils.installAPK(apk.getPath(), activity));
        // installAPK started the view intent on the Activity, and the shadow hands it back for
        // printing.
        Intent install = shadowOf(activity).getNextStartedActivity();
        System.out.println("  started " + install.getAction() + " " + install.getData() + " " + install.getType());
        // JNI reaches the private method; reflection does the same here.
        Method country = TelnonexUtils.class.getDeclaredMethod("getDeviceCountryCode", Context.class);
        // The method is private, so it has to be opened before invoke can call it.
        country.setAccessible(true);
        System.out.println("getDeviceCountryCode: " + country.invoke(null, activity));
    }
}
