// Stand-in for the LINE Game SDK (LGCoreLite): a template message to friends.
package com.linecorp.lgcorelite.model;

import java.util.List;
import java.util.Map;

public class LGSendMessageModel {
    public final List<String> toUserIds;
    public final String templateId;
    private final Map<String, String> textMsg;
    private final Map<String, String> subTextMsg;
    private final Map<String, String> altTextMsg;
    private final Map<String, String> linkTextMsg;
    private final Map<String, String> linkParams;

    private LGSendMessageModel(List<String> toUserIds, String templateId, Map<String, String> textMsg, Map<String, String> subTextMsg,
                               Map<String, String> altTextMsg, Map<String, String> linkTextMsg, Map<String, String> linkParams) {
        this.toUserIds = toUserIds;
        this.templateId = templateId;
        this.textMsg = textMsg;
        this.subTextMsg = subTextMsg;
        this.altTextMsg = altTextMsg;
        this.linkTextMsg = linkTextMsg;
        this.linkParams = linkParams;
    }

    /** The app passes null for the two parameters before the link parameters; the stand-in keeps nothing of them. */
    public static LGSendMessageModel create(List<String> toUserIds, String templateId, Map<String, String> textMsg,
                                            Map<String, String> subTextMsg, Map<String, String> altTextMsg,
                                            Map<String, String> linkTextMsg, Object unused1, Object unused2,
                                            Map<String, String> linkParams) {
        return new LGSendMessageModel(toUserIds, templateId, textMsg, subTextMsg, altTextMsg, linkTextMsg, linkParams);
    }
}
