/*
 * Decodes images into Bitmaps from files, URLs, raw resources or assets, and picks a decoder by
 * extension: TGA and DDS go to their own decoders, everything else to BitmapFactory. Sources are
 * StreamRetrieval objects that open a fresh stream on each get(). The native path needs this
 * because it may read the image twice, once for bounds and once for pixels. The static helpers
 * store the path or resource id in shared static retrieval instances and pass those on.
 * LoadOptions carries the size limit, extension and sample size down to the decoder.
 */
package com.zalvotec.Common;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.solvelin.appsupport.helper.IS;
import com.zalvotec.debug.D;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

public class BitmapLoader {

	/**
	 * Shared instances reused by every call of the matching helpers; each helper overwrites their
	 * fields just before loading.
	 */
	public static FileStreamRetrieval fileStreamRetrieval = new FileStreamRetrieval();
	public static UrlStreamRetrieval urlStreamRetrieval = new UrlStreamRetrieval();
	public static ResourceStreamRetrieval resourceStreamRetrieval = new ResourceStreamRetrieval();

	/**
	 * Loads a Bitmap using a file path.
	 * @throws IOException in case of errors opening the file
	 */
	public static Bitmap getBitmapFromFile(String filePath) throws IOException {
		return getBitmapFromFile(filePath, (Rect) null);
	}

	public static Bitmap getBitmapFromFile(String filePath, Rect maxBounds) throws IOException {
		BitmapLoader.fileStreamRetrieval.filepath = filePath;
		// The extension comes from the path, so "scan.TGA" goes to the TGA decoder and a path
		// without a dot goes to BitmapFactory.
		return BitmapLoader.getBitmapFromStream(BitmapLoader.fileStreamRetrieval, maxBounds, LoadOptions.getExtension(filePath));
	}

	/**
	 * Allows restricting the max image size and setting the "extension"
	 */
	public static Bitmap getBitmapFromUrl(String url, Rect maxBounds, String extension) throws IOException {
		// Unlike the file variant, the extension comes from the caller, since a URL need not end
		// in one.
		BitmapLoader.urlStreamRetrieval.filepath = url;
		return BitmapLoader.getBitmapFromStream(BitmapLoader.urlStreamRetrieval, maxBounds, extension);
	}

	public static Bitmap getBitmapFromFile(String filePath, LoadOptions options) throws IOException {
		BitmapLoader.fileStreamRetrieval.filepath = filePath;
		return BitmapLoader.getBitmapFromStream(BitmapLoader.fileStreamRetrieval, options);
	}

	/**
	 * The native variants skip the extension check and use BitmapFactory only.
	 */
	public static Bitmap getNativeBitmapFromFile(String filePath, Rect maxBounds) throws IOException {
		BitmapLoader.fileStreamRetrieval.filepath = filePath;
		return BitmapLoader.getNativeBitmapFromStream(BitmapLoader.fileStreamRetrieval, maxBounds);
	}

	public static Bitmap getNativeBitmapFromUrl(String filePath, Rect maxBounds) throws IOException {
		BitmapLoader.urlStreamRetrieval.filepath = filePath;
		return BitmapLoader.getNativeBitmapFromStream(BitmapLoader.urlStreamRetrieval, maxBounds);
	}

	public static Bitmap getNativeBitmapFromResource(Context context, int resId, LoadOptions options) throws IOException {
		BitmapLoader.resourceStreamRetrieval.context = context;
		BitmapLoader.resourceStreamRetrieval.resourceId = resId;
		return BitmapLoader.getNativeBitmapFromStream(BitmapLoader.resourceStreamRetrieval, options);
	}

	public static class LoadOptions {
		public String extension = null;
		/**
		 * -1 means no limit. Scaling happens only when maxWidth is above 0 or inSampleSize is
		 * above 1.
		 */
		public int maxWidth = -1;
		public int maxHeight = -1;
		public int inSampleSize = 0;	// ignored if 0, else used as inSampleSize directly

		/**
		 * Returns the lower-cased text after the last dot: "a/Photo.JPG" gives "jpg" and
		 * "archive.tar.gz" gives "gz". Without a dot it returns null, which selects BitmapFactory.
		 */
		public static String getExtension(String filePath) {
			int idx = filePath.lastIndexOf(".");
			return idx != -1 ? filePath.substring(idx + 1).toLowerCase(Locale.US) : null;
		}

		public LoadOptions() {
		}

		public LoadOptions(int inSampleSize) {
			this.inSampleSize = inSampleSize;
		}

		/**
		 * A null rectangle leaves both limits at -1, meaning no downscaling.
		 */
		public LoadOptions(Rect maxBounds) {
			this.inSampleSize = 0;
			if (maxBounds != null) {
				this.maxWidth = maxBounds.width();
				this.maxHeight = maxBounds.height();
			}
		}

		public LoadOptions(Rect maxBounds, String extension) {
			this.inSampleSize = 0;
			if (maxBounds != null) {
				this.maxWidth = maxBounds.width();
				this.maxHeight = maxBounds.height();
			}
			this.extension = extension;
		}

		/**
		 * Sets the limits directly; only the larger of the two is used when the sample size is
		 * computed.
		 */
		public LoadOptions(int w, int h) {
			this.inSampleSize = 0;
			this.maxWidth = w;
			this.maxHeight = h;
		}

		@Override
		public String toString() {
			return String.format(Locale.US, "{LoadOptions max-size=%dx%d ext=%s ss=%d}",
					maxWidth, maxHeight, extension, inSampleSize);
		}
	}

	/**
	 * Opens a new FileInputStream on each get(). A missing file surfaces as a RuntimeException
	 * wrapping FileNotFoundException, not as the IOException the loaders declare.
	 */
	public static class FileStreamRetrieval implements StreamRetrieval {
		protected String filepath;
		@Override
		public InputStream get() {
			try {
				return new FileInputStream(filepath);
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Not backed by a shared static: callers construct it with their AssetManager and path and
	 * pass it to a stream loader.
	 */
	public static class AssetStreamRetrieval implements StreamRetrieval {
		protected String filePath;
        protected AssetManager assetManager;

		public AssetStreamRetrieval(AssetManager assetManager, String filePath) {
			this.assetManager = assetManager;
			this.filePath = filePath;
		}

		@Override
		public InputStream get() {
			try {
				return assetManager.open(filePath);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static class UrlStreamRetrieval implements StreamRetrieval {
		protected String filepath;
		@Override
		public InputStream get() {
			// Rejects a URL that was never set before trying to open it.
			if (filepath == null) {
				throw new RuntimeException("invalid filepath=" + filepath);
			}
			try {
				return new URL(filepath).openStream();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static class ResourceStreamRetrieval implements StreamRetrieval {
		protected Context context;
		protected int resourceId;
		@Override
		public InputStream get() {
			// 0, the field's default, is rejected before opening; it is never a valid Android
			// resource id.
			if (resourceId == 0) {
				throw new RuntimeException("invalid resourceId=" + resourceId);
			}
			try {
				return context.getResources().openRawResource(resourceId);
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}
	}

	/**
	 * Loads a Bitmap using an {@link InputStream} to get the source file.
	 * @param streamRetrieval returner
	 * @param extension used for checking if the TGA or DDS decoder must be used, or the native android decoder. If null, android decoder is picked
	 */
	public static Bitmap getBitmapFromStream(StreamRetrieval streamRetrieval, Rect maxBounds, String extension) throws IOException {
		return getBitmapFromStream(streamRetrieval, new LoadOptions(maxBounds, extension));
	}

	public static Bitmap getNativeBitmapFromStream(StreamRetrieval streamRetrieval, Rect maxBounds) throws IOException {
		return getNativeBitmapFromStream(streamRetrieval, new LoadOptions(maxBounds));
	}

	public static Bitmap getBitmapFromStream(StreamRetrieval streamRetrieval, BitmapLoader.LoadOptions options) throws IOException {

		Bitmap ret = null;

		// TGA matches in any letter case, DDS only as lower-case "dds", which getExtension
		// produces. Null options fall through to the native decoder.
		if (options != null && "tga".equalsIgnoreCase(options.extension)) {

			//loading TGA with TargaReader

			D.e("loading TGA...");

			InputStream is = null;

			try {
				is = streamRetrieval.get();

				// The whole TGA stream is read into memory and decoded from the byte array. The
				// stream is closed in finally whether decoding succeeds or throws.
				byte[] tga = IS.getByteArrayFromFile(is);

				ret = TargaReader.decode(tga);

			} finally {
				if (is != null)
					is.close();
			}
		} else if (options != null && "dds".equals(options.extension)) {

			//loading DDS file

			D.e("loading DDS...");

			// A new DDSLoader is created for each call and reads straight from the stream.
			DDSLoader dds = new DDSLoader();

			InputStream is = null;

			try {

				is = streamRetrieval.get();
				ret = dds.loadFromStream(is);

			} finally {
				if (is != null)
					is.close();
			}
		} else {
			// The same options are passed on, so the limits and inSampleSize still apply.
			ret = getNativeBitmapFromStream(streamRetrieval, options);
		}

		return ret;
	}


	public static Bitmap getNativeBitmapFromStream(StreamRetrieval streamRetrieval, BitmapLoader.LoadOptions options) throws IOException {

		InputStream is = null;

		// With null options, or with no limit and an inSampleSize of 0 or 1, the bounds pass is
		// skipped and the image is decoded at full size.
		BitmapFactory.Options bfo = new BitmapFactory.Options();

		//resize the bitmap if the size is too big

		if(options != null && (options.maxWidth > 0 || options.inSampleSize > 1)){

			bfo.inJustDecodeBounds = true; //bound only, no load

			InputStream iis = null;

			try {
				// The bounds pass gets its own stream, closed in finally, because the decode pass
				// below must read from the start again.
				iis = streamRetrieval.get();

				BitmapFactory.decodeStream(iis, null, bfo);

				// An explicit sample size wins; an inSampleSize of 1 reaches here only together
				// with a max width, and then decodes at full size. Otherwise the longer source
				// side is divided by the larger limit, floored, and kept at least 1. A 4000x3000
				// image with limits 1024x768 gives floor(4000/1024) = 3. If the bounds pass could
				// not read the image, outWidth and outHeight are -1 and the result falls back to
				// 1.
				if (options.inSampleSize > 0) {
					// specified inSampleSize
					bfo.inSampleSize = options.inSampleSize;
				} else {
					// calculate inSampleSize from max sizes
					bfo.inSampleSize = (int) Math.max(
							Math.floor(((float) Math.max(bfo.outWidth, bfo.outHeight)) / Math.max(options.maxWidth, options.maxHeight))
							, 1);
				}

			} finally {
				if (iis != null)
					iis.close();
			}
		}

		//Decode file

		try {

			is = streamRetrieval.get();

			// Must be reset, or the second decode would again return only bounds and no bitmap.
			bfo.inJustDecodeBounds = false;

			// BitmapFactory returns null when the data cannot be decoded, and that null is
			// returned as is.
			Bitmap bmp = BitmapFactory.decodeStream(is, null, bfo);
			return bmp;

		} finally {
			if (is != null)
				is.close();
		}
	}
}
