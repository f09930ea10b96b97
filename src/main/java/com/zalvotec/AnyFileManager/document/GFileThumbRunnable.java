/*
 * Picks and decodes the image used as a file entry's thumbnail. getThumbnailPath returns a
 * folder.jpg or folder.png inside a folder, the file itself when its extension is one of the
 * listed image formats, and null otherwise. loadThumbnail then decodes that path at the thumbnail
 * size from an http URL, from a stream opened through the entry's connection, or from the local
 * file system.
 */
package com.zalvotec.AnyFileManager.document;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.solvelin.appsupport.adapter.worker.thumbnail.ThumbnailTask;
import com.zalvotec.AnyFileManager.activity.AnyActivity;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.GFileRecycledItem;
import com.zalvotec.Common.BitmapLoader;
import com.zalvotec.Common.StreamRetrieval;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Will generate thumbnails if needed
 */
public class GFileThumbRunnable<T extends GFile> extends ThumbnailTask<T> {

    public GFileThumbRunnable(Activity activity, GFileRecycledItem fileItem, int size, int indent, Runnable onFinishedListener) {
        super(activity, fileItem, size, indent, onFinishedListener);
    }

    @Override
    public String getThumbnailPath() {
        final T f = recycledView.item;
        String path = f.path;
        if (f.isDir) {
            if (path.endsWith(GFile.s))
                path = path.substring(0, path.length() - GFile.s.length());

            GFile f1 = f.getSubfile("folder.jpg");
            if (f1.exists())
                return f1.path;
            GFile f2 = f.getSubfile("folder.png");
            if (f2.exists())
                return f2.path;

        } else {
            String n = f.name;
            int i = n.lastIndexOf(".");
            if (i > -1) {
                // Lowercasing with Locale.US lets "PHOTO.JPG" match without depending on the
                // device locale.
                String ext = n.substring(i + 1).toLowerCase(Locale.US);
                if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("tga") || ext.equals("bmp") || ext.equals("gif") || ext.equals("dds"))
                    return path;
            }
        }
        return null;
    }

    @Override
    public Bitmap loadThumbnail(final String thumbnailPath) throws IOException {
        Rect r = new Rect(0, 0, thumbSizeX, thumbSizeY);
        // The http prefix is tested first, so such paths never reach the connection or local-file
        // branches.
        if (thumbnailPath.startsWith("http://"))
            return BitmapLoader.getBitmapFromUrl(thumbnailPath, r, recycledView.item.extention);

        // A non-empty connection type marks a remote entry; its stream is opened only when
        // BitmapLoader asks for it, through the entry's path and the activity's default connection
        // holder.
        if (recycledView.item.conType.length() > 0)
            return BitmapLoader.getBitmapFromStream(new StreamRetrieval() {
                @Override
                public InputStream get() {
                    D.wtf("get is from item=" + recycledView.item.path);
                    return new GFile(thumbnailPath, false, ((AnyActivity) activity).defaultConHolder).getInputStream();
                }
            }, r, recycledView.item.extention);

        return BitmapLoader.getBitmapFromFile(thumbnailPath, r);
    }
}
