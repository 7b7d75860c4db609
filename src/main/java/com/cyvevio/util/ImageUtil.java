/*
 * Static helpers for decoding photos from a Uri, turning them upright and scaling them down. Both
 * create methods read the rotation through getOrientation and probe the image size with a
 * bounds-only decode. They then decode again from a fresh stream and rotate the result with a
 * Matrix when the angle isn't 0. resize works on its own and scales a bitmap so its longer side
 * fits a given size.
 */
package com.cyvevio.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

	public static int REQUEST_CODE_CAMERA = 1;
    public static int REQUEST_CODE_GALLERY = 2;

    /**
     * Both width and height must exceed this many pixels before createBitmapFromUri downsamples.
     */
    private static int MAX_IMAGE_DIMENSION = 2048;

    /**
     * Decodes at full resolution whatever the image size; a Uri that can't be opened prints the
     * exception and returns null.
     */
    public static Bitmap createFullBitmapFromUri(Context context, final Uri uri) {
        int rotationAngle = getOrientation(context, uri);
        Bitmap scaledBitmap = null;
        ContentResolver cr = context.getContentResolver();
        InputStream in;
        try {
            in = cr.openInputStream(uri);

            // First decode with inJustDecodeBounds=true to check dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            assert in != null;
            in.close();

            in = cr.openInputStream(uri);
            scaledBitmap = BitmapFactory.decodeStream(in, null, null);
            in.close();

            if (rotationAngle != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);
                int width = scaledBitmap.getWidth();
                int height = scaledBitmap.getHeight();
                // createBitmap with the rotation matrix returns a new bitmap whose width and
                // height are swapped for 90 or 270 degrees; filter true smooths the result.
                scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, width, height, matrix, true);
                L.d("rotated. rotation_angle = " + rotationAngle);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return scaledBitmap;
    }

    public static Bitmap createBitmapFromUri(Context context, final Uri uri) {
        int rotationAngle = getOrientation(context, uri);
        L.d("matrix orientation = " + rotationAngle);
        Bitmap scaledBitmap = null;
        ContentResolver cr = context.getContentResolver();
        InputStream in;
        try {
            in = cr.openInputStream(uri);

            // First decode with inJustDecodeBounds=true to check dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            assert in != null;
            in.close();

            in = cr.openInputStream(uri);
            // large images are decoded downsampled
            if (options.outWidth > MAX_IMAGE_DIMENSION && options.outHeight > MAX_IMAGE_DIMENSION) {
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                // An inSampleSize of 8 makes the decoder keep every eighth pixel in each
                // direction, so memory drops to about one sixty-fourth.
                options2.inSampleSize = 8;
                scaledBitmap = BitmapFactory.decodeStream(in, null, options2);
            } else {
                scaledBitmap = BitmapFactory.decodeStream(in, null, null);
            }
            in.close();

            if (rotationAngle != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);
                int width = scaledBitmap.getWidth();
                int height = scaledBitmap.getHeight();
                scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, width, height, matrix, true);
                L.d("rotated. rotate_angle = " + rotationAngle);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return scaledBitmap;
    }

    /**
     * Returns the rotation in degrees from the EXIF tag of the file at the uri's path. Without an
     * EXIF rotation, e.g. for a content uri, the media store's orientation is used.
     */
    private static int getOrientation(Context context, Uri photoUri) {
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(photoUri.getPath());
        } catch (IOException e) {
            L.d("exifInterface error");
        }

        // A missing EXIF tag reads as 0, and like the normal and mirrored orientations it reaches
        // the default branch.
        int orientation = ei == null ? 0 : ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                orientation = 90;
                L.d("ori 90");
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                orientation = 180;
                L.d("ori 180");
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                orientation = 270;
                L.d("ori 270");
                break;
            default:
                L.d("ori 0");
                // fall back to the orientation stored in the media store
                Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(), photoUri, new String[]{
                        MediaStore.Images.ImageColumns.ORIENTATION
                });
                if (cursor != null) {
                    cursor.moveToFirst();
                    // The media store column already holds degrees, so it is returned as read.
                    orientation = cursor.getInt(0);
                    cursor.close();
                    L.d("orientation 0 orientation=" + orientation);
                } else {
                    orientation = 0;
                    L.d("orientation 0");
                }
        }
        return orientation;
    }

    /**
     * scale and keep aspect ratio
     */
    public static Bitmap resize(Bitmap org, int size) {
        Bitmap rtn;

        // Only bitmaps with a side larger than size are scaled; smaller ones are returned as the
        // same object.
        if (org.getHeight() > size || org.getWidth() > size) {
            // The longer side becomes size and the other side is scaled by size over the longer
            // one, rounded up. For example, 500 wide by 1000 high with a size of 200 gives 100 by
            // 200.
            if (org.getHeight() > org.getWidth()) {
                rtn = Bitmap
                        .createScaledBitmap(org, (int) Math.ceil(org.getWidth() * ((float) size / org.getHeight())),
                                size, false);
            } else if (org.getHeight() < org.getWidth()) {
                rtn = Bitmap
                        .createScaledBitmap(org, size, (int) Math.ceil(org.getHeight() * ((float) size / org.getWidth())),
                                false);
            } else {
                // Square images become size by size.
                rtn = Bitmap.createScaledBitmap(org, size, size, false);
            }
        } else {
            rtn = org;
        }

        return rtn;
    }

}
