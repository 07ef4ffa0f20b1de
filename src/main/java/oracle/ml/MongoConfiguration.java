package oracle.ml;

import java.util.Map;

/**
 * The settings of the document-store API, read from the server's configuration by their keys:
 * <ul>
 * <li>mongo.transaction.timeout: milliseconds a session transaction stays valid (default 60000);
 * <li>mongo.cache.timeout: milliseconds a collection's metadata is cached (0, the default, leaves
 * the handler's own);
 * <li>mongo.cursor.prefetch: rows fetched at a time for a cursor (default 100);
 * <li>mongo.preview: true to allow the preview features (default false);
 * <li>mongo.access.log: the file the listener adds each command's line to (none by default).
 * </ul>
 */
public class MongoConfiguration {
    private final Map<String, String> settings;

    public MongoConfiguration(Map<String, String> settings) {
        this.settings = settings;
    }

    public long getTxnTimeout() {
        return Long.parseLong(settings.getOrDefault("mongo.transaction.timeout", "60000").trim());
    }

    public long getCacheTimeout() {
        return Long.parseLong(settings.getOrDefault("mongo.cache.timeout", "0").trim());
    }

    public int getCursorPrefetch() {
        return Integer.parseInt(settings.getOrDefault("mongo.cursor.prefetch", "100").trim());
    }

    public boolean allowPreview() {
        return Boolean.parseBoolean(settings.getOrDefault("mongo.preview", "false").trim());
    }

    public String getAccessLog() {
        return settings.get("mongo.access.log");
    }
}
