/*
 * Shows a grid of images for the tag passed in the intent, fetched page by page from URL through
 * Utils.APIClient. onCreate builds the shared params, reconfigures the static ImageLoader, lays
 * out the grid and starts the first request. The scroll listener asks for later pages as the user
 * nears the end. Each response is parsed by utils.PrepareJson and appended to row on the UI
 * thread, and the adapter is attached when the first request ends. Accounts of type "ads" without
 * a valid promo date get the banner layout.
 */
package com.jalvobex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.GridView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.RealName;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.jalvobex.adapter.GridViewImageAdapter;
import com.jalvobex.helper.Constants;
import com.jalvobex.helper.Debug;
import com.jalvobex.helper.Utils;
import com.jalvobex.system.MP;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONObject;

public class ShowTag extends AppCompatActivity  {

	/**
	 * One set of request parameters for every page; the scroll listener rewrites its page and
	 * query keys before each later request.
	 */
	private RequestParams params;
	private int columnWidth;
	private int columnHeight;
	/**
	 * onCreate replaces this list before building the adapter from it, and every response is
	 * appended to it before notifyDataSetChanged.
	 */
	private ArrayList<JSONObject> row = new ArrayList<JSONObject>();
	private String TAG = "ShowTag";
	private GridViewImageAdapter adapter;
	private GridView gridView;

	private Utils utils;
	private ShowTag act;
	private String tag;
	private Context context;
	private ActionBar actionBar;

	private AdView adView;

	String URL = "http://api.photoshare.example/images.filter";

	/**
	 * Set when the first request ends and attaches the adapter, so the grid is given its adapter
	 * only once.
	 */
	private boolean isSet = false;

	/**
	 * Static, so it outlives this activity; each onCreate initialises it again with this screen's
	 * config.
	 */
	public static ImageLoader imageLoader = null;

	private DisplayImageOptions options;
	private ImageLoaderConfiguration config;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);	
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
       
        context = getApplicationContext();
        
        String date = MP.GetPromoExpireDate(context);
        
		// The ads layout holds the banner that ShowAds loads; ShowAds checks the same test plus
		// Constants.PRELOADS_ADS.
		if(MP.GetAccauntType(context).equals("ads") && !Util.getDateDiffStringValid(date))
		{
			setContentView(R.layout.activity_grid_tag_view_ads);
			ShowAds();
		} else {
			setContentView(R.layout.activity_grid_view);	
		}
		act = this;
		
		if (MP.GetSafeFilter(context)) {
			params = Constants.BuildParams(context, Constants.LEVEL_L);
		} else {
			params = Constants.BuildParams(context, Constants.LEVEL_L);
		}

		Set<String> cat = Constants.NoCats(context, true);

		// Sent as not_category with every request, since params is reused for all pages.
		params.put("not_category", cat);
		
		
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_stub_b)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		File cacheDir = StorageUtils.getOwnCacheDirectory(context, "PhotoShare/.Cache/");
		
		// Loader setup: memory cache extra options of 170 by 170, five threads in FIFO order, disk
		// files named by RealName in cacheDir, and 10 s connect and 30 s read timeouts.
		config = new ImageLoaderConfiguration.Builder(context)
		.memoryCacheExtraOptions(170, 170)
		.threadPoolSize(5)
		.threadPriority(Thread.NORM_PRIORITY)
		.tasksProcessingOrder(QueueProcessingType.FIFO)
		.diskCacheFileNameGenerator(new RealName())
		.diskCacheSize(25 * 1024 * 1024)
		.diskCache(new UnlimitedDiskCache(cacheDir))
		.imageDownloader(new BaseImageDownloader(context, 10000, 30000))
		.build();
		
		// Three cases: on first use the loader is initialised; a live loader has its memory cache
		// cleared and is destroyed before re-init with this config; otherwise it is simply
		// initialised.
		if (imageLoader == null) {
			/*
			 * Configures ImageLoader instance. Need do it once.
			 * After configuration ImageLoader is ready to using
			 */
			ImageLoader.getInstance().init(config);
			imageLoader = ImageLoader.getInstance();

		} else if (imageLoader.isInited()) {
			/*In this case library is already initialized and you need reset it before new init.
			 * After initialization previous configuration will be lost!
			 */

			imageLoader.clearMemoryCache();
			imageLoader.destroy();

			ImageLoader.getInstance().init(config);
			imageLoader = ImageLoader.getInstance();

		} else {
		ImageLoader.getInstance().init(config);
		imageLoader = ImageLoader.getInstance();}

		utils = new Utils(context);

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		setSupportProgressBarIndeterminateVisibility(true);
		
		 tag = getIntent().getStringExtra("tag");
		
		 Util.SendGaScreens(context, "Поиск по тегу/"+tag);
		
		params.put("query", tag);
		setTitle(tag);
		// initializing grid view
		gridView = (GridView) findViewById(R.id.grid_view);
		
		InitilizeGridLayout();

		final boolean pauseOnScroll = true;
		final boolean pauseOnFling = false;
		// Built on MainActivity.imageLoader, not this class's field. A list view holds one scroll
		// listener, so the paging listener set next replaces it and forwards only scroll state
		// changes to it.
		PauseOnScrollListener listener = new PauseOnScrollListener(MainActivity.imageLoader, pauseOnScroll, pauseOnFling);
		gridView.setOnScrollListener(listener);
		
		row = utils.PrepareJson("");
		Debug.e(TAG, row.toString());

		// Gridview adapter
		adapter = new GridViewImageAdapter(act, row, columnWidth, options);
		 

		 gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

				// Paging state: mLoading starts true because onCreate sends the first request, and
				// mPreviousTotal is the item count last seen, used to notice that a response has
				// landed.
				private int mVisibleThreshold = 150;
				private int mCurrentPage = 1;
				private int mPreviousTotal = 0;
				private boolean mLoading = true;
				private boolean mLastPage = false;

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Image loading still pauses while the grid scrolls.
					listener.onScrollStateChanged(view, scrollState);
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
					// Check if we have to load the next page of data from server
					if (mLoading) {
						// A larger item count ends the pending load and advances the page; for
						// example, 30 items from the first response make the total 30, over 0, and
						// the page 2. A response that adds nothing leaves mLoading true, and no
						// further page is asked for.
						if (totalItemCount > mPreviousTotal) {
							mLoading = false;
							mPreviousTotal = totalItemCount;
							mCurrentPage++;
							
							// The page reaches 50 when page 49's items arrive, so the requests are
							// the first one without a page key and pages 2 to 49.
							if(mCurrentPage+1 > 50) {
								Debug.v(TAG, "mCurrentPage: " + mCurrentPage);
								mLastPage = true;
							}
						}
					}
					// Fetches ahead when 150 or fewer items lie past the last visible one. For
					// example, 200 total, 20 visible and first 31 give 180 <= 181.
					if (!mLastPage && !mLoading && ((totalItemCount - visibleItemCount) <= (firstVisibleItem + mVisibleThreshold))) {
						Debug.v(TAG, "page: " + mCurrentPage);

						// The keys are cleared and set again, so each request carries the current
						// page and the tag, with the first page's limit.
						params.remove("page");
						params.remove("query");

						params.put("page", mCurrentPage+"");
						params.put("query", tag);
						LoadJsonFromURL();
						
						// Blocks further requests until the item count grows again.
						mLoading = true;
					}
				}

			});


		// First request, sent with no page key.
		LoadJsonFromURL();

	
	}

	/**
	 * Loads the banner only when the ads layout was chosen and Constants.PRELOADS_ADS is set;
	 * otherwise adView stays null and the lifecycle methods below skip it.
	 */
	public void ShowAds()
    {
		String date = MP.GetPromoExpireDate(context);
		if(Constants.PRELOADS_ADS && MP.GetAccauntType(context).equals("ads") && !Util.getDateDiffStringValid(date))
		{

		adView = (AdView) findViewById(R.id.adView);
		// Construct an AdRequest instance
		AdRequest.Builder  request = new AdRequest.Builder();
		request.tagForChildDirectedTreatment(false);

		// Загрузка объекта adRequest.
		AdRequest adRequest = request.build();
		adView.loadAd(adRequest);

		
		}
    }
	
	@Override
	public void onStart() {
		super.onStart();
		// Этот метод вызывается, когда происходит старт всех видимых элементов
		// на экране
	
		Util.pushOpenScreenEvent(this, "ShowTag");

	}

	@Override
	public void onPause() {
		// Pause, resume and destroy are passed to the banner only when ShowAds found it.
		if (adView != null) {
		adView.pause();
		Debug.v(TAG, "Filter banner pause!");
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
		adView.destroy();
		Debug.v(TAG, "Filter banner destroy!");
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
		adView.resume();
		Debug.v(TAG, "Filter banner resume!");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Этот метод вызывается, когда происходит стоп всех видимых элементов на
		// экране
		Util.pushCloseScreenEvent(this, "ShowTag");
	}

	/**
	 * Sends the request asynchronously and returns null at once. Results come in the handler,
	 * where onSuccess decodes the body and onFinish, which the library calls after success or
	 * failure, appends the parsed items.
	 */
	public String LoadJsonFromURL() {
		
		Utils.APIClient.get(URL, params,
				new AsyncHttpResponseHandler() {
					
					// Stays null when the request fails or decoding throws, and PrepareJson is
					// still called with it.
					private String myjson = null;
					
					@SuppressLint({ "InlinedApi", "NewApi" })
					@Override
					public void onFinish() {
						// row, the grid and the adapter are touched on the UI thread.
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								row.addAll(utils.PrepareJson(myjson));
								Debug.e(TAG,row.toString());

								setSupportProgressBarIndeterminateVisibility(false);
								if(!isSet){
									gridView.setAdapter(adapter);
									isSet = true;
								}
								adapter.notifyDataSetChanged();
							}
						});
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							myjson = responseBody == null ? null : new String(
									responseBody, getCharset());
						} catch (Exception e) {
							Debug.e("Error post", e.getMessage());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Debug.e(TAG, error.getMessage());
					}
					
					@SuppressLint("NewApi")
					@Override
					public void onStart() {
						setSupportProgressBarIndeterminateVisibility(true);
					}
				});

		return null;
	}

	/**
	 * Sets the columns count and also column width to grid view, based on
	 * screen width
	 */
	private void InitilizeGridLayout() {
		Resources r = getResources();
		float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				1.0F, r.getDisplayMetrics());

		// Width left after N+1 one-dip gaps, split N ways; at 3 px per dip, a 1080 px screen and 3
		// columns give (1080 - 12) / 3 = 356.
		columnWidth = (int) ((utils.getScreenWidth() - ((Constants.NUM_OF_COLUMNS + 1) * padding)) / Constants.NUM_OF_COLUMNS);
		columnHeight = (int) ((utils.getScreenHeight() - ((Constants.NUM_OF_COLUMNS + 1) * padding)) / Constants.NUM_OF_COLUMNS);
		// Set numcolums
		gridView.setNumColumns(Constants.NUM_OF_COLUMNS);
		gridView.setColumnWidth(columnWidth);
		// NO_STRETCH keeps columns at exactly the computed width.
		gridView.setStretchMode(GridView.NO_STRETCH);
		gridView.setPadding((int) padding, (int) padding, (int) padding,
				(int) padding);
		gridView.setHorizontalSpacing((int) padding);
		gridView.setVerticalSpacing((int) padding);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		
			this.finish();
			return true;
		
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
