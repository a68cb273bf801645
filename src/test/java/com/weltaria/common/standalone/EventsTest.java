package com.weltaria.common.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.StandIn.SERVER;
import static standin.StandIn.await;

import android.app.Application;

import com.google.gson.JsonObject;
import com.valdarix.plug.unity.VALDARIXPlug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInTest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EventsTest extends StandInTest {

    private static JsonObject sent(String eventId) {
        return SERVER.events.stream().filter(e -> eventId.equals(e.get("event_id").getAsString()))
                .findFirst().orElse(null);
    }

    private static JsonObject awaitSent(String eventId) throws InterruptedException {
        await("event " + eventId, () -> sent(eventId) != null);
        return sent(eventId);
    }

    @Test
    public void unityEventsReachTheServerWithGlobalAndOwnProperties() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long before = System.currentTimeMillis();
        VALDARIXPlug.onNewEvent("level_start", "{\"level\":3}");
        VALDARIXPlug.onNewEvent("menu_open");
        VALDARIXPlug.onNewEvent("level_fail", "{level:");
        VALDARIXPlug.onNewEventSpritFirst();
        NDStatisticLib.updateRequestInterval(200);

        JsonObject levelStart = awaitSent("level_start");
        long time = levelStart.get("time").getAsLong();
        assertTrue(time >= before - 60_000 && time <= System.currentTimeMillis());
        JsonObject properties = levelStart.getAsJsonObject("properties");
        assertEquals(3, properties.get("level").getAsInt());
        assertEquals("dop-game-appkey", properties.get("_dbt_id").getAsString());
        assertEquals(ExtraUtils.getDeviceId(app), properties.get("_dev_id").getAsString());
        assertEquals("draw.onepart.love.story.puzzle.games.dop", properties.get("_pkg").getAsString());
        assertEquals("1.1.2", properties.get("_app_ver").getAsString());
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        day.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        assertEquals(day.format(new Date()), properties.get("_date").getAsString());

        assertEquals("1.1.2", awaitSent("menu_open").getAsJsonObject("properties").get("_app_ver").getAsString());
        assertEquals("first", awaitSent("dbt_ad_show").getAsJsonObject("properties").get("mode_name").getAsString());
        assertNull(sent("level_fail"));
    }

    @Test
    public void aRefusedBatchArrivesOnALaterRound() throws Exception {
        SERVER.refuse = true;
        try {
            NDStatisticLib.updateRequestInterval(200);
            VALDARIXPlug.onNewEvent("shop_open");
            await("a refused batch", () -> SERVER.refused.stream().anyMatch(r -> r.toString().contains("shop_open")));
        } finally {
            SERVER.refuse = false;
        }
        assertEquals("shop_open", awaitSent("shop_open").get("event_id").getAsString());
    }

    @Test
    public void aFullBatchGoesOutBeforeTheInterval() throws Exception {
        NDStatisticLib.updateRequestInterval(60_000);
        NDStatisticLib.updateBulkSize(2);
        VALDARIXPlug.onNewEvent("daily_bonus");
        VALDARIXPlug.onNewEvent("daily_bonus_claimed");
        awaitSent("daily_bonus_claimed");
    }
}
