/*
 * Decodes thumbnails for Universal Image Loader, falling back to a media file's embedded picture
 * when ordinary decoding returns null or throws. decode first tries the base decoder, then opens
 * the file with MediaMetadataRetriever using the context given to the two-argument constructor.
 * bitmapOverlay is a separate static helper that stacks one bitmap on another and scales the
 * result to the target size.
 */
package com.zendavel.qmail.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;

public class LocalUriThumbnailDecoder extends BaseImageDecoder {

    private Context context;

    public LocalUriThumbnailDecoder(boolean loggingEnabled) {
        super(loggingEnabled);
    }

    public LocalUriThumbnailDecoder(boolean loggingEnabled, Context context) {
        this(loggingEnabled);
        this.context = context;
    }

    @Override
    public Bitmap decode(ImageDecodingInfo imageDecodingInfo) throws IOException {
        Bitmap bitmap = null;
        try {
            bitmap = super.decode(imageDecodingInfo);
        } catch (Exception e) {
            // fall back to the embedded picture below
        }
        String path = imageDecodingInfo.getImageUri().replace("file://", "");

        if (bitmap == null) {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                File file = new File(path);
                Uri uri = Uri.fromFile(file);
                byte[] rawArt;
                BitmapFactory.Options bfo = new BitmapFactory.Options();
                mediaMetadataRetriever.setDataSource(context, uri);
                rawArt = mediaMetadataRetriever.getEmbeddedPicture();
                if (rawArt != null) {
                    // Uses default options, so no sampling to the target size happens on this
                    // path.
                    bitmap = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length, bfo);
                }
            } catch (Exception e) {
                // no readable embedded picture; bitmap stays null
            } finally {
                // Runs in finally so the retriever is released whether or not a picture was read.
                mediaMetadataRetriever.release();
            }
        }

        return bitmap;
    }

    /**
     * Stretches the overlay to the bottom bitmap's size, draws it on top, then scales the
     * composite; for example a 50x50 overlay on a 200x200 base is stretched to 200x200 and the
     * result scaled to a 100x100 target. Any exception is logged and null returned.
     */
    public static Bitmap bitmapOverlay(final Bitmap bottomBitmap, final Bitmap overlayBitmap, final ImageDecodingInfo imageDecodingInfo) {
        try {
            final Bitmap bitmap = Bitmap.createBitmap(bottomBitmap.getWidth(), bottomBitmap.getHeight(), bottomBitmap.getConfig());
            final Bitmap mergeSource = Bitmap.createScaledBitmap(overlayBitmap, bottomBitmap.getWidth(), bottomBitmap.getHeight(), false);

            final Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(bottomBitmap, 0.0f, 0.0f, null);
            canvas.drawBitmap(mergeSource, 0.0f, 0.0f, null);

            mergeSource.recycle();
            return Bitmap.createScaledBitmap(bitmap, imageDecodingInfo.getTargetSize().getWidth(), imageDecodingInfo.getTargetSize().getHeight(), false);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return null;
    }
}
