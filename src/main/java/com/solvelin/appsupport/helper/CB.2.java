package com.solvelin.appsupport.helper;

import android.content.ClipData;
import android.content.ClipData.Item;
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

public class CB {

    // region ...CLIPBOARD MIMETYPES
    public static final String MIMETYPE_IMAGE_JPEG = "image/jpeg";
    public static final String MIMETYPE_IMAGE_PNG = "image/png";
    public static final String MIMETYPE_IMAGE_WEBP = "image/webp";
    public static final String MIMETYPE_IMAGE_BMP = "image/bmp";
    // endregion

    // region ...CLIPBOARD GET
    /** Primary clip description hasMimeType(String) */
    public static boolean hasMimeType(Context context, String mimeType) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Logs the whole primary clip on every check.
        deb(context);
        if (clipboard.hasPrimaryClip()) {
            ClipDescription clipDescription = clipboard.getPrimaryClipDescription();
            if (clipDescription != null) {
                return clipDescription.hasMimeType(mimeType);
            }
        }
        return false;
    }

    /** Try {@link #hasMimeType(Context, String)} for multiple image types */
    public static boolean hasImage(Context context) {
        // Stops at the first type found. Each check reads and logs the clipboard again.
        return
                hasMimeType(context, MIMETYPE_IMAGE_JPEG) ||
                hasMimeType(context, MIMETYPE_IMAGE_PNG) ||
                hasMimeType(context, MIMETYPE_IMAGE_WEBP) ||
                hasMimeType(context, MIMETYPE_IMAGE_BMP);
    }

    /** 1st clip item getText(), else getHtmlText() */
    public static CharSequence getClipboardContent(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {

            // 1st item
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            CharSequence content;

            // read text
            content = item.getText();
            if (content != null)
                return content;

            // read HTML text
            content = item.getHtmlText();
            if (content != null)
                return content;
        }
        return null;
    }

    /** 1st clip item getHtmlText() */
    public static String getClipboardHtmlContent(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            // html text
            ClipDescription clipDescription = clipboard.getPrimaryClipDescription();
            // HTML is returned only when the clip's description declares text/html.
            if (clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) {
                Item item = clipboard.getPrimaryClip().getItemAt(0);
                String text = item.getHtmlText();
                if (text != null)
                    return text;
            }
        }
        return null;
    }

    /** Decodes a bitmap from the first clipboard uri */
    public static Bitmap getClipboardBitmap(Context context) {
        try {
            // Only IOException is handled, with a message and a null result. decodeStream also
            // gives null when the data is not a decodable image.
            return BitmapFactory.decodeStream(IS.getInputStream(context, CB.getClipboardUri(context)));
        } catch (IOException e) {
            AH.showMessage(context, "No clipboard data: " + e);
        }
        return null;
    }

    /** First uri
     * @return uri or null
     */
    public static Uri getClipboardUri(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        D.w("clipboard.hasPrimaryClip()=" + clipboard.hasPrimaryClip());
        if (clipboard.hasPrimaryClip()) {
            ClipData clipData = clipboard.getPrimaryClip();
            // Scans every item and returns the first one that carries a uri, so text-only items
            // are skipped.
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Item item = clipData.getItemAt(i);
                Uri uri = item.getUri();
                D.w("uri=" + uri);

                if (uri != null) {
                    return uri;
                }
            }
        }
        // On that emulator the message appears each time no uri is found.
        if (D.isGoogleEmulator())
            AH.showMessage(context, "GG emulator replaces clipboard URI!");
        return null;
    }
    // endregion

    // region ...CLIPBOARD SET
    /** Set clipboard text */
    public static void setClipboardContent(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip gets no label.
        ClipData clip = ClipData.newPlainText(null, text);
        clipboard.setPrimaryClip(clip);
        // Android 13 (API 33) and later show their own copy confirmation, so the message is
        // limited to API 32 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
            AH.showMessage(context, "Copied");
    }

    public static void setClipboardUri(Context context, Uri uri) {
        D.w("uri=" + uri);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip;
        try {
            // newUri asks the content resolver for the uri's MIME types.
            clip = ClipData.newUri(context.getContentResolver(), null, uri);
            clipboard.setPrimaryClip(clip);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
                AH.showMessage(context, "Copied");
        } catch (Throwable e) {
            e.printStackTrace();
            // file:// uris can't leave the app, retry with a shareable uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && e instanceof FileUriExposedException) {
                uri = AH.getShareableUri(context, uri);
                D.w(">uri=" + uri);
                setClipboardUri(context, uri);
            } else
                throw e;
        }
    }
    // endregion

    // region ...DEBUG
    private static void deb(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        deb(clipboard);
    }

    /**
     * Dumps clip and description. Both may be null; the helpers below return early on null.
     */
    private static void deb(ClipboardManager clipboard) {
        D.w("clipboard.hasPrimaryClip()=" + clipboard.hasPrimaryClip());
        deb(clipboard.getPrimaryClip());
        deb(clipboard.getPrimaryClipDescription());
    }

    private static void deb(ClipData clipData) {
        D.c(1, "clipData=" + clipData);
        if (clipData == null)
            return;
        deb(clipData.getDescription());

        D.w("clipData.getItemCount()=" + clipData.getItemCount());
        for (int i = 0; i < clipData.getItemCount(); i++) {
            Item item = clipData.getItemAt(i);
            deb(item);
        }
    }

    private static void deb(android.content.ClipDescription clipDescription) {
        D.c(1, "clipDescription=" + clipDescription);
        if (clipDescription == null)
            return;
        D.w("clipDescription.getLabel()=" + clipDescription.getLabel());

        // print mime types
        D.w("clipDescription.getMimeTypeCount()=" + clipDescription.getMimeTypeCount());
        for (int j = 0; j < clipDescription.getMimeTypeCount(); j++)
            D.w("clipDescription.getMimeType(" + j + ")=" + clipDescription.getMimeType(j));

        // ClipDescription.getExtras() exists only from API 24 (N).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PersistableBundle persistableBundle = clipDescription.getExtras();
            D.w("persistableBundle=" + persistableBundle);
            if (persistableBundle != null) {
                D.w("persistableBundle.size()=" + persistableBundle.size());
                for (String key : persistableBundle.keySet())
                    D.w(key + "=" + persistableBundle.get(key));
            }
        }
    }

    /**
     * Public, unlike the other dump helpers. The item must not be null.
     */
    public static void deb(Item item) {
        D.c(1, "item=" + item);
        D.w("item.getText()=" + item.getText());
        D.w("item.getHtmlText()=" + item.getHtmlText());
        D.w("item.getUri()=" + item.getUri());
        D.w("item.getIntent()=" + item.getIntent());
    }
    // endregion
}
