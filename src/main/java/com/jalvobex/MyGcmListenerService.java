/*
 * Handles push messages by their "type" field: a wallpaper message downloads the image with a
 * progress notification and then offers to set it, while the two message types post a text
 * notification that either sends a dismiss broadcast or opens a URL. State passes between steps
 * through static fields. onMessageReceived stores the context and notification manager,
 * setWallpaperFromSite builds the thumbnail and progress builder, and the download callback
 * records the saved path and file that finishDownload and showWallsetNotification read. The
 * wallpaper path runs on the delivering thread, since the thumbnail fetch and the synchronous HTTP
 * client both block it. The offer hands the saved path and size extras to ButtonReceiver through
 * broadcasts.
 */
package com.jalvobex;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.jalvobex.helper.Debug;
import com.jalvobex.helper.Utils;
import com.jalvobex.notification.ButtonReceiver;
import com.jalvobex.system.MP;
import com.jalvobex.system.setPreference;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MyGcmListenerService extends GcmListenerService{
	
	private static final String TAG = "MyGcmListenerService";
	
	/**
	 * Keys read from a wallpaper message bundle; the SRC_WIDTH and SRC_HEIGHT values stay strings
	 * and pass unparsed into the set-wallpaper broadcast.
	 */
	private static final String R_TYPE = "resolution_type";
	private static final String SRC_WIDTH = "walls_width";
	private static final String SRC_HEIGHT = "walls_height";

	private static final String WALLS = "walls";
	private static final String THUMB = "thumb";
	private static final String IDWALLS = "id";
	private static final String URLS = "url";
	private static final String WALLS_HEIGHT = "wall_height_min";
	private static final String WALLS_WIDTH = "wall_width_min";
	private static final String ACTION = "action";
	
	/**
	 * Actions set on dismiss intents; PendingIntent matching compares actions, so a dismiss intent
	 * never collides with the action-less set-wallpaper intent that shares its request code.
	 */
	public static final String ACTION_DISMISS = "com.example.android.pingme.ACTION_DISMISS";
	public static final String ACTION_SNOOZE = "com.example.android.pingme.ACTION_SNOOZE";
	
	
	/**
	 * Static so the static helpers can reach it; reassigned to this service on every message, and
	 * it must be set before setWallpaperFromSite or any notification helper runs.
	 */
	public static Context context; 
	private static NotificationManager mNotifyManager;
	/**
	 * Created in setWallpaperFromSite, then updated by the copy loop and finishDownload under the
	 * same notification id.
	 */
	private static NotificationCompat.Builder mBuilder;
	private static Bitmap thumb;
	
	private static String TODIR;
	private static boolean SaveWalSets;
	
	private static String src_width;
	private static String src_height;
	/**
	 * Set by the download callback and read later by finishDownload and showWallsetNotification;
	 * they keep the previous message's values until a download reaches that point.
	 */
	private static String imageFilePath;
	private static File downloadedFile;
	private static AsyncTask<String, String, String> downloadTask;

     /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        Debug.d(TAG, "From: " + from);
        context = this;
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        // The bundle must carry "type", since equals is called on it directly; values other than
        // the three handled ones fall through and post nothing.
        String type = data.getString("type");
        
        	if (type.equals("wallpaper")) {
        		Debug.i(TAG, "Wallpaper set from gallery.example");
        		
        		String thumbs = data.getString(THUMB);
        		String walls = data.getString(WALLS);
        		String id = data.getString(IDWALLS);
        		String walls_height = data.getString(WALLS_HEIGHT);
        		String walls_width = data.getString(WALLS_WIDTH);
        		src_width = data.getString(SRC_WIDTH);
        		src_height = data.getString(SRC_HEIGHT);
        		String resolution_type = data.getString(R_TYPE);
        		
        		// Blocks this thread through the thumbnail fetch and the whole download; the
        		// message id doubles as the notification id for both the progress entry and the
        		// offer.
        		setWallpaperFromSite(thumbs, walls, Utils.strtoint(id),
            				Utils.strtoint(walls_width), Utils.strtoint(walls_height), 
            				resolution_type);
        		
        	Util.SendGaScreens(context, "Notification");
        		
        	} else if (type.equals("noactmessage")){
        		Debug.i(TAG, "Messages from gallery.example");
        		Util.SendGaScreens(context, "Notification");
        		String message = data.getString("message");
        		String title = data.getString("title");
        		String id = data.getString("id");
        		String action = data.getString(ACTION);
        		setPreference p = new setPreference();
        	// action must be present for this type; "merge" switches the wallpaper subscription
        	// on, "unmerge" switches it off, any other value leaves it, and the notification is
        	// posted in every case.
        	if (action.equals("merge")) {
        			Util.SendGa(context, "Subscribe", "merge", title);
        			p.SubscribeSetWalls(context, true);
        		}
        	else if (action.equals("unmerge")) {
        			p.SubscribeSetWalls(context, false);
        			Util.SendGa(context, "Subscribe", "unmerge", title);
        		} 
        		generateNotificationMessages(context, Utils.strtoint(id), title,message);

                GCMUtils.displayMessage(context, message);
        	} else if (type.equals("actmessage")){
        		Debug.i(TAG, "Messages action from gallery.example");
            	Debug.i(TAG, "Messages from gallery.example");
        		Util.SendGaScreens(context, "Notification");
        		String message = data.getString("message");
        		String title = data.getString("title");
        		String id = data.getString("id");
        		String action = data.getString(ACTION);
        		String url = data.getString(URLS);
        		
        		// Only the "url" action produces anything; an actmessage with any other action is
        		// dropped.
        		if (action.equals("url")) {
        			generateNotificationUrl(context, Utils.strtoint(id), title,message, url);
        			GCMUtils.displayMessage(context, message);
        		}
        	}

        if (from.startsWith("/topics/")) {
            // message received from some topic.
        }
    }

	/**
	 * Runs on the thread that delivered the message. It fetches the thumbnail, prepares the
	 * progress notification, then downloads and hands off to finishDownload. Errors from the download
	 * are printed and swallowed.
	 */
	private static void setWallpaperFromSite(String thumbsurl,String wallsurl, int id, int w, int h, String type) {
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		
		String downloads_picture = context.getString(R.string.downloads_picture);
		String downloads_progress = context.getString(R.string.downloads_progress);
		
		thumb = getThumb(thumbsurl);
		TODIR = MP.get_SAVE_DIRECTORY(context);
		SaveWalSets = MP.get_SAVE_WALPAPERS_SET(context);
		// The stored save-set choice is overwritten here, so the download callback always builds
		// the tmp-folder path.
		SaveWalSets = false;
		// From KitKat the directory is always Pictures/JalvoBex in public external storage,
		// whatever the saved setting.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			File newpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES +"/JalvoBex/");
	   		TODIR = newpath.getAbsolutePath();
		}
		
		// A failed thumbnail falls back to the bundled placeholder, so the scaling below always
		// has a bitmap; scaling ignores aspect ratio and gives 150 by 150 either way.
		if (thumb == null)
		thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_not_found);		
		thumb = Bitmap.createScaledBitmap(thumb, 150, 150, false);
		
		mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setContentTitle(downloads_picture)
    	    .setContentText(downloads_progress)
    	    .setAutoCancel(true)
    	    .setSmallIcon(R.drawable.notifi_download)
    	    .setLargeIcon(thumb);	
		// Any throwable from the download, including an interrupted latch wait, is printed here
		// and never reaches onMessageReceived.
		try {
			downloadWallpaper(wallsurl, id, w, h, type);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches wallsurl with a synchronous client, so this thread waits for the request; the latch,
	 * released in onFinish, bounds any further wait at 12 seconds and its timeout result is
	 * ignored. On success the temporary file is copied to the chosen path with progress updates,
	 * then finishDownload runs; on failure only logs are written and no completion or offer
	 * notification is posted.
	 */
	public static void downloadWallpaper(final String wallsurl,final int notificationId, final int w,final int h,final String type) throws Throwable {
		final CountDownLatch signal = new CountDownLatch(1);

		SyncHttpClient client = new SyncHttpClient();
		client.get(wallsurl, new FileAsyncHttpResponseHandler(context){
			
        @Override
			public void onFailure(int statusCode, Header[] headers, Throwable error,
					File file) {
        	Debug.e(TAG, "statusCode " + statusCode);
        	Debug.e(TAG, "error " + error.getMessage());
			error.printStackTrace();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, File file) {
			String filename = Utils.NameFromUrl(wallsurl);
			// Rejects a name holding a path separator, since File.getName then differs from it
			// ("a/b.jpg" gives "b.jpg"), and the bare name ".."; such a download ends with no
			// copy, no completion update and no offer, though onFinish still releases the latch.
			if (filename != null && (!filename.equals(new File(filename).getName()) || "..".equals(filename))) {
				Debug.e(TAG, "Invalid file name: " + filename);
				return;
			}
			
			 // With SaveWalSets false, as setWallpaperFromSite leaves it, the copy goes to
			 // JalvoBex/tmp under the external storage root. That directory must already exist,
			 // because FileOutputStream does not create parent directories.
			 imageFilePath = SaveWalSets ? TODIR + filename : Environment.getExternalStorageDirectory().getAbsolutePath()+"/JalvoBex/tmp/" + filename;
			 Debug.v(TAG, imageFilePath);
			File imageFile = new File(imageFilePath);
			Uri fileUri = Uri.fromFile(imageFile);
			// Rebuilt from the file Uri's path, which names the same file; this field is what
			// finishDownload checks for existence.
			downloadedFile = new File(fileUri.getPath());
			InputStream input = null;
			OutputStream output = null;
		try {
			// An existing file of the same name is reused without copying over it. Both paths end
			// in finishDownload.
			if (!downloadedFile.exists()) {
				
			    input = new FileInputStream(file);
		        output = new FileOutputStream(imageFilePath);
		              
		        // For an empty temporary file read returns -1 at once, so the loop body, and its
		        // division by this length, never runs.
		        long lenghtOfFile = file.length();
		          
		        long total = 0;
		        int count;
		        byte data[] = new byte[30 * 1024];

		          
		        try {
		            while ((count = input.read(data)) != -1) {
		                total += count;
		                  
		                // Integer percentage: a 61440-byte file read in 30720-byte chunks moves
		                // the bar to 50 and then 100. Each chunk reposts the notification before
		                // it is written.
		                mBuilder.setProgress(100, (int) ((total * 100) / lenghtOfFile),
		                        false);
		                  
		                mNotifyManager.notify(notificationId, mBuilder.build());
		                output.write(data, 0, count);
		            }
		        } catch (IOException e1) {
		            e1.printStackTrace();
		            // A part copy is no wallpaper: finishDownload then offers nothing.
		            downloadedFile.delete();
		        }
		          
		        // Reached after a read error too, so the streams are closed and finishDownload
		        // still runs, where the deleted file means no offer.
		        output.flush();
		        output.close();
		        input.close();
		        
		        finishDownload(thumb, notificationId, w, h, type);
			} else { 
				finishDownload(thumb, notificationId, w, h, type);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinish() {
			signal.countDown();
		}
	});
		signal.await(12, TimeUnit.SECONDS);
	}
	
	
	/**
	 * Turns the progress entry into a completion message, clears it, and posts the set-wallpaper
	 * offer only if the copied file exists at downloadedFile.
	 */
	private static void finishDownload(Bitmap thumb, int notificationId, int w, int h,String type) {
		
		String downloads_complete = context.getString(R.string.downloads_complete);
		String downloads_picture_complete = context.getString(R.string.downloads_picture_complete);
		
		mBuilder.setContentText(downloads_complete).setContentTitle(downloads_picture_complete).setProgress(0, 0, false);
        mNotifyManager.notify(notificationId, mBuilder.build());
        // Cancelling right after posting clears the progress entry, so the offer can reuse
        // notificationId.
        mNotifyManager.cancel(notificationId);
		downloadTask = null;
		
		if (downloadedFile.exists()) {
			showWallsetNotification(thumb, notificationId, w, h, type);
		}
	}

	/**
	 * Posts the offer under the same id: tapping the body broadcasts type 1 with the saved path,
	 * target size, source size strings and resolution type, while the action button broadcasts
	 * type 0 with ACTION_DISMISS. From API 16 the expanded view shows the saved image itself;
	 * older devices get a plain notification without the dismiss button.
	 */
	private static void showWallsetNotification(Bitmap thumb, int notificationId, int w, int h,String type) {
	Debug.v(TAG, "showWallsetNotification");
	Debug.v(TAG, "W: " + src_width);
	Debug.v(TAG, "H: " + src_height);

	Resources res = context.getResources();
	
	String title_notifi_wallset = context.getString(R.string.title_notifi_wallset);
	String content_notifi_wallset = context.getString(R.string.content_notifi_wallset);
	
	Intent dismissIntent = new Intent(context, ButtonReceiver.class);
	dismissIntent.putExtra("notificationId", notificationId);
	dismissIntent.putExtra("type", 0);
	dismissIntent.setAction(ACTION_DISMISS);

	// Both broadcasts use the notification's id as request code and stay distinct because this one
	// carries ACTION_DISMISS. Extras are not part of PendingIntent matching, so FLAG_CANCEL_CURRENT
	// replaces only an earlier offer under the same id.
	PendingIntent piDismiss = PendingIntent.getBroadcast(context, notificationId, dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	Intent setWallpaperIntent = new Intent(context, ButtonReceiver.class);
	setWallpaperIntent.putExtra("type", 1);
	setWallpaperIntent.putExtra("notificationId", notificationId);
	setWallpaperIntent.putExtra("width", w);
	setWallpaperIntent.putExtra("height", h);
	
	setWallpaperIntent.putExtra("src_width",src_width);
	setWallpaperIntent.putExtra("src_height", src_height);
	
	setWallpaperIntent.putExtra("resolution_type", type);
	
	setWallpaperIntent.putExtra("tofile", imageFilePath);
	PendingIntent setWallpaperPendingIntent = PendingIntent.getBroadcast(context, notificationId, setWallpaperIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	
	android.app.Notification noti = null;
	
	// Decoded at full size from the saved file; BitmapFactory returns null if the file cannot be
	// decoded.
	Bitmap bitmap_notifi = BitmapFactory.decodeFile(imageFilePath); 
	
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	android.app.Notification.BigTextStyle bigTextStyle = new android.app.Notification.BigTextStyle()
		.setSummaryText(content_notifi_wallset)
		.setBigContentTitle(title_notifi_wallset)
		.bigText(content_notifi_wallset);
	
    noti = new Notification.BigPictureStyle(
    	        new Notification.Builder(context)
    	        .setContentTitle(title_notifi_wallset)
    	        .setLargeIcon(thumb)
    	        .setContentIntent(setWallpaperPendingIntent)
    	        .setContentText(content_notifi_wallset)
    	        .setPriority(Notification.PRIORITY_MAX)
    	        .setDefaults(Notification.DEFAULT_ALL)
    	        .setSmallIcon(R.drawable.notification_getwall)
    	        .setStyle(bigTextStyle)
    	        .addAction(R.drawable.notification_denied, res.getString(R.string.no_set_wall),  piDismiss)
    	    ).bigPicture(bitmap_notifi)	.build();	
	    
	    mNotifyManager.notify(notificationId, noti);
	    
	} else {
    	// support API < 16
    	// this is used to show in the devices which do not                      
    	// support API 16.
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
    		.setSmallIcon(R.drawable.notification_getwall)
    		.setLargeIcon(thumb)
    		.setPriority(Notification.PRIORITY_MAX)
    		.setContentIntent(setWallpaperPendingIntent)
    		.setContentTitle(title_notifi_wallset)
    		.setContentText(content_notifi_wallset)    
    		.setDefaults(Notification.DEFAULT_ALL);

    	mNotifyManager.notify(notificationId, builder.build());
    }

}

	/**
	 * Posts a text notification whose tap sends the type 0 dismiss broadcast to ButtonReceiver,
	 * and auto-cancel also removes it on tap. A repeated message id replaces the earlier
	 * notification.
	 */
	private static void generateNotificationMessages(Context context, int notificationId,
		String title,
		String messages) { 
	 
		Debug.v(TAG, "generateNotificationMessages");
	    
		Intent dismissIntent = new Intent(context, ButtonReceiver.class);
		dismissIntent.putExtra("notificationId", notificationId);
		dismissIntent.putExtra("type", 0);
		dismissIntent.setAction(ACTION_DISMISS);

		// Every text message uses request code 0 and ACTION_DISMISS, so posting one replaces the
		// PendingIntent of an earlier one.
		PendingIntent piDismiss = PendingIntent.getBroadcast(context, 0, dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
	    NotificationCompat.Builder builder =
	            new NotificationCompat.Builder(context)
	            .setSmallIcon(R.drawable.ic_launcher)
	            .setContentTitle(title)
	            .setContentText(messages)
	            .setContentIntent(piDismiss);
	    
	    builder.setAutoCancel(true);
	    builder.setDefaults(Notification.DEFAULT_ALL);
	    
	    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.notify(notificationId, builder.build());
	}
	
	/**
	 * Posts a notification that opens url in a viewer on tap. PendingIntent matching compares the
	 * data URI, so different URLs get separate intents under request code 0, while a repeat of the
	 * same URL reuses the existing one. url must be present, as Uri.parse is handed it directly.
	 */
	private static void generateNotificationUrl(Context context, int notificationId,
			String title,
			String messages, String url) { 
		 
			Debug.v(TAG, "generateNotificationUrl");
		    
			Intent viewIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
			viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
		 
			PendingIntent viewPendingIntent = PendingIntent.getActivity(context, 0, viewIntent, 0);
			
		    NotificationCompat.Builder builder =
		            new NotificationCompat.Builder(context)
		            .setSmallIcon(R.drawable.ic_launcher)
		            .setContentTitle(title)
		            .setContentText(messages)
		            .setContentIntent(viewPendingIntent);
		    
		    builder.setAutoCancel(true);
		    builder.setDefaults(Notification.DEFAULT_ALL);
		    
		    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    notificationManager.notify(notificationId, builder.build());
		}
	
    /**
     * Downloads and decodes the image on the calling thread; returns null on a malformed URL, an
     * I/O failure or data BitmapFactory cannot decode.
     */
    private static Bitmap getThumb(String url) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(new URL(url).openStream());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
    	return bitmap;
    }
     
    /**
     * Create a notification to inform the user that server has sent a message.
     */
    private void sendNotification_OLD(String message) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_getwall)
                .setContentTitle("GCM Message")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
