/*
 * Builds the page shown after files are sent. The head puts a doctype before the base head, then a
 * title and an inline style block; the body appends a header with a link back to /page_upload/ for
 * sending more, plus a success image and message.
 */
package com.qihoo360.groupshare.webserver;

public class HtmlPageUploaded extends BaseHtmlPage {
	@Override
	protected String getHeadString() {
		String res = super.getHeadString();
		String upload = "<title>发送完成</title>";
		// Inline style block with three classes built from -webkit- prefixed gradient, transform
		// and transition rules.
		StringBuffer sbStyle = new StringBuffer();
		sbStyle.append("<style>");
		sbStyle.append(".airpost {");
		sbStyle.append("width:50%;");
		sbStyle.append("height:126px;");
		sbStyle.append("margin:-50px auto 0;");
		sbStyle.append("background:-webkit-gradient(linear, 0 0, 0 bottom, from(rgba(15, 84, 155, 0.5)), to(#477cb3));");
		sbStyle.append("-webkit-transform:matrix(1,0,0.3,1,0.4,0.4); ");
		sbStyle.append("}");
		sbStyle.append(".animation{");
		sbStyle.append("-webkit-transform-origin: 51% 47%;");
		sbStyle.append("-webkit-transform: translateY(225px);");
		sbStyle.append("}");
		sbStyle.append(".done{");
		sbStyle.append("-webkit-transition-property:all;");
		sbStyle.append("-webkit-transition-duration:0.5;");
		sbStyle.append("-webkit-transition-delay:0;");
		sbStyle.append("-webkit-transition-timing-function:ease;");
		sbStyle.append("}");
		sbStyle.append("</style>");

		return "<!DOCTYPE html>" + res + upload + sbStyle.toString();
	}

	@Override
	protected String getBodyString() {
		String res = super.getBodyString();
		StringBuffer sb = new StringBuffer();
		sb.append("<div id=\"wp\">");
		sb.append("<div id=\"hd\" class=\"clearfix\">");
		sb.append("<h1 id=\"logo\"><a href=\"../\"><img src=\"/path_assets/web/images/logo.png\" alt=\"360飞传\" /></a></h1>");
		// Links back to the upload page so another batch can be sent.
		sb.append("<a href=\"/page_upload/\" class=\"upload_btn\">继续发送</a>");
		sb.append("</div>");
		sb.append("<div id=\"bd\">");
		sb.append("<div class=\"upload_succeed\">");
		sb.append("<img src=\"/path_assets/web/images/upload_succeed.gif\" alt=\"发送成功\">");
		sb.append("<p>发送成功！</p></div></div>");
		sb.append("</div>");
		return res + sb.toString();
	}

}
