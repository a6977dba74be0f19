/*
 * Extends the Unity player activity so that files and URIs handed over by intents reach the Unity
 * scene. onCreate and onNewIntent run handleIntent, which stores the URI string and opens a stream
 * on it; when the stream opens, copyFileToProjectsFolder writes it to an unused name in an Inbox
 * folder and sets projectPath and fileCopied. onResume then sends the path and the URI to the
 * Unity object "AndroidImportManager" and clears both, so the handoff waits for the resume that
 * follows the intent callbacks. Sharefile, mediaScanner and the static resizeImageAtPath are
 * public entry points for sharing a file, indexing it in the media store and rewriting an image in
 * place.
 */
package com.daldazo.piccoapp;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Timer;

public class PiccoAndroidActivity extends UnityPlayerActivity
{

	String fileName;
	/**
	 * Set by handleIntent and reset to null by handleIntent and by copyFileToProjectsFolder, so
	 * each stream is copied at most once.
	 */
	InputStream projectFileInputStream = null;
	Integer projectIndex = 0;
	/**
	 * True only between a successful copy and the next onResume, which reports projectPath and
	 * clears it.
	 */
	boolean fileCopied = false;
	/**
	 * Last incoming data URI of any scheme, sent once by onResume and then nulled.
	 */
	String uri;
	String projectPath;
	Timer mThreads;
	/**
	 * True when the installed app carries the debuggable flag.
	 */
	public static boolean mIsDebug;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i("Picco", "onCreate");
		
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
		
        mIsDebug = 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
        
		super.onCreate(savedInstanceState);
		Intent currentIntent = getIntent();
        currentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        
		// handleIntent must run first: it sets or clears the stream and fileName that the copy
		// reads.
		handleIntent(currentIntent);
		if (projectFileInputStream != null)
		{
			copyFileToProjectsFolder();
		}

	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Log.i("Picco", "new intent");
		// Without setIntent, later getIntent calls would still return the intent that started the
		// activity.
		setIntent(intent);
		handleIntent(getIntent());
		 if (projectFileInputStream != null)
        {
        	copyFileToProjectsFolder();
        }
	}
	
	@Override
	protected void onResume() {
	  super.onResume();
	  setImmersive( true );
	  Log.i("Picco","onResume");
	  	  
	  if (fileCopied)
	  {
		  Log.i("Picco","Sending message to unity player");
		  UnityPlayer.UnitySendMessage("AndroidImportManager", "AndroidProjectImported", projectPath);
		  fileCopied = false;
	  }
	  
	  // Every incoming URI is reported here, including those whose file was also copied.
	  if (uri != null)
	  {
		  Log.i("Picco","Sending message to unity player - Uri: " + uri);
		  UnityPlayer.UnitySendMessage("AndroidImportManager", "UriScheme", uri);
		  uri = null;
	  }
	  else
	  {
		  Log.i("Picco","Uri is null");
	  }
	  
	  
	}
	
	/**
	 * Shares the file through the FileProvider authority built from the package name plus
	 * ".provider". FileProvider.getUriForFile throws when the file lies outside the paths
	 * configured for that authority.
	 */
	public void Sharefile(String filePath, String mimeType) {
		
		Log.i("Picco", "Getting intent for file: " + filePath);
		
		Intent i=new Intent(Intent.ACTION_SEND);
		File file = new File(filePath);
		Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
		Log.i("Picco", "URI share path: " + i.toString());
		
		i.putExtra(Intent.EXTRA_STREAM, photoURI);
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		i.setType(mimeType);
		
		// The read grant is given to each activity that can take the send intent, because the
		// chooser starts a target that the grant flag on i alone may not cover.
		List<ResolveInfo> resInfoList = this.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;            
            this.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        
		Intent chooser = Intent.createChooser(i, "Share via");
		chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(chooser);
		
	}
	
	
	/**
	 * Asks for indexing in three independent ways: MediaScannerConnection, then a scan broadcast
	 * with a content URI, then one with a file URI. Exceptions from either broadcast are
	 * swallowed, so one failing does not stop the next.
	 */
	public void mediaScanner(final String filePath, final String mimeType)
	{
		Log.i("Picco", "mediaScanner: " + filePath + " - " + mimeType );
		
		File f = new File(filePath);
		String[] paths = new String[] { f.getAbsolutePath() };
		String[] mimeTypes = new String[] { mimeType };
		
		MediaScannerConnection.scanFile(this, paths, mimeTypes, new MediaScannerConnection.OnScanCompletedListener() {

		        @Override

		        public void onScanCompleted(String path, Uri uri) {
		        	
		        	Log.i("Picco", "Scan " + path);
		        	
		        	if (uri != null)
		            Log.i("Picco", "media scan" + uri.getPath());
		        }
		});
		
		Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", f);
		Intent contentIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		contentIntent.setData(contentUri);
		
		try
		{
			this.sendBroadcast(contentIntent);	
		} catch (Exception e)
		{
		}
		
	
		
		Log.i("Picco", "Scan Intent " + contentUri.getPath());
		
		
		Uri fileUri = Uri.fromFile(f);
				
		Intent fileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		fileIntent.setData(fileUri);
		
		try
		{
			this.sendBroadcast(fileIntent);	
		} catch (Exception e)
		{
		}
		
	
		
		Log.i("Picco", "Scan Intent " + fileUri.getPath());
		
		
	}



	/**
	 * Uses the external files Inbox when the external files directory exists, otherwise the
	 * internal one. It assumes handleIntent left a non-null fileName.
	 */
	private void copyFileToProjectsFolder()
	{
		Log.i("Picco", "trying to copy file");
		String dest;
		dest =  getApplication().getExternalFilesDir(null)+"/Inbox";

		if (!getApplication().getExternalFilesDir(null).exists())
		{
			dest =  getApplication().getFilesDir()+"/Inbox";
		}
		File fileStorageDir = new File(dest);

		if (!fileStorageDir.exists())
		{
			// mkdir creates only the last level, which works because the parent directory was
			// checked or is the app's files directory.
			fileStorageDir.mkdir();
		}
		if (this.fileName != null)
		{
			// keep only the last name component so the copy lands in the Inbox folder
			this.fileName = new File(this.fileName).getName();
		}
		File file = new File(dest, this.fileName);

		int copyIndex = 0;
		int suffixLength = 0;
		// Example: if "report.picco" exists, pass 1 gives "report(1).picco"; pass 2 strips the
		// 3-character "(1)" before the dot and gives "report(2).picco". Going from "(9)" to "(10)"
		// still works because suffixLength is measured after each pass.
		while (file.exists())
		{
			copyIndex++;

			int lastPointPos = fileName.lastIndexOf(".");
			if (lastPointPos < 0)
			{
				// no extension: the suffix goes at the end
				lastPointPos = fileName.length();
			}
			String extension = fileName.substring(lastPointPos);
			String newName = fileName.substring(lastPointPos-suffixLength);

			fileName = fileName.substring(0, fileName.length() - newName.length()) + "("+copyIndex+")" + extension;
			file = new File(dest, this.fileName);

			// later passes also replace the "(n)" suffix added before
			suffixLength = ("(" + copyIndex + ")").length();
		}
		Log.i("Picco", file.getPath());
		try
		{
			// copy closes projectFileInputStream when it succeeds.
			copy(projectFileInputStream, file);
			projectPath = file.getPath();
			fileCopied = true;

		}
		catch (IOException e)
		{
			Log.i("Picco", "error copying file");
			Log.i("Picco", e.getMessage());

		}
		// Cleared even when the copy fails, so a later resume or intent never reuses a half-read
		// stream.
		projectFileInputStream = null;
	}


	/**
	 * A file URI names the copy after its last path segment, and any scheme not starting with
	 * "picco" takes the provider's display name. Picco URIs keep the previous fileName.
	 */
	private void handleIntent(Intent intent)
	{
		Log.i("Picco", "handleIntent");
		
		// Reset first, so an intent without data or with an unopenable URI causes no copy.
		projectFileInputStream = null;
		
		Uri uri = intent.getData();
		if (uri == null)
		{
			Log.i("Picco", "no URI");
			return;
		}

		this.uri = uri.toString();
		
		Log.i("Picco", uri.getPath());

		Log.i("Picco", uri.getScheme());

		if (uri.getScheme().equals("file"))
		{
			fileName = uri.getLastPathSegment();
			
		}
		else if (!uri.getScheme().startsWith("picco"))
		{
			fileName = getEmailFileName(getApplication().getContentResolver(), uri);
		}

		try
		{

			// Opening is attempted for every scheme. On failure the exception is logged and the
			// stream stays null, so no copy follows.
			projectFileInputStream = getApplication().getContentResolver().openInputStream(uri);

		}
		catch (Exception ex)
		{

			Log.i("Picco", ex.getMessage());
			Log.i("Picco", "File not found");
		}
	}

	/**
	 * Returns the DISPLAY_NAME of the first row, or null when the provider has no such column.
	 */
	private static String getEmailFileName(ContentResolver contentResolver, Uri uri)
	{
		Cursor returnCursor = contentResolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
		returnCursor.moveToFirst();
		int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

		if (nameIndex >= 0)
			return returnCursor.getString(nameIndex);

		return null;
	}


	/**
	 * Copies in 1024-byte chunks until read returns 0 or -1, then closes both streams. A
	 * FileNotFoundException from opening the target is logged and rethrown to the caller.
	 */
	private void copy(InputStream in, File file) throws IOException
	{

		Log.i("Picco", "copying file");
		OutputStream out = null;

		try
		{
			out = new FileOutputStream(file);
		}
		catch (FileNotFoundException fnfe1)
		{
			Log.i("Picco", "File not found " + fnfe1.getMessage());
			throw fnfe1;
		}


		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0)
		{
			out.write(buf, 0, len);
		}


		in.close();
		out.close();

	}

	/**
	 * Overwrites the image at filePath with a 100-quality JPEG. The image is scaled and
	 * centre-cropped to desiredWidth by desiredHeight and turned by its EXIF orientation; 0 by 0
	 * keeps the source size.
	 */
	public static void resizeImageAtPath(String filePath, int desiredWidth, int desiredHeight) throws FileNotFoundException
	{
		int orientationCorrection = 0;
		
		try
		{
			ExifInterface exif = new ExifInterface(filePath);
			orientationCorrection = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			
			if(orientationCorrection  == ExifInterface.ORIENTATION_ROTATE_90)
			{
				orientationCorrection  = 90;
			}
			else if (orientationCorrection  == ExifInterface.ORIENTATION_ROTATE_180)
			{
				orientationCorrection  = 180;
			}
			else if(orientationCorrection  == ExifInterface.ORIENTATION_ROTATE_270) 
			{
				orientationCorrection  = 270;
			}
			else
			{
				orientationCorrection  = 0;
			}
			
			
		} catch (Exception e)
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

		if (desiredWidth == 0 && desiredHeight == 0)
		{
			desiredWidth = srcWidth;
			desiredHeight = srcHeight;
		}

		// Halves while half still exceeds the target. Example: 4000 wide with 900 desired gives
		// 2000 then 1000, so inSampleSize is 4 and decoding starts near 1000 wide.
		if (desiredWidth < srcWidth )
		{
			while (srcWidth / 2 > desiredWidth)
			{
				srcWidth /= 2;
				srcHeight /= 2;

				inSampleSize *= 2;
			}
		}

		Log.i("Prime31", "resizeImageAtPath ");
		
		Bitmap sampledSrcBitmap;
		BitmapFactory.Options newOpts = new BitmapFactory.Options();

		newOpts.inJustDecodeBounds = false;
		newOpts.inDither = false;
		newOpts.inSampleSize = inSampleSize;
		newOpts.inScaled = false;
		newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;

		sampledSrcBitmap = BitmapFactory.decodeFile(filePath, newOpts);
		Log.i("Prime31", "found image: " + sampledSrcBitmap);

		if (sampledSrcBitmap == null)
		{
			Log.e("Prime31", "no image at path");
			throw new FileNotFoundException();
		}

		float newImageScale;
		float logoScale;
		float scale;

		Log.i("Prime31", "resizing image at path: " + filePath);

		Log.i("Prime31", "width: " + srcWidth + "  h: " + srcHeight);


		Log.i("Prime31", "Desired width: " + desiredWidth + "  h: " + desiredHeight);
		
		// the larger ratio, so that the crop below fills the desired size
		scale = Math.max(((float) desiredWidth) / srcWidth, ((float) desiredHeight) / srcHeight);

		Log.i("Prime31", "Scale width: " + scale + "  h: " + scale);

		
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		
		// RESIZE THE BIT MAP
		matrix.postScale(scale, scale);
		
		//if rotation is needed
		if (orientationCorrection != 0)
		{
		  // The rotation is applied after the scale. With the sides swapped earlier, a quarter
		  // turn brings the crop back to the requested width and height.
		  matrix.postRotate(orientationCorrection);
		}
		
		newImageScale = srcWidth / ((float) srcHeight);
		logoScale = desiredWidth / ((float) desiredHeight);
		
		Bitmap resizedBitmap = null;
		
		try {
			// Continuing the example: 1.333 < 1.5, so newHeight = 667 and the crop starts at y =
			// 41. The 1000x667 region scaled by 0.9 comes out about 900x600.
			if (newImageScale < logoScale)
			{	
				int newHeight = (int)(srcWidth / logoScale + 0.5f);
				resizedBitmap = Bitmap.createBitmap(sampledSrcBitmap, 0, (srcHeight - newHeight) / 2, srcWidth, newHeight, matrix, true);
			}
			else if (newImageScale > logoScale)
			{
				int newWidth = (int)(srcHeight * logoScale + 0.5f);
				resizedBitmap = Bitmap.createBitmap(sampledSrcBitmap, (srcWidth - newWidth) / 2, 0, newWidth, srcHeight, matrix, true);
			}
			else
			{
				resizedBitmap = Bitmap.createBitmap(sampledSrcBitmap, 0, 0, srcWidth, srcHeight, matrix, true);
			}
		} catch (Exception e) {
			Log.i("Prime31", "Falhou createBitmap");
			// Rethrown after logging, so nothing is written when the bitmap cannot be built.
			throw e;
		}
		
		Log.i("Prime31", "Bitmap Created " + filePath);

		// The output replaces the source file at the same path, whatever its original format.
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
	
    /**
     * Adds nothing beyond the Unity player activity's own teardown.
     */
    @Override
    protected void onDestroy()
    {
        	super.onDestroy();
    }

}
