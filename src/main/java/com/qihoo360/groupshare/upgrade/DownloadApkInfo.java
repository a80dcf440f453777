/*
 * Holds one upgrade description read from a JSON reply: version code and name, download URL,
 * checksum, release notes, a force-upgrade flag and a nested app package name and display name.
 * parseJson reads the whole stream into a string with FileUtils.copy, builds a JSONObject and
 * fills a new instance using opt* getters, so a missing key gives a default value instead of an
 * exception. Callers must handle both a null result (empty body or "{}") and the IOException or
 * JSONException it can throw. The setters are also used by parseJson itself, so they are the only
 * place fields are assigned.
 */
package com.qihoo360.groupshare.upgrade;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadApkInfo {
    private static final String JSON_VERSION_CODE = "versionCode";
    private static final String JSON_VERSION_NAME = "versionName";
    private static final String JSON_VERSION_URL = "url";
    private static final String JSON_VERSION_RELEASENOTES = "releaseNotes";
    private static final String JSON_APP = "app";
    private static final String JSON_APP_PACKAGE_NAME = "packageName";
    private static final String JSON_APP_NAME = "name";
    private static final String DOWNLOAD_URL_THEME_PARAM = "theme";
    private static final String JSON_FORCE_UPGRADE = "forceUpgrade";
    
    private int versionCode;
    private String versionName;
    private String url;
    private String releaseNotes;
    private String packageName;
    private String appName;
    /**
     * Stays false unless the reply carries "forceUpgrade" set to true.
     */
    private boolean isForceUpgrade = false;
    /**
     * Filled from the "checksum" key and kept as given; nothing here compares it with downloaded
     * data.
     */
    private String checksum;

    private static final String JSON_CHECKSUM = "checksum";
    
    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public void setReleaseNotes(String releaseNotes) {
        this.releaseNotes = releaseNotes;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
    
    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String md5) {
        this.checksum = md5;
    }

    /**
     * Malformed text, or text that is not a JSON object such as an array, makes the JSONObject
     * constructor throw JSONException, which propagates to the caller.
     */
    public static DownloadApkInfo parseJson(Context ctx, InputStream jsonInputStream) throws IOException, JSONException {
		StringWriter writer = new StringWriter();
		FileUtils.copy(jsonInputStream, writer);
		String content = writer.toString();
		// An empty body returns null before any JSON parsing.
		if (content == null || content.length() == 0)return null;
        JSONObject jsonObject = new JSONObject(content);
        // A reply of "{}" has length 0 and also returns null.
        if (jsonObject != null && jsonObject.length() > 0) {
            DownloadApkInfo info = new DownloadApkInfo();
            // A missing versionCode becomes 0; the optString calls return "" for missing string
            // keys.
            info.setVersionCode(jsonObject.optInt(JSON_VERSION_CODE, 0));
            info.setVersionName(jsonObject.optString(JSON_VERSION_NAME));
            String url = jsonObject.optString(JSON_VERSION_URL);
            // The "theme" parameter is given this app's own package name, and the call is made
            // even when the JSON had no "url" key.
            info.setUrl(Utils.appendUrlParameter(url, DOWNLOAD_URL_THEME_PARAM, ctx.getPackageName()));
            info.setChecksum(jsonObject.optString(JSON_CHECKSUM));
            info.setReleaseNotes(jsonObject.optString(JSON_VERSION_RELEASENOTES));
            info.setForceUpgrade(jsonObject.optBoolean(JSON_FORCE_UPGRADE, false));
            // When "app" is missing or not an object, packageName and appName stay null rather
            // than "", unlike the other string fields.
            JSONObject appInfo = jsonObject.optJSONObject(JSON_APP);
            if (appInfo != null) {
                info.setPackageName(appInfo.optString(JSON_APP_PACKAGE_NAME));
                info.setAppName(appInfo.optString(JSON_APP_NAME));
            }
            return info;
        }
        return null;
    }

    public boolean isForceUpgrade() {
        return isForceUpgrade;
    }

    public void setForceUpgrade(boolean isForceUpdate) {
        this.isForceUpgrade = isForceUpdate;
    }
}
