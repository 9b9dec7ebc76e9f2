package com.netease.mpay.oversea;

/**
 * What the game tells the SDK: its id and channel, the mpay server's host, the language and
 * whether it runs in debug mode.
 */
public class GameConfig {
    public final String gameId;
    public final String appChannel;
    public final String host;
    public final GameLanguage language;
    public final boolean debug;

    public GameConfig(String gameId, String appChannel, String host, GameLanguage language, boolean debug) {
        this.gameId = gameId;
        this.appChannel = appChannel;
        // A null host becomes ""; the other fields are kept as given, nulls included.
        this.host = host == null ? "" : host;
        this.language = language;
        this.debug = debug;
    }

    /**
     * A config that keeps the SDK's own host.
     */
    public static GameConfig genDefaultConfig(String gameId, String appChannel, GameLanguage language, boolean debug) {
        // An empty host, the same as passing null to the constructor.
        return new GameConfig(gameId, appChannel, "", language, debug);
    }
}
