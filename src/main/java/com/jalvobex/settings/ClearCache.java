/*
 * Clears the app's four cache directories by reusing the shared Universal Image Loader singleton.
 * Any loader that is already set up is destroyed first. Then, for each directory, a configuration
 * is built with an UnlimitedDiskCache rooted there, the loader is initialised, its memory and disk
 * caches are cleared, and it is destroyed so the next directory can be initialised. The isInited
 * checks and destroy calls keep this order working, since each init needs the loader to be
 * uninitialised. A completion toast and an analytics event follow.
 */
package com.jalvobex.settings;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.RealName;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.jalvobex.R;
import com.jalvobex.Util;
import com.jalvobex.helper.Debug;
import com.jalvobex.helper.Utils;

import java.io.File;

public final class ClearCache implements Preference.OnPreferenceClickListener , dSettings{

	private Activity activity;
	private File cacheDir;
	private ImageLoaderConfiguration config;
	/**
	 * Public static, so this one loader instance is shared with any code that reads it.
	 */
	public static ImageLoader imageLoader = ImageLoader.getInstance();
	@Override
	public String app() {
		return "CLEAR_CACHE";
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
		// Destroys an already set up loader so that the first block can initialise it with its own
		// cache directory.
		if(imageLoader.isInited()){
			imageLoader.destroy();
		}
		cacheDir = StorageUtils.getOwnCacheDirectory(activity, "JalvoBex/.Cache/");
		config = new ImageLoaderConfiguration.Builder(activity).diskCacheFileNameGenerator(new RealName()).diskCacheSize(5 * 1024 * 1024).diskCache(new UnlimitedDiskCache(cacheDir)).build();
		if (imageLoader.isInited() == false){
			imageLoader.init(config);
			imageLoader.clearMemoryCache();
			imageLoader.clearDiskCache();	
			imageLoader.destroy();
	        Debug.v(".Cache", "true");
		}

	    cacheDir = StorageUtils.getOwnCacheDirectory(activity, "JalvoBex/.WallpapersSet/");
	    config = new ImageLoaderConfiguration.Builder(activity).diskCacheFileNameGenerator(new RealName()).diskCacheSize(5 * 1024 * 1024).diskCache(new UnlimitedDiskCache(cacheDir)).build();
		if (imageLoader.isInited() == false){
			imageLoader.init(config);
			imageLoader.clearMemoryCache();
			imageLoader.clearDiskCache();
			imageLoader.destroy();
	        Debug.v(".WallpapersSet", "true");
		}

	    cacheDir = StorageUtils.getOwnCacheDirectory(activity, "JalvoBex/tmp/");
	    config = new ImageLoaderConfiguration.Builder(activity).diskCacheFileNameGenerator(new RealName()).diskCacheSize(5 * 1024 * 1024).diskCache(new UnlimitedDiskCache(cacheDir)).build();
		if (imageLoader.isInited() == false){
			imageLoader.init(config);
			imageLoader.clearMemoryCache();
			imageLoader.clearDiskCache();
			imageLoader.destroy();
	        Debug.v("tmp", "true");
		}

	    cacheDir = StorageUtils.getOwnCacheDirectory(activity, "JalvoBex/.Preview/");
	    config = new ImageLoaderConfiguration.Builder(activity).diskCacheFileNameGenerator(new RealName()).diskCacheSize(5 * 1024 * 1024).diskCache(new UnlimitedDiskCache(cacheDir)).build();
		// Unlike the other three blocks, this one does not destroy the loader, so it stays
		// initialised with the .Preview configuration after the click.
		if (imageLoader.isInited() == false){
			imageLoader.init(config);
			imageLoader.clearMemoryCache();
			imageLoader.clearDiskCache();
	        Debug.v(".Preview", "true");
		}
		String message = activity.getString(R.string.clear_cache_complete);
		Util.SendGa(activity, "Settings", "CleaerCache", message);
		Utils.ShowMyToast(activity, message);

		return true; 
	}
}
