/*
 * Reads an image file's size in pixels, and resizes a JPEG in place. resizeImageAtPath first reads
 * the EXIF orientation and swaps the target sides for a quarter turn. It then decodes the file
 * subsampled by a power of two, scales it so the target is covered and crops about the centre to
 * the target's aspect ratio. Finally it turns the result upright and writes it over the same path
 * as JPEG at quality 100. Both methods are static and keep no state.
 */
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

	/**
	 * Decodes only the bounds, so no pixel memory is used, and returns width then height: a 30x20
	 * JPEG gives {30, 20}.
	 */
	public static int[] GetImageSize(String filePath) {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filePath, options);
	    int[] imageSize = new int[2]; 
	    imageSize[0] = options.outWidth;
	    imageSize[1] = options.outHeight;
	    
	    Log.i("Utils", "Image Size: " + imageSize[0] + " x " + imageSize[1]);
	    
	    return imageSize;
		
	}
	
	public static void resizeImageAtPath(String filePath, int desiredWidth, int desiredHeight) throws FileNotFoundException
	{
		// Holds the raw tag first, then the turn in degrees; mirrored orientations and a missing
		// tag fall to the else branch and mean no turn.
		int orientationCorrection = 0;

		try
		{
			ExifInterface exif = new ExifInterface(filePath);
			orientationCorrection = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			if (orientationCorrection == ExifInterface.ORIENTATION_ROTATE_90)
			{
				orientationCorrection = 90;
			}
			else if (orientationCorrection == ExifInterface.ORIENTATION_ROTATE_180)
			{
				orientationCorrection = 180;
			}
			else if (orientationCorrection == ExifInterface.ORIENTATION_ROTATE_270)
			{
				orientationCorrection = 270;
			}
			else
			{
				orientationCorrection = 0;
			}
		}
		catch (Exception e)
		{
			// unreadable EXIF data: no rotation
		}

		// a quarter turn swaps the sides: size and crop the stored image to the turned target
		if (orientationCorrection == 90 || orientationCorrection == 270)
		{
			int turnedWidth = desiredHeight;
			desiredHeight = desiredWidth;
			desiredWidth = turnedWidth;
		}

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, o);

		int srcWidth = o.outWidth;
		int srcHeight = o.outHeight;
		int inSampleSize = 1;

		Log.i("Prime31", "srcWidth: " + srcWidth + "; srcHeight: " + srcHeight + "\ndesiredWidth: " + desiredWidth + "; desiredHeight: " + desiredHeight);
	
		// Both zero keeps the stored size: no sampling, scale 1 and equal ratios, so no crop; only
		// the EXIF turn applies.
		if (desiredWidth == 0 && desiredHeight == 0)
		{
			desiredWidth = srcWidth;
			desiredHeight = srcHeight;
		}

		if (desiredWidth < srcWidth )
		{
			// Halves while half the width still exceeds the target, e.g. 3000 wide to 500 goes
			// 1500, 750 and stops with sample size 4; the height is halved alongside.
			while (srcWidth / 2 > desiredWidth)
			{
				srcWidth /= 2;
				srcHeight /= 2;

				inSampleSize *= 2;
			}
		}

		Log.i("Prime31", "srcWidth: " + srcWidth + "; srcHeight: " + srcHeight);
		
		Bitmap sampledSrcBitmap;
		BitmapFactory.Options newOpts = new BitmapFactory.Options();

		newOpts.inJustDecodeBounds = false;
		newOpts.inDither = false;
		newOpts.inSampleSize = inSampleSize;
		newOpts.inScaled = false;
		newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;

		sampledSrcBitmap = BitmapFactory.decodeFile(filePath, newOpts);
		Log.i("Prime31", "found image: " + sampledSrcBitmap);

		// A path with no decodable image ends here, before the file is opened for writing.
		if (sampledSrcBitmap == null)
		{
			Log.e("Prime31", "no image at path");
			throw new FileNotFoundException();
		}
		
		float newImageScale;
		float logoScale;
		float scale;

		Log.i("Prime31", "resizing image at path: " + filePath);

		Log.i("Prime31", "Width: " + srcWidth + "; Height: " + srcHeight);
		Log.i("Prime31", "Desired: Width: " + desiredWidth + "; Height: " + desiredHeight);
		
		// the larger ratio, so that the crop below fills the desired size
		scale = Math.max(((float) desiredWidth) / srcWidth, ((float) desiredHeight) / srcHeight);
		Log.i("Prime31", "Scale width: " + scale + "  h: " + scale);
		
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		
		// RESIZE THE BIT MAP
		matrix.postScale(scale, scale);
		
		// Posted after the scale, so the crop is scaled first and then turned; a quarter turn
		// swaps the output's sides back to what the caller asked for.
		if (orientationCorrection != 0)
		{
			matrix.postRotate(orientationCorrection);
		}
		
		newImageScale = srcWidth / ((float) srcHeight);
		// A desired height of 0 with a nonzero width makes this Infinity, which takes the first
		// branch with a crop height of 0.
		logoScale = desiredWidth / ((float) desiredHeight);
		
		Bitmap resizedBitmap = null;
		
		try {
			// For example, 200x400 to 100x100: ratios 0.5 and 1, crop height 200 at y 100, scale
			// 0.5, giving 100x100.
			if (newImageScale < logoScale)
			{	
				Log.d("Unity","newImageScale < logoScale");
				int newHeight = (int)(srcWidth / logoScale + 0.5f);
				resizedBitmap = Bitmap.createBitmap(sampledSrcBitmap, 0, (srcHeight - newHeight) / 2, srcWidth, newHeight, matrix, true);
			}
			else if (newImageScale > logoScale)
			{
				// For example, 400x200 to 100x100 samples by 2 to 200x100, then crops width 100 at
				// x 50 at scale 1.
				Log.d("Unity","newImageScale >= logoScale");
				int newWidth = (int)(srcHeight * logoScale + 0.5f);
				resizedBitmap = Bitmap.createBitmap(sampledSrcBitmap, (srcWidth - newWidth) / 2, 0, newWidth, srcHeight, matrix, true);
			}
			else
			{
				Log.d("Unity","else");
				resizedBitmap = Bitmap.createBitmap(sampledSrcBitmap, 0, 0, srcWidth, srcHeight, matrix, true);
			}
		} catch (Exception e) {
			Log.i("Prime31", "Falhou createBitmap");
			// Only unchecked exceptions can reach here, so rethrowing needs no wider throws
			// clause; the file is still intact because the stream opens below.
			throw e;
		}
		
		Log.i("Prime31", "Bitmap Created " + filePath);

		// Opening truncates the file, so only from here on is the original gone.
		FileOutputStream out = new FileOutputStream(filePath);
		resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		try
		{
			out.close();
		}
		catch (IOException e)
		{
			// nothing more to do if closing fails
		}
		
	}
	
	
}
