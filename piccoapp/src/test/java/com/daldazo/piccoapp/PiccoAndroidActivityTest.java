/*
 * Robolectric tests of PiccoAndroidActivity: opening file, content and custom-scheme URIs, sharing
 * a file, and scanning one into the media library. Imports are checked through the messages logged
 * under the tag "Unity", in order, and through the copies left in the Inbox folder of the external
 * files dir. Each fixture holds "contents of" plus its name, so bytes read back show which file
 * was copied. The log and the provider cache are process-wide, so they are cleared before the
 * steps that depend on them.
 */
package com.daldazo.piccoapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class PiccoAndroidActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final File inbox = new File(app.getExternalFilesDir(null), "Inbox");

	@Before
	public void forgetProviderRoots() throws ReflectiveOperationException
	{
		// FileProvider caches its roots for the process; Robolectric gives each test new folders
		Field cache = FileProvider.class.getDeclaredField("sCache");
		// The field is private and static, hence setAccessible and get(null).
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	@Test
	public void importsAFileUriUnderAFreeName() throws IOException
	{
		Uri uri = Uri.fromFile(write(app.getCacheDir(), "plan.picco"));
		// setup() drives the activity to resumed with this intent as its first.
		ActivityController<PiccoAndroidActivity> controller = Robolectric.buildActivity(PiccoAndroidActivity.class, view(uri)).setup();
		assertEquals(imported("plan.picco", uri), unityMessages());

		// Each reopen of the same URI finds every earlier name taken, so copy n lands as
		// plan(n).picco; the log is cleared so each pass is checked alone.
		for (int copy = 1; copy <= 11; copy++)
		{
			ShadowLog.clear();
			controller.pause().newIntent(view(uri)).resume();
			assertEquals(imported("plan(" + copy + ").picco", uri), unityMessages());
		}
		assertArrayEquals(bytes("plan.picco"), read(new FileInputStream(new File(inbox, "plan(11).picco"))));

		Uri bare = Uri.fromFile(write(app.getCacheDir(), "plan"));
		// Without an extension the number goes at the end: the first import takes the free name
		// plan, the second plan(1).
		controller.pause().newIntent(view(bare)).resume().pause().newIntent(view(bare)).resume();
		assertTrue(new File(inbox, "plan(1)").exists());
	}

	@Test
	public void importsAContentUriUnderItsDisplayName() throws IOException
	{
		// Flags are compared after a plain launch to show it leaves the application info
		// unchanged; it also sends no message.
		int flags = app.getApplicationInfo().flags;
		ActivityController<PiccoAndroidActivity> controller = Robolectric.buildActivity(PiccoAndroidActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		assertEquals(new ArrayList<String>(), unityMessages());
		assertEquals(flags, app.getApplicationInfo().flags);

		// The copy takes the display name the provider reports for this file, mailed.picco.
		Uri uri = FileProvider.getUriForFile(app, "com.daldazo.piccoapp.provider", write(app.getFilesDir(), "mailed.picco"));
		controller.pause().newIntent(view(uri)).resume();
		assertEquals(imported("mailed.picco", uri), unityMessages());
	}

	@Test
	public void deepLinkReachesUnityAndCopiesNothing()
	{
		Uri uri = Uri.parse("picco://open?board=7");
		// Opening the custom-scheme URI throws here, so the activity only forwards it: one message
		// and no Inbox.
		noProviderFor(uri);
		Robolectric.buildActivity(PiccoAndroidActivity.class, view(uri)).setup();
		assertEquals(Arrays.asList("AndroidImportManager.UriScheme(" + uri + ")"), unityMessages());
		assertFalse(inbox.exists());
	}

	@Test
	public void sharesAFileThroughTheProvider() throws IOException
	{
		File file = write(app.getExternalFilesDir(null), "board.png");
		PiccoAndroidActivity activity = Robolectric.buildActivity(PiccoAndroidActivity.class, new Intent()).setup().get();
		activity.Sharefile(file.getPath(), "image/png");

		// The send intent arrives wrapped in a chooser; the file travels as a provider URI with
		// read permission, and reading through the resolver shows it maps back to the same bytes.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", send.getType());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.daldazo.piccoapp.provider", uri.getAuthority());
		assertArrayEquals(bytes("board.png"), read(app.getContentResolver().openInputStream(uri)));
	}

	@Test
	public void scansAFileIntoTheMediaLibrary() throws IOException
	{
		File file = write(app.getExternalFilesDir(null), "board.jpg");
		PiccoAndroidActivity activity = Robolectric.buildActivity(PiccoAndroidActivity.class, new Intent()).setup().get();
		activity.mediaScanner(file.getPath(), "image/jpeg");

		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
		// Two scan broadcasts are expected, the provider URI first and the file URI second,
		// besides the path handed to the scanner connection.
		List<Uri> scanned = new ArrayList<Uri>();
		for (Intent broadcast : shadowOf(app).getBroadcastIntents())
		{
			assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcast.getAction());
			scanned.add(broadcast.getData());
		}
		assertEquals(Arrays.asList(FileProvider.getUriForFile(app, "com.daldazo.piccoapp.provider", file), Uri.fromFile(file)), scanned);
	}

	private static Intent view(Uri uri)
	{
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	private List<String> imported(String copy, Uri uri)
	{
		// The two messages an import sends, in order: the copy's path, then the URI as opened.
		return Arrays.asList("AndroidImportManager.AndroidProjectImported(" + new File(inbox, copy) + ")",
				"AndroidImportManager.UriScheme(" + uri + ")");
	}

	/** As on a device, where no provider serves the URI's scheme: opening it throws. */
	static void noProviderFor(Uri uri)
	{
		// The shadow resolver calls this supplier whenever the URI is opened, so every open
		// throws.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
			throw new IllegalStateException("No content provider: " + uri);
		});
	}

	static List<String> unityMessages()
	{
		List<String> messages = new ArrayList<String>();
		// Package-visible so PiccoHost prints the same messages.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			messages.add(item.msg);
		}
		return messages;
	}

	private static byte[] bytes(String name)
	{
		return ("contents of " + name).getBytes();
	}

	private static File write(File dir, String name) throws IOException
	{
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(bytes(name));
		}
		return file;
	}

	static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// Reads until read returns no bytes, then closes the stream it was given.
		for (int len; (len = in.read(buf)) > 0;)
		{
			out.write(buf, 0, len);
		}
		in.close();
		return out.toByteArray();
	}
}
