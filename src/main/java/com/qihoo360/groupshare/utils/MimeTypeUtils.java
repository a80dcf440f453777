package com.qihoo360.groupshare.utils;

import android.text.TextUtils;

import com.qihoo360.groupshare.R;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * 文件的格式工具
 */
public class MimeTypeUtils {

    //文件格式的类型
    private static HashMap<String, MimeType> sMimeTypes = new HashMap<>();

    static {

        //安装包
        sMimeTypes.put("apk", new MimeType("apk", "application/vnd.android.package-archive", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.APK));

        //压缩包
        sMimeTypes.put("iso", new MimeType("iso", "application/x-iso9660-image", R.drawable.qihoo_fc_explorer_file_archive, MimeType.Category.ARCHIVE));
        // Every archive entry uses the same archive drawable, so getIcon gives one id for all of
        // them. Each put repeats its key as the entry's extension, and that stored extension is
        // what guessExtensionFromMimeType returns. Map.put replaces any earlier value for the same
        // key, so if a key were put twice, the later line would silently win.
        sMimeTypes.put("jar", new MimeType("jar", "application/java-archive", R.drawable.qihoo_fc_explorer_file_archive, MimeType.Category.ARCHIVE));
        sMimeTypes.put("rar", new MimeType("rar", "application/rar", R.drawable.qihoo_fc_explorer_file_archive, MimeType.Category.ARCHIVE));
        sMimeTypes.put("tar", new MimeType("tar", "application/x-tar", R.drawable.qihoo_fc_explorer_file_archive, MimeType.Category.ARCHIVE));
        // taz and tgz both store "application/x-gtar", as does the gtar entry in the OTHER group
        // further down. A reverse lookup of that string can therefore return any one of the three
        // keys, depending on HashMap iteration order. The category of the returned key then
        // differs too: ARCHIVE for taz and tgz, OTHER for gtar.
        sMimeTypes.put("taz", new MimeType("taz", "application/x-gtar", R.drawable.qihoo_fc_explorer_file_archive, MimeType.Category.ARCHIVE));
        sMimeTypes.put("tgz", new MimeType("tgz", "application/x-gtar", R.drawable.qihoo_fc_explorer_file_archive, MimeType.Category.ARCHIVE));

        // Only keys written here are matched. A compound name such as "a.tar.gz" matches only if
        // FileUtils hands over one of these keys exactly.
        sMimeTypes.put("zip", new MimeType("zip", "application/zip", R.drawable.qihoo_fc_explorer_file_archive, MimeType.Category.ARCHIVE));
        // gz and gzip store different MIME strings, so each of those strings reverse-maps to
        // exactly one key.
        sMimeTypes.put("gz", new MimeType("gz", "application/gz", R.drawable.qihoo_fc_explorer_file_archive, MimeType.Category.ARCHIVE));
        sMimeTypes.put("gzip", new MimeType("gzip", "application/gzip", R.drawable.qihoo_fc_explorer_file_archive, MimeType.Category.ARCHIVE));

        //音频
        sMimeTypes.put("aif", new MimeType("aif", "audio/x-aiff", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        // aif, aifc and aiff share "audio/x-aiff", so getMimetype gives the same string for all
        // three. guessExtensionFromMimeType("audio/x-aiff") returns whichever of them HashMap
        // iteration reaches first.
        sMimeTypes.put("aifc", new MimeType("aifc", "audio/x-aiff", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("aiff", new MimeType("aiff", "audio/x-aiff", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("gsm", new MimeType("gsm", "audio/x-gsm", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        // kar stores "audio/midi", which it shares with mid, midi, mxmf, ota, rtttl and xmf. That
        // group is the widest audio one for a reverse lookup, which can return any of those seven
        // keys.
        sMimeTypes.put("kar", new MimeType("kar", "audio/midi", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("m3u", new MimeType("m3u", "audio/mpegurl", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));

        // m4a, mp2, mp3, mpega and mpga all store "audio/mpeg". Forward lookups of these keys
        // agree on the MIME string, but the reverse lookup of "audio/mpeg" is not tied to any one
        // of them.
        sMimeTypes.put("m4a", new MimeType("m4a", "audio/mpeg", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("mp2", new MimeType("mp2", "audio/mpeg", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        // mp3 has its own drawable instead of the shared audio one. So getIcon("MP3") and
        // getIcon("mp2") return different ids, while getMimetype returns "audio/mpeg" for both.
        sMimeTypes.put("mp3", new MimeType("mp3", "audio/mpeg", R.drawable.qihoo_fc_audio_mp3_play, MimeType.Category.AUDIO));

        sMimeTypes.put("mid", new MimeType("mid", "audio/midi", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("midi", new MimeType("midi", "audio/midi", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("mpega", new MimeType("mpega", "audio/mpeg", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("mpga", new MimeType("mpga", "audio/mpeg", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        // The category comes from the entry, not from the MIME prefix. ogg is AUDIO even though
        // its string starts with "application/". The oga entry in the OTHER group shares
        // "application/ogg", so getCategory("ogg") is AUDIO while getCategory("oga") is OTHER.
        sMimeTypes.put("ogg", new MimeType("ogg", "application/ogg", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("pls", new MimeType("pls", "audio/x-scpls", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("ra", new MimeType("ra", "audio/x-realaudio", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("ram", new MimeType("ram", "audio/x-pn-realaudio", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("sd2", new MimeType("sd2", "audio/x-sd2", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("sid", new MimeType("sid", "audio/prs.sid", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("snd", new MimeType("snd", "audio/basic", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("wav", new MimeType("wav", "audio/x-wav", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("ape", new MimeType("ape", "audio/x-ape", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("amr", new MimeType("amr", "audio/x-amr", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("wax", new MimeType("wax", "audio/x-ms-wax", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        // wma is the second audio entry with a drawable of its own. Every other audio key uses the
        // shared audio drawable, apart from mp3.
        sMimeTypes.put("wma", new MimeType("wma", "audio/x-ms-wma", R.drawable.qihoo_fc_audio_wma_play, MimeType.Category.AUDIO));

        sMimeTypes.put("aac", new MimeType("aac", "audio/x-aac", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("awb", new MimeType("awb", "audio/amr-wb", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("imy", new MimeType("imy", "audio/imelody", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        // m3u8 stores the same "audio/mpegurl" as m3u, so the reverse lookup of that string may
        // give either key.
        sMimeTypes.put("m3u8", new MimeType("m3u8", "audio/mpegurl", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("mka", new MimeType("mka", "audio/x-matroska", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("mxmf", new MimeType("mxmf", "audio/midi", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("ota", new MimeType("ota", "audio/midi", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("qcp", new MimeType("qcp", "audio/qcp", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("rtttl", new MimeType("rtttl", "audio/midi", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));
        sMimeTypes.put("xmf", new MimeType("xmf", "audio/midi", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));

        // flac is stored as AUDIO with an "application/" MIME string. As with ogg, callers that
        // branch on category and callers that branch on the MIME prefix get different answers for
        // this key.
        sMimeTypes.put("flac", new MimeType("flac", "application/x-flac", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));

        // "3gpp" is an audio entry, while "3gp", "3g2", "3gpp2" and "3gp2" are video entries
        // further down. Lookups are exact on the whole key, so getCategory("3gpp") is AUDIO and
        // getCategory("3gp") is VIDEO.
        sMimeTypes.put("3gpp", new MimeType("3gpp", "audio/3gpp", R.drawable.qihoo_fc_ring_play, MimeType.Category.AUDIO));

        //文档
        sMimeTypes.put("323", new MimeType("323", "text/h323", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        // Document entries use the generic document drawable unless a line names another one.
        // Several different keys, here asc and below diff, log, po, text and txt, all store
        // "text/plain".
        sMimeTypes.put("asc", new MimeType("asc", "text/plain", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("bib", new MimeType("bib", "text/x-bibtex", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("boo", new MimeType("boo", "text/x-boo", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("brm", new MimeType("brm", "text/brm", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("c", new MimeType("c", "text/x-csrc", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        // The key contains plus signs. HashMap matching is plain string equality, so only an
        // extension of exactly "c++" (or "C++") finds this entry; "h++" below works the same way.
        sMimeTypes.put("c++", new MimeType("c++", "text/x-c++src", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("cls", new MimeType("cls", "text/x-tex", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("cpp", new MimeType("cpp", "text/x-c++src", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("csh", new MimeType("csh", "text/x-csh", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("css", new MimeType("css", "text/css", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("csv", new MimeType("csv", "text/comma-separated-values", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("cxx", new MimeType("cxx", "text/x-c++src", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("d", new MimeType("d", "text/x-dsrc", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        // diff stores the same "text/plain" as asc and txt but uses the drawable of the doc
        // entries. Icons are read only from the entry, so extensions with one MIME type can still
        // show different icons.
        sMimeTypes.put("diff", new MimeType("diff", "text/plain", R.drawable.qihoo_fc_explorer_word, MimeType.Category.DOCUMENT));
        // doc, docx, dot and dotx share one drawable. doc and dot also share "application/msword"
        // for the reverse lookup.
        sMimeTypes.put("doc", new MimeType("doc", "application/msword", R.drawable.qihoo_fc_explorer_word, MimeType.Category.DOCUMENT));
        sMimeTypes.put("docx", new MimeType("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", R.drawable.qihoo_fc_explorer_word, MimeType.Category.DOCUMENT));
        sMimeTypes.put("dot", new MimeType("dot", "application/msword", R.drawable.qihoo_fc_explorer_word, MimeType.Category.DOCUMENT));
        sMimeTypes.put("dotx", new MimeType("dotx", "application/vnd.openxmlformats-officedocument.wordprocessingml.template", R.drawable.qihoo_fc_explorer_word, MimeType.Category.DOCUMENT));

        sMimeTypes.put("ebk", new MimeType("ebk", "text/ebk", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("ebk2", new MimeType("ebk2", "text/ebk2", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("ebk3", new MimeType("ebk3", "text/ebk3", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("xebk", new MimeType("xebk", "*/*", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("etx", new MimeType("etx", "text/x-setext", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("gcd", new MimeType("gcd", "text/x-pcs-gcd", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));

        sMimeTypes.put("h", new MimeType("h", "text/x-chdr", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("h++", new MimeType("h++", "text/x-c++hdr", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("hh", new MimeType("hh", "text/x-c++hdr", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("hpp", new MimeType("hpp", "text/x-c++hdr", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("hs", new MimeType("hs", "text/x-haskell", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("htc", new MimeType("htc", "text/x-component", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        // htm and html share "text/html" and an html drawable. Either key can come back from the
        // reverse lookup of "text/html".
        sMimeTypes.put("htm", new MimeType("htm", "text/html", R.drawable.qihoo_fc_explorer_html, MimeType.Category.DOCUMENT));
        sMimeTypes.put("html", new MimeType("html", "text/html", R.drawable.qihoo_fc_explorer_html, MimeType.Category.DOCUMENT));
        sMimeTypes.put("hxx", new MimeType("hxx", "text/x-c++hdr", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));

        sMimeTypes.put("ics", new MimeType("ics", "text/calendar", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("icz", new MimeType("icz", "text/calendar", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("java", new MimeType("java", "text/x-java", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("keb", new MimeType("keb", "text/keb", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("lhs", new MimeType("lhs", "text/x-literate-haskell", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        // log, rtf and txt use a text drawable, while po, text and asc use the generic document
        // drawable, even where they share "text/plain".
        sMimeTypes.put("log", new MimeType("log", "text/plain", R.drawable.qihoo_fc_explorer_txt, MimeType.Category.DOCUMENT));
        sMimeTypes.put("ltx", new MimeType("ltx", "text/x-tex", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));

        sMimeTypes.put("mml", new MimeType("mml", "text/mathml", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("moc", new MimeType("moc", "text/x-moc", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));

        // ods and odt stay in DOCUMENT, while the other OpenDocument keys such as odb, odg and ott
        // are filed under OTHER further down. getCategory therefore splits that family.
        sMimeTypes.put("ods", new MimeType("ods", "application/vnd.oasis.opendocument.spreadsheet", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("odt", new MimeType("odt", "application/vnd.oasis.opendocument.text", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("php", new MimeType("php", "text/php", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("phps", new MimeType("phps", "text/text", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("po", new MimeType("po", "text/plain", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        // pot and pps store the same MIME string as ppt but use the generic document drawable.
        // Only ppt and pptx get the presentation drawable.
        sMimeTypes.put("pot", new MimeType("pot", "application/vnd.ms-powerpoint", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("potx", new MimeType("potx", "application/vnd.openxmlformats-officedocument.presentationml.template", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("pas", new MimeType("pas", "text/x-pascal", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        // pdf is the only key with the pdf drawable. Its MIME string is unique, so
        // "application/pdf" reverse-maps to "pdf" alone.
        sMimeTypes.put("pdf", new MimeType("pdf", "application/pdf", R.drawable.qihoo_fc_explorer_pdf, MimeType.Category.DOCUMENT));
        sMimeTypes.put("pps", new MimeType("pps", "application/vnd.ms-powerpoint", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("ppt", new MimeType("ppt", "application/vnd.ms-powerpoint", R.drawable.qihoo_fc_explorer_ppt, MimeType.Category.DOCUMENT));
        sMimeTypes.put("pptx", new MimeType("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation", R.drawable.qihoo_fc_explorer_ppt, MimeType.Category.DOCUMENT));

        sMimeTypes.put("rss", new MimeType("rss", "application/rss+xml", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("rtf", new MimeType("rtf", "text/rtf", R.drawable.qihoo_fc_explorer_txt, MimeType.Category.DOCUMENT));
        sMimeTypes.put("rtx", new MimeType("rtx", "text/richtext", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("sty", new MimeType("sty", "text/x-tex", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("tcl", new MimeType("tcl", "text/x-tcl", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("tex", new MimeType("tex", "text/x-tex", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("text", new MimeType("text", "text/plain", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        // "ts" is stored as a DOCUMENT with "text/texmacs". getCategory("ts") is therefore
        // DOCUMENT, not VIDEO.
        sMimeTypes.put("ts", new MimeType("ts", "text/texmacs", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("tsv", new MimeType("tsv", "text/tab-separated-values", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        // txt is the entry most callers hit for plain text. getMimetype("TXT") lowercases to "txt"
        // and returns "text/plain" with the text drawable.
        sMimeTypes.put("txt", new MimeType("txt", "text/plain", R.drawable.qihoo_fc_explorer_txt, MimeType.Category.DOCUMENT));
        sMimeTypes.put("uls", new MimeType("uls", "text/iuls", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));

        sMimeTypes.put("umd", new MimeType("umd", "text/umd", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("vcf", new MimeType("vcf", "text/x-vcard", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("vcs", new MimeType("vcs", "text/x-vcalendar", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("vsd", new MimeType("vsd", "application/vnd.visio", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("xhtml", new MimeType("xhtml", "application/xhtml+xml", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        // xls and xlsx use the spreadsheet drawable, while xlt and xltx below fall back to the
        // generic document drawable.
        sMimeTypes.put("xls", new MimeType("xls", "application/vnd.ms-excel", R.drawable.qihoo_fc_explorer_xls, MimeType.Category.DOCUMENT));
        sMimeTypes.put("xlsx", new MimeType("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", R.drawable.qihoo_fc_explorer_xls, MimeType.Category.DOCUMENT));
        sMimeTypes.put("xlt", new MimeType("xlt", "application/vnd.ms-excel", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        sMimeTypes.put("xltx", new MimeType("xltx", "application/vnd.openxmlformats-officedocument.spreadsheetml.template", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));
        // xml stores "text/xml" with its own drawable. xhtml and rss above store "application/..."
        // strings instead, so they don't collide with it in a reverse lookup.
        sMimeTypes.put("xml", new MimeType("xml", "text/xml", R.drawable.qihoo_fc_explorer_xml, MimeType.Category.DOCUMENT));

        sMimeTypes.put("epub", new MimeType("epub", "application/*", R.drawable.qihoo_fc_explorer_file_doc, MimeType.Category.DOCUMENT));

        //图片
        sMimeTypes.put("art", new MimeType("art", "image/x-jg", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        // Every image entry uses the same photo drawable, so getIcon returns one id for any listed
        // image extension.
        sMimeTypes.put("bmp", new MimeType("bmp", "image/bmp", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));

        sMimeTypes.put("cdr", new MimeType("cdr", "image/x-coreldraw", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        sMimeTypes.put("cdt", new MimeType("cdt", "image/x-coreldrawtemplate", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        // cur and ico share "image/ico", so that string may reverse-map to either key.
        sMimeTypes.put("cur", new MimeType("cur", "image/ico", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));

        sMimeTypes.put("djv", new MimeType("djv", "image/vnd.djvu", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        sMimeTypes.put("djvu", new MimeType("djvu", "image/vnd.djvu", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));

        sMimeTypes.put("gif", new MimeType("gif", "image/gif", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        sMimeTypes.put("ico", new MimeType("ico", "image/ico", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        sMimeTypes.put("ief", new MimeType("ief", "image/ief", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        sMimeTypes.put("jng", new MimeType("jng", "image/x-jng", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));

        sMimeTypes.put("jpe", new MimeType("jpe", "image/jpeg", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        sMimeTypes.put("jpeg", new MimeType("jpeg", "image/jpeg", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        // jpe, jpeg and jpg share "image/jpeg". "JPG" and "Jpeg" both reach these entries because
        // lookups lowercase first.
        sMimeTypes.put("jpg", new MimeType("jpg", "image/jpeg", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        sMimeTypes.put("pat", new MimeType("pat", "image/x-coreldrawpattern", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        sMimeTypes.put("pbm", new MimeType("pbm", "image/x-portable-bitmap", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        sMimeTypes.put("pcx", new MimeType("pcx", "image/pcx", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        sMimeTypes.put("pgm", new MimeType("pgm", "image/x-portable-graymap", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        sMimeTypes.put("png", new MimeType("png", "image/png", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        sMimeTypes.put("pnm", new MimeType("pnm", "image/x-portable-anymap", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        sMimeTypes.put("ppm", new MimeType("ppm", "image/x-portable-pixmap", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        sMimeTypes.put("psd", new MimeType("psd", "image/x-photoshop", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        sMimeTypes.put("ras", new MimeType("ras", "image/x-cmu-raster", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        sMimeTypes.put("rgb", new MimeType("rgb", "image/x-rgb", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        // svg and svgz share "image/svg+xml" and are both IMAGE.
        sMimeTypes.put("svg", new MimeType("svg", "image/svg+xml", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        sMimeTypes.put("svgz", new MimeType("svgz", "image/svg+xml", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        sMimeTypes.put("tif", new MimeType("tif", "image/tiff", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        sMimeTypes.put("tiff", new MimeType("tiff", "image/tiff", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        sMimeTypes.put("xbm", new MimeType("xbm", "image/x-xbitmap", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        sMimeTypes.put("wbmp", new MimeType("wbmp", "image/vnd.wap.wbmp", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        sMimeTypes.put("xpm", new MimeType("xpm", "image/x-xpixmap", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        sMimeTypes.put("xwd", new MimeType("xwd", "image/x-xwindowdump", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));
        // webp is the last image entry. Image keys get nothing special beyond the shared drawable
        // and the IMAGE category.
        sMimeTypes.put("webp", new MimeType("webp", "image/webp", R.drawable.qihoo_fc_ems_photo, MimeType.Category.IMAGE));

        //其他
        sMimeTypes.put("abw", new MimeType("abw", "application/x-abiword", R.drawable.qihoo_fc_explorer_unknown, MimeType.Category.OTHER));
        // Entries in the OTHER group use the default file drawable. abw, just above, is the
        // exception with the unknown drawable, which is the same icon getIcon returns for unlisted
        // extensions. getMimeType uses abw as its fallback, so its icon matches that unknown case.
        sMimeTypes.put("bcpio", new MimeType("bcpio", "application/x-bcpio", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("book", new MimeType("book", "application/x-maker", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("cdf", new MimeType("cdf", "application/x-cdf", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("cdy", new MimeType("cdy", "application/vnd.cinderella", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("chrt", new MimeType("chrt", "application/x-kchart", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("cod", new MimeType("cod", "application/vnd.rim.cod", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("cpio", new MimeType("cpio", "application/x-cpio", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("cpt", new MimeType("cpt", "application/mac-compactpro", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("crl", new MimeType("crl", "application/x-pkcs7-crl", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("crt", new MimeType("crt", "application/x-x509-ca-cert", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("dcr", new MimeType("dcr", "application/x-director", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("db", new MimeType("db", "application/*", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("deb", new MimeType("deb", "application/x-debian-package", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("dir", new MimeType("dir", "application/x-director", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("dmg", new MimeType("dmg", "application/x-apple-diskimage", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("dms", new MimeType("dms", "application/x-dms", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("dvi", new MimeType("dvi", "application/x-dvi", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("dxr", new MimeType("dxr", "application/x-director", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("ez", new MimeType("ez", "application/andrew-inset", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("fb", new MimeType("fb", "application/x-maker", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("fbdoc", new MimeType("fbdoc", "application/x-maker", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("fig", new MimeType("fig", "application/x-xfig", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("frame", new MimeType("frame", "application/x-maker", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("frm", new MimeType("frm", "application/x-maker", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("gcf", new MimeType("gcf", "application/x-graphing-calculator", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("gnumeric", new MimeType("gnumeric", "application/x-gnumeric", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("gsf", new MimeType("gsf", "application/x-font", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        // gtar is filed as OTHER with the default drawable, although taz and tgz, which store the
        // same MIME string, are ARCHIVE.
        sMimeTypes.put("gtar", new MimeType("gtar", "application/x-gtar", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("hdf", new MimeType("hdf", "application/x-hdf", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("hqx", new MimeType("hqx", "application/mac-binhex40", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("hta", new MimeType("hta", "application/hta", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("ica", new MimeType("ica", "application/x-ica", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("ice", new MimeType("ice", "x-conference/x-cooltalk", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("iges", new MimeType("iges", "model/iges", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("igs", new MimeType("igs", "model/iges", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("iii", new MimeType("iii", "application/x-iphone", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("ins", new MimeType("ins", "application/x-internet-signup", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("isp", new MimeType("isp", "application/x-internet-signup", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("jmz", new MimeType("jmz", "application/x-jmol", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        // key is stored as OTHER with "application/pgp-keys". Only the file extension is compared,
        // never file contents.
        sMimeTypes.put("key", new MimeType("key", "application/pgp-keys", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("kil", new MimeType("kil", "application/x-killustrator", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("kpr", new MimeType("kpr", "application/x-kpresenter", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("kpt", new MimeType("kpt", "application/x-kpresenter", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("ksp", new MimeType("ksp", "application/x-kspread", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("kwd", new MimeType("kwd", "application/x-kword", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("kwt", new MimeType("kwt", "application/x-kword", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("latex", new MimeType("latex", "application/x-latex", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("lha", new MimeType("lha", "application/x-lha", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("lzh", new MimeType("lzh", "application/x-lzh", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("lzx", new MimeType("lzx", "application/x-lzx", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("maker", new MimeType("maker", "application/x-maker", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("man", new MimeType("man", "application/x-troff-man", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("mdb", new MimeType("mdb", "application/msaccess", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("mesh", new MimeType("mesh", "model/mesh", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("mif", new MimeType("mif", "application/x-mif", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("mm", new MimeType("mm", "application/x-freemind", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("mmf", new MimeType("mmf", "application/vnd.smaf", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("msh", new MimeType("msh", "model/mesh", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("msi", new MimeType("msi", "application/x-msi", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("nb", new MimeType("nb", "application/mathematica", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("nwc", new MimeType("nwc", "application/x-nwc", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("o", new MimeType("o", "application/x-object", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("oda", new MimeType("oda", "application/oda", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("odb", new MimeType("odb", "application/vnd.oasis.opendocument.database", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("odf", new MimeType("odf", "application/vnd.oasis.opendocument.formula", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("odg", new MimeType("odg", "application/vnd.oasis.opendocument.graphics", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("odi", new MimeType("odi", "application/vnd.oasis.opendocument.image", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("odm", new MimeType("odm", "application/vnd.oasis.opendocument.text-master", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("otg", new MimeType("otg", "application/vnd.oasis.opendocument.graphics-template", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("oth", new MimeType("oth", "application/vnd.oasis.opendocument.text-web", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("ots", new MimeType("ots", "application/vnd.oasis.opendocument.spreadsheet-template", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("ott", new MimeType("ott", "application/vnd.oasis.opendocument.text-template", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("oza", new MimeType("oza", "application/x-oz-application", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("p12", new MimeType("p12", "application/x-pkcs12", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("p7r", new MimeType("p7r", "application/x-pkcs7-certreqresp", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("pac", new MimeType("pac", "application/x-ns-proxy-autoconfig", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("pcf", new MimeType("pcf", "application/x-font", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("pcf.Z", new MimeType("pcf.Z", "application/x-font", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("pfa", new MimeType("pfa", "application/x-font", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("pfb", new MimeType("pfb", "application/x-font", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("pgn", new MimeType("pgn", "application/x-chess-pgn", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("pgp", new MimeType("pgp", "application/pgp-signature", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        // ppsx is in OTHER with the default drawable, while pptx, in the same office family, is a
        // DOCUMENT.
        sMimeTypes.put("ppsx", new MimeType("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));

        sMimeTypes.put("prf", new MimeType("prf", "application/pics-rules", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("qtl", new MimeType("qtl", "application/x-quicktimeplayer", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("rdf", new MimeType("rdf", "application/rdf+xml", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("roff", new MimeType("roff", "application/x-troff", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("sda", new MimeType("sda", "application/vnd.stardivision.draw", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("sdc", new MimeType("sdc", "application/vnd.stardivision.calc", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("sdd", new MimeType("sdd", "application/vnd.stardivision.impress", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("sdp", new MimeType("sdp", "application/vnd.stardivision.impress", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("sdw", new MimeType("sdw", "application/vnd.stardivision.writer", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("sgf", new MimeType("sgf", "application/x-go-sgf", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("sgl", new MimeType("sgl", "application/vnd.stardivision.writer-global", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("sh", new MimeType("sh", "application/x-sh", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("shar", new MimeType("shar", "application/x-shar", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("silo", new MimeType("silo", "model/mesh", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("sisx", new MimeType("sisx", "x-epoc/x-sisx-app", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("sit", new MimeType("sit", "application/x-stuffit", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("skd", new MimeType("skd", "application/x-koan", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("skm", new MimeType("skm", "application/x-koan", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("skp", new MimeType("skp", "application/x-koan", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("skt", new MimeType("skt", "application/x-koan", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("smf", new MimeType("smf", "application/vnd.stardivision.math", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("so", new MimeType("so", "application/*", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));

        sMimeTypes.put("spl", new MimeType("spl", "application/futuresplash", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("src", new MimeType("src", "application/x-wais-source", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("stc", new MimeType("stc", "application/vnd.sun.xml.calc.template", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("std", new MimeType("std", "application/vnd.sun.xml.draw.template", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("sti", new MimeType("sti", "application/vnd.sun.xml.impress.template", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("stl", new MimeType("stl", "application/vnd.ms-pki.stl", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("stw", new MimeType("stw", "application/vnd.sun.xml.writer.template", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("sv4cpio", new MimeType("sv4cpio", "application/x-sv4cpio", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("sv4crc", new MimeType("sv4crc", "application/x-sv4crc", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("sxc", new MimeType("sxc", "application/vnd.sun.xml.calc", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("sxd", new MimeType("sxd", "application/vnd.sun.xml.draw", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("sxg", new MimeType("sxg", "application/vnd.sun.xml.writer.global", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("sxi", new MimeType("sxi", "application/vnd.sun.xml.impress", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("sxm", new MimeType("sxm", "application/vnd.sun.xml.math", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("sxw", new MimeType("sxw", "application/vnd.sun.xml.writer", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("t", new MimeType("t", "application/x-troff", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("texi", new MimeType("texi", "application/x-texinfo", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("texinfo", new MimeType("texinfo", "application/x-texinfo", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("torrent", new MimeType("torrent", "application/x-bittorrent", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("tsp", new MimeType("tsp", "application/dsptype", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        // ttf uses the text drawable, while the other font keys (gsf, pcf, pfa, pfb) use the
        // default drawable, although all of them store "application/x-font".
        sMimeTypes.put("ttf", new MimeType("ttf", "application/x-font", R.drawable.qihoo_fc_explorer_txt, MimeType.Category.OTHER));
        sMimeTypes.put("udeb", new MimeType("udeb", "application/x-debian-package", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("ustar", new MimeType("ustar", "application/x-ustar", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("vcd", new MimeType("vcd", "application/x-cdlink", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("vor", new MimeType("vor", "application/vnd.stardivision.writer", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("wad", new MimeType("wad", "application/x-doom", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("webarchive", new MimeType("webarchive", "application/x-webarchive", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("wmd", new MimeType("wmd", "application/x-ms-wmd", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("wmz", new MimeType("wmz", "application/x-ms-wmz", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("wz", new MimeType("wz", "application/x-wingz", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("xcf", new MimeType("xcf", "application/x-xcf", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("fl", new MimeType("fl", "application/x-android-drm-fl", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("mpd", new MimeType("mpd", "application/dash+xml", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        // oga shares "application/ogg" with ogg but is filed as OTHER with the default drawable.
        sMimeTypes.put("oga", new MimeType("oga", "application/ogg", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));
        sMimeTypes.put("wpl", new MimeType("wpl", "application/vnd.ms-wpl", R.drawable.qihoo_fc_explorer_default_fileicon, MimeType.Category.OTHER));

        //视频
        sMimeTypes.put("3g2", new MimeType("3g2", "video/3gpp", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        // Video entries use the video drawable, except mp4, which has its own.
        sMimeTypes.put("3gp", new MimeType("3gp", "video/3gpp", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("3gpp2", new MimeType("3gpp2", "video/3gpp2", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        // 3gp2 and 3gpp2 store different strings ("video/3gp2" and "video/3gpp2"), so each
        // reverse-maps to its own key, while 3g2 and 3gp share "video/3gpp".
        sMimeTypes.put("3gp2", new MimeType("3gp2", "video/3gp2", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("vob", new MimeType("vob", "video/mpeg", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));

        sMimeTypes.put("asf", new MimeType("asf", "video/x-ms-asf", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("asx", new MimeType("asx", "video/x-ms-asf", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("avi", new MimeType("avi", "video/x-msvideo", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("dif", new MimeType("dif", "video/dv", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("dl", new MimeType("dl", "video/dl", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("divx", new MimeType("divx", "video/divx", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("dv", new MimeType("dv", "video/dv", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("flv", new MimeType("flv", "video/x-flv", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("f4v", new MimeType("f4v", "video/x-flv", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("fli", new MimeType("fli", "video/fli", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("lsf", new MimeType("lsf", "video/x-la-asf", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("lsx", new MimeType("lsx", "video/x-la-asf", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("m4v", new MimeType("m4v", "video/m4v", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("mkv", new MimeType("mkv", "video/x-matroska", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));

        sMimeTypes.put("mng", new MimeType("mng", "video/x-mng", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("mov", new MimeType("mov", "video/quicktime", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("movie", new MimeType("movie", "video/x-sgi-movie", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        // mp4 has its own drawable. getCategory("MP4") is VIDEO, and getFileType of that category
        // is 304.
        sMimeTypes.put("mp4", new MimeType("mp4", "video/mp4", R.drawable.qihoo_fc_explorer_mp4, MimeType.Category.VIDEO));
        sMimeTypes.put("mpe", new MimeType("mpe", "video/mpeg", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("mpeg", new MimeType("mpeg", "video/mpeg", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("mpg", new MimeType("mpg", "video/mpeg", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("mxu", new MimeType("mxu", "video/vnd.mpegurl", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));

        sMimeTypes.put("qt", new MimeType("qt", "video/quicktime", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        // rm is a VIDEO entry that stores the audio string "audio/x-pn-realaudio", the same as the
        // AUDIO entry ram. The reverse lookup of that string may return either key, and the two
        // keys sit in different categories.
        sMimeTypes.put("rm", new MimeType("rm", "audio/x-pn-realaudio", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("rmvb", new MimeType("rmvb", "video/rmvb", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        // swf is a VIDEO entry with an "application/" MIME string. Category and MIME prefix
        // disagree here too.
        sMimeTypes.put("swf", new MimeType("swf", "application/x-shockwave-flash", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("webm", new MimeType("webm", "video/webm", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("wm", new MimeType("wm", "video/x-ms-wm", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("wmv", new MimeType("wmv", "video/x-ms-wmv", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));

        sMimeTypes.put("wmx", new MimeType("wmx", "video/x-ms-wmx", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));
        sMimeTypes.put("wvx", new MimeType("wvx", "video/x-ms-wvx", R.drawable.qihoo_fc_ems_video, MimeType.Category.VIDEO));

        // storm stores a "video/" string that no other entry has, so the reverse lookup of it
        // returns exactly this key.
        sMimeTypes.put("storm", new MimeType("storm","video/storm",R.drawable.qihoo_fc_ems_video,MimeType.Category.VIDEO));

        sMimeTypes.put("letv", new MimeType("letv", "video/letv", R.drawable.qihoo_fc_ems_video,
                MimeType.Category.VIDEO));
        // letv and ifeng follow the same pattern as storm, each with a unique "video/" string.
        // This is the last put; after the static initializer ends, the methods below only read the
        // map.
        sMimeTypes.put("ifeng", new MimeType("ifeng", "video/ifeng", R.drawable.qihoo_fc_ems_video,
                MimeType.Category.VIDEO));
    }

    /**
     * 根据文件名获取文件的格式
     */
    public static String getMimetype(File pFile) {
        return getMimetype(FileUtils.getExtension(pFile));
    }

    public static String getMimetype(String pExtension) {
        String mimetype;
        // TextUtils.isEmpty is true for both null and "". This check has to run first, because
        // calling toLowerCase on null would throw NullPointerException.
        if (TextUtils.isEmpty(pExtension)) {
            mimetype = "*/*";
        } else {
            // Lowercasing here is why keys must be stored in lowercase. Lowercasing uses
            // Locale.ROOT, independent of the device's default locale.
            MimeType mimeType = sMimeTypes.get(pExtension.toLowerCase(Locale.ROOT));
            mimetype = mimeType != null ? mimeType.getMimetype() : "*/*";
        }
        return mimetype;
    }

    /**
     * 根据文件名获取文件的图标
     */
    public static int getIcon(File pFile) {
        // The directory test comes before the extension lookup, so a folder named "photos.jpg"
        // gets the unknown icon, not the photo one. File.isDirectory returns false for a path that
        // doesn't exist, so such a path falls through to the extension. A null pFile throws
        // NullPointerException here.
        return pFile.isDirectory() ? R.drawable.qihoo_fc_explorer_unknown : getIcon(FileUtils.getExtension(pFile));
    }

    /**
     * Uses the same lookup as getMimetype but returns the entry's drawable id. "Jpg" gives the
     * photo drawable, "mp3" its own drawable, and an empty, null or unlisted extension gives the
     * unknown drawable.
     */
    public static int getIcon(String pExtension) {
        int icon;
        if (TextUtils.isEmpty(pExtension)) {
            icon = R.drawable.qihoo_fc_explorer_unknown;
        } else {
            MimeType mimeType = sMimeTypes.get(pExtension.toLowerCase(Locale.ROOT));
            // The unknown drawable used here is the same id the abw entry stores, so
            // getIcon("abw") and getIcon("nosuchext") return equal values.
            icon = mimeType != null ? mimeType.getIcon() : R.drawable.qihoo_fc_explorer_unknown;
        }
        return icon;
    }

    /**
     * 根据文件名获取文件的类型
     */
    public static MimeType.Category getCategory(File pFile) {
        // Delegates to the String overload using the extension from FileUtils. Unlike
        // getIcon(File), it does no directory check, so a folder is categorised by whatever
        // extension its name has.
        return getCategory(FileUtils.getExtension(pFile));
    }

    /**
     * Returns the stored category, or OTHER for empty, null or unlisted input. Examples: "RAR"
     * gives ARCHIVE, "Mp4" gives VIDEO, "xyz" gives OTHER. Because listed OTHER entries and
     * unknown input give the same answer, a caller can't tell "abw" from "xyz" by category.
     */
    public static MimeType.Category getCategory(String pExtension) {
        MimeType.Category category;
        if (TextUtils.isEmpty(pExtension)) {
            category = MimeType.Category.OTHER;
        } else {
            MimeType mimeType = sMimeTypes.get(pExtension.toLowerCase(Locale.ROOT));
            // OTHER is the fallback here, so getFileType(getCategory(x)) is 307 for any unlisted
            // x.
            category = mimeType != null ? mimeType.getCategory() : MimeType.Category.OTHER;
        }
        return category;
    }

    /**
     * Returns the whole entry instead of one field, and falls back to the "abw" entry. Only null
     * is checked: an empty string is lowercased and looked up, finds no entry because no key is
     * empty, and also falls back. On fallback, getExtension returns "abw", not the caller's input.
     */
    public static MimeType getMimeType(String pExtension) {
        MimeType t;
        if (pExtension == null) {
            // The fallback entry has MIME string "application/x-abiword", the unknown drawable and
            // category OTHER. This method returns null only if "abw" is missing from the table.
            t = sMimeTypes.get("abw");
        } else {
            MimeType mimeType = sMimeTypes.get(pExtension.toLowerCase(Locale.ROOT));
            // "DOCX" lowercases to "docx" and returns that entry. Because the entry's fields are
            // final, callers can't change the shared table through the object they get back.
            t = mimeType != null ? mimeType : sMimeTypes.get("abw");
        }
        return t;
    }

    /**
     * The argument is compared, without lowercasing, with the MIME type of each entry, and the
     * extension of a matching entry is returned. Null or empty input returns null without a
     * lookup, and so does a MIME type no entry has. So "image/png" returns "png" and "IMAGE/PNG"
     * returns null. Where several keys share the MIME type, the first met in the map's iteration
     * order is returned.
     */
    public static String guessExtensionFromMimeType(String mimetype) {
        // result doubles as a "found" flag. The loop keeps running after a match, but the result
        // == null test stops later entries from replacing the first one.
        String result = null;
        try {
            if (!TextUtils.isEmpty(mimetype)) {
                for (MimeType t : sMimeTypes.values()) {
                    // equals is called on the argument, which is non-empty at this point, so an
                    // entry whose MIME string were null would simply not match instead of
                    // throwing.
                    if (result == null && mimetype.equals(t.getMimetype())) {
                        result = t.getExtension();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception thrown during the scan is printed and swallowed, and the method then
            // returns whatever result held at that moment, null if nothing had matched yet.
            e.printStackTrace();
        }
        return result;
    }

    // 文件类型编码
    public static int getFileType(MimeType.Category category) {
        // Turns a category into a fixed numeric code: APK 301, IMAGE 302, AUDIO 303, VIDEO 304,
        // DOCUMENT 306; ARCHIVE, COMMON and OTHER share 307. The eight cases cover every current
        // constant, so default only catches constants added later. Switching on a null category
        // throws NullPointerException. Example: getFileType(getCategory("apk")) is 301.
        switch (category) {
            case ARCHIVE:
                // ARCHIVE gets the same 307 as OTHER, so once turned into a code, "zip" and an
                // unlisted extension can't be told apart.
                return 307;
            case COMMON:
                return 307;
            case OTHER:
                return 307;
            case IMAGE:
                // IMAGE maps to 302. Every key in the image group therefore gives 302, for example
                // "jpg", "png" or "webp".
                return 302;
            case AUDIO:
                return 303;
            case VIDEO:
                return 304;
            case DOCUMENT:
                // DOCUMENT gives 306. No category is mapped to 305 in this switch.
                return 306;
            case APK:
                return 301;
            default:
                return 307;
        }
    }

    /**
     * 文件格式
     */
    public static class MimeType {

        /**
         * The four fields are final and set only in the constructor, so an entry can't change once
         * it is in the shared static table.
         */
        private final String mExtension;
        private final String mMimetype;
        private final int mIcon;
        private final Category mCategory;

        /**
         * Stores its arguments as given, with no validation. The table above always passes the key
         * string as pExtension, which is the value guessExtensionFromMimeType returns.
         */
        public MimeType(String pExtension, String pMimetype, int pIcon, Category pCategory) {
            mExtension = pExtension;
            mMimetype = pMimetype;
            mIcon = pIcon;
            mCategory = pCategory;
        }

        /**
         * The extension is stored without a leading dot, in the same form as the table key, for
         * example "png", not ".png".
         */
        public String getExtension() {
            return mExtension;
        }

        public String getMimetype() {
            return mMimetype;
        }

        /**
         * Returns the drawable resource id chosen at table-building time. getIcon(String) returns
         * it directly, or the unknown drawable when no entry matches.
         */
        public int getIcon() {
            return mIcon;
        }

        public Category getCategory() {
            return mCategory;
        }

        /**
         * Each constant carries a display label passed to its constructor. OTHER and COMMON carry
         * the same label, so getValue alone can't tell them apart, and getFileType also gives both
         * the code 307.
         */
        public enum Category {

            IMAGE("图片"),

            AUDIO("音乐"),

            VIDEO("视频"),

            DOCUMENT("文档"),

            ARCHIVE("压缩包"),

            APK("应用"),

            OTHER("未知"),

            COMMON("未知");

            /**
             * Set once by the enum constructor. None of the shown code writes to it afterwards, so
             * each constant's label stays fixed.
             */
            private String value;

            public String getValue() {
                return value;
            }

            /**
             * Enum constructors are implicitly private, so the only Category instances are the
             * eight constants declared above.
             */
            Category(String value) {
                this.value = value;
            }
        }
    }

}
