package com.zalvotec.helpers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Str {
	public static boolean eq(String a, String b) {
		return a == null ? (b == null) : a.equals(b);
	}
	
	
	public static String getPath(String path, String value) {
		return ( path.endsWith("/") ? path : (path + "/") ) + value;
	}
	
	public static String getFileNameNoExt(String fileName) {
		int posExt = fileName.lastIndexOf(".");
		return posExt > -1 ? fileName.substring(0, posExt) : fileName;
	}
	
	/**
	 * @sample String result = join(", ", new String[] {"a", "b"});
	 */
	public static <T> String join(String separator, T[] parts) {
		return join(separator, parts != null ? Arrays.asList(parts) : null, "[", "]");
	}

	/**
	 * @sample String result = join(", ", new String[] {"a", "b"}, "[", "]");
	 */
	public static <T> String join(String separator, T[] parts, String prependWith, String postWith) {
		return join(separator, parts != null ? Arrays.asList(parts) : null, prependWith, postWith);
	}

	public static String join(Iterable<?> parts) {
		return join(", ", parts, "[", "]");
	}

	public static String join(String separator, Iterable<?> parts) {
		return join(separator, parts, "[", "]");
	}

	/**
	 * @sample String result = join("|", "=", new HashMap(), "[", "]");
	 */
	public static String join(String separator, String elementSeparator, Map<?, ?> parts, String prependWith, String postWith) {
		if(parts == null)
			return "null";

		final StringBuilder builder = new StringBuilder();
		builder.append(prependWith);
		int i = 0;

		for(Map.Entry<?, ?> part : parts.entrySet()) {
			i++;
			if(i > 1)
				builder.append(separator);
			builder.append(part.getKey());
			builder.append(elementSeparator);
			builder.append(part.getValue());
		}

		return builder.append(postWith).toString();
	}

	public static String join(String separator, Iterable<?> parts, String prependWith, String postWith) {
		if(parts == null)
			return "null";

		final StringBuilder builder = new StringBuilder();
		if(prependWith != null)
			builder.append(prependWith);
		int i = 0;
		for(Object part : parts) {
			i++;
			if(i > 1)
				builder.append(separator);
			builder.append(part);
		}
		if(postWith != null)
			builder.append(postWith);
		return builder.toString();
	}

	public static String progress(float curr, float total) {
		return (int)Math.round(curr * 100 / total) + "%";
	}
	
	
	/** Если первый символ строчный, возвращает строку с заглавной первой буквой. Для null или пустой строки возвращает "" */
	public static String capitalize(String str) {
		if(str == null || str.length() == 0)
			return "";
		
		char firstChar = str.charAt(0);
		if(Character.isUpperCase(firstChar))
			return str; // Первый символ уже заглавный
		
		return Character.toUpperCase(firstChar) + str.substring(1);
	}
	
	
	public static String octetUnits(long value, int digits) {
		String unit = "";
		float result = value;
		if(result > 1024) {
			unit = "K";
			result /= 1024;
		}
		if(result > 1024) {
			unit = "M";
			result /= 1024;
		}
		if(result > 1024) {
			unit = "G";
			result /= 1024;
		}
		
		// Округление значения, чтобы остаось digits цифр
		digits = digits - (int)Math.log10(result) - 1;
		
		return Num.round(result, Math.max(digits, 0)) + " " + unit;
	}
	
	
	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}
	
	public static boolean isWhitespace(CharSequence s) {
		if(isEmpty(s))
			return true;
		
		int len = s.length();
		for(int i=0; i < len;++i) {
			if( ! Character.isWhitespace(s.charAt(i)))
				return false;
		}
		return true;
	}

	public static String getSafeFilename(String filename) {
		return filename.replaceAll("[\\?\\\\/:|<>\\*]", " ");
	}
	
	public static String format(String format, Object... args) {
		return String.format(Locale.ENGLISH, format, args);
	}


	/**
	 * Replaces control characters, DEL and the characters {@code "*}{@code /:<>?\|}
	 * as well as invalid UTF-8 BMP characters, then trims the result.
	 * 
	 * @param replaceWith
	 *            pass null to delete
	 */
	public static String getSafeFilename(String filename, String replaceWith) {
		return removeUnsafeFilenameChars(filename, replaceWith).trim();
	}

	/**
	 * This is essentially the same as {@link #getSafeFilename(String, String)}, but without the
	 * trimming at the end.
	 * 
	 * @param replaceWith
	 *            pass null to delete
	 */
	public static String removeUnsafeFilenameChars(String filename, String replaceWith) {
		filename = filename.replaceAll("[\\x00-\\x1F\"*/:<>?\\\\|\\x7F]", replaceWith != null ? replaceWith : "");
		filename = removeInvalidUTF8BMPCharacters(filename, replaceWith);
		return filename;
	}

	/**
	 * Replaces invalid characters from the input string containing only valid UTF-8 BMP chars (no supplementary chars!).
	 * 
	 * @param input
	 *            some string
	 * @param replaceWith
	 *            specifies replacement character, if you pass {@code null}, no replacement char will be inserted
	 * @return the string without invalid characters
	 */
	public static String removeInvalidUTF8BMPCharacters(String input, String replaceWith) {
		if(input == null) return null;
		
		input = input.replaceAll("[^\u0000-\uFFFF]", replaceWith != null ? replaceWith : "");
		Charset utf8charset = Charset.forName("UTF-8");
		CharsetDecoder decoder = utf8charset.newDecoder();
		if(replaceWith != null) decoder.replaceWith(replaceWith);
		decoder.onMalformedInput(CodingErrorAction.REPLACE);
		decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
		
		// Convert string to bytebuffer using the charset and the decoder
		ByteBuffer bb = ByteBuffer.wrap(input.getBytes(utf8charset));
		
		// Decode bytebuffer into a string
		CharBuffer decodedData;
		try {
			decodedData = decoder.decode(bb);
		}
		catch(CharacterCodingException exc) {
			// this is not permitted on UTF-8 input
			throw new RuntimeException(exc);
		}
		
		String outputString = decodedData.toString();
		return outputString;
	}
	
	
	
	public static String add(String subject, String glue, String end) {
		StringBuilder str = new StringBuilder();
		if(subject != null && !subject.isEmpty())
			str.append(subject).append(glue);
		str.append(end);
		return str.toString();
	}
	
	
	public static String cutPrefix(String prefix, String str) {
		if(str == null)
			return null;
		if(str.startsWith(prefix))
			return str.substring(prefix.length());
		return str;
	}
	
	public static String cutSuffix(String str, String suffix) {
		if(str == null)
			return null;
		if(str.endsWith(suffix))
			return str.substring(0, str.length()-suffix.length());
		return str;
	}
	
	/** 
	 * @return Если переданный параметр null, то будет возвращен null */
	public static String decode(String str) {
		if(str == null)
			return null;
		try {
			return URLDecoder.decode(str, "UTF-8");
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return str;
	}
	
	public static String encode(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	
	/** 
	 * @return Найденная подстрока или null. */
	public static String findFirstMatch(String regex, String string) {
		if(regex == null || string == null)
			return null;
		
		try {
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(string);
			if(m.find())
				return m.group();
		}
		catch(PatternSyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String substring(String string, int start, int end) {
		if(start < 0)
			start = 0;
		int len = string.length();
		if(end > len)
			end = len;
		return string.substring(start, end);
	}
}
