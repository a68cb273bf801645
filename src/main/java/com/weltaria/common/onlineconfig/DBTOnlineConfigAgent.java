package com.weltaria.common.onlineconfig;

import android.content.Context;

import com.android.volley.VolleySingleton;

/**
 * The online config's public face: the app starts it once, then reads the parameters and the
 * server time through it.
 */
public class DBTOnlineConfigAgent {

    /**
     * Hands the app's RequestQueue and the builder to the client and starts its requests.
     */
    public static void init(Context ctx, Builder builder) {
        // The client uses the app's shared RequestQueue, and updateOnlineConfig runs only after
        // init has handed it its settings.
        DBTOnlineConfigNew.init(ctx, VolleySingleton.getInstance(ctx).getRequestQueue(), builder)
                .updateOnlineConfig();
    }

    /**
     * The value the config server sent for key, "" for a key it did not send.
     */
    public static String getConfigParams(String key) {
        return DBTOnlineConfigNew.getConfigParams(key);
    }

    /**
     * The server's time now, in ms, or 0 before the server has told it.
     */
    public static long getDynamicServerTime() {
        // Callers must treat 0 as unknown, not as a time.
        return DBTOnlineConfigNew.instance().getDynamicServerTime();
    }

    /**
     * Every field is optional: unset ones stay null, or false for debug. GameApplication sets no
     * oriChannel.
     */
    public static class Builder {

        private Context ctx;
        private String hostUrl;
        private String dbtId;
        private String channel;
        private String oriChannel;
        private boolean isDebug;

        /**
         * The getters are read by the client once init has passed it the builder.
         */
        public Context getCtx() {
            return ctx;
        }

        /**
         * Setters return this so calls chain. GameApplication passes the application itself as
         * ctx.
         */
        public Builder setCtx(Context ctx) {
            this.ctx = ctx;
            return this;
        }

        public String getHostUrl() {
            return hostUrl;
        }

        public Builder setHostUrl(String hostUrl) {
            this.hostUrl = hostUrl;
            return this;
        }

        public String getDbtId() {
            return dbtId;
        }

        public Builder setDbtId(String dbtId) {
            this.dbtId = dbtId;
            return this;
        }

        public String getChannel() {
            return channel;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public String getOriChannel() {
            return oriChannel;
        }

        public Builder setOriChannel(String oriChannel) {
            this.oriChannel = oriChannel;
            return this;
        }

        public boolean getIsDebug() {
            return isDebug;
        }

        public Builder setDebug(boolean debug) {
            isDebug = debug;
            return this;
        }
    }
}
