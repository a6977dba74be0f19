/*
 * Tests ImageUtils.resizeImageAtPath and GetImageSize on JPEGs drawn by jpeg: red with a centred
 * blue square, tagged with a given EXIF orientation and written to the app's cache dir. Each test
 * resizes in place and decodes the file again. The tests check the size, the centre crop, the turn
 * from the tag, the missing-file error, and unchanged bytes after a failed crop.
 */
package com.elnora.tacticalpad.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest
{
	@Test
	public void cropsAboutTheCentreToTheRatio() throws IOException
	{
		String tall = jpeg(200, 400, ExifInterface.ORIENTATION_NORMAL);
		// No sampling here: scale 0.5, crop height 200 at y 100.
		ImageUtils.resizeImageAtPath(tall, 100, 100);
		assertBlueCorner(assertImage(tall, 100, 100));

		String wide = jpeg(400, 200, ExifInterface.ORIENTATION_NORMAL);
		// Width 400 over target 100 samples by 2 before the centre crop of 100x100 at x 50.
		ImageUtils.resizeImageAtPath(wide, 100, 100);
		assertBlueCorner(assertImage(wide, 100, 100));

		// turned a quarter by EXIF, the stored 400x200 is a 200x400 image
		String turned = jpeg(400, 200, ExifInterface.ORIENTATION_ROTATE_90);
		// After the swap the target is 300x100; the source is cropped and scaled to that, then
		// turned to 100x300.
		ImageUtils.resizeImageAtPath(turned, 100, 300);
		assertImage(turned, 100, 300);
	}

	@Test
	public void zeroSizeKeepsTheSizeTurnedByExif() throws IOException
	{
		String upright = jpeg(1000, 500, ExifInterface.ORIENTATION_NORMAL);
		ImageUtils.resizeImageAtPath(upright, 0, 0);
		assertImage(upright, 1000, 500);

		String turned = jpeg(1000, 500, ExifInterface.ORIENTATION_ROTATE_90);
		// Both zero takes the stored 1000x500 as target; only the rotation changes the result.
		ImageUtils.resizeImageAtPath(turned, 0, 0);
		assertImage(turned, 500, 1000);
	}

	@Test(expected = FileNotFoundException.class)
	public void noImageAtPathThrows() throws FileNotFoundException
	{
		ImageUtils.resizeImageAtPath(new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.jpg").getPath(), 10, 10);
	}

	@Test
	public void failedCropThrowsAndKeepsTheImage() throws IOException
	{
		String image = jpeg(400, 200, ExifInterface.ORIENTATION_NORMAL);
		// Read before the call so the exact bytes can be compared after the failure.
		byte[] before = Files.readAllBytes(Paths.get(image));
		try
		{
			// no desired height, so no height to crop to
			ImageUtils.resizeImageAtPath(image, 100, 0);
			fail();
		}
		catch (IllegalArgumentException expected)
		{
		}
		// Equal bytes show the output stream was never opened, since opening it would have
		// truncated the file.
		assertArrayEquals(before, Files.readAllBytes(Paths.get(image)));
	}

	@Test
	public void readsWidthThenHeight() throws IOException
	{
		assertArrayEquals(new int[] { 30, 20 }, ImageUtils.GetImageSize(jpeg(30, 20, ExifInterface.ORIENTATION_NORMAL)));
	}

	/** Red, with a blue square as large as fits in its centre. */
	static String jpeg(int width, int height, int orientation) throws IOException
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.RED);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		int side = Math.min(width, height);
		// The square's side is the shorter side, so for 200x400 it spans y 100 to 300.
		canvas.drawRect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2, blue);
		File file = File.createTempFile("image", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		// The tag is written after compress because EXIF is edited on the saved file.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return file.getPath();
	}

	static Bitmap assertImage(String path, int width, int height)
	{
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
		return bitmap;
	}

	/** The crop kept the centre square and none of the red around it. */
	static void assertBlueCorner(Bitmap bitmap)
	{
		int corner = bitmap.getPixel(1, 1);
		// Lenient thresholds absorb JPEG colour error; the hex value is shown on failure.
		assertTrue(Integer.toHexString(corner), Color.blue(corner) > 200 && Color.red(corner) < 60);
	}
}
