/*
 * Reads and writes the system clipboard's primary clip through ClipboardManager. Every reader
 * first checks hasPrimaryClip() and returns null or false when it is empty. Text is taken from the
 * first item, plain text before HTML. A URI is searched for across all items, and
 * getClipboardBitmap decodes the stream behind that URI. The writers install a plain-text or URI
 * clip. On API 24+, setClipboardUri retries through AH.getShareableUri when a
 * FileUriExposedException occurs. The private deb overloads walk the clip and pass each value's
 * string form to D.w and D.c; hasMimeType calls them on every check.
 */
package com.solvelin.appsupport.helper;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.FileUriExposedException;
import android.os.PersistableBundle;

import com.zalvotec.debug.D;

import java.io.IOException;
import java.io.InputStream;

public class CB
{
	/**
	 * These four MIME types are the full set hasImage tests for.
	 */
	public static final String MIMETYPE_IMAGE_JPEG = "image/jpeg";
	public static final String MIMETYPE_IMAGE_PNG = "image/png";
	public static final String MIMETYPE_IMAGE_WEBP = "image/webp";
	public static final String MIMETYPE_IMAGE_BMP = "image/bmp";

	public static boolean hasMimeType(Context context, String mimeType)
	{
		ClipboardManager cbm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// Runs on every call, so a single hasImage call can walk the clipboard up to four times.
		deb(context);

		if (cbm.hasPrimaryClip())
		{
			ClipDescription cd = cbm.getPrimaryClipDescription();
			// A null description yields false even when a clip exists.
			if (cd != null)
				return cd.hasMimeType(mimeType);
		}
		return false;
	}

	public static boolean hasImage(Context context)
	{
		// Stops at the first match; a PNG clip, for example, stops after the second check. Only
		// the declared MIME types are compared, never the clip's content.
		return hasMimeType(context, MIMETYPE_IMAGE_JPEG)
		 || hasMimeType(context, MIMETYPE_IMAGE_PNG)
		 || hasMimeType(context, MIMETYPE_IMAGE_WEBP)
		 || hasMimeType(context, MIMETYPE_IMAGE_BMP);
	}

	public static CharSequence getClipboardContent(Context context)
	{
		ClipboardManager cbm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cbm.hasPrimaryClip())
		{
			ClipData ccd = cbm.getPrimaryClip();
			// Only the first item is read; any later items are ignored.
			ClipData.Item item = ccd.getItemAt(0);
			// Plain text wins over HTML, so an item carrying both returns its text.
			CharSequence c = item.getText();
			if (c != null)
				return c;
			String h = item.getHtmlText();
			if (h != null)
				return h;
		}
		return null;
	}

	public static String getClipboardHtmlContent(Context context)
	{
		ClipboardManager cbm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cbm.hasPrimaryClip())
		{
			ClipDescription cd = cbm.getPrimaryClipDescription();
			// Unlike hasMimeType, the description is used without a null check, so a primary clip
			// must have one here.
			if (cd.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))
			{
				ClipData ccd = cbm.getPrimaryClip();
				ClipData.Item item = ccd.getItemAt(0);
				String h = item.getHtmlText();
				if (h != null)
					return h;
			}
		}
		return null;
	}

	public static Bitmap getClipboardBitmap(Context context)
	{
		// Try-with-resources closes the stream. Only IOException is caught, and
		// BitmapFactory.decodeStream returns null for undecodable data, so null can mean either no
		// data or an unreadable image.
		try (final InputStream is = IS.getInputStream(context, getClipboardUri(context)))
		{
			return BitmapFactory.decodeStream(is);
		}
		catch(IOException e)
		{
			AH.showMessage(context, "No clipboard data: " + e);
			return null;
		}
	}

	public static Uri getClipboardUri(Context context)
	{
		ClipboardManager cbm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		D.w("clipboard.hasPrimaryClip()=" + cbm.hasPrimaryClip());
		if (cbm.hasPrimaryClip())
		{
			ClipData ccd = cbm.getPrimaryClip();
			// The first item with a non-null URI wins; for items [text, uri1, uri2] the result is
			// uri1.
			for(int i=0; i<ccd.getItemCount(); i++)
			{
				ClipData.Item item = ccd.getItemAt(i);
				Uri uri = item.getUri();
				D.w("uri=" + uri);
				if (uri != null)
					return uri;
			}
		}
		// Reached only when no item held a URI or the clipboard was empty.
		if (D.isGoogleEmulator())
			AH.showMessage(context, "GG emulator replaces clipboard URI!");
		return null;
	}

	public static void setClipboardContent(Context context, String text)
	{
		ClipboardManager mgr = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip label is null; only the text is stored.
		ClipData clip = ClipData.newPlainText(null, text);
		mgr.setPrimaryClip(clip);

		// S_V2 is API 32, so the "Copied" call is made only up to that level and skipped on newer
		// systems.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
			AH.showMessage(context, "Copied");
	}

	public static void setClipboardUri(Context context, Uri uri)
	{
		D.w("uri=" + uri);
		ClipboardManager mgr = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		try
		{
			// Passing the content resolver lets ClipData.newUri look up the URI's MIME types for
			// the clip description.
			ClipData clip = ClipData.newUri(context.getContentResolver(), null, uri);

			mgr.setPrimaryClip(clip);

			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
				AH.showMessage(context, "Copied");
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			// Only FileUriExposedException on API 24+ is retried, and the retry runs this same
			// method on the shareable URI. Any other Throwable is rethrown, which compiles without
			// a throws clause because e is effectively final and the try block throws no checked
			// exceptions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && e instanceof FileUriExposedException)
			{
				// Android SDK 24+, file:// URIs may not be exposed beyond the app; retry with a shareable URI
				Uri fuu = AH.getShareableUri(context, uri);
				D.w(">uri=" + fuu);
				setClipboardUri(context, fuu);
			}
			else
				throw e;
		}
	}

	/**
	 * The deb overloads form a chain: manager, then clip and description, then each item, each
	 * level handing its parts to the next overload.
	 */
	private static void deb(Context context)
	{ ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); deb(clipboard);}
	private static void deb(ClipboardManager clipboard)
	{
		D.w("clipboard.hasPrimaryClip()=" + clipboard.hasPrimaryClip());
		// getPrimaryClip returns null when the clipboard is empty, hence the guard before
		// recursing.
		ClipData primaryClip = clipboard.getPrimaryClip();
		if (primaryClip != null)
			deb(primaryClip);
		ClipDescription primaryClipDescription = clipboard.getPrimaryClipDescription();
		if (primaryClipDescription != null)
			deb(primaryClipDescription);
	}
	private static void deb(ClipData clipData)
	{
		D.c(1, "clipData=" + clipData);
		if (clipData == null)
			return;
		// The clip's own description is printed here as well as through the manager, so it appears
		// twice per walk.
		deb(clipData.getDescription());
		D.w("clipData.getItemCount()=" + clipData.getItemCount());
		for(int i=0; i<clipData.getItemCount(); i++)
		{
			ClipData.Item item = clipData.getItemAt(i);
			deb(item);
		}
	}
	private static void deb(ClipDescription clipDescription)
	{
		D.c(1, "clipDescription=" + clipDescription);
		if (clipDescription == null)
			return;
		D.w("clipDescription.getLabel()=" + clipDescription.getLabel());
		D.w("clipDescription.getMimeTypeCount()=" + clipDescription.getMimeTypeCount());
		for(int i=0; i<clipDescription.getMimeTypeCount(); i++)
			D.w("clipDescription.getMimeType(" + i + ")=" + clipDescription.getMimeType(i));
		// ClipDescription.getExtras exists only from API 24, so older systems skip the extras
		// dump.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			PersistableBundle persistableBundle = clipDescription.getExtras();
			D.w("persistableBundle=" + persistableBundle);
			if (persistableBundle != null)
			{
				D.w("persistableBundle.size()=" + persistableBundle.size());
				for(String s : persistableBundle.keySet())
					D.w(s + "=" + persistableBundle.get(s));
			}
		}
	}
	/**
	 * Public, unlike the other deb overloads; the item must be non-null because its getters are
	 * called unguarded.
	 */
	public static void deb(ClipData.Item  item)
	{
		D.c(1, "item=" + item);
		D.w("item.getText()=" + item.getText());
		D.w("item.getHtmlText()=" + item.getHtmlText());
		D.w("item.getUri()=" + item.getUri());
		D.w("item.getIntent()=" + item.getIntent());
	}
}
