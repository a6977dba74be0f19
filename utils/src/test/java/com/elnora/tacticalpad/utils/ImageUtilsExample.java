package com.elnora.tacticalpad.utils;

import java.io.FileNotFoundException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Calls ImageUtils on -Dimage, as Unity's scripts do: its size, then a resize in place to -Dwidth x -Dheight. See the README. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsExample
{
	@Test
	public void run() throws FileNotFoundException
	{
		String image = System.getProperty("image");
		int width = Integer.getInteger("width", 0);
		int height = Integer.getInteger("height", 0);
		System.out.println("Image size: " + Arrays.toString(ImageUtils.GetImageSize(image)));
		ImageUtils.resizeImageAtPath(image, width, height);
		System.out.println("Resized for " + width + "x" + height + ": " + Arrays.toString(ImageUtils.GetImageSize(image)));
	}
}
