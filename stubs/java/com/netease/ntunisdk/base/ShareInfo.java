// Stand-in for NetEase UniSDK (com.netease.ntunisdk.base): what the game shares and to which channel.
package com.netease.ntunisdk.base;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain holder of what to share; the two link-parameter maps start empty and the other fields
 * start unset. obj2JsonStr writes the text fields, the dialog flag, the user list and the message
 * maps. It reports the two bitmaps only as hasBitmap and hasThumb, leaves out the link-parameter
 * maps, and gives "{}" on a JSONException.
 */
public class ShareInfo {
    private int shareChannel;
    private String type, title, text, desc, image, link, templateId;
    private boolean showShareDialog;
    private Bitmap shareBitmap, shareThumb;
    private List<String> toUserList;
    private Map<String, String> textMsg, subTextMsg, altTextMsg, linkTextMsg;
    private Map<String, String> aLinkParams = new HashMap<String, String>(), iLinkParams = new HashMap<String, String>();

    public int getShareChannel() { return shareChannel; }
    public void setShareChannel(int channel) { this.shareChannel = channel; }
    public void setType(String type) { this.type = type; }
    public void setTitle(String title) { this.title = title; }
    public void setText(String text) { this.text = text; }
    public void setDesc(String desc) { this.desc = desc; }
    public void setImage(String image) { this.image = image; }
    public void setLink(String link) { this.link = link; }
    public String getTemplateId() { return templateId; }
    public void setTemplateId(String templateId) { this.templateId = templateId; }
    public void setShowShareDialog(boolean show) { this.showShareDialog = show; }
    public void setShareBitmap(Bitmap bitmap) { this.shareBitmap = bitmap; }
    public void setShareThumb(Bitmap thumb) { this.shareThumb = thumb; }
    public List<String> getToUserList() { return toUserList; }
    public void setToUserList(List<String> users) { this.toUserList = users; }
    public Map<String, String> getTextMsg() { return textMsg; }
    public void setTextMsg(Map<String, String> msg) { this.textMsg = msg; }
    public Map<String, String> getSubTextMsg() { return subTextMsg; }
    public void setSubTextMsg(Map<String, String> msg) { this.subTextMsg = msg; }
    public Map<String, String> getAltTextMsg() { return altTextMsg; }
    public void setAltTextMsg(Map<String, String> msg) { this.altTextMsg = msg; }
    public Map<String, String> getLinkTextMsg() { return linkTextMsg; }
    public void setLinkTextMsg(Map<String, String> msg) { this.linkTextMsg = msg; }
    public Map<String, String> getALinkParams() { return aLinkParams; }
    public void setALinkParams(Map<String, String> params) { this.aLinkParams = params; }
    public Map<String, String> getILinkParams() { return iLinkParams; }
    public void setILinkParams(Map<String, String> params) { this.iLinkParams = params; }

    public static String obj2JsonStr(ShareInfo s) {
        try {
            return new JSONObject().put("shareChannel", s.shareChannel).put("type", s.type).put("title", s.title)
                    .put("text", s.text).put("desc", s.desc).put("image", s.image).put("link", s.link)
                    .put("templateId", s.templateId).put("showShareDialog", s.showShareDialog)
                    .put("hasBitmap", s.shareBitmap != null).put("hasThumb", s.shareThumb != null)
                    .put("toUserList", JSONObject.wrap(s.toUserList)).put("textMsg", JSONObject.wrap(s.textMsg))
                    .put("subTextMsg", JSONObject.wrap(s.subTextMsg)).put("altTextMsg", JSONObject.wrap(s.altTextMsg))
                    .put("linkTextMsg", JSONObject.wrap(s.linkTextMsg)).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
