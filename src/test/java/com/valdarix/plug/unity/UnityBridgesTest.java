/*
 * Exercises the two static bridges that Unity scripts call. Every public VALDARIXPlug method whose
 * name ends in "Callback" must forward its single string argument to UnitySendMessage under its
 * own name. The device and app queries of both bridges must match Build, the application's
 * resources and the manifest. The first test reads the forwarded calls from standard output, so it
 * depends on UnitySendMessage printing each call in the asserted form.
 */
package com.valdarix.plug.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Build;

import com.unity3d.player.UnityPlayer;
import com.velmerex.sort.master.color.match.puzzle.game.UnityCallAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgesTest {

    @Test
    public void everyCallbackReachesTheUnityManagerUnderItsOwnName() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is swapped for an autoflushing UTF-8 buffer so that the printed calls can be
        // read back with the same charset.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        int callbacks = 0;
        try {
            for (Method method : VALDARIXPlug.class.getDeclaredMethods()) {
                if (Modifier.isPublic(method.getModifiers()) && method.getName().endsWith("Callback")) {
                    // invoke with a null target works only for static methods. A callback that
                    // does not take exactly one String throws IllegalArgumentException and fails
                    // the test.
                    method.invoke(null, "msg-" + method.getName());
                    callbacks++;
                }
            }
        } finally {
            // Restoring in finally means a failing callback does not leave the rest of the run
            // writing into the buffer.
            System.setOut(out);
        }
        // The count pins the set of callbacks: adding, removing or renaming one changes it, and
        // this number must change with it.
        assertEquals(24, callbacks);
        for (Method method : VALDARIXPlug.class.getDeclaredMethods()) {
            if (Modifier.isPublic(method.getModifiers()) && method.getName().endsWith("Callback")) {
                // For onVideoRewardedCallback, for example, the expected text is "UnitySendMessage
                // VALDARIXManager.onVideoRewardedCallback(msg-onVideoRewardedCallback)".
                String call = "UnitySendMessage VALDARIXManager." + method.getName() + "(msg-" + method.getName() + ")";
                assertTrue(call, printed.toString("UTF-8").contains(call));
            }
        }
    }

    @Test
    public void bothBridgesReportTheDeviceAndTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // getGameActivity must return the very object that Unity stored, not a copy or the
        // application.
        assertSame(activity, VALDARIXPlug.getGameActivity());

        assertEquals("1.1.2", VALDARIXPlug.getAppVersionName(activity));
        assertEquals("GP", VALDARIXPlug.getChannel());
        assertEquals(Build.MANUFACTURER, VALDARIXPlug.getDeviceManufacturer());
        assertEquals(Build.MODEL, VALDARIXPlug.getDeviceModel());
        assertEquals(Build.VERSION.RELEASE, VALDARIXPlug.getDeviceAndroidVersion());
        String deviceId = VALDARIXPlug.getDeviceId(app);
        assertFalse(deviceId.isEmpty());
        // The device id must be the same whichever context is passed in.
        assertEquals(deviceId, VALDARIXPlug.getDeviceId(activity));

        assertEquals("Draw One Part", UnityCallAndroid.getAppName());
        assertEquals(Build.MANUFACTURER, UnityCallAndroid.getDeviceManu());
        assertEquals(Build.VERSION.SDK_INT, UnityCallAndroid.GetAndroidVersion());
        assertEquals(app.getResources().getConfiguration().locale.getLanguage(), UnityCallAndroid.getLanguage());
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, UnityCallAndroid.getWidth());
        assertFalse(UnityCallAndroid.getDeviceId().isEmpty());
    }
}
