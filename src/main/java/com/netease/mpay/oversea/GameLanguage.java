/*
 * Lists the page languages, each pairing a lowercase language code with an uppercase region code,
 * which getLanguageRegion joins with an underscore.
 */
package com.netease.mpay.oversea;

/**
 * The languages the SDK's pages are shown in.
 */
public enum GameLanguage {
    /**
     * The region does not always match the constant's name: EN uses US, JA uses JP and VI uses VN.
     */
    EN("en", "US"),
    ZH_CN("zh", "CN"),
    ZH_HK("zh", "HK"),
    ZH_TW("zh", "TW"),
    JA("ja", "JP"),
    KO("ko", "KR"),
    PT("pt", "PT"),
    RU("ru", "RU"),
    DE("de", "DE"),
    ES("es", "ES"),
    TH("th", "TH"),
    VI("vi", "VN");

    private final String language;
    private final String region;

    GameLanguage(String language, String region) {
        this.language = language;
        this.region = region;
    }

    public String getLanguage() {
        return language;
    }

    public String getRegion() {
        return region;
    }

    /**
     * For example "zh_TW".
     */
    public String getLanguageRegion() {
        return language + "_" + region;
    }
}
