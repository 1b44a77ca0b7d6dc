/*
 * Static helpers for a Unity game on Android: they read the carrier, network generation, free
 * space and country from system services, check and request one runtime permission, start an APK
 * install and schedule an app restart. Several of them first call checkHasPermission and return a
 * marker string such as "NULL", "N" or "unknown" when a permission or service is missing. The
 * permission flow has two steps: PermissionTips stores its texts and callback object in static
 * fields and adds a headless instance of this fragment, whose lifecycle shows the dialogs,
 * requests the permission and sends "pauses", "start" or "refused" to the Unity object through
 * UnitySendMessage.
 */
package com.telnonex.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Extends the platform Fragment so that an instance can be attached to the Unity activity and
 * receive onRequestPermissionsResult. The static fields are shared by all instances and hold the
 * state of the last PermissionTips call.
 */
public class TelnonexUtils extends Fragment{
    /**
     * Set by PermissionTips and doRestart. While it is null, the dialog methods use the Unity
     * activity found through reflection.
     */
    protected static Context m_Context;
    /**
     * Passed to requestPermissions for whatever permission is asked, not only storage.
     * onRequestPermissionsResult acts only on this code.
     */
    protected static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 0;
    static Activity m_currentActivity;
    /**
     * Dialog texts and the callback target are copied from the latest PermissionTips call. A
     * second call made before the fragment runs overwrites them for both fragments.
     */
    static String m_Title;
    static String m_confirm;
    static String m_content;
    static String m_content1;
    static String m_permissionName;
    static String m_CallbackObjName;
    /**
     * Returns "NULL" without READ_PHONE_STATE, when the telephony service is missing, when a
     * lookup throws, or when the code matches no listed prefix. An empty code gives "other". From
     * Android Q the SIM operator code is used instead of the subscriber id.
     */
    public static String getCarrier(Context context) {
        try {
            if(!checkHasPermission(context, "android.permission.READ_PHONE_STATE")) {
                return "NULL";
            } else {
                try {
                    TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                    if(telephonyManager != null) {
                        String providerString = "";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            providerString  = getNetworkOperatorName(context);
                        } else {
                            providerString = telephonyManager.getSubscriberId();
                        }
                        // Only the leading five digits are compared. For example, 46000, 46002,
                        // 46007 and 46008 give the first carrier string; 46001, 46006 and 46009
                        // give the second; 46003, 46005 and 46011 give the third.
                        return TextUtils.isEmpty(providerString)?"other":(providerString.startsWith("46000")?"中国移动":(providerString.startsWith("46002")?"中国移动":(providerString.startsWith("46007")?"中国移动":(providerString.startsWith("46008")?"中国移动":(providerString.startsWith("46001")?"中国联通":(providerString.startsWith("46006")?"中国联通":(providerString.startsWith("46009")?"中国联通":(providerString.startsWith("46003")?"中国电信":(providerString.startsWith("46005")?"中国电信":(providerString.startsWith("46011")?"中国电信":"NULL"))))))))));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return "NULL";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "NULL";
        }
    }
    /**
     * Returns "unknown" when hasSim reports no SIM, "N" on an exception or a failed permission
     * check, and otherwise the SIM operator code. Because hasSim already returns false without
     * READ_PHONE_STATE, a missing permission normally yields "unknown" here.
     */
    public static String getNetworkOperatorName(Context context) {
        if (!hasSim(context)){
            return "unknown";
        }
        String result = "";
        try {
            if(!checkHasPermission(context, "android.permission.READ_PHONE_STATE")) {
                result = "N";
            }else{
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                result = telephonyManager.getSimOperator();
            }
        } catch (Exception e) {
            result = "N";
        }
        return result;
    }
    /**
     * Starts as true, so an exception from the telephony lookup leaves the answer true. False
     * comes only from a missing permission or an empty SIM operator code.
     */
    private static boolean hasSim(Context context) {
        boolean result = true;
        try {
            if(checkHasPermission(context, "android.permission.READ_PHONE_STATE")) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (TextUtils.isEmpty(telephonyManager.getSimOperator())){
                    result = false;
                }
            } else {
                result = false;
            }
        } catch (Exception e) {
        }
        return result;
    }
    /**
     * Needs both ACCESS_NETWORK_STATE and READ_PHONE_STATE, otherwise it returns "NULL". Returns
     * "WIFI" when Wi-Fi is connected or connecting. Otherwise it returns a generation from the
     * active network's subtype, but only while the mobile network is connected or connecting.
     */
    public static String getNetworkType(Context context) {
        if(!checkHasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            return "NULL";
        } else if(!checkHasPermission(context, "android.permission.READ_PHONE_STATE")) {
            return "NULL";
        } else {
            String strNetworkType = "";
            ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(manager != null) {
                // Wi-Fi wins over any mobile connection.
                NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if(networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                    strNetworkType = "WIFI";
                }
            }

            // Still empty means Wi-Fi was not found connected or connecting, so the mobile path
            // decides the answer.
            if(strNetworkType.length() == 0) {
                NetworkInfo info = manager.getActiveNetworkInfo();
                if(info != null) {
                    if(info.isAvailable()) {
                        // The generation still comes from the active network's subtype, not from
                        // the mobile network's.
                        NetworkInfo mobileNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        NetworkInfo.State state = mobileNetwork != null ? mobileNetwork.getState() : null;
                        String subtypeName = mobileNetwork != null ? mobileNetwork.getSubtypeName() : null;
                        if(state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                            // The active network's type, grouped here into generations.
                            switch(info.getSubtype()) {
                                case TelephonyManager.NETWORK_TYPE_GPRS:
                                case TelephonyManager.NETWORK_TYPE_EDGE:
                                case TelephonyManager.NETWORK_TYPE_CDMA:
                                case TelephonyManager.NETWORK_TYPE_1xRTT:
                                case TelephonyManager.NETWORK_TYPE_IDEN:
                                case TelephonyManager.NETWORK_TYPE_GSM:
                                    return "2G";
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                case TelephonyManager.NETWORK_TYPE_IWLAN:
                                    return "3G";
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                    return "4G";
                                case TelephonyManager.NETWORK_TYPE_NR:
                                    return "5G";
                                // Unlisted subtypes fall back to the mobile network's subtype
                                // name. "TD-SCDMA", "WCDMA" or "CDMA2000", in any letter case,
                                // count as 3G, and any other name gives "NETWORN_MOBILE".
                                default:
                                    if(!subtypeName.equalsIgnoreCase("TD-SCDMA") && !subtypeName.equalsIgnoreCase("WCDMA") && !subtypeName.equalsIgnoreCase("CDMA2000")) {
                                        return "NETWORN_MOBILE";
                                    } else {
                                        return "3G";
                                    }
                            }
                        }

                        // "NULL" covers an active but unavailable network and a mobile link that
                        // is absent or neither connected nor connecting.
                        return "NULL";
                    }

                    return "NULL";
                }
                // Reached when there is no active network at all.
                return "NULL";
            }

            return strNetworkType;
        }
    }

    /**
     * A denial logs the manifest line for the permission and returns false. An exception from the
     * check is logged and also returns false, so callers cannot tell a denied permission from a
     * failed check.
     */
    public static boolean checkHasPermission(Context context, String permission) {
        int permissionCheck;
        try {
            permissionCheck = ContextCompat.checkSelfPermission(context, permission);
            if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Log.i("TelnonexUtils","You can fix this by adding the following to your AndroidManifest.xml file:\n<uses-permission android:name=\"" + permission + "\" />");
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.i("TelnonexUtils", e.toString());
            return false;
        }
    }
    /**
     * Returns free space of the data partition in whole megabytes, truncated: 5368709120 available
     * bytes give 5120. Below JELLY_BEAN_MR2, or if StatFs throws, it returns the fixed 102400
     * instead.
     */
    public static long GetFreeDiskSpace() {
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return 102400L;
            } else {
                return statFs.getAvailableBytes() / 1048576L;
            }
        } catch (Throwable e) {
            return 102400L;
        }
    }
    /**
     * Returns true at once when the permission is already granted. Otherwise it queues, on the UI
     * thread, a transaction that adds a new fragment, then returns false; the outcome arrives
     * later through UnitySendMessage. mContext must be an Activity, since it is cast to one.
     */
    public static boolean PermissionTips(Context mContext,final String Title, String confirm, String content,String content1,String permissionName,String CallbackObjName) {
        m_Context = mContext;
        m_currentActivity = (Activity) m_Context;
        m_Title = Title;
        m_content = content;
        m_confirm = confirm;
        m_content1 = content1;
        m_permissionName = permissionName;
        m_CallbackObjName = CallbackObjName;
        if (checkHasPermission(mContext, m_permissionName)) {
            Log.i("Unity", "有权限 ");
            return true;
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                        Bundle args = new Bundle();
                        TelnonexUtils fragment = new TelnonexUtils();
                        // The bundle is empty but not null, and onCreateView starts the dialog
                        // only when getArguments is not null.
                        fragment.setArguments(args);
                        UnityPlayer.currentActivity.getFragmentManager().beginTransaction()
                                .add(fragment, TelnonexUtils.class.getCanonicalName())
                                .commit();
                }
            });
            return false;
        }
    }
    /**
     * Runs when the added fragment creates its view. It shows the explanation dialog and sends
     * "pauses" to the Unity object before the user answers. The view itself comes from the
     * superclass.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        Log.i("Unity","onCreateView ");
        if (getArguments() != null) {
            ShowRequestPermissionDialog();
            UnityPlayer.UnitySendMessage(m_CallbackObjName, "CallbackPermission", "pauses");
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Uses the stored context, or else the Unity activity. With a context it shows a
     * non-cancelable dialog whose button requests the permission; with none it requests at once.
     * Below M nothing is requested, so no result callback follows.
     */
    void ShowRequestPermissionDialog() {
        Context context = m_Context;
        if (context == null) {
            context = this.GetUnityActivity();
        }
        if (context != null) {
            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle(m_Title);
            dialog.setMessage(m_content);
            dialog.setCancelable(false);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, m_confirm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.i("Unity","动态申请权限 ");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{m_permissionName}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                            }
                        }
                    });
            dialog.show();
        } else {
            Log.i("Unity","m_Context为null 动态申请权限 ");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{m_permissionName}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            }
        }
    }

    /**
     * Only the shared request code is handled; any other code returns before the superclass call.
     * An empty grantResults counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("Unity","onRequestPermissionsResult");
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_REQUEST_CODE: {
                // Only the first entry is read because exactly one permission is requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("Unity","同意");
                    UnityPlayer.UnitySendMessage(m_CallbackObjName, "CallbackPermission", "start");
                } else {
                    Log.i("Unity","拒绝");
                    UnityPlayer.UnitySendMessage(m_CallbackObjName, "CallbackPermission", "refused");
                    ShowRefusePermissionDialog();
                }
                // Answered, so the fragment goes and a recreated activity does not ask again.
                getFragmentManager().beginTransaction().remove(this).commit();
                break;
            }
            default:
                return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * Reads the static field through reflection, so a missing Unity class or field returns null
     * instead of throwing.
     */
    public Activity GetUnityActivity() {
        try {
            Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            return (Activity) unityPlayer.getDeclaredField("currentActivity")
                    .get(unityPlayer);
        } catch (ClassNotFoundException e) {
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        }
        return null;
    }
    /**
     * Shows m_content1 in a non-cancelable dialog whose button only closes it. With no context
     * available it shows nothing.
     */
    void ShowRefusePermissionDialog() {
        Context context = m_Context;
        if (context == null) {
            context = this.GetUnityActivity();
        }
        if (context != null) {
            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle(m_Title);
            dialog.setMessage(m_content1);
            dialog.setCancelable(false);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE,m_confirm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            dialog.show();
        }
    }
    /**
     * True only for an existing regular file, so a directory path gives false.
     */
    public static boolean isFileExist(String filename) {
        File file = new File(filename);
        if(file.exists() && file.isFile()) {
            return true;
        }

        return false;
    }
    /**
     * Returns -1 for a null or empty name or a path that is not an existing file. Returns -2 if
     * changing a directory's permissions throws SecurityException, -3 when no activity handles the
     * intent, and 0 once the installer activity has been started. objContext must be an Activity.
     */
    public static int installAPK(String filename, Object objContext) {
        Activity ctx = (Activity)objContext;
        Log.e("installAPK", filename);
        Log.e("installAPK", ctx.getPackageName());
        if(filename == null || filename.length() == 0) {
            return -1;
        }

        if(!isFileExist(filename)) {
            return -1;
        }
        File  file = new File(filename);
        // For paths outside external storage, the file and each parent up to but not including
        // getFilesDir are made readable and executable for all users. A path outside that tree
        // climbs to the root, where getParent returns null and the loop ends.
        if(!filename.startsWith(Environment.getExternalStorageDirectory().getPath())) {
            String filesDir = ctx.getFilesDir().getPath();
            for(String dir = file.getAbsolutePath(); dir != null && !filesDir.equals(dir);) {
                File dirFile = new File(dir);
                try {
                    dirFile.setReadable(true, false);
                    dirFile.setExecutable(true, false);
                } catch (SecurityException e) {
                    e.printStackTrace();
                    return -2;
                }
                dir = dirFile.getParent();
            }
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From N the file is passed as a FileProvider content URI with the authority package name
        // plus ".fileProvider" and a read grant. Older releases pass a file URI and start a new
        // task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.e("installAPK_1", ctx.getPackageName());
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri apkURI = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileProvider", file);
            intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
        } else {
            Log.e("installAPK_2", ctx.getPackageName());
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try{
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return -3;
        }

        Log.e("installAPK_3", ctx.getPackageName());
        return 0;
    }
    /**
     * Schedules this package's launch intent with AlarmManager nStartDelay milliseconds from now
     * on the wall clock, then ends the process with System.exit. If the context, package manager
     * or launch intent is missing, it only logs and the app keeps running. Exceptions are
     * swallowed.
     */
    public static void doRestart(Context ctx, int nStartDelay) {
        try {
            m_Context = ctx;
            if (m_Context != null) {
                PackageManager pm = m_Context.getPackageManager();

                if (pm != null) {
                    Intent startActivity = pm.getLaunchIntentForPackage(m_Context.getPackageName());

                    if (startActivity != null) {
                        startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // FLAG_CANCEL_CURRENT with this fixed id replaces any restart still
                        // pending from an earlier call.
                        int pendingIntentID = 223344;
                        PendingIntent pendingIntent = PendingIntent.getActivity(m_Context, pendingIntentID, startActivity, PendingIntent.FLAG_CANCEL_CURRENT);

                        AlarmManager mgr = (AlarmManager)m_Context.getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + nStartDelay, pendingIntent);

                        System.exit(0);
                    } else {
                        Log.e("doRestart", "Was not able to restart application, mStartActivity null");
                    }
                } else {
                    Log.e("doRestart", "Was not able to restart application, PM null");
                }
            } else {
                Log.e("doRestart", "Was not able to restart application, Context null");
            }
        } catch (Exception ex) {
        }
    }
    /**
     * Tries the SIM country first, then the CDMA home operator or the network country, then the
     * first configured locale. It accepts only two-letter values and lowercases them, so a SIM
     * country of "DE" returns "de". If none qualifies it returns "us". Without READ_PHONE_STATE it
     * returns "N" before trying any of these.
     */
    private static String getDeviceCountryCode(Context context) {
        String countryCode = "N";
        if (!checkHasPermission(context, "android.permission.READ_PHONE_STATE")) {
            return countryCode;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // query first getSimCountryIso()
            countryCode = tm.getSimCountryIso();
            if (countryCode != null && countryCode.length() == 2) {
                return countryCode.toLowerCase();
            }
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                // special case for CDMA Devices
                countryCode = getCDMACountryIso();
            } else {
                // otherwise query getNetworkCountryIso()
                countryCode = tm.getNetworkCountryIso();
            }

            if (countryCode != null && countryCode.length() == 2) {
                return countryCode.toLowerCase();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            countryCode = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        } else {
            countryCode = context.getResources().getConfiguration().locale.getCountry();
        }
        if (countryCode != null && countryCode.length() == 2) {
            return countryCode.toLowerCase();
        }
        return "us";
    }
    @SuppressLint("PrivateApi")
    private static String getCDMACountryIso() {
        try {
            // try to get country code from SystemProperties private class
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);

            // get homeOperator that contain MCC + MNC
            String homeProp = (String)get.invoke(systemProperties, "ro.cdma.home.operator.numeric");
            int homeMcc = Integer.parseInt(homeProp.substring(0, 3));
            // Switch-case for MCC
            switch(homeMcc) {
                case 204: return "NL";
                case 232: return "AT";
                case 247: return "LV";
                case 255: return "UA";
                case 262: return "DE";
                case 283: return "AM";
                case 310: return "US";
                case 311: return "US";
                case 312: return "US";
                case 316: return "US";
                case 330: return "PR";
                case 414: return "MM";
                case 434: return "UZ";
                case 450: return "KR";
                case 455: return "MO";
                case 460: return "CN";
                case 619: return "SL";
                case 634: return "SD";
                default:
                    return "";
            }
            // ignore these exceptions if the Reflection API fails
        } catch (ClassNotFoundException unused) {
        } catch (NoSuchMethodException unused) {
        } catch (IllegalAccessException unused) {
        } catch (InvocationTargetException unused) {
        } catch (NullPointerException unused) {
        }

        return "";
    }
}
