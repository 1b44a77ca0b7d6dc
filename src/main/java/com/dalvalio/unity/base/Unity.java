/*
 * Calls into Unity's player class purely by reflection, so it loads without Unity present; the
 * shared instance caches the current activity, and a missing class, field or method comes back as
 * null or false rather than an exception.
 */
package com.dalvalio.unity.base;

import android.app.Activity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Unity {

    public static Unity ins = new Unity();

    public Activity activity;

    /**
     * Looks up UnityPlayer.currentActivity by reflection and caches it.
     */
    public Activity getActivity() {

        // A failed lookup leaves this null, so later calls retry the reflection.
        if (activity == null) {

            try {
                Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
                // Static field, so the object passed to get is ignored.
                activity = (Activity) c.getDeclaredField("currentActivity").get(c);
            } catch(ClassNotFoundException e) {
            } catch(IllegalAccessException e) {
            } catch(NoSuchFieldException e) {
            }

        }
        return activity;
    }

    /**
     * Sends a message to a Unity game object through UnityPlayer.UnitySendMessage.
     */
    public boolean call(String obj, String cb, String p) {
        try {
            Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = c.getMethod("UnitySendMessage", String.class, String.class, String.class);
            // Exceptions thrown inside Unity arrive wrapped and yield false.
            method.invoke(c, obj, cb, p);
        } catch(ClassNotFoundException e) {
            return false;
        } catch(NoSuchMethodException e) {
            return false;
        } catch(IllegalAccessException e) {
            return false;
        } catch(InvocationTargetException e) {
            return false;
        }
        return true;
    }


}
