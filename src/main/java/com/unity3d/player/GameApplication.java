/*
 * Reads two manifest meta-data values when the process starts and uses them, with the channel from
 * the Unity bridge, to start the online-config client first and then the statistics SDK. The
 * statistics builder is kept in a public static field so other code can reach the same settings
 * later.
 */
package com.unity3d.player;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.valdarix.plug.unity.VALDARIXPlug;
import com.weltaria.common.onlineconfig.DBTOnlineConfigAgent;
import com.weltaria.common.standalone.NDStatisticLib;

import draw.onepart.love.story.puzzle.games.dop.BuildConfig;

/**
 * The app's start: sets up the online config, then the statistics SDK. The dbtId is the
 * manifest's UMENG_APPKEY; DBT_HOST_URL is the host of the config and both statistics servers.
 */
public class GameApplication extends Application {

    public static NDStatisticLib.Builder builder;

    @Override
    public void onCreate() {
        super.onCreate();
        Bundle metaData;
        try {
            // Without GET_META_DATA the returned ApplicationInfo carries no metaData bundle, and
            // both getString calls below depend on it.
            metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // The app looks up its own package, so this case is not expected; rethrowing it
            // unchecked stops start-up rather than going on without the ids.
            throw new IllegalStateException(e);
        }
        String dbtId = metaData.getString("UMENG_APPKEY");
        String hostUrl = metaData.getString("DBT_HOST_URL");
        String channel = VALDARIXPlug.getChannel();

        DBTOnlineConfigAgent.init(this, new DBTOnlineConfigAgent.Builder()
                .setCtx(this)
                .setDbtId(dbtId)
                .setHostUrl(hostUrl)
                .setChannel(channel)
                .setDebug(BuildConfig.DEBUG));

        builder = new NDStatisticLib.Builder()
                .setDbtId(dbtId)
                .setHostUrl(hostUrl)
                .setChannel(channel)
                .setDebug(BuildConfig.DEBUG);
        // The user-info host is set apart from the builder's host, here to the same value.
        builder.setUserHostUrl(hostUrl);
        NDStatisticLib.initSDK(this, builder);
    }
}
