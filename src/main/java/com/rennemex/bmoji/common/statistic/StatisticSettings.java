/*
 * Immutable reporting settings, built through the nested ReportConfigBuilder and stored once with
 * ReportSender.setConfig. StatisticEventBuilder reads debug, executor and endpoint, plus the uuid,
 * production, packet and channel values it puts into each upload. Any value not set in the builder
 * stays null, or false for debug, except the executor, which falls back to a new single-thread
 * executor.
 */
package com.rennemex.bmoji.common.statistic;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class StatisticSettings {
    public final String production;
    public final String packet;
    public final String appId;
    public final String channel;
    public final String uuid;
    /**
     * The builder has no setter for region, so built settings always carry null here.
     */
    public final String region;
    public final String appName;
    /**
     * URL that uploadFile posts the Base64 batch payload to.
     */
    public final String endpoint;
    /**
     * Enables the "Statistic" log lines and cuts the upload gap in sendActions from 3 hours to 1
     * minute.
     */
    public final boolean debug;
    /**
     * Runs upload jobs. With the default single thread, jobs queued by separate sendActions calls
     * run one after another.
     */
    public final Executor executor;
    public final String extra;
    /**
     * Set by setVersionName. Uploads send the version taken from the archived file name, not this
     * value.
     */
    public final String version;
    public final String uploadUrl;
    public final String guid;
    /**
     * No advertising id or push token is collected, so these stay null.
     */
    public final String gaid = null;
    public final String ptoken = null;

    /**
     * Private, so settings are only created through ReportConfigBuilder.build.
     */
    private StatisticSettings(String production, String packet, String appId, String channel, String uuid, String region, String appName, String endpoint, boolean debug, Executor executor, String extra, String version, String uploadUrl, String guid) {
        this.production = production;
        this.packet = packet;
        this.appId = appId;
        this.channel = channel;
        this.uuid = uuid;
        this.region = region;
        this.appName = appName;
        this.endpoint = endpoint;
        this.debug = debug;
        // Each build without an executor creates a fresh single-thread executor of its own.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        this.executor = executor;
        this.extra = extra;
        this.version = version;
        this.uploadUrl = uploadUrl;
        this.guid = guid;
    }

    /**
     * Setters return this for chaining, and calling a setter again overwrites the earlier value.
     * Each build() returns a new settings object from the current values.
     */
    public static class ReportConfigBuilder {
        private String production;
        private String packet;
        private String appId;
        private String channel;
        private String uuid;
        private String region;
        private String appName;
        private String endpoint;
        private boolean debug;
        private Executor executor;
        private String extra;
        private String version;
        private String uploadUrl;
        private String guid;

        public ReportConfigBuilder setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public ReportConfigBuilder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public ReportConfigBuilder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public ReportConfigBuilder setEndpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public ReportConfigBuilder setProduction(String production) {
            this.production = production;
            return this;
        }

        public ReportConfigBuilder setPacket(String packet) {
            this.packet = packet;
            return this;
        }

        public ReportConfigBuilder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public ReportConfigBuilder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public ReportConfigBuilder setExecutor(Executor executor) {
            this.executor = executor;
            return this;
        }

        public ReportConfigBuilder setExtra(String extra) {
            this.extra = extra;
            return this;
        }

        public ReportConfigBuilder setVersionName(String version) {
            this.version = version;
            return this;
        }

        /**
         * Where UuUploader posts the UU report.
         */
        public ReportConfigBuilder setUuUrl(String uploadUrl) {
            this.uploadUrl = uploadUrl;
            return this;
        }

        /**
         * The id SDK's device id, sent as GUID in the UU report.
         */
        public ReportConfigBuilder setDxId(String guid) {
            this.guid = guid;
            return this;
        }

        /**
         * No value is checked, so a missing endpoint or uuid is passed along as null.
         */
        public StatisticSettings build() {
            return new StatisticSettings(production, packet, appId, channel, uuid, region, appName, endpoint, debug, executor, extra, version, uploadUrl, guid);
        }
    }
}
