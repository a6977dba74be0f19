/*
 * Feeds the activity the URIs named by -Duris, then exercises sharing, scanning and resizing on
 * -Dimage. It prints what each step produced instead of asserting. It reuses noProviderFor,
 * unityMessages and read from PiccoAndroidActivityTest. One controller carries over from the URI
 * loop to the image steps.
 */
package com.daldazo.piccoapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.elnora.tacticalpad.utils.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * The hosts' part of a run, with Robolectric as Android and the stand-in as Unity. Android starts the activity
 * with the first of -Duris, hands it each further one as a new intent and resumes it; then Unity's scripts
 * share, scan and resize the -Dimage (to -Dwidth x -Dheight) where Unity keeps its files. See the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PiccoHost
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void run() throws IOException
	{
		ActivityController<PiccoAndroidActivity> controller = null;
		// An unset or blank -Duris trims to an empty string, which split turns into one empty
		// entry, so the loop always runs once and launches with MAIN; the controller is never null
		// afterwards.
		for (String given : System.getProperty("uris", "").trim().split("\\s+"))
		{
			Intent intent = given.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(given));
			Uri uri = intent.getData();
			// Schemes other than file and content get no provider, as on a device.
			if (uri != null && !"file".equals(uri.getScheme()) && !"content".equals(uri.getScheme()))
			{
				PiccoAndroidActivityTest.noProviderFor(uri);
			}
			ShadowLog.clear();
			// The first URI creates the activity; later ones reach the running one as new intents.
			controller = controller == null ? Robolectric.buildActivity(PiccoAndroidActivity.class, intent).setup()
					: controller.pause().newIntent(intent).resume();
			System.out.println("Android opened '" + given + "'; Unity got " + PiccoAndroidActivityTest.unityMessages());
		}
		System.out.println("Inbox: " + Arrays.toString(new File(app.getExternalFilesDir(null), "Inbox").list()));

		String given = System.getProperty("image");
		if (given == null)
		{
			return;
		}
		// The copy under the external files dir is what gets shared, scanned and resized, so the
		// given file stays unchanged; REPLACE_EXISTING lets a second run overwrite it.
		File image = new File(app.getExternalFilesDir(null), new File(given).getName());
		Files.copy(new File(given).toPath(), image.toPath(), StandardCopyOption.REPLACE_EXISTING);
		PiccoAndroidActivity activity = controller.get();

		activity.Sharefile(image.getPath(), "image/jpeg");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// Equal byte counts show the provider URI reads back the whole copy.
		System.out.println("Chooser '" + chooser.getStringExtra(Intent.EXTRA_TITLE) + "' shares " + shared + " as " + send.getType()
				+ "; read back through it: " + PiccoAndroidActivityTest.read(app.getContentResolver().openInputStream(shared)).length + " of " + image.length() + " bytes");

		activity.mediaScanner(image.getPath(), "image/jpeg");
		System.out.println("Scanned: " + ShadowMediaScannerConnection.getSavedPaths());
		for (Intent broadcast : shadowOf(app).getBroadcastIntents())
		{
			System.out.println("Broadcast: " + broadcast.getAction() + " " + broadcast.getData());
		}

		// Left unset, both are 0, which keeps the image's size turned by EXIF.
		int width = Integer.getInteger("width", 0);
		int height = Integer.getInteger("height", 0);
		System.out.println("Image size: " + Arrays.toString(ImageUtils.GetImageSize(image.getPath())));
		// The activity's own resize copy is run, while sizes are read through ImageUtils.
		PiccoAndroidActivity.resizeImageAtPath(image.getPath(), width, height);
		System.out.println("Resized for " + width + "x" + height + ": " + Arrays.toString(ImageUtils.GetImageSize(image.getPath())));
	}
}
