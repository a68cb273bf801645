package com.weltaria.common.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static standin.StandIn.SERVER;
import static standin.StandIn.await;

import com.google.gson.JsonObject;
import com.valdarix.plug.unity.VALDARIXPlug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInTest;

import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest extends StandInTest {

    private static JsonObject awaitRecord(String what, List<JsonObject> records, Predicate<JsonObject> match)
            throws InterruptedException {
        await(what, () -> records.stream().anyMatch(match));
        return records.stream().filter(match).findFirst().get();
    }

    @Test
    public void userPropertiesReachTheServerAndReadBackPredefinedFirst() throws Exception {
        VALDARIXPlug.setUserProperty("vip", "1");
        JsonObject record = awaitRecord("the vip record", SERVER.userInfos, r -> r.has("vip"));
        assertEquals("1", record.get("vip").getAsString());
        assertEquals(0, record.get("_trigger_type").getAsInt());
        assertEquals("dop-game-appkey", record.get("_dbt_id").getAsString());
        assertEquals("GP", record.get("_chnl").getAsString());

        NDStatisticLib.setUserProperties("{\"_chnl\":\"mine\",\"coins\":40}");
        NDStatisticLib.flushCurrentUserInfo(true);
        JsonObject full = awaitRecord("a full record", SERVER.userInfos, r -> r.has("coins") && r.has("vip"));
        assertEquals("GP", full.get("_chnl").getAsString());
        assertEquals("GP", NDStatisticLib.getUserProperty("_chnl"));
        assertEquals(40, NDStatisticLib.getUserProperty("coins"));
        NDStatisticLib.unsetUserProperty("vip");
        assertNull(NDStatisticLib.getUserProperty("vip"));
        NDStatisticLib.clearUserDefinedProperties();
        assertNull(NDStatisticLib.getUserProperty("coins"));

        NDStatisticLib.flushCurrentUserInfo(2, "{\"level\":12}");
        assertEquals(2, awaitRecord("the level record", SERVER.userInfos, r -> r.has("level"))
                .get("_trigger_type").getAsInt());
    }

    @Test
    public void attributionReachesLaterEventsAndUserInfo() throws Exception {
        VALDARIXPlug.setAfSource("fb");
        VALDARIXPlug.setAfCampaign("spring_sale");
        VALDARIXPlug.setChannelAB("B");
        VALDARIXPlug.onNewEvent("attributed");
        NDStatisticLib.updateRequestInterval(200);
        VALDARIXPlug.flushCurrentUserInfo("{\"attributed\":1}");

        JsonObject event = awaitRecord("the attributed event", SERVER.events,
                e -> e.get("event_id").getAsString().equals("attributed")).getAsJsonObject("properties");
        JsonObject record = awaitRecord("the attributed record", SERVER.userInfos, r -> r.has("attributed"));
        for (JsonObject sent : new JsonObject[]{event, record}) {
            assertEquals("fb", sent.get("afsource").getAsString());
            assertEquals("spring_sale", sent.get("afcampaign").getAsString());
            assertEquals("B", sent.get("_chnl_ab").getAsString());
        }
    }
}
