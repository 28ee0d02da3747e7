/*
 * Settings entry that reports how large the app's four cache directories are together. On click it
 * resolves each directory with StorageUtils, sums their sizes with the recursive dirSize, and
 * shows the total in kilobytes in a dialog. The same figure is also sent as an analytics event.
 */
package com.jalvobex.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.jalvobex.R;
import com.jalvobex.Util;
import com.jalvobex.helper.Debug;

import java.io.File;

public final class CheckCache implements Preference.OnPreferenceClickListener , dSettings{

	private Activity activity;

	private File cacheDir1;
	private File cacheDir2;
	private File cacheDir3;
	private File cacheDir4;

	@Override
	public String app() {
		return "CHECK_CACHE";
	}

	@Override
	public void app(Activity activity, Preference preference) {
		this.activity = activity;
		preference.setOnPreferenceClickListener(this);
	}

	@Override
	public void app(Context activity, Preference p) {		
	}

	@Override
	public void detach() {
		this.activity = null;		
	}
	
	@Override
	public boolean onPreferenceClick(Preference arg0) {
		cacheDir1 = StorageUtils.getOwnCacheDirectory(activity, "JalvoBex/.Cache/");
		cacheDir2 = StorageUtils.getOwnCacheDirectory(activity, "JalvoBex/.Preview/");
		cacheDir3 = StorageUtils.getOwnCacheDirectory(activity, "JalvoBex/.WallpapersSet/");
		cacheDir4 = StorageUtils.getOwnCacheDirectory(activity, "JalvoBex/tmp/");
		
		long s1 = dirSize(cacheDir1);
		long s2 = dirSize(cacheDir2);
		long s3 = dirSize(cacheDir3);
		long s4 = dirSize(cacheDir4);
	
		long totalBytes = s1 + s2 + s3 + s4;
		Debug.v("SIZE", totalBytes+" bytes");
		dialog(activity, totalBytes).show();
		return true;
	}
	
	private static  AlertDialog dialog(Activity act, long totalBytes){
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		// Integer division, so 5,000,000 bytes shows as 4882 and anything under 1024 bytes shows
		// as 0.
		String size = String.valueOf(totalBytes/1024);
		Util.SendGa(act, "Settings", "CacheSize", size + " Kb.");
		String sizeLabel = act.getString(R.string.dialog_message_size); 
		builder.setMessage(sizeLabel +": " + size +" Kb.")
		.setTitle(R.string.dialog_title_size);
		// The handler is empty; pressing a dialog button already dismisses the dialog.
		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		return builder.create();
	}
	 /**
	  * A directory that doesn't exist counts as 0; subdirectories are walked recursively and file
	  * lengths are added.
	  */
	 private static long dirSize(File dir) {
		 long size = 0;
		 if (dir.exists()) {
		 
		     File[] fileList = dir.listFiles();
		     for (int i = 0; i < fileList.length; i++) {
		         if (fileList[i].isDirectory()) {
		             size += dirSize(fileList[i]);
		         } else {
		             size += fileList[i].length();
		         }
		     }
		 }
		 return size;
    }
}
