/*
 * Checks what starting the app sends to SERVER, which records the requests it receives.
 * Robolectric creates the application named in the manifest before the test, so the config request
 * and the first user-info upload begin without the test calling anything. The test waits for each
 * list to fill and then checks the app key, channel, version and trigger type 1.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.StandIn.SERVER;
import static standin.StandIn.await;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInTest;

@RunWith(RobolectricTestRunner.class)
public class GameApplicationTest extends StandInTest {

    @Test
    public void startRequestsTheConfigAndUploadsTheFirstLaunchUserInfo() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);

        await("the first config request", () -> !SERVER.configRequests.isEmpty());
        JsonObject request = SERVER.configRequests.get(0);
        assertEquals("dop-game-appkey", request.get("_dbt_id").getAsString());
        assertEquals("GP", request.get("_chnl").getAsString());
        assertEquals("1.1.2", request.get("_app_version").getAsString());

        await("the first-launch user info", () -> !SERVER.userInfos.isEmpty());
        JsonObject userInfo = SERVER.userInfos.get(0);
        assertEquals(1, userInfo.get("_trigger_type").getAsInt());
        assertEquals("dop-game-appkey", userInfo.get("_dbt_id").getAsString());
    }
}
