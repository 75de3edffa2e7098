/*
 * Copies the listed sound resources into the app's external files directory, then registers one of
 * them with the media store and makes it the default ringtone, notification or alarm sound.
 * initMelodies must run before setRingtone, because the copy and the registration both index the
 * static arrayOfMelodyNames. setRingtone copies every file first and stops with an error toast if
 * copying throws. setRingtoneFromExternalStorage then updates an existing media row with the same
 * title, or inserts a new row, and shows a toast with the outcome.
 */
package com.cydaren.livewidget;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RingtoneSettings {

	public static final String LOG_TAG = "LiveWidgetProvider";
	/**
	 * Static, so the latest initMelodies call on any instance sets the names for all instances.
	 * The index given to setRingtone selects an entry here.
	 */
	public static String[] arrayOfMelodyNames;
	
	/**
	 * Copies element by element into a new array, so later changes to the caller's array are not
	 * seen here. A null argument throws a NullPointerException when length is read.
	 */
	public void initMelodies(String[] melodies)
	{		
		int numOfMelodies = melodies.length;
		arrayOfMelodyNames = new String[numOfMelodies];
		
		for(int i = 0; i < numOfMelodies; i++)
			arrayOfMelodyNames[i] = melodies[i]; 		
	}

	
	/**
	 * A copy failure is logged and shown, and nothing is registered.
	 */
	public void setRingtone(Context context, int index, int ringtoneType) {		
		try
		{
			// "raw" is used only to build srcN for a recursive call. The bytes themselves come
			// from resource ids, not from this path.
			doCopyFromResources(context, "raw");
		}
		catch(Exception ex)
		{
			Log.i(LOG_TAG, "Greska pri kopiranju na sd karticu");
			Toast.makeText(context, context.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// This also runs when doCopyFromResources only showed its toast, because that case returns
		// normally without throwing.
		setRingtoneFromExternalStorage(context, index, ringtoneType);
	}

	public void doCopyFromResources(Context context,String src) throws IOException {
		// getExternalFilesDir returns null when shared storage is unavailable. In that case
		// nothing is copied and no exception reaches setRingtone.
		File externalFilesDir = context.getExternalFilesDir(null);

		if (externalFilesDir != null)
			doCopy(context,src, externalFilesDir.getPath());
		else
			Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
	}

	/**
	 * File i is read from sound_ClipsResIds[i], so that array must match arrayOfMelodyNames in
	 * order and length. On IOException the target becomes a directory and the method recurses into
	 * it; when no directory can be made there, the IOException is thrown on.
	 */
	private  void doCopy(Context context,String src, String dst) throws IOException {
		int numOfFiles = arrayOfMelodyNames.length;
		for (int i = 0; i < numOfFiles; i++) {

			// Both paths are built for each name. dstN is the target file, and srcN is handed on
			// only if dstN has to become a directory.
			String dstN = dst + File.separator + arrayOfMelodyNames[i];
			String srcN = (src) + File.separator + arrayOfMelodyNames[i];
			if(src.equals("")) 
				srcN = arrayOfMelodyNames[i];

			InputStream sourceStream = null;
			try {
				// The resource at index i is copied under the name at index i, so the two arrays
				// line up only by position.
				sourceStream = context.getResources().openRawResource(MainActivity.sound_ClipsResIds[i]);				 
				copyAndClose(sourceStream, new FileOutputStream(dstN));
			} catch (IOException ex) {
				// If the FileOutputStream constructor throws, copyAndClose never ran, so the
				// source stream must be closed here to avoid leaking it.
				closeQuietly(sourceStream);
				// If the target cannot be opened as a file but can be made into a directory, the
				// recursive call writes every file inside it. For example, with dst "/x" and a
				// name "m1", it fills "/x/m1/m1" and so on.
				if (!new File(dstN).mkdir())
					throw ex;
				doCopy(context,srcN, dstN);
			}
		}
	}


	/**
	 * Both streams are closed, whether copy succeeds or throws.
	 */
	public static void copyAndClose(InputStream input, OutputStream output) throws IOException {
		try {
			copy(input, output);
		} finally {
			closeQuietly(input);
			closeQuietly(output);
		}
	}

	public static void copy(InputStream input, OutputStream output) throws IOException {
		// Reads 1 KB at a time until read returns -1. Neither stream is flushed or closed here;
		// copyAndClose does the closing.
		byte[] buffer = new byte[1024];
		while (true) {
			int bytesRead = input.read(buffer);
			if (-1 == bytesRead) {
				break;
			}
			// Only bytesRead bytes are written, because a read, most often the last one, can fill
			// just part of the buffer.
			output.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * Tolerates null and swallows close failures, so it can sit in finally blocks without hiding
	 * the first exception.
	 */
	public static void closeQuietly(OutputStream output) {
		if (output != null) {
			try {
				output.close();
			} catch (IOException ex) {
				// quietly.
			}
		}
	}

	public static void closeQuietly(InputStream input) {
		if (input != null) {
			try {
				input.close();
			} catch (IOException ex) {
				// quietly.
			}
		}
	}

	/**
	 * A mounted volume gives true, unless write access is required and DCIM turns out not to be
	 * writable. A read-only mount gives true only when write access is not required. Every other
	 * state gives false. For example, hasStorage(true) on a MEDIA_MOUNTED_READ_ONLY volume returns
	 * false.
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		boolean result = true;

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (requireWriteAccess)
				result = checkFsWritable();
		} else if (!requireWriteAccess
				&& Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
			result = true;
		else
			result = false;

		return result;
	}

	private static boolean checkFsWritable() {
		// The DCIM directory must exist (or be creatable) and be writable.
		String directoryName = Environment.getExternalStorageDirectory()
				.toString() + "/DCIM";
		File directory = new File(directoryName);

		// A missing DCIM directory is created along with any parents. If that creation fails, the
		// method reports no write access.
		if (!directory.isDirectory()) {
			if (!directory.mkdirs())
				return false;
		}

		return directory.canWrite();

	}
	public void setRingtoneFromExternalStorage(Context context, int index, int ringtoneType){		
		// Without writable storage the method returns at once, with no toast.
		if(hasStorage(true))
        {
            int ringtoneManagerType = RingtoneManager.TYPE_RINGTONE;
            String message = "";		
            // Drops the last four characters and capitalises the first letter. For example,
            // "rain_drop.ext" becomes "Rain_drop", and the loop below makes it "Rain drop". A name
            // shorter than five characters makes substring throw.
            String ringtoneName =  arrayOfMelodyNames[index].substring(0, arrayOfMelodyNames[index].length()-4);
            ringtoneName = ringtoneName.substring(0, 1).toUpperCase() +  ringtoneName.substring(1);
            
            // underscores in the file name become spaces in the title
            while(ringtoneName.contains("_")){
            	int pos = ringtoneName.indexOf("_");
            	ringtoneName = ringtoneName.substring(0, pos) + " " +  ringtoneName.substring(pos+1);            	
            }
            // Types outside 0 to 2 return silently, after the title has already been built.
            if(ringtoneType < 0 || ringtoneType > 2)
            	return;
             	
            // This path matches the file doCopy writes when it did not have to fall back to a
            // directory.
            File ringtoneFile = new File(context.getExternalFilesDir(null), arrayOfMelodyNames[index]);
            
            ContentValues values = new ContentValues();
            
            values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, ringtoneName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
            values.put(MediaStore.Audio.Media.ARTIST, context.getResources().getString(R.string.app_name));
            // Each of the three allowed types sets both the manager constant and the success
            // message. After the range check, the defaults above are always overwritten.
            if(ringtoneType == 0) {            
                ringtoneManagerType = RingtoneManager.TYPE_RINGTONE;
                message = "'" + ringtoneName + "' " + context.getString(R.string.successfully_set_ringtone);
            }
            else if(ringtoneType == 1) {
                ringtoneManagerType = RingtoneManager.TYPE_NOTIFICATION;
                message = "'" + ringtoneName + "' " + context.getString(R.string.successfully_set_notification);
            }
            else if(ringtoneType == 2) {
                ringtoneManagerType = RingtoneManager.TYPE_ALARM;
                message = "'" + ringtoneName + "' " + context.getString(R.string.successfully_set_alarm);
            }
            
            // All three flags are set true whichever type was chosen, so the same row is marked as
            // ringtone, notification and alarm.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
            
            MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());
            
            ContentResolver mCr= context.getContentResolver();
            
            int internal, external;
            
            try
            {
				// The updates double as a lookup: a positive count means a row titled ringtoneName
				// already existed in that volume. Any exception sets both counts to zero, which
				// leads to the insert branch.
				internal = mCr.update(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values, "TITLE=?", new String[] { ringtoneName });
				external = mCr.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "TITLE=?", new String[] { ringtoneName });
            }
            catch(Exception e)
            {
            	internal = 0;
            	external = 0;
            }

			if  (external > 0 || internal > 0 )
			{
	            	try {
	    				Uri successfullyDoneUri = null;
	    				new RingtoneManager(context);

	    				Cursor rc =null;
	    				Uri partialUri = null;

	    				// A volume is chosen only when its count is exactly 1, and external is
	    				// checked first. If neither count is 1, rc stays null, the next call
	    				// throws, and the catch below shows the error toast.
	    				if (external == 1) {
	    					rc = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
	    					partialUri = Uri.parse("content://media/external/audio/media");
	    				} else if(internal == 1) {
	    					rc = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null, null, null);
	    					partialUri = Uri.parse("content://media/internal/audio/media");
	    				}
	    				
	    				rc.moveToFirst();
	    				while(rc.isAfterLast() == false){				
	    					String rTitle = rc.getString(rc.getColumnIndex("TITLE"));
	    					
	    					if(ringtoneName.compareToIgnoreCase(rTitle) == 0){	    		
	    						int rID = rc.getInt(rc.getColumnIndex(MediaStore.MediaColumns._ID));    							
	    						successfullyDoneUri = Uri.withAppendedPath(partialUri, rID + "");    							
	    						break;
	    					}
	    					rc.moveToNext();
	    				}
	    				rc.close();
	    				
	    				if(successfullyDoneUri!=null){						
	    					RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneManagerType, successfullyDoneUri);
	    					Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	    				}
	    				else{
	    					Toast.makeText(context.getApplicationContext(), context.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
	    				}
	                 } catch (Throwable t) {
	                	 Log.d(LOG_TAG, "catch exception");
	                	 Toast.makeText(context, context.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show(); 
	                 }
			}
			else
			{
				// No existing row was updated, so a new row is inserted. The first try uses the
				// volume chosen from the file path; if that insert returns null, it tries internal
				// and then external.
				Uri uri1 = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());
				Uri newUri=mCr.insert(uri1, values);
				if(newUri == null)
				{
					newUri = mCr.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
					if(newUri == null)
						newUri = mCr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				}
			
				if(newUri!=null)
				{
					try {
				      RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneManagerType, newUri);
					  Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					}catch (Throwable t) {
						Log.d(LOG_TAG, "catch exception");
						Toast.makeText(context, context.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show(); 
					 }
				}
				else{
					Toast.makeText(context, context.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show(); 
				}
			}
		}
        }
}
