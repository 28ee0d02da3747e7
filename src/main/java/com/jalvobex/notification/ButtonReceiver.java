/*
 * Handles taps on notification buttons, choosing work by the integer "type" extra. Type 0 logs an
 * analytics event and cancels the notification by its id. Type 1 decodes the image at the "tofile"
 * path in the way named by "resolution_type", suggests the recommended size to WallpaperManager,
 * stores a wallpaper size through MP and sets the bitmap as wallpaper. It then deletes that image
 * if the save-wallpapers setting is off and the file lies inside the .WallpapersSet cache
 * directory, and cancels the notification. decodeFile and isInsideDir are static helpers for the
 * type 1 path.
 */
package com.jalvobex.notification;

import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.jalvobex.Util;
import com.jalvobex.helper.Debug;
import com.jalvobex.helper.Utils;
import com.jalvobex.system.MP;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ButtonReceiver extends BroadcastReceiver {
	/**
	 * Set from "tofile" at the start of the type 1 branch and read again after the try block to
	 * decide on deletion.
	 */
	private File imageFile;
	/**
	 * Stays null when resolution_type matches none of the three known values, so the null check
	 * skips setBitmap.
	 */
	private Bitmap wallpaperBitmap;
	private String TAG = "ButtonReceiver";
	
	@SuppressWarnings("deprecation")
	@Override    public void onReceive(final Context context, Intent intent)
	{        
	 
    	// Both extras default to 0, so an intent without "type" is handled as a plain cancel.
    	int notificationId =  intent.getIntExtra("notificationId", 0);
    	int type =  intent.getIntExtra("type", 0);
    	if (type == 0){
    		Util.SendGa(context, "Notification", "Cancel", "Закрытие сообщения");
    		NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationmanager.cancel(notificationId);
    	}
    	if (type ==  1){
	    	try {
		    	// Recommended size comes as int extras, while the source size comes as strings
		    	// converted by Utils.strtoint.
		    	int recommendedWidth  =  intent.getIntExtra("width", 0);
		    	int recommendedHeight =  intent.getIntExtra("height", 0);
		    	int src_width =  Utils.strtoint(intent.getStringExtra("src_width"));
		    	int src_height =  Utils.strtoint(intent.getStringExtra("src_height"));
		    	
		    	String resolution_type = intent.getStringExtra("resolution_type");
		    	String tofile =  intent.getStringExtra("tofile");
		    	
				// The "tofile" and "resolution_type" extras are required here, because only
				// IOException is caught around this block.
				imageFile = new File(tofile);
		    	WallpaperManager  wallpaperManager = WallpaperManager.getInstance(context); 
				Util.SendGa(context, "Notification", "Установка обой", tofile);
				Debug.d(TAG,"Type Wall: " + resolution_type);
	    		// Passing the source size as the target keeps decodeFile at scale 1 unless the
	    		// file is at least twice that size, so the image is decoded at full resolution; -1
	    		// is stored as the wallpaper size.
	    		if (resolution_type.equals("original")){
					Debug.i(TAG,"Type: original");
					Debug.i(TAG,"width: " + src_width);
					Debug.i(TAG,"height: " +src_height);
	    			wallpaperBitmap = decodeFile(tofile,  src_width, src_height);
	    			wallpaperManager.suggestDesiredDimensions(recommendedWidth, recommendedHeight);
	    			MP.set_WALLPAPER_CX(context, -1);
		    		MP.set_WALLPAPER_CY(context, -1);

		    	}
				else if ( resolution_type.equals("recomended")){ 
					// Decoded at full size with no sampling, and the recommended size itself is
					// stored through MP.
					wallpaperBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
					Debug.i(TAG,"Type: recomended");
					Debug.i(TAG,"width: " + recommendedWidth);
					Debug.i(TAG,"height: " +recommendedHeight);
		    		wallpaperManager.suggestDesiredDimensions(recommendedWidth, recommendedHeight);
		    		MP.set_WALLPAPER_CX(context, recommendedWidth);
		    		MP.set_WALLPAPER_CY(context, recommendedHeight);

		    	} 
				else if (resolution_type.equals("mobile")){
		    		Debug.i(TAG,"Type: mobile");
					Debug.i(TAG,"src_width: " + src_width);
					Debug.i(TAG,"src_height: " + src_height);
					Debug.i(TAG,"recomend_width: " + recommendedWidth);
					Debug.i(TAG,"recomend_height: " +recommendedHeight);
					wallpaperBitmap = decodeFile(tofile, recommendedWidth, recommendedHeight);
	
		    		wallpaperManager.suggestDesiredDimensions(recommendedWidth, recommendedHeight);
		    		MP.set_WALLPAPER_CX(context, -1);
		    		MP.set_WALLPAPER_CY(context, -1);

		    	}
				// A missing or undecodable file leaves the wallpaper as it is.
				if (wallpaperBitmap != null)
					wallpaperManager.setBitmap(wallpaperBitmap);
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	
			// The cleanup runs even when decoding or setBitmap failed.
			boolean saveWallpapersSet = MP.get_SAVE_WALPAPERS_SET(context);
			
	    	if (saveWallpapersSet == false){
	    		File wallpapersDir = StorageUtils.getOwnCacheDirectory(context, "JalvoBex/.WallpapersSet/");
	    		// Only files inside the app's wallpaper cache are removed; a "tofile" path
	    		// anywhere else is left in place.
	    		if (isInsideDir(imageFile, wallpapersDir)){
	    			imageFile.delete();
	    		}
	    	}
	    	NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	    	nm.cancel(notificationId);
    	}
	}
	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The separator added to the
	 * base keeps a sibling with the same prefix out, so "/x/WallpapersSetOld/a.jpg" does not count
	 * as inside "/x/WallpapersSet". The directory itself, a null argument or a failed path lookup
	 * all give false.
	 */
	private static boolean isInsideDir(File file, File dir) {
		if (file == null || dir == null) {
			return false;
		}
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Two passes: the first reads only the image bounds, the second decodes using the largest
	 * power-of-two sample size that keeps both sides at or above the requested size. It returns
	 * null when the file can't be opened.
	 */
	public static Bitmap decodeFile(String path, int reqWidth, int reqHeight){
		Bitmap b = null;
	    try {
	        //Decode image size
	        File f = new File(path);
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        FileInputStream in = new FileInputStream(f);
	        BitmapFactory.decodeStream(in, null, o);
	        in.close();
	      
	        //Find the correct scale value. It should be the power of 2.
	        int scale = 1;
	        // Doubles scale while halving once more still meets both requested sides. For
	        // 4000x3000 and 1000x700, scale goes 1, 2, 4 and stops because 500 is below 1000,
	        // which gives a 1000x750 bitmap. For 4000x3000 and 1080x1920 it stops at 1, because
	        // 1500 is below 1920.
	        while(true) {
	            if(o.outWidth/scale/2<reqWidth || 
	               o.outHeight/scale/2<reqHeight)
	                break;
	            scale*=2;
	        }
	      
	        //Decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;
	        in = new FileInputStream(f);
	        b = BitmapFactory.decodeStream(in, null, o2);
	        in.close();
	      
	    } catch (IOException e) {e.printStackTrace();}
	    return b;
	}
}
