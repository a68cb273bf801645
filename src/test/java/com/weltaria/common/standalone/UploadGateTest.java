package com.weltaria.common.standalone;

import static org.junit.Assert.assertEquals;
import static standin.StandIn.SERVER;
import static standin.StandIn.await;
import static standin.StandIn.settle;

import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.GameApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInTest;

@RunWith(RobolectricTestRunner.class)
public class UploadGateTest extends StandInTest {

    @Test
    public void theStartUploadsOnFirstLaunchAndAfterAnUpdateOnly() throws Exception {
        GameApplication app = (GameApplication) RuntimeEnvironment.getApplication();
        SharedPreferences versions = app.getSharedPreferences("NSStatistics_StatisticHelper", Context.MODE_PRIVATE);

        await("the first-launch upload", () -> SERVER.userInfos.size() == 1);
        assertEquals(1, SERVER.userInfos.get(0).get("_trigger_type").getAsInt());
        await("the version to be stored", () -> "1.1.2".equals(versions.getString("Request_Version_Key", null)));

        versions.edit().putString("Request_Version_Key", "1.1.1").commit();
        app.onCreate();
        await("the upload after an update", () -> SERVER.userInfos.size() == 2);
        assertEquals(5, SERVER.userInfos.get(1).get("_trigger_type").getAsInt());
        await("the version to be stored", () -> "1.1.2".equals(versions.getString("Request_Version_Key", null)));

        app.onCreate();
        settle();
        assertEquals(2, SERVER.userInfos.size());
    }
}
