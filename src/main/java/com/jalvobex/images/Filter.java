/*
 * Shows a grid of images or collections parsed from a JSON page, with an optional ad banner and
 * error text, and loads further pages as the user scrolls. onCreateView picks the layout, sizes
 * the grid, parses the first page with Utils and attaches a scroll listener. That listener
 * rewrites the shared params with the next page number and excluded categories, then calls
 * LoadJsonFromURL. Each response's rows are appended on the UI thread to the same row list the
 * adapter shows. getGridScrollY and scrollGridToY convert between item positions and pixel offsets
 * using the columnHeight that InitilizeGridLayout computes.
 */
package com.jalvobex.images;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.jalvobex.MainActivity;
import com.jalvobex.R;
import com.jalvobex.Util;
import com.jalvobex.adapter.GridViewImageAdapter;
import com.jalvobex.helper.Constants;
import com.jalvobex.helper.Debug;
import com.jalvobex.helper.Utils;
import com.jalvobex.system.MP;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONObject;

/**
 * The fragment takes its data through a constructor with arguments, which lint otherwise flags
 * because Android re-creates fragments through a no-argument constructor.
 */
@SuppressLint("ValidFragment")
public class Filter extends Fragment {

	private Utils utils;
	private int columnWidth;
	private int columnHeight;
	private GridView gridView;
	private GridViewImageAdapter adapter;
	private Context ctx;
	/**
	 * Chooses the collection parser and the collections endpoint instead of the image ones.
	 */
	private boolean iScollection;
	/**
	 * The same list is handed to the adapter, so rows appended here appear after
	 * notifyDataSetChanged.
	 */
	private ArrayList<JSONObject> row = new ArrayList<JSONObject>();
	String TAG = "Filter";
	private String json;
	private ActionBarActivity act;
	private RequestParams params;
	private boolean showError;
	private int codError;
	private int page;
	/**
	 * URL serves image pages and URLc serves collection pages; LoadJsonFromURL picks one by
	 * iScollection.
	 */
	String URL = Constants.SITE_URL + "/images.filter";
	String URLc = Constants.SITE_URL + "/collections.list";
	/**
	 * Each Filter's own banner; the lifecycle calls below act on it.
	 */
	private AdView adView;
	private ViewGroup con;
	DisplayImageOptions options;
	
	/**
	 * codError only matters when showError is true: 1 shows the layout's own error text, 2 the SD
	 * card message, and anything above 2 the main error message.
	 */
	public Filter(String json, ActionBarActivity mainActivity, Context c, 
			int page,  RequestParams params, boolean showError, int codError, boolean isCollection) {
		this.ctx = c;
		this.iScollection =  isCollection;
	    this.json = json;
	    this.page = page;
	    this.params = params;
	    this.act = mainActivity;	
	    this.showError = showError;
	    this.codError = codError;
	    // One options object serves every grid cell; RGB_565 stores two bytes per pixel instead of
	    // the four of ARGB_8888.
	    options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_stub_b)
        .showImageForEmptyUri(R.drawable.ic_empty)
        .showImageOnFail(R.drawable.ic_error)
        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();		
	}	    

	public void ShowAds(View v){
		String date = MP.GetPromoExpireDate(ctx);
		// Needs PRELOADS_ADS as well as the same account and promo check that onCreateView uses to
		// pick the ads layout. When it fails, adView stays null and the lifecycle methods below
		// skip the banner.
		if (Constants.PRELOADS_ADS && MP.GetAccauntType(ctx).equals("ads")  && !Util.getDateDiffStringValid(date) ){
			Debug.v(TAG, "Run show banner!");
			adView = (AdView) v.findViewById(R.id.adView);
	    	AdRequest.Builder requestBuilder = new AdRequest.Builder();
	   		// Marks the ad request as not directed at children.
	   		requestBuilder.tagForChildDirectedTreatment(false);		    
	   		AdRequest request = requestBuilder.build();
	   		adView.loadAd(request);
		}
	}
	
	@Override
	public void onDestroy() {
		if (adView!=null) {
			adView.destroy();
			Debug.v(TAG, "Filter banner destroy!");
		}
		super.onDestroy();
	}	
	
	@Override
	public void onPause() {
		if (adView!=null) {
			adView.pause();
			Debug.v(TAG, "Filter banner pause!");
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// The banner resumes after the fragment does, while pause and destroy act on it before the
		// super calls.
		super.onResume();
		if (adView!=null) {
			adView.resume();
			Debug.v(TAG, "Filter banner resume!");
		}	
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	View v = null;
    	con = container;
    	TextView emptyView ;
    	utils = new Utils(ctx);

		String date = MP.GetPromoExpireDate(ctx);

		// The ads layout must contain R.id.adView, which ShowAds looks up.
		if (MP.GetAccauntType(ctx).equals("ads") && !Util.getDateDiffStringValid(date) ) {
			v = inflater.inflate(R.layout.activity_grid_view_ads, container, false);
			//Загружаем рекламный баннер
			ShowAds(v);
		} else{
			v = inflater.inflate(R.layout.activity_grid_view, container, false);
		}
		
		gridView = (GridView) v.findViewById(R.id.grid_view);
		// Hidden by default; the checks below show it again.
		v.findViewById(R.id.main_errors).setVisibility(View.GONE);	

		// Being offline shows the error view even when showError is false, with the layout's
		// default text.
		if ((showError && codError == 1) || (!Utils.isOnline(ctx))){
			v.findViewById(R.id.main_errors).setVisibility(View.VISIBLE);
		}
		
		if (showError && codError == 2){	
			TextView texterror = (TextView) v.findViewById(R.id.main_errors);
			texterror.setText(MainActivity.SD_CARD_ERROR);
			texterror.setVisibility(View.VISIBLE);
		}
		
		// A codError of 0 or below shows nothing here, so the view stays hidden unless the device
		// is offline.
		if (showError && codError > 2){
			TextView texterror = (TextView) v.findViewById(R.id.main_errors);
			texterror.setText(MainActivity.MAIN_ERROR);
			texterror.setVisibility(View.VISIBLE);
		}
		
		ImageView notfound404 = (ImageView) v.findViewById(R.id.notfound404);
		notfound404.setVisibility(View.GONE);	
		
        // Runs before the adapter is built because it sets columnWidth, which the adapter
        // receives.
        InitilizeGridLayout();
        PauseOnScrollListener listener = new PauseOnScrollListener(MainActivity.imageLoader, MainActivity.pauseOnScroll, MainActivity.pauseOnFling);
		gridView.setOnScrollListener(listener);

		// если Пусто
        emptyView = new TextView(act);
        emptyView.setGravity(Gravity.CENTER_VERTICAL);
        emptyView.setText("Empty View or Enable Internet");
        gridView.setEmptyView(emptyView);
		
	    if (iScollection){
	    	Debug.v(TAG, "PrepareJsonCollection");
	    	row = utils.PrepareJsonCollection(json);	
	    } else {
	    	Debug.v(TAG, "PrepareJson");
	    	row = utils.PrepareJson(json);	    	
	    }
	    
	    // With zero rows, the 404 image and a toast are shown, but the adapter is still attached
	    // so later pages can append to the empty list.
	    int count = row.size();
		if (count == 0){
    		String notfound = getString(R.string.notfound);
			notfound404.setVisibility(View.VISIBLE);	    
	    	Utils.ShowMyToast(ctx, notfound);
		}
	    
	    adapter  = new GridViewImageAdapter(act, row, columnWidth, options);
	    gridView.setAdapter(adapter);  

	    //Устанавливаем автоматическую подгрузку страниц при прокрутке
	    gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
	    	
	    	    // The threshold is the number parsed from the string 150, less 50, counted in
	    	    // items before the end of the list.
	    	    private int mVisibleThreshold = Utils.strtoint("150")-50;
	    	    // mLoading starts true, so the first onScroll that sees the first page's rows
	    	    // raises the page to 2, and the first request asks for page 2.
	    	    private int mCurrentPage = 1;
	    	    private int mPreviousTotal = 0;
	    	    private boolean mLoading = true;
	    	    private boolean mLastPage = false;    
	    	    
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    	        // Проверяем, идёт ли загрузка, и если да,
    	        // сравниваем текущее число элементов с предыдущим.
    	        // Если оно больше предыдущего, значит, загрузка
    	        // закончилась.
    	        if (mLoading) {
    	            if (totalItemCount > mPreviousTotal) {
    	                mLoading = false;
    	                mPreviousTotal = totalItemCount;
    	                mCurrentPage++;
    	                
    	                // When mCurrentPage reaches 50, 51 > 50 sets mLastPage, so 49 is the
    	                // highest page requested.
    	                if ((mCurrentPage + 1) > 50) {
    	                	Debug.v(TAG, "mCurrentPage: "+ mCurrentPage);
    	                	mLastPage = true;
    	                }
    	                
    	            }
    	        }
    	        // Example with a threshold of 100: totalItemCount 120, visibleItemCount 12 and
    	        // firstVisibleItem 10 give 108 <= 110, so the next page is requested.
    	        if (!mLastPage && !mLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + mVisibleThreshold)) {
    	            // Загружаем следующую страницу
    	        	Debug.v(TAG, "page: "+ mCurrentPage);
    	        	// params is the object passed to the constructor; it is changed in place, so
    	        	// each request carries the current page and the current excluded categories.
    	        	Set<String> cat = Constants.NoCats(ctx, true);
    				params.remove("not_category");
                    params.remove("page");
                    params.put("page", ""+mCurrentPage);
                    params.put("not_category", cat);
                    LoadJsonFromURL();
    	            // The request runs asynchronously, so loading stays flagged until
    	            // totalItemCount grows. If a response adds no rows, the count never grows and
    	            // no further page is requested.
    	            mLoading = true;
    	        }
    	    }

    	   @Override
    	   public void onScrollStateChanged(AbsListView view, int scrollState) {
    	   }	    	
	    });
       
		return v;
    }
    
	//Загрузка следующих данных в JSON 	    
    public String LoadJsonFromURL() {
		// The endpoint follows the same iScollection choice as the parsers in onFinish.
		String _URL;
		
	    if (iScollection){
	    	_URL = URLc;
    	} else {
    		_URL = URL;
    	}
  	    
       // The call returns at once; the response is handled only in the callbacks below.
       Utils.APIClient.get(_URL, params, new AsyncHttpResponseHandler() {
       	   private String myjson;
           @Override
           public void onSuccess(int statusCode, Header[] headers, byte[] response) {
           try {
              // Decodes the body with the handler's charset; a null body leaves myjson null.
              myjson = (response == null) ? null : new String(response, getCharset());   
           } catch (Exception e) {  
           	Debug.e("Error post", e.getMessage());
           } 
           }      
           @SuppressLint({ "InlinedApi", "NewApi" })
           @Override
   	    	public void onFinish() {
           	// onFinish also runs after onFailure, when myjson is still null. The page's rows are appended
           	// on the UI thread.
           	act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
           	    	if (iScollection){	                	
           	    		Debug.v(TAG, "PrepareJsonCollection");
           	    		// Appends to the list the adapter already holds, then tells it the data
           	    		// changed.
           	    		row.addAll(utils.PrepareJsonCollection(myjson));	
           	    	} else {
           	    		Debug.v(TAG, "PrepareJson");
           	    		row.addAll(utils.PrepareJson(myjson));	    	
           	    	}
                	adapter.notifyDataSetChanged();
    	   	    } 	               
           	});
           	
           }
            // Начать запрос HTTP.
           @Override
           @SuppressLint("NewApi")
           public void onStart() {
           }
           
           @Override
           public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
	           	// Only logs the error; onFinish still runs afterwards.
	           	Debug.e(TAG, error.getMessage());
           	}

           });
       // Always returns null; the data arrives through the callbacks.
       return null;
   	}
    
    //Функция вернет высоту скрола! :)
    public int getGridScrollY() {
        int firstPos = gridView.getFirstVisiblePosition();
        // Aims four rows below the first visible item. With 3 columns and firstPos 6, scrollPos is
        // 18.
        int scrollPos = firstPos + Constants.NUM_OF_COLUMNS *4;
        int firstChildTop = 0;
        View view = gridView.getChildAt(0);
        if (view != null)
        	firstChildTop = view.getTop();
        
        // Subtracts the first child's top edge from that row's pixel offset.
        return YFromPos(scrollPos) - firstChildTop;
    }
    
    // рассчитывает смещение по позиции элемента
    private int YFromPos(int position) {
        // Integer division, then a partial row rounds up. With 3 columns, position 7 gives 2 rows,
        // remainder 1, so 3 rows and 3 * columnHeight.
        int row = position / Constants.NUM_OF_COLUMNS;  // только целые числа! :)
        if ((position - (row * Constants.NUM_OF_COLUMNS)) > 0)
            row++;
        int y = row * columnHeight;
        return y;
    }   

    //Scroll в нужную позицию
	public void scrollGridToY(int y) {
		// Needs columnHeight from InitilizeGridLayout to be non-zero, since it is the divisor
		// here.
		int oldY = gridView.getScrollY();
		int oldrow = oldY/columnHeight;
		int oldoffy = oldY - (oldrow * columnHeight);
		Debug.w(TAG + " oldY", "" + oldY);	
		
		// Splits y into whole rows and an offset inside a row. With columnHeight 200 and y 450,
		// row is 2 and offy is 50.
		int row = y/columnHeight;
		int offy = y - (row * columnHeight);  // что-то вроде оффсета...
		int row0position = row*Constants.NUM_OF_COLUMNS;
		gridView.setSelection(row0position);
		// Selects the first item of the target row, then scrolls by the difference between the new
		// and old in-row offsets.
		gridView.scrollBy(0, offy - oldoffy);
	}
			    
    // инициализация gridView
    private void InitilizeGridLayout(){
    	// One density-independent pixel converted to pixels, used for every gap and for the outer
    	// padding.
    	float padding = TypedValue.applyDimension(
    			TypedValue.COMPLEX_UNIT_DIP,1, getResources().getDisplayMetrics());
    	
    	// Divides the screen width, less the cols + 1 gaps, among the columns: a 1080 px screen, 3
    	// columns and a 3 px gap give (1080 - 12) / 3 = 356. columnHeight applies the same formula
    	// to the screen height.
    	columnWidth = (int)((utils.getScreenWidth() - ((Constants.NUM_OF_COLUMNS + 1) * padding))/Constants.NUM_OF_COLUMNS);
    	columnHeight = (int)((utils.getScreenHeight() - ((Constants.NUM_OF_COLUMNS + 1) * padding))/Constants.NUM_OF_COLUMNS);
    	gridView.setNumColumns(Constants.NUM_OF_COLUMNS);
    	gridView.setColumnWidth(columnWidth);
    	// NO_STRETCH keeps each column at exactly columnWidth.
    	gridView.setStretchMode(GridView.NO_STRETCH);
    	gridView.setPadding((int)padding, (int)padding,(int) padding, (int)padding);
    	gridView.setHorizontalSpacing((int)padding);
    	gridView.setVerticalSpacing((int)padding);
    }
}
