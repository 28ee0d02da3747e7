/*
 * Runs the start-up screen: it gets storage and phone-state permissions, applies the stored
 * language, shows a random splash picture, and then drives a chain of server requests before
 * opening MainActivity. The chain is a user challenge keyed by the push registration ID, then the
 * category list, then an image list, then colour lists. Each step starts the next from its success
 * callback, and an error code or failed request stops the chain and shows the error view. A
 * version check runs alongside the chain and does not gate it. Fields such as GCMregId, params and
 * start carry state between the steps.
 */
package com.jalvobex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.jalvobex.helper.Constants;
import com.jalvobex.helper.Debug;
import com.jalvobex.helper.Utils;
import com.jalvobex.system.MP;
import com.jalvobex.system.SDFiles;
import com.jalvobex.system.setPreference;
import com.utils.JSONParser;
import com.utils.MD5;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

public class SplashScreen extends Activity {
	
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
		
	/**
	 * Delay in milliseconds that GoMainActivity waits before launching MainActivity; with 1 the
	 * launch simply runs on a later pass of the main message queue.
	 */
	private static int SPLASH_TIME_OUT = 1;
	private static String TAG = "SplashScreen";
	/**
	 * Filled in onStart from the ga_trackingId string before the tracker is fetched.
	 */
	private static String GA_PROPERTY_ID = "";
	/**
	 * Keys under which the push registration ID, and the versionCode it was stored for, are read
	 * from the preferences file that getGCMPreferences returns.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Query parameter whose presence makes getReferrerMapFromUri treat the launch URI as a
	 * campaign link.
	 */
	private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";
	private static final String SCREEN_LABEL = "SplashScreen";
	/**
	 * Request code passed to the Play Services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	static JSONParser jsonParser = new JSONParser();
	
	private GoogleApiClient client;

	private Handler gcmmyhandler;
	GoogleCloudMessaging gcm;
	private Context context;
	
	/**
	 * Receives splashBitmap in RunApp and is detached once the image list or short colour list
	 * arrives.
	 */
	private SplashView mHeaderPicture;
	private SplashScreen thisAct;
	
	private TextView pdesc,splash_error;
	private Bitmap splashBitmap;
	/**
	 * Desired wallpaper size, read in RunApp and sent with the challenge request as wall_width_min
	 * and wall_height_min.
	 */
	private int wallpaperMinWidth,wallpaperMinHeight;
	
	public Locale locale;
	public String last_update;
	
	/**
	 * Time set in onCreate, in ms; PrefetchNews and PrefetchColorShort report end minus start as
	 * the load time, e.g. 1500 when the last step begins 1.5 s after onCreate.
	 */
	private long start;
	private String SD_CARD_ERROR;
	
	private ImageView async_progress;	

	/**
	 * Push registration ID; empty means none is stored or the stored one belongs to another app
	 * version. getInitialisation sends it as gcmkey and goes back to GCMStart when it is empty.
	 */
	private String GCMregId;
	
	/**
	 * Endpoints of the start-up requests, all built on Constants.SITE_URL; only URLCHECKVERSION
	 * lies outside the challenge, catalog, images and colours chain.
	 */
	private String URLCATLIST    = Constants.SITE_URL+"/categories.list",
			   	   URLNEW        = Constants.SITE_URL+"/images.filter",
			       URLCOLORLIST  = Constants.SITE_URL+"/colors.list",
			       URLCOLORSHORTLIST  = Constants.SITE_URL+"/colors.listShort",
			       URLREGISTER   = Constants.SITE_URL+"/user.challenge",
			       URLCHECKVERSION   = Constants.SITE_URL+"/utils.versionUpdate";
	
	/**
	 * Request code shared by the permission request and onRequestPermissionsResult.
	 */
	private int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1;
		
    /**
     * Image-list query built by getCatalogList and read by PrefetchNews, so the catalog step must
     * succeed before PrefetchNews runs.
     */
    private RequestParams params;
    /**
     * Raw response bodies of the latest requests, kept after they are saved to external storage.
     */
    private String jsonStr_new = "",
    		jsonStr_catalog = "",
    		jsonStr_color = "",
    		jsonStr_colorshort = "",
    		jsonStr_user = "";
    
    /**
     * Created by GCMStart only when the device is online; onResume registers it and onPause
     * unregisters it for the registrationComplete local broadcast.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    private Tracker mTracker;
    private static AsyncTask<Void,Void,Void> mRegisterTask;
    
    /**
     * Guard checked and set by RunApp.
     */
    private boolean isRuning = false;


	/**
	 * Sets a full-screen window and the layout, records the start time, then either checks
	 * permissions (API 23 and later, where they are granted at run time) or starts at once. The
	 * App Indexing client is built last, and it already exists when onStart connects it.
	 */
	@SuppressLint("InlinedApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must come before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);   
        setContentView(R.layout.activity_splash);
        
        start = System.currentTimeMillis();

		context=getApplicationContext();
		
		thisAct = this;
		
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			          checkPermissions();			        
			    }else{
			    	RunApp();
			    }
	
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }
	
	/**
	 * Does the one-time start-up: applies the stored language, caches the screen size, picks the
	 * splash picture and, unless storage is unavailable, sends an analytics hit, starts the
	 * progress animation and hands off to GCMStart.
	 */
	public void RunApp(){		
		
	
		 // This flag makes RunApp run at most once per activity instance, since it is never reset.
		 // Three paths reach RunApp: onCreate on older devices, the permission result, and
		 // onStart, which calls checkPermissions on every start. Without the flag, each extra call would
		 // redo the locale setup and the analytics hit and start a second network chain.
		 if(!isRuning){
	            isRuning = true;		    
		String language=MP.get_LANGUAGE(context);
		// A non-empty stored language code builds a Locale that overrides the app's resources
		// configuration; an empty one restores the system configuration, so the app follows the
		// device again.
		if(!language.isEmpty()){
			  Locale locale = new Locale(language); 
			  Locale.setDefault(locale);
			  Configuration config = new Configuration();
			  config.locale = locale;
			  context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());			
				Debug.i(TAG, "Default locale: "+locale);
			}else {
				context.getResources().updateConfiguration(Resources.getSystem().getConfiguration(), context.getResources().getDisplayMetrics()); 			
				Debug.i(TAG, "User locale: "+locale);
			}
		
		TextView splash_pr = (TextView) findViewById(R.id.progress_message);
		
		// The new instance is not kept; only the constructor call with the context matters here.
		new Constants(context);
		int screenWidth = MP.GetParamsConst(context, "SCREEN_WIDTH", 0);
		int screenHeight = MP.GetParamsConst(context, "SCREEN_HEIGHT", 0);
		
		// A stored size of 0 or less means none was saved: on first run both read 0, the display
		// is measured, e.g. 1080 x 1920, and stored, so later runs reuse it without measuring.
		if(screenWidth <=0 || screenHeight <= 0){
			
			DisplayMetrics displayMetrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	        
	        screenWidth = displayMetrics.widthPixels;
	        screenHeight = displayMetrics.heightPixels;        
	        
	        MP.SetParamsConst(context, "SCREEN_WIDTH", screenWidth);      
	        MP.SetParamsConst(context, "SCREEN_HEIGHT", screenHeight);  		
		}
		
		// This must come before getOriginalBitmap, which passes wallpaperMinWidth and
		// wallpaperMinHeight to decodeFile.
		wallpaperMinWidth = getWallpaperDesiredMinimumWidth();
		wallpaperMinHeight = getWallpaperDesiredMinimumHeight();
		
		// Any failure or null result while loading a saved picture falls back to one of the
		// bundled splash images, so splashBitmap is always set before the view gets it.
		try {
			splashBitmap = getOriginalBitmap(context);	
			if(splashBitmap == null) {
				splashBitmap = getLocalBitmap();
			}
		} catch (Exception ee) {
			splashBitmap = getLocalBitmap();
		}
		
		Thread thr = new Thread(new Runnable()
		{  
			public void run()  
			{
				mHeaderPicture = (SplashView) findViewById(R.id.header_picture);
				mHeaderPicture.setResource(splashBitmap);					
			}  
		});  
		thr.start();
		
		pdesc = (TextView) findViewById(R.id.pdesc);	
		splash_error = (TextView) findViewById(R.id.splash_error);	
		
		// When the storage check reports a problem, its message is shown and start-up stops here,
		// before any network call; onRetryStart repeats the check.
		if(MenuHelper.showStorageToast(thisAct))
        {
            SD_CARD_ERROR = MenuHelper.SD_CARD_STATE;            
            splash_error.setText(SD_CARD_ERROR);     
            splash_error.setVisibility(View.VISIBLE);  
            pdesc.setVisibility(View.GONE);            
        }else {
        
			try{
				// The hit carries the stored app version as the &av parameter, defaulting to 0;
				// any failure is only printed and does not stop start-up.
				String VerApp =  MP.GetParamsConst(context, "VERSION", "0");        
				Tracker t = GoogleAnalytics.getInstance(context).getTracker(getString(R.string.ga_trackingId));
				Map<String,String> hitParameters = new HashMap<String,String>();
				hitParameters.put("&av",VerApp);
				t.send(hitParameters);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
        Thread thr_r = new Thread(new Runnable()
		{  
			public void run()  
			{
				
				async_progress = (ImageView) findViewById(R.id.async_progress);	
				Animation progressAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_async_progress);
				async_progress.startAnimation(progressAnimation); 
				
			}  
		});  
		thr_r.start();
            
		// Reached only when storage is usable; everything network-related starts from here.
		GCMStart();
		 }
	 }
	}
	
	/**
	 * Cancels the static registration task, if one is held, with interruption allowed, before the
	 * activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		
		if(mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
		
		super.onDestroy();
	}
	
	/**
	 * Starts the app only when both external-storage write and phone-state permissions are held;
	 * otherwise it asks for both in one request whose answer arrives in
	 * onRequestPermissionsResult.
	 */
	private void checkPermissions(){
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED 
				&& ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED ) {			   
			RunApp();
		} else {
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE},
					MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);			
		}
	}
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE) {
            // Check that all requested permissions have been granted. Empty arrays are a cancelled
            // request (onStart asks again while onCreate's request shows), not a refusal.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            // A refusal of either permission finishes the activity.
            if (granted) {
            	RunApp();              
            } else if (grantResults.length > 0) {            	
            	 finish();
            }
        }      
    }

	
	/**
	 * Branches on connectivity. Online, it fires the version check, builds the registration
	 * receiver and, when Play Services are usable, either passes a stored registration ID to
	 * getInitialisation or starts RegistrationIntentService and waits for its registrationComplete
	 * broadcast. Offline, it shows the error view and sends an analytics event.
	 */
	private void GCMStart() {
		
		if(Utils.isOnline(context)) {
					
			CheckVersion();		
			
			mRegistrationBroadcastReceiver = new BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context, Intent intent) {		          
		          // The receiver acts only when the sentTokenToServer flag is set, and it re-reads
		          // the ID from preferences. An empty ID leaves the splash_gcm message on screen
		          // and the chain stopped until a retry.
		          boolean sentToken = MP.GetParamsConst(context, "sentTokenToServer", false);
		          if (sentToken) {
		        	  GCMregId = getRegistrationId(context);  
		        	  
			      	  if(GCMregId.isEmpty()) {		        		  
			      		String splash_gcm = getString(R.string.splash_gcm);
					    TextView progress_message = (TextView) findViewById(R.id.progress_message);	
			      		progress_message.setText(splash_gcm);
			      	  }else{
			      		getInitialisation();
			      		Debug.i(TAG, getString(R.string.gcm_send_message));
			      	}   		  
		          } else {
		        	  Debug.e(TAG, getString(R.string.token_error_message));
		          }
		        }
		      };
		
		      if (checkPlayServices()) {
		    		GCMregId = getRegistrationId(context);  
		    		
		    		// An empty ID covers both no registration and one made for another app
		    		// version, so either case registers again.
		    		if (GCMregId.isEmpty()) {
				           Intent intent = new Intent(this, RegistrationIntentService.class);
			               startService(intent);
		    		}else{
	    			   
		    			getInitialisation();
	    			   
		    		}
		        } else {
		            Debug.e(TAG, "No valid Google Play Services APK found.");
		        }  
		     
		}
		else{	
			    splash_error.setVisibility(View.VISIBLE); 
			    pdesc.setVisibility(View.GONE);
				String errorLabel = "Не включен интернет";
				Util.SendGa(context, "Error", "No internet", errorLabel);
		}		
	}
	
	/**
	 * Retry handler for the error state: it rechecks storage and connectivity in the same order as
	 * RunApp and, when both pass, restarts from GCMStart without repeating the locale and picture
	 * setup.
	 */
	public void onRetryStart(View v) {
		Debug.v(TAG, "Retry");
		
		pdesc.setVisibility(View.VISIBLE); 
		splash_error.setVisibility(View.GONE);
		if(MenuHelper.showStorageToast(thisAct))
        {
            SD_CARD_ERROR = MenuHelper.SD_CARD_STATE;            
            splash_error.setText(SD_CARD_ERROR);  
            splash_error.setVisibility(View.VISIBLE);  
            pdesc.setVisibility(View.GONE);            
        } else if(Utils.isOnline(context)) {
            	// GCMStart makes a new receiver; it takes the place of the one onResume registered.
            	LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
            	// GCMStart must run between the two calls, because it replaces
            	// mRegistrationBroadcastReceiver; registering before it would attach the old
            	// object again.
            	GCMStart();
            	LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
            	          new IntentFilter("registrationComplete"));
        } else{	
			    splash_error.setVisibility(View.VISIBLE); 
			    pdesc.setVisibility(View.GONE);
				String errorLabel = "Не включен интернет";
				Util.SendGa(context, "Error", "No internet", errorLabel);
				splash_error.setText(getText(R.string.error_internet));	
				Utils.ShowMyToast(context, getText(R.string.error_internet)+"");
		}		
	}
	
	
	/**
	 * Continues start-up once a registration ID is available; it relies on GCMregId having been
	 * set first.
	 */
	public void sendRegistrationIdToBackend() {		

		getInitialisation();
	}


	/**
	 * Launches MainActivity after SPLASH_TIME_OUT ms and closes the splash screen. Every caller
	 * reaches it through runOnUiThread, so new Handler() binds to the main looper and the launch
	 * runs on the main thread.
	 */
	private void GoMainActivity() {
		
		System.gc();
		
		new Handler().postDelayed(new Runnable() {
			

			@Override
			@SuppressLint("InlinedApi")
			public void run() {
				
				Intent i = new Intent(SplashScreen.this, MainActivity.class);
				
				// finish() below removes the splash screen, so Back does not return to it
				// (CLEAR_TASK has no effect without FLAG_ACTIVITY_NEW_TASK).
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				
				i.putExtra("offline", "0");
				i.putExtra("firststart", 1);
				startActivity(i);
				finish();
				
			}
		}, SPLASH_TIME_OUT);
	}	
	
	/**
	 * Resets the on-disk caches before a new download round: the preview, cache and JSON folders
	 * are deleted, tmp and .WallpapersSet are emptied and recreated, and Wallpapers is only
	 * created when missing, so saved wallpapers stay.
	 */
	private void initCatalogCache() {
		
		String DeletePreview = Environment.getExternalStorageDirectory().getAbsolutePath()+"/JalvoBex/.Preview/";
		File fileP =  new File(DeletePreview);
		String DeleteCache = Environment.getExternalStorageDirectory().getAbsolutePath()+"/JalvoBex/.Cache/";
		File fileC =  new File(DeleteCache);
		if(fileP.exists())
			Util.DeleteRecursive(fileP);
		if(fileC.exists())
			Util.DeleteRecursive(fileC);

		File fileJ = StorageUtils.getOwnCacheDirectory(context, "JalvoBex/Json/");
		Debug.i("initCatalogCache", fileJ+"");
		
		// The JSON folder comes from StorageUtils' own cache directory; a missing one is only
		// logged.
		if(fileJ.exists()) {
			
		    Debug.i(TAG, "Чистка Json папки....");			
			Util.DeleteRecursive(fileJ);
		} else {
			Debug.e(TAG, "Чистка Json папки не удалась....");
		}
		
		String imgwall = Environment.getExternalStorageDirectory().getAbsolutePath()+"/JalvoBex/tmp/";
		File file =  new File(imgwall);
		
		if(!file.exists()){		
			new File(imgwall).mkdirs();
		}else{
			Util.DeleteRecursive(file);
			new File(imgwall).mkdirs();
		}
		
		imgwall = Environment.getExternalStorageDirectory().getAbsolutePath()+"/JalvoBex/Wallpapers/";
		File file1 =  new File(imgwall);
		
		if(!file1.exists()){		
			new File(imgwall).mkdirs();
		}
		
		imgwall = Environment.getExternalStorageDirectory().getAbsolutePath()+"/JalvoBex/.WallpapersSet/";
		file =  new File(imgwall);
		
		if(!file.exists()){		
			new File(imgwall).mkdirs();
		}else{
			Util.DeleteRecursive(file);
			new File(imgwall).mkdirs();
		}
					
	}
	
	   /**
	    * Asks the server whether a newer version exists for the stored version (default 0). On
	    * code 0 it saves the raw answer as Version.json and stores the reported version and update
	    * flag; any other code or a failed request only shows the error view, since this check
	    * starts no later step.
	    */
	   private void CheckVersion() {
			  
			  String splash_pr = getString(R.string.splash_pr);
			  TextView progress_message = (TextView) findViewById(R.id.progress_message);	
		      progress_message.setText(splash_pr);
			  
		      RequestParams params_app = new RequestParams();	
		      params_app.add("version_platform", "android");
		      params_app.add("version", MP.GetParamsConst(context, "VERSION", "0"));	      
		      Utils.APIClient.get(URLCHECKVERSION, params_app,new AsyncHttpResponseHandler(Looper.getMainLooper()) {
			        @Override
			        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {			          
			          try {
			              // The body is decoded with the handler's charset. error[0] is the result
			              // code, where "0" means success, and error[1] goes to GetError to build
			              // the shown message.
			              String jsonStr = (responseBody == null) ? null : new String(responseBody, getCharset());
			              String[] error = Util.GetErrorCode(context, jsonStr);
			              Debug.e("error_code", error[0]);
			              if(error[0].equals("0")) {			            	  
			            	  JSONObject response_json =  new JSONObject(jsonStr);
			            	  JSONObject response =  response_json.getJSONObject("response");
			            	  
			            	  SDFiles sdsave = new SDFiles(context);		
			            	  sdsave.savedToExternal(jsonStr, "Version.json", null);
			            	  
			            	  Boolean available = response.getBoolean("available");
			            	  String version = response.getString("version");
			            	  Debug.i(TAG, "Curent version: "+version);
			            	  Debug.i(TAG, "IsUpdate: "+available);	
			            	  
			            	  MP.SetAppVersion(context, version);
			            	  MP.SetAppUpdateIs(context, available);
			              }else{
			            	  String text_error = Util.GetError(context, error[0], error[1]);	
			           		  Debug.e(TAG, error[1]);
			           		  splash_error.setVisibility(View.VISIBLE); 
			           		  pdesc.setVisibility(View.GONE);
			           		  splash_error.setText(text_error);
			              }
			       
			          } catch (Exception e) {
			        	  // A parse failure, such as a missing available or version field, is only
			        	  // logged and shows no error view.
			        	  Debug.e("Error post", e.getMessage());
			          }
			        }
			        @Override
			        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			        	splash_error.setVisibility(View.VISIBLE); 
			        	pdesc.setVisibility(View.GONE);
					        	
			        	String errorLabel = "List catalog: statusCode = "+statusCode;
			        	Util.SendGa(context, "Error", "No internet", errorLabel);
			        	Debug.e(TAG, errorLabel);
			        }
			      });
			  
	   }
	
	/**
	 * Clears the caches, then sends the user challenge. Without a registration ID it goes back to
	 * GCMStart instead; with one it sends device, version, language and screen details, and on
	 * success settles the account state, stores the session key and user ID, and calls
	 * getCatalogList.
	 */
	public void getInitialisation() {	
		initCatalogCache();
	    
	    // The challenge key is the MD5 of the stored IMEI, or of -1 when none is stored, joined
	    // with a fixed suffix.
	    String IMEI = MP.GetParamsConst(context, "IMEI", "-1");

	    String tomd5 = IMEI+".service.example"; 	   
	    String md5key = MD5.build(tomd5);
	    
	    Debug.v(TAG, Build.BRAND + " / " + Build.MODEL);
	    
	    RequestParams params_user = new RequestParams();
		if(GCMregId.equals("")) {
			
			Debug.i(TAG, "Restart: GCMregId");
			GCMStart();			

			} else {
				Debug.i(TAG, "GCMregId received");
				// Timestamp in whole seconds: 12345678 ms becomes 12345.
				Long tsLong = System.currentTimeMillis()/1000;
				String ts = tsLong.toString();
			      
				params_user.add("appstore", Constants.APP_STORE);
				params_user.add("timestamp", ts);
				params_user.add("challenge_key", md5key);
				params_user.add("gcmkey", GCMregId);
				params_user.add("cine", "true");
				params_user.add("brand", Build.BRAND);	
				params_user.add("model", Build.MODEL);		
			    params_user.add("os", "android");
			    params_user.add("version_platform", "android");
			    params_user.add("version", MP.GetParamsConst(context, "VERSION", "0"));
			    params_user.put("language", MP.GetParamsConst(context, "LANG", "en"));
			    params_user.put("key", "YOUR_API_KEY"); 	
			    params_user.add("wall_width_min", wallpaperMinWidth+"");
			    params_user.add("wall_height_min", wallpaperMinHeight+""); 			    
			    // Screen size comes from the values RunApp cached, not from a fresh measurement.
			    params_user.add("screen_width", MP.GetParamsConst(context, "SCREEN_WIDTH", 0)+"");
			    params_user.add("screen_height", MP.GetParamsConst(context, "SCREEN_HEIGHT", 0)+"");
			    
			     Utils.APIClient.get(URLREGISTER, params_user,new AsyncHttpResponseHandler(Looper.getMainLooper()) {
				        @Override
				        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {			          
				          try {
				        	  jsonStr_user = (responseBody == null) ? null : new String(responseBody, getCharset());
				        	  Debug.i("Auth "+TAG, "response received");
				        	  String[] error = Util.GetErrorCode(context, jsonStr_user);
				              if(error[0].equals("0")) {
					        	  JSONObject root =  new JSONObject(jsonStr_user);
					           	  JSONObject response = root.getJSONObject("response");
					           	  JSONObject row = response.getJSONObject("row");
						          
					           	  String session_key = row.getString("session_key"),
					           		     userid     = row.getString("id"),
					           		 payment_expire = row.getString("payment_expire");
				                  boolean payment = row.getBoolean("payment");
				                  
				                  setPreference preference = new setPreference();
				                  // Branches are tried in order: a stored free account whose
				                  // payment_expire fails getDateDiffStringValid stays free; a
				                  // stored ads account in that case is marked paid but kept on
				                  // ads; a server payment with a passing date restores the
				                  // selected type (default ads) with MoneyPay 1; anything else
				                  // falls back to ads with MoneyPay 0. E.g. a free account with a
				                  // passing date and payment false lands in the last branch.
				                  if(MP.GetAccauntType(context).equals("free")  
				                		  && !Util.getDateDiffStringValid(payment_expire)){//platnie konchilos
				                	  Debug.i(TAG, "No payment");
				                	  
				                	  MP.SetAccauntType(context, "free");
				                	  MP.SetParamsConst(context,"SelectTypeAccaunt", "free");
				                	  MP.SetParamsConst(context,"SubscribeDay", 0+"");  
				                	  
				                	  MP.SetParamsConst(context,"MoneyPay", 0); 
				                  }else if(MP.GetAccauntType(context).equals("ads")
				                		  && !Util.getDateDiffStringValid(payment_expire)){//платные услуги выключились и включаклись payment
				                	  // Forcing payment to true here makes SetPayStatus below
				                	  // store this account as paid.
				                	  payment = true;
				                	  Debug.i(TAG, "Payments Ads");
				                	  
				                	  MP.SetParamsConst(context,"SelectTypeAccaunt", "ads"); 
				                	  MP.SetParamsConst(context,"SubscribeDay", 0+"");   
				                	  
				                	  MP.SetParamsConst(context,"MoneyPay", 0); 
				                  }else if(payment && Util.getDateDiffStringValid(payment_expire)){
				                	  Debug.i(TAG, "Payments money");				                	
				                	  
				                	  MP.SetAccauntType(context, MP.GetParamsConst(context,"SelectTypeAccaunt", "ads"));
				                	  
				                	  MP.SetParamsConst(context,"MoneyPay", 1); 
				                  }else{
				                	  Debug.i(TAG, "Payments Ads");
				                	  
				                	  MP.SetParamsConst(context,"SelectTypeAccaunt", "ads");  
		                        	  MP.SetParamsConst(context,"SubscribeDay", 0+""); 
		                        	  
		                        	  MP.SetParamsConst(context,"MoneyPay", 0); 
				                  }	
				                  
				                  // These run after every branch, so the expiry date and the
				                  // possibly changed payment flag are stored in all cases.
				                  preference.PromoExpireDate(context, payment_expire);	
				                  MP.SetPayStatus(context, payment);
				                  
				               	  Debug.i("session_key", "received");
				               	  Debug.i("Userid", userid);			               	
				            	  
				            	  // SESKEY must be stored before getCatalogList, which reads it as
				            	  // its session_key parameter.
				            	  MP.SetParamsConst(context, "SESKEY", session_key);		
				            	  MP.SetParamsConst(context, "UID", userid);	
				                  			            	  
				            	  getCatalogList();	
				              }else{
				            	  
					            	  String text_error = Util.GetError(context, error[0], error[1]);	
					           		  Debug.e(TAG, error[1]);
					           		  splash_error.setVisibility(View.VISIBLE); 
					           		  pdesc.setVisibility(View.GONE);
					           		  splash_error.setText(text_error);
					            
				              }   
				       
				          } catch (Exception e) {
				        	  // An unreadable answer stops the chain: it shows as an error that can be retried.
				        	  Debug.e(TAG, e.getMessage());
				        	  splash_error.setVisibility(View.VISIBLE);
				        	  pdesc.setVisibility(View.GONE);
				          }
				        }
				        
				        @Override
				        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				        	splash_error.setVisibility(View.VISIBLE); 
				        	pdesc.setVisibility(View.GONE);				        	
				        	
				        	String errorLabel = "List catalog: statusCode = "+statusCode;
				        	Util.SendGa(context, "Error", "No internet", errorLabel);
				        	Debug.e(TAG, errorLabel);
				        }
				      });
			  } 	  
	}
  

    /**
     * Fetches the category list with the session key, language and level set. On success it saves
     * Catalog.json, builds the shared params for the image list with the categories from
     * Constants.NoCats excluded, and queues PrefetchNews; an error code shows the server message
     * and stops the chain.
     */
    private void getCatalogList() {
    	String splash_pr0 = getString(R.string.splash_pr0);
	    TextView progress_message = (TextView) findViewById(R.id.progress_message);
        progress_message.setText(splash_pr0);
        
        RequestParams CatParams = new RequestParams();
        // When no session key is stored, the string null is sent.
        CatParams.put("session_key", MP.GetParamsConst(context, "SESKEY", "null"));	
        CatParams.add("version_platform", "android");
        CatParams.add("version", MP.GetParamsConst(context, "VERSION", "0"));
        CatParams.put("language", MP.GetParamsConst(context, "LANG", "en"));
        CatParams.put("levels", Constants.Levels(Constants.LEVEL_L));
        CatParams.put("key", "YOUR_API_KEY"); 	
        
        Utils.APIClient.get(URLCATLIST, CatParams,new AsyncHttpResponseHandler(Looper.getMainLooper()) {
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {			          
	          try {
	        	  jsonStr_catalog = (responseBody == null) ? null : new String(responseBody, getCharset());
	        	  String[] error = Util.GetErrorCode(context, jsonStr_catalog);	    
	              if(error[0].equals("0")) {	            	 
	            	  SDFiles sdsave = new SDFiles(context);		
	            	  sdsave.savedToExternal(jsonStr_catalog, "Catalog.json", null);
	            	  
	            	  if(MP.GetSafeFilter(context)){	            		  
	            		  params = Constants.BuildParams(context, Constants.LEVEL_L);	            		  
	            	  }else{
	            		  params = Constants.BuildParams(context, Constants.LEVEL_L);	            		  
	            	  }
	            	  
	            	  Set<String> cat = Constants.NoCats(context, true);
	            	  params.put("not_category", cat);
	            	  
	            	  // The worker thread only posts PrefetchNews back to the main thread, so the
	            	  // next request starts after this callback has returned.
	            	  Thread thr = new Thread(new Runnable()
	      		    {  
	      		        public void run()  
	      		        {
	      		        	runOnUiThread(new Runnable()
	              		    {  
	              		        public void run()  
	              		        {	              		        	
	              		        	PrefetchNews();
	              		        }
	              		    }); 
	      		        }
	      		    });  
	      		    thr.start(); 
	              }else{
	                 String text_error = Util.GetError(context, error[0], error[1]);	
	           	     Debug.e(TAG, error[1]);
	           	     splash_error.setVisibility(View.VISIBLE); 
	           	     pdesc.setVisibility(View.GONE);
	           	     splash_error.setText(text_error);
	              }           
	          } catch (Exception e) {
	        	  // Parse or save failures are only logged, which leaves the splash on its current
	        	  // progress message.
	        	  Debug.e("Error post", e.getMessage());
	          }
	        }
	        
	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	        	splash_error.setVisibility(View.VISIBLE); 
	        	pdesc.setVisibility(View.GONE);	        	
	        	
	        	String errorLabel = "List catalog: statusCode = "+statusCode;
	        	Util.SendGa(context, "Error", "No internet", errorLabel);
	        	Debug.e(TAG, errorLabel);
	        }
	      });
    }
    
    /**
     * Requests the image list with the params from getCatalogList and, on success, saves
     * ListImages.json and detaches the header picture. On API 11 and later it continues to
     * PrefetchColor; on older versions it reports the load time and opens MainActivity directly,
     * skipping both colour lists.
     */
    @SuppressLint("InlinedApi")
	private void PrefetchNews() {
    	
    	String splash_pr1 = getString(R.string.splash_pr1);
	    TextView progress_message = (TextView) findViewById(R.id.progress_message);
        progress_message.setText(splash_pr1);
     
        Utils.APIClient.get(URLNEW, params,new AsyncHttpResponseHandler(Looper.getMainLooper()) {
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {			          
	          try {
	        	  
	        	  jsonStr_new = (responseBody == null) ? null : new String(responseBody, getCharset());
	        	  String[] error = Util.GetErrorCode(context, jsonStr_new);
	        	  
	              if(error[0].equals("0")) {	            	 
	            	  SDFiles sdsave = new SDFiles(context);		
	            	  sdsave.savedToExternal(jsonStr_new, "ListImages.json", null);
	            	  	            	  
	            	      mHeaderPicture.onDetachedFromWindow();
	            	      
	                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	                    	
	      				Thread thr = new Thread(new Runnable()
	                      {  
	                          public void run()  
	                          {
	                        	  runOnUiThread(new Runnable()
	                        	    {  
	                        	        public void run()  
	                        	        {
	                        	        	PrefetchColor();
	                        	        }
	                        	    });  
	                          }
	                      });  
	                      thr.start(); 
	      				
	      		} else {
	      				
	      				long end = System.currentTimeMillis();
	      			    // The load time sent is end minus start in milliseconds, counted from
	      			    // onCreate.
	      			    Util.onLoadGa(context, end-start,"Splash","Загрузка главного экрана","Загрузка ресурсов"); 
	      				
	      				runOnUiThread(new Runnable()
	      	      		    {  
	      					@Override
	      	      		        public void run()  
	      	      		        {
	      						GoMainActivity();
	      	      		        }
	      	      		    });
	      		    }	            	  
	              }else{
	            	  String text_error = Util.GetError(context, error[0], error[1]);	
	           		  Debug.e(TAG, error[1]);
	           		  splash_error.setVisibility(View.VISIBLE); 
	           		  pdesc.setVisibility(View.GONE);
	           		  splash_error.setText(text_error);
	              }                  
	          } catch (Exception e) {
	        	  Debug.e("Error post", e.getMessage());
	          }
	        }
	        
	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	        	Debug.e(TAG, "statusCode: "+statusCode);
	        	splash_error.setVisibility(View.VISIBLE); 
	        	
	        	String errorLabel = "List image: statusCode = "+statusCode;
	        	Util.SendGa(context, "Error", "No internet", errorLabel);			        	
	        	pdesc.setVisibility(View.GONE);
	        	Debug.e(TAG, errorLabel);
	        }
	      });
    }    
    
    /**
     * Downloads the full colour list only when ColorList.json cannot be loaded from external
     * storage, then saves it and queues PrefetchColorShort. With a cached copy it goes straight to
     * MainActivity, so the short list and its load-time report are skipped as well.
     */
    private void PrefetchColor() {
		   String splash_pr2 = getString(R.string.splash_pr2);
		   TextView progress_message = (TextView) findViewById(R.id.progress_message);
	       progress_message.setText(splash_pr2);
	       
	       RequestParams colorParams = new RequestParams();	
	       colorParams.put("session_key", MP.GetParamsConst(context, "SESKEY", "null"));	
	       colorParams.add("version_platform", "android");
	       colorParams.add("version", MP.GetParamsConst(context, "VERSION", "0"));	       
	       
	       // A null result means no cached copy; any non-null string counts as cached, however
	       // old.
	       String cachedColorList = new SDFiles(context).loadFromExternal("ColorList.json", null);
	       
	       if(cachedColorList == null) {
		       Utils.APIClient.get(URLCOLORLIST, colorParams, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
			        @Override
			        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {			          
			          try {
			        	  jsonStr_color = (responseBody == null) ? null : new String(responseBody, getCharset());
			        	  String[] error = Util.GetErrorCode(context, jsonStr_color);	
			              if(error[0].equals("0")) {			            	  
			            	  SDFiles sdsave = new SDFiles(context);		
			            	  sdsave.savedToExternal(jsonStr_color, "ColorList.json", null);			            	 
			                  			            	  
			            	  Thread thr = new Thread(new Runnable()
		      		    {  
		      		        public void run()  
		      		        {
		      		        	runOnUiThread(new Runnable()
		              		    {  
		              		        public void run()  
		              		        {
		              		        	PrefetchColorShort();
		              		        }
		              		    });    
		      		        }
		      		    });  
		      		    thr.start(); 	
			              }else{
			            	  String text_error = Util.GetError(context, error[0], error[1]);	
			           		  Debug.e(TAG, error[1]);
			           		  splash_error.setVisibility(View.VISIBLE); 
			           		  pdesc.setVisibility(View.GONE);
			           		  splash_error.setText(text_error);
			              }                  
			          } catch (Exception e) {
			        	  Debug.e("Error post", e.getMessage());
			          }
			        }
			        
			        @Override
			        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			        	splash_error.setVisibility(View.VISIBLE); 
			     
			        	String errorLabel = "Color: statusCode = "+statusCode;
			        	Util.SendGa(context, "Error", "No internet", errorLabel);
			        	
			        	pdesc.setVisibility(View.GONE);
			           	Debug.e(TAG, errorLabel);
			        }
			      });
	       }else{
	    	   runOnUiThread(new Runnable()
      		    {  
      		        public void run()  
      		        { 
	    	   GoMainActivity();
      		        }
      		    });
	       }
    	 
    }
    
    /**
     * Last step of the chain: it reports the load time, then either uses a cached
     * ShortColorList.json or downloads and saves the short list, and opens MainActivity.
     */
    private void PrefetchColorShort() {
		   String splash_pr3 = getString(R.string.splash_pr3);
		   TextView progress_message = (TextView) findViewById(R.id.progress_message);
	        progress_message.setText(splash_pr3);
	        
	        RequestParams colorParams = new RequestParams();	
	        colorParams.put("session_key", MP.GetParamsConst(context, "SESKEY", "null"));	
	        colorParams.add("version_platform", "android");
	        colorParams.add("version", MP.GetParamsConst(context, "VERSION", "0"));
	        
	        // The load time is taken before the request, so it leaves out the short-list download.
	        long end = System.currentTimeMillis();
		        Util.onLoadGa(context, end-start,"Splash","Загрузка главного экрана","Загрузка ресурсов");
	        
	        // Declared final so the response callback can reuse it to save the download.
	        final SDFiles sdFiles = new SDFiles(context);	
	        String cachedShortColorList = sdFiles.loadFromExternal("ShortColorList.json", null);
	        
	        if(cachedShortColorList == null) {	        
			        Utils.APIClient.get(URLCOLORSHORTLIST, colorParams, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
				        @Override
				        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {			          
				          try {
				        	  jsonStr_colorshort = (responseBody == null) ? null : new String(responseBody, getCharset());
				        	  String[] error = Util.GetErrorCode(context, jsonStr_colorshort);	
				              if(error[0].equals("0")) {
				            	  
				            	  mHeaderPicture.onDetachedFromWindow();
				            	  
				            	  sdFiles.savedToExternal(jsonStr_colorshort, "ShortColorList.json", null); 
				            	  
				            	  runOnUiThread(new Runnable()
			            		    {  
			            		        public void run()  
			            		        {	           		        	
			            		        	GoMainActivity();
			            		        }
			            		    });				            	 	              
				              }else{
				                 String text_error = Util.GetError(context, error[0], error[1]);	
				           	     Debug.e(TAG, error[1]);
				           	     splash_error.setVisibility(View.VISIBLE); 
				           	     pdesc.setVisibility(View.GONE);
				           	     splash_error.setText(text_error);
				              }                  
				          } catch (Exception e) {
				        	  Debug.e("Error post", e.getMessage());
				          }
				        }
				        
				        @Override
				        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				        	splash_error.setVisibility(View.VISIBLE); 
				        	pdesc.setVisibility(View.GONE);				        	
				        	
				        	String errorLabel = "Short color: statusCode = "+statusCode;
				        	Util.SendGa(context, "Error", "No internet", errorLabel);
				        	Debug.e(TAG, errorLabel);
				        }
				      });		      	 
	        }else{	        	
	     	   runOnUiThread(new Runnable()
     		    {  
     		        public void run()  
     		        { 
	     	   GoMainActivity();
     		        }
     		    });
	        }   
    }
    
    /**
     * Runs on every start: it checks permissions again, connects the App Indexing client and
     * starts its view action, and sets the analytics tracker's screen name and user ID.
     * getReferrerMapFromUri turns the launch intent's data URI into campaign fields.
     */
    @Override
    public void onStart() {
    	super.onStart();
    	checkPermissions();
    	 client.connect();
	
    	// GA_PROPERTY_ID is set before getTracker uses it.
    	GA_PROPERTY_ID = getString(R.string.ga_trackingId);
	    mTracker = GoogleAnalytics.getInstance(this).getTracker(GA_PROPERTY_ID);
	    mTracker.set("&cd", SCREEN_LABEL);  	
    	 
    	Intent intent = getIntent();
        Uri uri = intent.getData();
        
        mTracker.set("&uid", "demo-user");
       
        MapBuilder.createAppView().setAll(getReferrerMapFromUri(uri));
        
        // App Indexing view action for this screen
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "SplashScreen Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.jalvobex/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    /**
     * Ends the view action while the client is still connected, then disconnects it, undoing
     * onStart in reverse order.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // App Indexing view action for this screen
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "SplashScreen Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.jalvobex/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }
    
    /**
     * Registers the receiver that GCMStart built; each registration here pairs with the unregister
     * in onPause.
     */
    @Override
    protected void onResume() {
    		super.onResume();
    	LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
    	          new IntentFilter("registrationComplete"));
    }
    
    @Override
    protected void onPause() {
    	
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    	 
      	super.onPause();
    }
    
    /**
     * Null URI gives an empty map; a utm_source parameter turns the utm parameters in the URI into
     * campaign fields; otherwise a URI with an authority becomes a referral from that authority,
     * and one with neither gives an empty map.
     */
    Map<String, String> getReferrerMapFromUri(Uri uri) {
        MapBuilder paramMap = new MapBuilder();               
       
        // If no URI, return an empty Map.
        if (uri == null) {
            return paramMap.build();
        }
 
        // Source is the only required campaign field. No need to continue if not
        // present.
        if (uri.getQueryParameter(CAMPAIGN_SOURCE_PARAM) != null) {
        	Debug.v(TAG, "CAMPAIGN_SOURCE_PARAM");
             // Use the MapBuilder to convert utm parameters to a Map that
             // can be sent with the screen view hit.
             paramMap.setCampaignParamsFromUrl(uri.toString());
            } else if (uri.getAuthority() != null) {
            	// Example: a URI whose authority is a and that lacks utm_source yields
            	// &cm=referral and &cs=a.
            	paramMap.set("&cm", "referral");
                paramMap.set("&cs", uri.getAuthority());
            }
 
        return paramMap.build();
    }
    
    /**
     * Picks a random .jpg from the picture folder and scales it with decodeFile. An empty folder
     * gives a bundled picture, and a decode failure returns null so RunApp falls back too. If the
     * folder is missing, listFiles returns null and files.length throws, which RunApp's catch
     * turns into a bundled picture.
     */
    protected Bitmap getOriginalBitmap(Context context) {
    	String imageFilePath = MP.get_SAVE_DIRECTORY(context);
    	// From KitKat on, the picture is taken from Pictures/JalvoBex in public storage rather than
    	// the saved directory.
    	if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    		File newpath =Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/JalvoBex/");    		
    		imageFilePath = newpath.getAbsolutePath();
    	}
    			
    	Debug.v(TAG, imageFilePath);
    	  File[] files;
    	    files =  new File(imageFilePath).listFiles(new JpgFilter());
    	    Debug.v(TAG, files.length+"");
    	    if (files.length<=0) {
    	    	return getLocalBitmap();
    	    } else {
    	    	    	try {
    	    	    		// nextInt(files.length) yields 0 to length-1, so with 3 files index 0,
    	    	    		// 1 or 2 is chosen.
    	    	    		String path = files[new Random().nextInt(files.length)].getAbsolutePath();
    		        		Debug.v(TAG, path);
    		    			
    		    			return decodeFile(path, wallpaperMinWidth, wallpaperMinHeight);
    	    	    	} catch (Exception e) {
							return null;
						}
    	    }
    }
    
    	/**
    	 * Decodes a file downsampled by a power of two, so that its larger side comes near the
    	 * larger stored screen side; the bounds pass reads only the size, without allocating
    	 * pixels.
    	 */
    	private Bitmap decodeFile(String path) {
    		//Decode image size
    		BitmapFactory.Options o = new BitmapFactory.Options();
    		o.inJustDecodeBounds = true;
    		BitmapFactory.decodeFile(path,o);

    	    //The new size we want to scale to
    		final int IMAGE_MAX_SIZE;
    		if(MP.GetParamsConst(context, "SCREEN_WIDTH", 0) > MP.GetParamsConst(context, "SCREEN_HEIGHT", 0)) 
    					IMAGE_MAX_SIZE = MP.GetParamsConst(context, "SCREEN_WIDTH", 0);
    			else IMAGE_MAX_SIZE = MP.GetParamsConst(context, "SCREEN_HEIGHT", 0);

    	     //Find the correct scale value. It should be the power of 2.
    	    int scale=1;
    	    if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
    	         // Example: a 4000 px side against a 1000 px limit gives log(0.25)/log(0.5) = 2,
    	         // so scale 4; a 3000 px side against 1080 gives 1.47, rounded to 1, so scale 2
    	         // and a 1500 px result.
    	         scale=(int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / 
    	               (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
    	     }

    	    //Decode with inSampleSize
    	    BitmapFactory.Options o2 = new BitmapFactory.Options();
    	    o2.inSampleSize=scale;
    	    return BitmapFactory.decodeFile(path, o2);     
    	}
    	
    	/**
    	 * Decodes the whole file at full size, then scales it to 512 px wide with the same aspect
    	 * ratio: 1080 x 1920 becomes 512 x 910, since 1920 x 512 / 1080 = 910.2 is truncated. An
    	 * IOException is printed and gives null; other failures, such as a file that does not
    	 * decode, reach the caller.
    	 */
    	public static Bitmap decodeFile(String filePath, int width, int height) {
    	    Bitmap bitmap = null;
    	    try {

    	        File imageFile = new File(filePath);

    	        // Decode the image
    	        BitmapFactory.Options o = new BitmapFactory.Options();
    	        FileInputStream in = new FileInputStream(imageFile);
    	        Bitmap decoded = BitmapFactory.decodeStream(in, null, o);
    	        in.close();
    	        
    	        // Scale to a width of 512 px, keeping the aspect ratio
    	        int final_height = (int) (decoded.getHeight() * (512.0 / decoded.getWidth()));
    	        bitmap = Bitmap.createScaledBitmap(decoded, 512, final_height, true);

    	    } catch (IOException e) {
    	        e.printStackTrace();
    	    }
    	    return bitmap; 
    	}
        	
        	/**
        	 * Accepts names ending in lowercase .jpg only, so .JPG and .jpeg files are never
        	 * picked.
        	 */
        	private class JpgFilter implements FilenameFilter{
        		  @Override
        		  public boolean accept(File dir, String name) {
        		    return name.endsWith(".jpg");
        		  }
        		}   
        	
        	/**
        	 * Returns one of three bundled splash backgrounds at random; RunApp and
        	 * getOriginalBitmap use it as their fallback.
        	 */
        	protected Bitmap getLocalBitmap() {	        		
        			int[] resources = {R.drawable.splash_bg_1,R.drawable.splash_bg_2,R.drawable.splash_bg_3};
    		        int resourceId = resources[new Random().nextInt(resources.length)];
    		        return BitmapFactory.decodeResource(getResources(), resourceId);
        	}
        	
        	/**
        	 * Returns the stored registration ID, or an empty string when none is stored or it was
        	 * stored under another versionCode. A missing stored version reads as
        	 * Integer.MIN_VALUE, which never equals a real, positive versionCode.
        	 */
        	private String getRegistrationId(Context context) {
		         final SharedPreferences prefs = getGCMPreferences(context);
		         String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		         if (registrationId.isEmpty()) {
		        	 Debug.e(TAG, "Registration not found.");
		        	registrationId = "";
		        	return registrationId;
		         }
		         // Check if app was updated; if so, it must clear the registration ID
		         // since the existing regID is not guaranteed to work with the new
		         // app version.
		         int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		         int currentVersion = getAppVersion(context);
		         if (registeredVersion != currentVersion) {
		        	registrationId = "";
		        	Debug.e(TAG, "App version changed.");
		        	return registrationId;
		         }
				return registrationId;
		     }	        	
        	
        	/**
        	 * The preferences file is named after this class and is private to the app.
        	 */
        	private SharedPreferences getGCMPreferences(Context context) {
		         // The registration ID is stored in shared preferences.
		         return getSharedPreferences(SplashScreen.class.getSimpleName(), Context.MODE_PRIVATE);
		     }
		     
		     /**
		      * Reads this package's versionCode; failing to find the package itself is turned into
		      * a RuntimeException.
		      */
		     private static int getAppVersion(Context context) {
		         try {
		             PackageInfo packageInfo = context.getPackageManager()
		                     .getPackageInfo(context.getPackageName(), 0);
		             return packageInfo.versionCode;
		         } catch (PackageManager.NameNotFoundException e) {
		             throw new RuntimeException("Could not get package name: " + e);
		         }
		     }	
    		     
		     /**
		      * Returns true only when Play Services report success. A user-resolvable problem
		      * shows the error dialog and returns false, leaving the splash waiting; any other
		      * problem finishes the activity.
		      */
		     private boolean checkPlayServices() {
		         GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		         int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		         if (resultCode != ConnectionResult.SUCCESS) {
		             if (apiAvailability.isUserResolvableError(resultCode)) {
		                 apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
		                         .show();
		             } else {
		            	 Debug.i(TAG, "This device is not supported.");
		                 finish();
		             }
		             return false;
		         }
		         return true;
		     }		    
    	
}
