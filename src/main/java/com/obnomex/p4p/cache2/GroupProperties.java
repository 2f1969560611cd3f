/*
 * Wraps a group's raw properties JSON. parse extracts the printAbo ids once, and every other
 * getter reads a key, with a default, on each call. toJsonString returns the whole object for
 * Group.writeTo.
 */
package com.obnomex.p4p.cache2;

import com.obnomex.p4p.AppSession;

import org.json.JSONObject;

public final class GroupProperties {

    private JSONObject json;

    private String[] printAboIds;

    /**
     * printAboMultipleId wins when present and is split on semicolons, so a;b yields two ids;
     * otherwise printAboId gives one id. An empty value, a missing printAboId or any error gives
     * an empty array, never null.
     */
    public static GroupProperties parse(JSONObject obj) {
        GroupProperties p = new GroupProperties();
        p.json = obj;
        try {

            if (obj.has("printAboMultipleId")) {
                String mIds = obj.getString("printAboMultipleId");
                if (mIds.length() > 0) {
                    p.printAboIds = mIds.split(";");
                } else {
                    p.printAboIds = new String[0];
                }
            } else {
                String id = obj.getString("printAboId");
                if (id.length() > 0) {
                    p.printAboIds = new String[1];
                    p.printAboIds[0] = id;
                } else {
                    p.printAboIds = new String[0];
                }
            }

        } catch (Exception e) {
            p.printAboIds = new String[0];
        }
        return p;
    }

    public final String getPrintCountry() {
        // An absent or empty printAboCountry both fall back to the session's country code.
        final String c = this.json.optString("printAboCountry", AppSession.getInstance().getCountryCode());
        return c.length() == 0 ? AppSession.getInstance().getCountryCode() : c;
    }

    /**
     * Reads any boolean key by name, such as hide in Group.parse2, with defaultValue as the
     * fallback.
     */
    public final boolean getFlag(String id, boolean defaultValue) {
        return this.json.optBoolean(id, defaultValue);
    }

    public final boolean isPdfLandscapeZoom50() {
        return json.optBoolean("pdfLandscape50zoom", false);
    }

    public final boolean isPdfPortraitZoom50() {
        // Unlike the other flags, this one defaults to true.
        return json.optBoolean("pdfPortrait50zoom", true);
    }

    public final boolean isSendPageViaEmail() {
        return json.optBoolean("sendPageViaEmail", false);
    }

    public final int getReviewPages() {
        return json.optInt("pagesreview", 0);
    }

    public final boolean isPageByPageDownload() {
        return json.optBoolean("pageByPageDownload", false);
    }

    public final int getProbeAboDays() {
        return json.optInt("probeaboDays", 0);
    }

    /**
     * The reader's page limit for the group's issues; negative (the default) means no limit.
     */
    public final int getPageCount() {
        return json.optInt("pageCount", -1);
    }

    /**
     * The raw page index the reader opens the group's issues at.
     */
    public final int getStartPage() {
        return json.optInt("startPage", 0);
    }

    /**
     * The reader's display flag; 1 shows every page alone.
     */
    public final int getDisplayFlag() {
        return json.optInt("displayFlag", 0);
    }

    public final String[] getPrintAboIds() {
        // Returns the stored array itself, so callers see and can change the ids.
        return this.printAboIds;
    }

    public final String toJsonString() {
        return this.json.toString();
    }

}
