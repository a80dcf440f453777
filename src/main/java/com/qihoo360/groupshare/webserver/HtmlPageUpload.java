/*
 * Builds the HTML page a browser uses to pick and send files. The head puts a doctype before the
 * base head and adds a title; the body appends a form that posts the chosen files as multipart
 * data to /page_uploading/, then a script that grows the file list and swaps the form for a
 * sending panel on submit.
 */
package com.qihoo360.groupshare.webserver;

public class HtmlPageUpload extends BaseHtmlPage {

	@Override
	protected String getHeadString() {
		String res = super.getHeadString();
		String upload = "<title>发送文件</title>";
		return "<!DOCTYPE html>" + res + upload;
	}

	@Override
	protected String getBodyString() {
		String res = super.getBodyString();
		// form
		StringBuffer sbForm = new StringBuffer();
		sbForm.append(getFormHtmlString());

		// script
		StringBuffer sbScript = new StringBuffer();
		sbScript.append(getScriptHtmlString());

		return res + sbForm + sbScript;
	}

	/**
	 * Handlers are bound on document so rows cloned later get them too. On a change the row is
	 * cloned before any edit, so the clone keeps the name file_name, the default label and the
	 * hidden delete button. The picked input then gets the counter appended (file_name1,
	 * file_name2, ...), shows its file name and reveals its delete button, and the clone becomes
	 * the next empty picker.
	 */
	private String getScriptHtmlString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<script src=\"/path_assets/web/zepto.min.js\"></script>");
		sb.append("<script>");
		sb.append("var i = 1;");
		sb.append("$(document).on('change', 'input[type=file]', function(e){");
		sb.append("var target = e.target,");
		sb.append("files = target.files,");
		sb.append("li = target.parentNode.cloneNode(true);");
		sb.append("target.name += i++;");
		sb.append("target.nextSibling.innerText = files[0].name;");
		sb.append("target.nextSibling.nextSibling.className = \"del_btn\";");
		sb.append("target.parentNode.parentNode.appendChild(li);");
		sb.append("});");
		sb.append("$(document).on('click', '.del_btn', function(e){");
		sb.append("var target = e.target;");
		sb.append("target.parentNode.parentNode.removeChild(target.parentNode);");
		sb.append("});");
		sb.append("$(\"#upload_form\").submit(function(e){");
		sb.append("$(\".upload_mod\").hide();");
		sb.append("$(\".uploading\").show();");
		sb.append("});");
		sb.append("</script>");

		return sb.toString();
	}

	private String getFormHtmlString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<div id=\"wp\">");// 最外层

		// heade
		sb.append("<div id=\"hd\" class=\"clearfix\">");
		sb.append("<h1 id=\"logo\"><a href=\"../\"><img src=\"/path_assets/web/images/logo.png\" alt=\"360飞传\" /></a></h1>");
		sb.append("</div>");

		// main
		sb.append("<div id=\"bd\"><div class=\"upload_mod\">");
		sb.append("<form id=\"upload_form\" action=\"/page_uploading/\" enctype=\"multipart/form-data\" method=\"post\">");
		sb.append("<h2>请选择要发送的文件</h2>");
		sb.append("<div class=\"upload_mod_bd\">");
		sb.append("<ul id=\"fileList\">");
		// nextSibling in the script relies on the input and its two spans having no whitespace
		// between them.
		sb.append("<li><input type=\"file\" name=\"file_name\" class=\"file-list\" />");
		sb.append("<span class=\"file_name\">添加</span><span class=\"del_btn none\">&#215;</span></li>");
		sb.append("</ul>");
		sb.append("</div>");
		sb.append("<input type=\"submit\" class=\"upload_btn uploading_btn\"  value=\"发送\"/>");
		sb.append("</form></div>");
		sb.append("<div class=\"uploading\" style=\"display:none;\">");
		sb.append("<i class=\"animated pulse top_cloud\"><img src=\"/path_assets/web/images/cloud.png\" alt=\"云朵\"></i>");
		sb.append("<img src=\"/path_assets/web/images/plane_img.png\" alt=\"飞机\" />");
		sb.append("<i class=\"animated pulse bottom_cloud\"><img src=\"/path_assets/web/images/cloud.png\" alt=\"云朵\"></i>");
		sb.append("<p>正在发送，请稍等...</p>");
		sb.append("</div></div>");
		sb.append("</div>");// 结束最外层

		return sb.toString();
	}

}
