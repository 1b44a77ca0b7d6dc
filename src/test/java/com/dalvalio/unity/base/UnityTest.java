/*
 * Checks the two Unity bridge calls the plug-ins use: getActivity picks up the player's Activity
 * once one is set, and call passes a message to UnityPlayer.UnitySendMessage, which shows up in
 * the log under the tag "Unity".
 */
package com.dalvalio.unity.base;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityTest {

    @Test
    public void getActivityKeepsLookingUntilThePlayerHasOne() {
        // Both the player's Activity and the cached one are cleared so that the first lookup finds
        // nothing. The second lookup then shows that a null result is not kept.
        UnityPlayer.currentActivity = null;
        Unity.ins.activity = null;
        assertNull(Unity.ins.getActivity());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        assertSame(activity, Unity.ins.getActivity());
    }

    @Test
    public void callDeliversTheMessageToThePlayer() {
        assertTrue(Unity.ins.call("GameManager", "OnNative", "hello"));
        assertTrue(ShadowLog.getLogsForTag("Unity").stream()
                .anyMatch(log -> log.msg.contains("GameManager.OnNative(hello)")));
    }
}
