package com.elnora.tacticalpad.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	public static int[] GetImageSize(String path){

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// Only the bounds are decoded, so no pixel memory is allocated. size[0] ends up holding
		// outWidth and size[1] outHeight.
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bmOptions);
		
		int[] size = new int[2];
		size[1] = bmOptions.outHeight;
		size[0] = bmOptions.outWidth;

		Log.i("Utils", "Image Size: "+size[0]+" x "+size[1]);
		return size;	    
	}

	public static void resizeImageAtPath(String path, int desiredWidth, int desiredHeight) throws FileNotFoundException {

		// lets figure out if we need to do a rotation before doing anything else
		int rotation = 0;
		try {
			// Without a readable orientation tag, rotation stays 0.
			ExifInterface exif = new ExifInterface( path );
			int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
			if( orientation == ExifInterface.ORIENTATION_ROTATE_180 )
				rotation = 180;
			else if( orientation == ExifInterface.ORIENTATION_ROTATE_90 )
				rotation = 90;
			else if( orientation == ExifInterface.ORIENTATION_ROTATE_270 )
				rotation = 270;
		} catch( Exception e ) {
			// couldnt get exif info...so we'll have a weird rotation.
		}

		// A quarter turn swaps the sides: size and crop the stored image to the turned target.
		if (rotation == 90 || rotation == 270) {
			int turnedWidth = desiredHeight;
			desiredHeight = desiredWidth;
			desiredWidth = turnedWidth;
		}

		int inSampleSizeInc = 1;
		int srcWidth;
		int srcHeight;

		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path,o);

		srcHeight = o.outHeight;
		srcWidth = o.outWidth;

		Log.i("Prime31", "srcWidth: " + srcWidth + "; srcHeight: " + srcHeight + "\n" + "desiredWidth: " + desiredWidth + "; desiredHeight: " + desiredHeight);

		// With both desired sizes zero, the source size is kept: no sampling, scale 1 and no crop.
		if (desiredWidth == 0 && desiredHeight == 0) {
			desiredWidth = srcWidth;
			desiredHeight = srcHeight;
		}

		// Halve by powers of two while half the width still exceeds the target, so the decoded
		// width never drops below it. For example, 4000 wide to 900 gives sample size 4 and width
		// 1000.
		if (desiredWidth < srcWidth) {
			do {
				if ((srcWidth / 2) > desiredWidth) {
					srcWidth /= 2;
					srcHeight /= 2;
					inSampleSizeInc *= 2;
				} else {
					break;
				}
			} while (true);
		}

		Log.i("Prime31", "srcWidth: " + srcWidth + "; srcHeight: " + srcHeight);


		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = false;
		opts.inDither = false;
		opts.inSampleSize = inSampleSizeInc;
		opts.inScaled = false;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Bitmap bitmapOrg = BitmapFactory.decodeFile(path, opts);
		Log.i("Prime31", "found image: " + bitmapOrg);
		if (bitmapOrg == null) {
			Log.e("Prime31", "no image at path");
			throw new FileNotFoundException();
		}

		Log.i("Prime31", "resizing image at path: " + path);

		Log.i("Prime31", "Width: " + srcWidth + "; Height: " + srcHeight);
		Log.i("Prime31", "Desired: Width: " + desiredWidth + "; Height: " + desiredHeight);


		// calculate the scale; both axes use the larger ratio, so the crop below fills the desired size
		float scale = Math.max(((float) desiredWidth) / srcWidth, ((float) desiredHeight) / srcHeight);
		Log.i("Prime31", "Scale width: " + scale + "  h: " + scale);
		// createa matrix for the manipulation
		Matrix matrix = new Matrix();

		// resize the bitmap
		matrix.postScale(scale, scale);

		if (rotation != 0) {
			matrix.postRotate(rotation);
		}

		Bitmap resizedBitmap = null;
		try {
			final float newImageScale = ((float) srcWidth / srcHeight);
			final float logoScale = ((float) desiredWidth / desiredHeight);

			// crop to the desired aspect ratio around the center
			if (newImageScale < logoScale) {
				Log.d("Unity", "newImageScale < logoScale");
				// Keeps the full width and trims height evenly top and bottom. For example,
				// 1000x1000 to 400x200 gives cropHeight 500 at y 250.
				int cropHeight = (int) (srcWidth / logoScale + 0.5f);
				resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, (srcHeight - cropHeight) / 2, srcWidth, cropHeight, matrix, true);

			} else if (newImageScale > logoScale) {
				Log.d("Unity", "newImageScale >= logoScale");
				// Keeps the full height and trims width evenly left and right. For example,
				// 1000x500 to 400x400 gives cropWidth 500 at x 250.
				int cropWidth = (int) (srcHeight * logoScale + 0.5f);
				resizedBitmap = Bitmap.createBitmap(bitmapOrg, (srcWidth - cropWidth) / 2, 0, cropWidth, srcHeight, matrix, true);

			} else {
				Log.d("Unity", "else");
				resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, srcWidth, srcHeight, matrix, true);
			}
		} catch (Exception e) {
			Log.i("Prime31", "Falhou createBitmap" );
			throw e;
		}

		Log.i("Prime31", "Bitmap Created " + path );

		// lets write the image back to the path
		FileOutputStream fos = new FileOutputStream(path);
		try {
			resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
				// nothing more to do if closing fails
			}
		}

	}

}
