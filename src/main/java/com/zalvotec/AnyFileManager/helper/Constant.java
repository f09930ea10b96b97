package com.zalvotec.AnyFileManager.helper;

import android.webkit.MimeTypeMap;

import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.data.GFile;

import java.util.HashMap;
import java.util.Map;

public class Constant {
	/**
	 * File extension (lower case) to the theme attribute of its icon; extensions not listed get the
	 * plain file icon.
	 */
	public static final Map<String, Integer> fileIcons = new HashMap<String, Integer>();

	static {
		put(R.attr.picturesIcon, "jpg", "jpeg", "png", "gif", "bmp", "webp", "tga", "dds");
		put(R.attr.musicIcon, "mp3", "m4a", "aac", "flac", "ogg", "wav", "mid", "wma");
		put(R.attr.videosIcon, "mp4", "3gp", "avi", "mkv", "webm", "mov", "wmv", "flv", "ts");
		put(R.attr.documentsIcon, "txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "rtf", "htm", "html", "xml");
	}

	private static void put(int iconAttr, String... extentions) {
		for (String ext : extentions)
			fileIcons.put(ext, iconAttr);
	}

	/**
	 * The MIME type for the file's extension, or the wildcard type when it has none or it is unknown.
	 */
	public static String getMIMEType(GFile file) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extention);
		return type != null ? type : "*/*";
	}
}
