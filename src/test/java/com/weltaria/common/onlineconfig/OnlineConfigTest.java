package com.weltaria.common.onlineconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.StandIn.SERVER;
import static standin.StandIn.await;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdarix.plug.unity.VALDARIXPlug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInTest;

import java.util.TimeZone;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class OnlineConfigTest extends StandInTest {

    @Test
    public void theStartedAppServesTheServersParametersAndTime() throws Exception {
        SharedPreferences stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("onlineSp2", Context.MODE_PRIVATE);
        await("the parameters to be served", () -> Stream.of("inters_interval", "level_hint_count", "new_levels")
                .noneMatch(key -> VALDARIXPlug.getOnlineParamByKey(key).isEmpty()));

        assertTrue(stored.getString("onlineJson2", "").contains("show_daily_bonus"));
        assertEquals("45", VALDARIXPlug.getOnlineParamByKey("inters_interval"));
        assertEquals("3", VALDARIXPlug.getOnlineParamByKey("level_hint_count"));
        assertEquals("{\"pack\":\"spring\",\"count\":20}", VALDARIXPlug.getOnlineParamByKey("new_levels"));
        assertEquals("", VALDARIXPlug.getOnlineParamByKey("no_such_key"));

        long serverTime = DBTOnlineConfigAgent.getDynamicServerTime();
        assertTrue(serverTime <= System.currentTimeMillis() && serverTime > System.currentTimeMillis() - 60_000);
        assertEquals(TimeZone.getDefault().getID(), DBTOnlineConfigNew.instance().getExactServerTime());
    }

    @Test
    public void aRefusedReplyKeepsTheValuesThatTheClientHad() throws Exception {
        await("the online parameters", () -> !VALDARIXPlug.getOnlineParamByKey("inters_interval").isEmpty());
        DBTOnlineConfigNew client = DBTOnlineConfigNew.instance();
        SERVER.refuse = true;
        try {
            await("a new config request", client::resetOnlineConfigRequestImmediately);
            long serverTime = DBTOnlineConfigAgent.getDynamicServerTime();
            await("a refused config request", () -> SERVER.refused.stream().anyMatch(r -> r.has("is_new")));
            await("the refused reply to be read", () -> !client.isRequestIng);
            assertEquals("45", VALDARIXPlug.getOnlineParamByKey("inters_interval"));
            assertEquals(serverTime, DBTOnlineConfigAgent.getDynamicServerTime());
        } finally {
            SERVER.refuse = false;
        }
    }
}
