/*
 * Builds the HTML of the home page that lists shared files. GroupShareWebServer passes its list of
 * offered files to updateSendFileVector before asking for the response, and the two overrides add
 * to the base page's head and body. The body holds a header with the upload link, one section for
 * each file category chosen by a numeric fileType, and a download bar that links to the app
 * package. Each section builder returns an empty string when no file matches, so an empty category
 * leaves no heading.
 */
package com.qihoo360.groupshare.webserver;

import android.text.TextUtils;

import com.dalbemex.nio.dao.NioFileInfo;
import com.qihoo360.groupshare.utils.FileUtils;

import java.util.Vector;

public class HtmlPageHome extends BaseHtmlPage {

    /**
     * A private copy; later changes to the server's list appear only after the next update.
     */
    private final Vector<NioFileInfo> mSendFileVector = new Vector<NioFileInfo>();

    public void updateSendFileVector(Vector<NioFileInfo> fileVector) {
        // Replaces rather than merges, so each call mirrors the given list, including any null
        // entries, which the section loops skip.
        mSendFileVector.clear();
        mSendFileVector.addAll(fileVector);
    }

    @Override
    protected String getHeadString() {
        String commonHead = super.getHeadString();
        // Appended after the base head markup.
        String titleStr = "<title>360飞传</title>";
        return commonHead + titleStr;
    }

    @Override
    protected String getBodyString() {
        String commonBody = super.getBodyString();

        StringBuffer sb = new StringBuffer(commonBody);

        sb.append("<div id=\"wp\">");
        {
            // 网页标题部分
            sb.append("<div id=\"hd\" class=\"clearfix\">");
            sb.append("<h1 id=\"logo\"><a href=\".\"><img src=\"/path_assets/web/images/logo.png\" alt=\"360飞传\" /></a></h1>");
            // Links to the upload form, which the server serves for any URI starting with this
            // prefix.
            sb.append("<a href=\"" + GroupShareWebServer.PAGE_UPLOAD + "\" class=\"upload_btn\">我要发送</a>");
            sb.append("</div>");

            // 文件列表部分
            sb.append("<div id=\"bd\">");
            {
                // 图片
                sb.append(getImagesHtmlString());

                // 音乐
                sb.append(getMusicHtmlString());

                // 视频
                sb.append(getVideoHtmlString());
                
                // apps
                sb.append(getAppHtmlString());
                
                // 文档
                sb.append(getFileHtmlString());

                // 下载条
                sb.append("<div id=\"ft\">");
                // Points at the server's path for downloading the app's package.
                sb.append("<a href=\"" + GroupShareWebServer.FEICHUAN_DOWNLOAD_URL
                        + "\" class=\"download_btn\"><img src=\"/path_assets/web/images/download_btn.png\" alt=\"想体验更多服务，请下载360飞传Android版\"></a>");
                sb.append("</div>");
            }
            sb.append("</div>");
        }

        return sb.toString();
    }

    private String getImagesHtmlString() {
        StringBuffer sb = new StringBuffer();
        // The opening markup is written before the loop and thrown away at the end when nothing
        // matched.
        sb.append("<div class=\"mod\"><header class=\"mod_hd\"><h2>图片</h2></header><div class=\"mod_bd\"><ul class=\"img_list\">");
        boolean hasContent = false;
        for (NioFileInfo fileInfo : mSendFileVector) {
            if (fileInfo != null && fileInfo.fileType == 302) {
                sb.append("<li style=\"background-image:url(");
                // With no thumbnail path the default image icon is used; otherwise the URL carries
                // the file ID, for example /path_thumbnail/42, which the server looks up in its
                // own list.
                if (TextUtils.isEmpty(fileInfo.sendFileThumbnail)) {
                    sb.append("/path_assets/web/images/default_img_icon.png");
                } else {
                    sb.append(GroupShareWebServer.PATH_THUMBNAIL + fileInfo.fileID);
                }
                sb.append(");\">");
                sb.append("<a href=\"" + GroupShareWebServer.PATH_FILE + fileInfo.fileID + "\">");
                sb.append("</a>");
                sb.append("</li>");
                hasContent = true;
            }
        }
        sb.append("</ul></div></div>");
        return hasContent ? sb.toString() : "";
    }

    private String getMusicHtmlString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<div class=\"mod\"><header class=\"mod_hd\"><h2>音乐</h2></header><div class=\"mod_bd\"><ul class=\"audio_list\">");
        boolean hasContent = false;
        for (NioFileInfo fileInfo : mSendFileVector) {
            if (fileInfo != null && fileInfo.fileType == 303) {
                sb.append("<li>");
                sb.append("<a href=\"" + GroupShareWebServer.PATH_FILE + fileInfo.fileID + "\">");
                // Display names are HTML-encoded before they go into the alt attribute and the
                // title, so a quote or < in a file name does not break the markup.
                sb.append("<img src=\"/path_assets/web/images/default_music_icon.png\" alt=\"" + TextUtils.htmlEncode(fileInfo.fileDisplayName)
                        + "\" />");
                sb.append("</a>");
                sb.append("<h3 class=\"title\">" + TextUtils.htmlEncode(fileInfo.fileDisplayName) + "</h3>");
                // FileUtils.formatFileSize turns the byte count in fileSize into the shown size.
                sb.append("<p><span class=\"audio_size\">" + FileUtils.formatFileSize(fileInfo.fileSize) + "</span></p>");
                sb.append("</li>");
                hasContent = true;
            }
        }
        sb.append("</ul></div></div>");
        return hasContent ? sb.toString() : "";
    }

    private String getVideoHtmlString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<div class=\"mod\"><header class=\"mod_hd\"><h2>视频</h2></header><div class=\"mod_bd\"><ul class=\"video_list\">");
        boolean hasContent = false;
        for (NioFileInfo fileInfo : mSendFileVector) {
            if (fileInfo != null && fileInfo.fileType == 304) {
                sb.append("<li>");
                sb.append("<a href=\"" + GroupShareWebServer.PATH_FILE + fileInfo.fileID + "\">");
                sb.append("<img src=\"/path_assets/web/images/default_video_icon.png\" alt=\"" + TextUtils.htmlEncode(fileInfo.fileDisplayName)
                        + "\" />");
                sb.append("</a>");
                sb.append("<h3 class=\"title\">" + TextUtils.htmlEncode(fileInfo.fileDisplayName) + "</a></h3>");
                sb.append("<p><span class=\"video_size\">" + FileUtils.formatFileSize(fileInfo.fileSize) + "</span></p>");
                sb.append("</li>");
                hasContent = true;
            }
        }
        sb.append("</ul></div></div>");
        return hasContent ? sb.toString() : "";
    }
    
    private String getAppHtmlString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<div class=\"mod\"><header class=\"mod_hd\"><h2>应用</h2></header><div class=\"mod_bd\"><ul class=\"audio_list\">");
        boolean hasContent = false;
        for (NioFileInfo fileInfo : mSendFileVector) {
            if (fileInfo != null && fileInfo.fileType == 301) {
                sb.append("<li>");
                sb.append("<a href=\"" + GroupShareWebServer.PATH_FILE + fileInfo.fileID + "\">");
                // Unlike image entries, app entries always point at the thumbnail path for their
                // ID.
                sb.append("<img src=\"" + GroupShareWebServer.PATH_THUMBNAIL + fileInfo.fileID + "\" alt=\"" + TextUtils.htmlEncode(fileInfo.fileDisplayName)
                        + "\" />");
                sb.append("</a>");
                sb.append("<h3 class=\"title\">" + TextUtils.htmlEncode(fileInfo.fileDisplayName) + "</h3>");
                sb.append("<p><span class=\"audio_size\">" + FileUtils.formatFileSize(fileInfo.fileSize) + "</span></p>");
                sb.append("</li>");
                hasContent = true;
            }
        }
        sb.append("</ul></div></div>");
        return hasContent ? sb.toString() : "";
    }
    
    private String getFileHtmlString() {
        StringBuffer sb = new StringBuffer();
        // Documents reuse the audio_list style, as apps do.
        sb.append("<div class=\"mod\"><header class=\"mod_hd\"><h2>文档</h2></header><div class=\"mod_bd\"><ul class=\"audio_list\">");
        boolean hasContent = false;
        for (NioFileInfo fileInfo : mSendFileVector) {
            if (fileInfo != null && fileInfo.fileType == 307) {
                sb.append("<li>");
                sb.append("<a href=\"" + GroupShareWebServer.PATH_FILE + fileInfo.fileID + "\">");
                sb.append("<img src=\"/path_assets/web/images/default_file_icon.png\" alt=\"" + TextUtils.htmlEncode(fileInfo.fileDisplayName)
                        + "\" />");
                sb.append("</a>");
                sb.append("<h3 class=\"title\">" + TextUtils.htmlEncode(fileInfo.fileDisplayName) + "</h3>");
                sb.append("<p><span class=\"audio_size\">" + FileUtils.formatFileSize(fileInfo.fileSize) + "</span></p>");
                sb.append("</li>");
                hasContent = true;
            }
        }
        sb.append("</ul></div></div>");
        return hasContent ? sb.toString() : "";
    }
}
