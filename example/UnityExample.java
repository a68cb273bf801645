/*
 * The Unity example: it plays Unity's part only. Unity's player sets UnityPlayer.currentActivity,
 * its C# scripts call the bridges' static methods, and its main thread keeps running; this does
 * the same under Robolectric and prints what comes back. Start the stand-in server first (README).
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.valdarix.plug.unity.VALDARIXPlug;
import com.velmerex.sort.master.color.match.puzzle.game.UnityCallAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void playUnitysPart() throws InterruptedException {
        // Set before any bridge call, as Unity's player does: the bridges take their activity from
        // this field.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Activity activity = VALDARIXPlug.getGameActivity();

        print("VALDARIXPlug.getAppVersionName", VALDARIXPlug.getAppVersionName(activity));
        print("VALDARIXPlug.getDeviceId", VALDARIXPlug.getDeviceId(activity));
        print("VALDARIXPlug.getChannel", VALDARIXPlug.getChannel());
        print("VALDARIXPlug.getDeviceManufacturer", VALDARIXPlug.getDeviceManufacturer());
        print("VALDARIXPlug.getDeviceModel", VALDARIXPlug.getDeviceModel());
        print("VALDARIXPlug.getDeviceAndroidVersion", VALDARIXPlug.getDeviceAndroidVersion());
        print("UnityCallAndroid.getAppName", UnityCallAndroid.getAppName());
        print("UnityCallAndroid.getDeviceManu", UnityCallAndroid.getDeviceManu());
        print("UnityCallAndroid.getLanguage", UnityCallAndroid.getLanguage());
        print("UnityCallAndroid.getCountry", UnityCallAndroid.getCountry());
        print("UnityCallAndroid.getWidth x getHeight", UnityCallAndroid.getWidth() + " x " + UnityCallAndroid.getHeight());
        print("UnityCallAndroid.isTablet", UnityCallAndroid.isTablet());

        // Volley delivers the config reply on the main looper, so the loop must idle it. It waits
        // up to 10 s for both parameters to arrive.
        runUntil(10_000, () -> !VALDARIXPlug.getOnlineParamByKey("inters_interval").isEmpty()
                && !VALDARIXPlug.getOnlineParamByKey("new_levels").isEmpty());
        print("VALDARIXPlug.getOnlineParamByKey(inters_interval)", VALDARIXPlug.getOnlineParamByKey("inters_interval"));
        print("VALDARIXPlug.getOnlineParamByKey(new_levels)", VALDARIXPlug.getOnlineParamByKey("new_levels"));
        // This shows what the bridge returns for a key the server never sent.
        print("VALDARIXPlug.getOnlineParamByKey(unknown)", VALDARIXPlug.getOnlineParamByKey("unknown"));

        VALDARIXPlug.setAfSource("fb");
        VALDARIXPlug.setUserProperty("vip", "1");
        VALDARIXPlug.onNewEvent("level_start", "{\"level\":3}");
        VALDARIXPlug.onNewEvent("menu_open");
        VALDARIXPlug.onVideoRewardedCallback("{\"reward\":10}");

        System.out.println("The SDK sends its events every 30 s: the stand-in server prints them.");
        // The condition never holds, so this runs the full 31 s, one second past a 30 s send
        // round.
        runUntil(31_000, () -> false);
    }

    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    /** Runs the main thread, as Unity's does, until the condition holds or the time is up. */
    private static void runUntil(long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
