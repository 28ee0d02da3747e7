/*
 * Shows an image grid for the chosen drawer category, loaded from a web API with optional color,
 * search and sort filters. Drawer clicks, search submits, color picks, sort-spinner choices and
 * refresh all go through LoadJsonFromURL, which rebuilds the shared params and then calls
 * getDataFromAPI unless isRefresh is set. The response handler passes the JSON to selectItem,
 * which swaps a new Filter fragment into the content frame. Much state is public static (the JSON
 * strings, selected color and search, ORIENTATION, start), so it outlives one activity instance
 * and other classes can read it. BuildCatMenu, which runs on every resume, must fill ids before
 * LoadJsonFromURL can resolve a position, and onCreateOptionsMenu must set the menu item fields
 * before request callbacks use them.
 */
package com.jalvobex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.jalvobex.colorpiker.CPUtils;
import com.jalvobex.colorpiker.calendarstock.ColorPickerDialog;
import com.jalvobex.colorpiker.calendarstock.ColorPickerSwatch;
import com.jalvobex.downloadslist.DownloadsActivity;
import com.jalvobex.helper.Constants;
import com.jalvobex.helper.Debug;
import com.jalvobex.helper.Fn;
import com.jalvobex.helper.Utils;
import com.jalvobex.images.Filter;
import com.jalvobex.images.SpinnerNavItem;
import com.jalvobex.images.TitleNavigationAdapter;
import com.jalvobex.system.MP;
import com.jalvobex.system.MyPreference;
import com.jalvobex.system.SDFiles;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The suppressed lint check covers calls above the minimum API level; the code guards the
 * action-view and color-picker calls with SDK_INT checks against HONEYCOMB.
 */
@SuppressLint("NewApi")
public class MainActivity extends ActionBarActivity implements ActionBar.OnNavigationListener, SearchView.OnQueryTextListener {
    /**
     * Bundle keys that onSaveInstanceState and onRestoreInstanceState use for the three boolean
     * toggles.
     */
    protected static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
    protected static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";
    protected static final String STATE_SAFE_CONTENT = "STATE_SAFE_CONTENT";
    protected static final String STATE_IS_COLLECTION = "STATE_IS_COLLECTION";
    /**
     * Int of the chosen color swatch; 0 means no color is selected, and picking the same swatch
     * again sets it back to 0.
     */
    public static int mSelectedColor=0;
    /**
     * Color value sent to the API as "color" or "color_short"; an empty string means no color
     * filter.
     */
    public static String mSelectedColorHEX="";
    /**
     * Current search text; it is null until the first reset or search, and resetconstant sets it
     * to "".
     */
    public static String mSelectedSearch=null;
    /**
     * Set by SetTypeActionBar when the bar type changes; onNavigationItemSelected only acts while
     * it is true and clears it each time it acts.
     */
    public static boolean start =false;
    /**
     * These three flags are written to and read from the saved state; their menu items are hidden
     * in onPrepareOptionsMenu.
     */
    public static boolean pauseOnScroll =false;
    public static boolean safeContent =true;
    public static boolean pauseOnFling =false;
    private DrawerLayout mDrawerLayout;
    /**
     * Last Menu passed to onCreateOptionsMenu or onPrepareOptionsMenu; LoadJsonFromURL reads it
     * for the collections category, so it must be set before that category loads.
     */
    public Menu _menu;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    /**
     * Drawer position i maps to the string of i + 1, which LoadJsonFromURL parses back and passes
     * to MainMenu.GetbyId.
     */
    private String[] ids;
    private ColorPickerSwatch.OnColorSelectedListener colorSelectedListener;
    /**
     * JSON is the list shown by default and after errors; JSONCOLORNO is the list restored when a
     * color is cleared; JSONSEARCHNO holds JSON while the search view is open; JSONSEARCH holds
     * the last search response and is preferred on rotation.
     */
    public static String JSON = "";
    public static String JSONCOLORNO = "";
    public static String JSONCOLORYAS = "";
    public static String JSONSEARCHNO = "";
    public static String JSONSEARCH = "";
    public static String CATALOGJSON = "";
    /**
     * While true, the next successful API response overwrites JSON and JSONCOLORNO; refreshes,
     * searches and color filters clear it so their results don't replace the cached list.
     */
    public static Boolean IsJsonSave = true;
    /**
     * Color lists read from external storage and passed to CPUtils.ColorUtils.colorChoice when the
     * picker opens.
     */
    public static String COLOR = null;
    public static String COLORSHORT = null;
    public static String SD_CARD_ERROR = null;
    public static String MAIN_ERROR = null;
    /**
     * Static, so it keeps its value across recreated activities; onConfigurationChanged compares
     * each new configuration against it.
     */
    public static int ORIENTATION = Configuration.ORIENTATION_UNDEFINED;
    private Context context;
    /**
     * Set to the current activity in onCreate and handed to each Filter fragment and to
     * MenuHelper.
     */
    private static MainActivity sInstance;
    private SDFiles sdf;
    /**
     * Static loader shared with the fragments; each lifecycle path below destroys it before it is
     * initialized again.
     */
    public static ImageLoader imageLoader = null;
    public ActionBar actionBar;
    private Fn fn;
    private ImageLoaderConfiguration config;
    /**
     * One RequestParams object reused by every request: LoadJsonFromURL reassigns it and adds
     * keys, onCancel removes keys, and selectItem hands it to each fragment.
     */
    private RequestParams params;
    /**
     * getDataFromAPI uses URLc only while iScollection is true and URL otherwise.
     */
    public static String URL = Constants.SITE_URL+"/images.filter";
    public static String URLc = Constants.SITE_URL+"/collections.list";
    private MenuItem searchItem;
    private MenuItem colorMenuItem;
    /**
     * Reassigned to whichever item was tapped (color picker or refresh), so it can point at either
     * one when a dialog or callback collapses its action view.
     */
    public static MenuItem refreshMenuItem;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    String TAG="MainActivity";
    /**
     * Drawer position of the shown category, not its menu id.
     */
    public int mSelectedCatalog = 0;
    /**
     * ShowError and CodError go into each Filter fragment; codes used here are 1 for no menu or
     * offline, 2 for a storage problem and 3 for an API error code.
     */
    private boolean ShowError=false;
    /**
     * Menu id of the current category; LoadJsonFromURL switches on it.
     */
    private int CurentCat=0;
    private boolean issearch=false;
    private int CodError=0;
    /**
     * Value sent as "order", or as "date_create" in the popular category; SetTypeActionBar and
     * onNavigationItemSelected set it.
     */
    private String CurentSort="default";
    /**
     * Navigation type currently in the action bar; -1 means none has been set.
     */
    private int CurentType=-1;
    /**
     * While true, LoadJsonFromURL updates params and title but sends no request; every call clears
     * it again at the end.
     */
    private boolean isRefresh=false;
    /**
     * Intent extra; while it is nonzero, onNavigationItemSelected ignores one selection and
     * onResume keeps the image loader as it is.
     */
    private int firststart=0;
    /**
     * True only for category 6; it switches the endpoint to URLc and hides the color picker.
     */
    private boolean iScollection=false;
    /**
     * Category of the previous LoadJsonFromURL call, used to tell a category change from a reload.
     */
    private int Lastcat=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // firststart stays 0 when the activity starts with no extras.
        Bundle extras = getIntent().getExtras();
        if (extras != null && !extras.isEmpty()) {
            this.firststart = extras.getInt("firststart");

        }
		context = getApplicationContext();
        sInstance = this;
        sdf = new SDFiles(context);
        Debug.e(TAG, "onCreate start!");
        // The cached list is read before any network call so the first fragment has data, and it
        // also becomes the fallback for clearing a color.
        JSON = sdf.loadFromExternal("ListImages.json", null);
        IsJsonSave = true;
        COLOR = sdf.loadFromExternal("ColorList.json", null);
        COLORSHORT = sdf.loadFromExternal("ShortColorList.json", null);
        JSONCOLORNO =JSON;
        setContentView(R.layout.activity_main);
        fn = new Fn(this,context);
        // The other two Fn calls run only once the stored UserAgreement flag is true.
        fn.UserAgreement();
        if(MP.GetParamsConst(context,"UserAgreement",false)){
            fn.UpdateApp();
            fn.LikeIsApp();
        }
        config  = fn.getConfigImageUI();
        // ImageLoader ignores a second init until destroy has been called, so an already
        // initialized loader is cleared and destroyed before the new config is applied; after a
        // confirmed back press the loader is destroyed but not null, so the last branch inits it
        // again.
        if(imageLoader == null) {
            ImageLoader.getInstance().init(config);
            imageLoader = ImageLoader.getInstance();
        }else if(imageLoader.isInited()){
            imageLoader.clearMemoryCache();
            imageLoader.destroy();
            ImageLoader.getInstance().init(config);
            imageLoader = ImageLoader.getInstance();
        }else{
            ImageLoader.getInstance().init(config);
            imageLoader = ImageLoader.getInstance();
        }
        if(MenuHelper.showStorageToast(sInstance)){
            SD_CARD_ERROR = MenuHelper.SD_CARD_STATE;
            ShowError = true;
            CodError = 2;
            Util.SendGa(context,"Error","No SDCard",SD_CARD_ERROR);
        }
        // ORIENTATION is static and is read from the device only while it is still undefined, so a
        // recreated activity keeps the last value.
        if(ORIENTATION == Configuration.ORIENTATION_UNDEFINED){
            ORIENTATION =getResources().getConfiguration().orientation;
        }
        // The stored width defaults to 0, so a device with no stored width also counts as at most
        // 320 and is treated as portrait.
        if(MP.GetParamsConst(context,"SCREEN_WIDTH",0)<= 320){
            ORIENTATION =Configuration.ORIENTATION_PORTRAIT;
        }
        // Column count: landscape gives 5, otherwise a tablet gives 3 and anything else 2; for
        // example, a portrait tablet gets 3.
        if (ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
            Constants.NUM_OF_COLUMNS= 5;
        } else if (Utils.isTablet(context)) {
            Constants.NUM_OF_COLUMNS= 3;
        }else{
            Constants.NUM_OF_COLUMNS= 2;
        }
       if(safeContent) {
            // params gets its base values from Constants.BuildParams here, before
            // onRestoreInstanceState or the first selectItem uses it.
            params = Constants.BuildParams(context,Constants.LEVEL_L);
        }else{
            params = Constants.BuildParams(context,Constants.LEVEL_L);
        }
        fn.FixSamsungMenu();
		// mTitle holds the category title and mDrawerTitle the activity title; the toggle
		// callbacks below swap them on the action bar.
		mTitle = mDrawerTitle = getTitle();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // Invalidating the menu on each open and close makes onPrepareOptionsMenu hide search,
        // refresh and color while the drawer is open.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                supportInvalidateOptionsMenu(); // triggers onPrepareOptionsMenu()
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mDrawerTitle);
                supportInvalidateOptionsMenu(); // triggers onPrepareOptionsMenu()
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Only a fresh start builds content here; a recreated activity is filled by
        // onRestoreInstanceState instead.
        if (savedInstanceState == null) {
            Debug.e(TAG, "First Run");
            setTitle(R.string.cat1);
            Util.SendGaScreens(context,"Главное окно/"+"Все");
            Set<String> cat=Constants.NoCats(context,true);
            params.put("not_category", cat);
            // With CurentType still -1, ctype -1 equals it, so start becomes false; type 0
            // differs, so CurentType becomes 0 and the sort spinner is built; start is then set
            // true directly below.
            SetTypeActionBar(0,true,-1);
            start=true;
            // Shows the cached list from storage without a request; new data is only loaded by a
            // drawer click, search, color or refresh.
            selectItem(mSelectedCatalog,1,mSelectedSearch,null,params, JSON);

            // The drawer opens by itself only once, since the stored flag stays true afterwards.
            boolean drawerShown = MP.GetParamsConst(context,"openDrawer",false);
            if(!drawerShown) {
                mDrawerLayout.openDrawer(mDrawerList);
                MP.SetParamsConst(context,"openDrawer",true);
            }
        }
        // Built once and reused by every color picker dialog opened from the menu.
        colorSelectedListener = getColorSelectedListener();
	}


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Debug.e(TAG, "onRestoreInstanceState start!");
        // Defaults apply when a key is missing: pause on scroll false, pause on fling true,
        // safeContent true.
        pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
        pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
        safeContent =  savedInstanceState.getBoolean(STATE_SAFE_CONTENT, true);
        JSON = savedInstanceState.getString("JSON");
        CATALOGJSON = savedInstanceState.getString("CATALOGJSON");
        IsJsonSave=true;
        COLOR = savedInstanceState.getString("COLOR");
        COLORSHORT = savedInstanceState.getString("COLORSHORT");
        mSelectedCatalog = savedInstanceState.getInt("mSelectedCatalog");
        mSelectedColorHEX = savedInstanceState.getString("mSelectedColorHEX");
        mSelectedSearch =savedInstanceState.getString("mSelectedSearch");
        // The no-color fallback starts as the restored list, so clearing a color returns to it.
        JSONCOLORNO = savedInstanceState.getString("JSON");
        // Re-shows the restored list with the params built in onCreate; no request is made.
        selectItem(mSelectedCatalog, 1, mSelectedSearch, null, params, JSON);
        MyPreference.SetSafeFilter(context,safeContent);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Debug.e(TAG, "onSaveInstanceState start!");
        // Re-reads ListImages.json from storage rather than saving the static JSON, so a restore
        // shows the stored file's contents.
        outState.putString("JSON", sdf.loadFromExternal("ListImages.json", null));
        outState.putString("COLOR", COLOR);
        outState.putString("COLORSHORT", COLORSHORT);
        outState.putString("CATALOGJSON",CATALOGJSON);
        outState.putString("mSelectedColorHEX",mSelectedColorHEX);
        outState.putString("mSelectedSearch",mSelectedSearch);
        outState.putInt("mSelectedCatalog",mSelectedCatalog);
        outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
        outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);
        outState.putBoolean(STATE_SAFE_CONTENT, safeContent);
        // safeContent is also written through MyPreference whenever the state is saved.
        MyPreference.SetSafeFilter(context,safeContent);
    }

    @Override
    public void onStart() {
        super.onStart();
        Debug.e(TAG, "onStart start!");
        // The matching close event is sent in onDestroy.
        Util.pushOpenScreenEvent(this, "MainScreen");

    }



    /**
     * Loads the menu model and rebuilds the drawer; on failure it sets error code 1 and leaves ids
     * as they were, possibly null.
     */
    public void BuildCatMenu() {
        Debug.d(TAG,"BuildCatMenu");
        if (!MainMenu.LoadModel(this)) {
            ShowError = true;
            Util.SendGa(context,"Error","No menu","Error: MainMenu.LoadModel");
            CodError =1;
        } else {
            ids = new String[MainMenu.Items.size()];
            // For three items ids becomes {"1","2","3"}, so drawer position 2 later resolves to id
            // 3.
            for(int i = 0; i < ids.length; i++){
                ids[i] = Integer.toString(i+1);
            }
            MenuAdapter adapter = new MenuAdapter(this, ids);
            mDrawerList.setAdapter(adapter);
            mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
            // The drawer shadow is only set when the model has loaded.
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        }
    }

	@Override
	public void onResume() {
		super.onResume();
        Debug.e(TAG, "onResume start!");
        // The first resume after PRELOADS_ADS is cleared relaunches the app's launch activity with
        // CLEAR_TOP and skips the rest of the resume work this time.
        if(!Constants.PRELOADS_ADS){
            Constants.PRELOADS_ADS =true;
            if(imageLoader.isInited()){

                Debug.v(TAG,"Exit isInited");
            }
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }else{
            // A normal resume (firststart 0) destroys the loader and inits it again with a fresh
            // config, since init has no effect on a loader that is already initialized.
            if(imageLoader.isInited() && firststart ==0){
                imageLoader.clearMemoryCache();
                imageLoader.destroy();
                imageLoader = ImageLoader.getInstance();
                config  = fn.getConfigImageUI();
                imageLoader.init(config);
            }
            // Calling onConfigurationChanged by hand applies the stored language and, if the
            // device turned while the activity was stopped, redraws for the new orientation.
            onConfigurationChanged(getResources().getConfiguration());
            // The menu is rebuilt on every resume, so ids and the drawer adapter follow the
            // current MainMenu model.
            BuildCatMenu();
            // Same column logic as onCreate, run again because ORIENTATION may have changed since
            // then.
            if(MP.GetParamsConst(context,"SCREEN_WIDTH",0)<= 320){
                ORIENTATION =Configuration.ORIENTATION_PORTRAIT;
            }
            if (ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
                Constants.NUM_OF_COLUMNS= 5;
            } else if (Utils.isTablet(context)) {
                Constants.NUM_OF_COLUMNS= 3;
            }else{
                Constants.NUM_OF_COLUMNS= 2;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Debug.e(TAG, "onStop start!");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Debug.e(TAG, "onPause start!");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Util.pushCloseScreenEvent(this, "MainScreen");
        Debug.e(TAG, "onDestroy start!");

    }

    /**
     * Asks before closing; "no" just dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        final String close_app_title = getString(R.string.close_app_title);
        final String close_app_text = getString(R.string.close_app_text);
        final String yes = getString(R.string.yes);
        final String no = getString(R.string.no);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Ends any progress view on the last tapped menu item before the dialog appears.
            refreshMenuItem.collapseActionView();
            refreshMenuItem.setActionView(null);
        }
        new AlertDialog.Builder(this)
            .setTitle(close_app_title)
            .setMessage(close_app_text)
            .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stopping and destroying the shared loader before finish means the next
                    // onCreate finds it not initialized and inits it again.
                    imageLoader.clearMemoryCache();
                    imageLoader.stop();
                    imageLoader.destroy();
                    MainActivity.this.finish();
                }
            })
            .setNegativeButton(no, null)
            .show();
    }

    /**
     * Reloads the current category with the current search, color and sort, bypassing the cache
     * write.
     */
    public void Refresh(){
        Debug.e(TAG,"Refresh");
    BuildCatMenu();
        // Turns the category id back into a drawer position through GetbyPositionId and subtracts
        // one to match ids, where entry i holds i + 1.
        mSelectedCatalog = MainMenu.GetbyPositionId(CurentCat)-1;
        Debug.v("Refresh","" + mSelectedCatalog);
        // Refreshed results must not overwrite the cached list; LoadJsonFromURL may set this back
        // to true if the category changed.
        IsJsonSave = false;
        isRefresh=false;
        if (Utils.isOnline(context)) {
            ShowError = false;
            LoadJsonFromURL(mSelectedCatalog,1, mSelectedSearch, mSelectedColorHEX);
            // Set after the request has already been sent, so only a later LoadJsonFromURL call
            // sees it as true.
            isRefresh=true;
        }else {
            CodError = 1;
            ShowError = true;
            // Offline, the cached list is shown with error code 1 in the fragment.
            selectItem(mSelectedCatalog,1, mSelectedSearch, null,params, JSON);
        }
    }

    /**
     * Stores the new safeContent value, then reloads through Refresh.
     */
    private void applySafeContent() {
        Debug.e(TAG,"Refresh");
        IsJsonSave = false;
        MP.SetSafeFilter(context,safeContent);
        Refresh();
    }

	/**
	 * Each call builds a new Filter fragment from the given JSON and the current error state and
	 * replaces whatever is in content_frame; the transaction is committed to run later, not at
	 * once.
	 */
	public void selectItem(int position,int page,String Search,String Color,RequestParams params,String json) {
        Filter imageGridFragment = null;
        // A page below 1, such as 0, is sent as page 1.
        if(page<1){page=1;}
        Bundle data = new Bundle();
        // update the main content by replacing fragments
        data.putInt("position", position);
        imageGridFragment = new Filter(json,sInstance,context,page,params,ShowError,CodError,iScollection);
        imageGridFragment.setArguments(data);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content_frame, imageGridFragment).commit();


	}
	/**
	 * Picking a category clears the color and search, allows the result to become the cached list
	 * and loads it, or shows the cached list with error code 1 when offline.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clearing start keeps a spinner rebuilt during this load from triggering a second
            // Refresh until SetTypeActionBar sets it again.
            start=false;
            mDrawerLayout.closeDrawer(mDrawerList);
            IsJsonSave=true;
            resetconstant();
            if (Utils.isOnline(context)) {
                isRefresh=false;
                LoadJsonFromURL(position,1,null,null);
            }else {
                CodError = 1;
                ShowError = true;
                selectItem(mSelectedCatalog,1,  mSelectedSearch, null,params, JSON);
            }
        }
	}
    /**
     * Builds params, title and analytics for the drawer entry at position with optional search and
     * color, then starts the request unless isRefresh is set; it returns null on every path.
     */
    public String LoadJsonFromURL(int position,int page,String search,String color){

        // position must index ids, which BuildCatMenu fills on every resume. Without a loaded
        // menu there is no entry to load.
        if (ids == null || MainMenu.Items.isEmpty()) return null;
        // Throws if position is outside ids, so callers must pass a drawer position from the
        // current menu.
        int id = Integer.parseInt(ids[position]);
        final MenuItems mMenu= MainMenu.GetbyId(id);
        CurentCat=mMenu.Id;
        // The hit map collects the screen type, title, color and search under short keys and is
        // sent once the switch below has run.
        Tracker tracker = GoogleAnalytics.getInstance(this).getTracker(getString(R.string.ga_trackingId));
        HashMap<String, String> hitParameters = new HashMap<String, String>();
        // Colors in this list are sent as "color_short"; any other color is sent as "color".
        ArrayList<String> Shortcolor = new ArrayList<String>();
        Shortcolor.add("4207335");
        Shortcolor.add("201981");
        Shortcolor.add("65536");
        Shortcolor.add("16520196");
        Shortcolor.add("16777216");
        Shortcolor.add("16776961");
        Shortcolor.add("16753921");
        Shortcolor.add("8388737");
        Shortcolor.add("35841");
        Shortcolor.add("1");
        Shortcolor.add("5117450");
        Shortcolor.add("16761036");
        Shortcolor.add("15722608");
        Shortcolor.add("13148873");
        Shortcolor.add("11776948");
        // params is reassigned from Constants.BuildParams on every call, before the page,
        // category, color and sort keys are added.
        if(safeContent) {
           params = Constants.BuildParams(context,Constants.LEVEL_L);
        }else{
           params = Constants.BuildParams(context,Constants.LEVEL_L);
        }
        // The shown position is recorded before the request so error and refresh paths reuse it.
        mSelectedCatalog=position;
        mTitle = mMenu.Name;
        hitParameters.put("&t", "CatView");
        hitParameters.put("&cd", ""+mTitle);
        Util.SendGa(context,"Catalog","Open",""+mTitle);
        Util.SendGaScreens(context,"Главное окно/"+mTitle);
        setTitle(mTitle);
        Debug.v(TAG,"Категория: "+mTitle);
        Debug.v(TAG,position+" position");
        Debug.v(TAG,"ID Категории: "+CurentCat);
        params.put("page", "1");
        // Only ids above 99 add a category key; ids such as 0, 2 or 3 are special views set up by
        // the switch below, so id 150 sends category=150 while id 3 sends none.
        if(CurentCat>99) {params.put("category", "" + CurentCat);}
        // Both color keys are removed first so at most one of them goes out with this request.
        params.remove("color");
        params.remove("color_short");
        if(color != null && !color.equals("") && !color.isEmpty()){
            if(Utils.in_array(Shortcolor, color)){
                params.put("color_short", ""+color);
                hitParameters.put("&sd", "color_short"+"/"+color);
                Util.SendGa(context,"Color","color_short",""+color);
            }else {
                hitParameters.put("&sd", "color"+"/"+color);
                Util.SendGa(context,"Color","color",""+color);
                params.put("color", "" + color);
            }
        }

        // A search sets issearch, which makes onFinish also store the response as JSONSEARCH.
        if(search != null && !search.equals("") && !search.isEmpty()){
            params.put("query", search);
            hitParameters.put("&dt", search);
            Util.SendGa(context,"Search",""+mTitle,search);
            issearch=true;
        }else {
            params.remove("query");
        }
        // Defaults for every category: newest first, the current sort, the excluded categories and
        // the plain filter; the switch then overrides them per category.
        params.put("order_by", "DESC");
        params.put("order", CurentSort);
        Set<String> cat=Constants.NoCats(context,true);
        params.put("not_category", cat);
        params.put("filter", "filter");//По умолчанию
        iScollection=false;
        // After a category change the response may overwrite the cached list again; a search's answer never does.
        if(Lastcat != CurentCat && (search == null || search.isEmpty())){ IsJsonSave = true;}
        // From category 0 with CurentSort "views", opening 2 changes CurentType from 0 to 1, so
        // SetTypeActionBar sets CurentSort to "today" and the request goes out with order=popular
        // and date_create=today.
        switch (CurentCat)
        {
            case 0:
                Debug.v(TAG+" switch","Новинки");
                SetTypeActionBar(0,true,0);
                // Coming from Popular, SetTypeActionBar has just reset its period to a sort order.
                params.put("order", CurentSort);

                break;
            case 2:
                Debug.v(TAG+" switch","Популярные");
                params.remove("order");
                params.put("order", "popular");
                SetTypeActionBar(1,true,1);
                // Read after SetTypeActionBar so it picks up the period that call may have just
                // set.
                params.put("date_create", CurentSort);
                break;
            case 3:
                Debug.v(TAG+" switch","Случайные");
                params.remove("order");
                params.put("order", "random");
                // Random order sends no order_by; type 2 puts the bar in standard mode with the
                // title shown.
                params.remove("order_by");
                SetTypeActionBar(2,true,0);
                break;
            case 4:
                Debug.v(TAG+" switch","Favorite");
                params.put("filter", "favorites");
                params.remove("order");
                params.put("order", "default");
                SetTypeActionBar(3,true,0);
                break;
            case 5:
                Debug.v(TAG+" switch","Ручное");
                params.remove("order");
                params.put("order", "default");
                Set<String> summerQuery = new HashSet<String>();
                summerQuery.add("Лето");
                summerQuery.add("Summer");
                // This category sends a fixed set of two query terms with query_boolean 0 instead
                // of the user's search.
                params.put("query", summerQuery);
                params.put("query_boolean", "0");
                SetTypeActionBar(4,true,0);
                break;
            case 6:
                Debug.v(TAG+" switch","Подборки");
                iScollection=true;
                SetTypeActionBar(5,true,0);
                // Depends on _menu already being set by onCreateOptionsMenu or
                // onPrepareOptionsMenu.
                _menu.findItem(R.id.item_color_piker).setVisible(false);
                break;
            default:
                Debug.v(TAG+" switch","" + mTitle);
                // Other categories pass their drawer position as ctype, so moving between them
                // sets start true and a later spinner selection can act on it.
                SetTypeActionBar(0,true,position);
                params.put("order", CurentSort);
                break;
        }
        tracker.send(hitParameters);
        // The request starts only when isRefresh is false; the flag and Lastcat are updated either
        // way.
        if(!isRefresh) {
            start=true;
            getDataFromAPI(position,search,color);

        }
        isRefresh=false;
        Lastcat=CurentCat;
        return null;

    }

    /**
     * Sends one GET with the shared params to the endpoint for the current category, showing a
     * progress view on the color menu item while it runs and handing the outcome to selectItem.
     */
    public void  getDataFromAPI(final int _position,final String _search,final String _color){
        String _URL;
        if(iScollection){
            _URL=URLc;
        }else {
            _URL=URL;
        }
        Utils.APIClient.get(_URL,params, new AsyncHttpResponseHandler(){
            // Response text for this request only; it stays "" on failure, in which case onFinish
            // changes nothing.
            private String myjson="";
            @Override
            public void onFinish()
            {
                // The progress view set in onStart is removed here, after the request has
                // succeeded or failed.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    colorMenuItem.collapseActionView();
                    colorMenuItem.setActionView(null);
                }
                if(myjson.length()>0) {
                    // Error code "0" means success; any other code shows the cached list with
                    // error 3 and the message from Util.GetError.
                    final String[]  error = Util.GetErrorCode(context,myjson);
                    Debug.e("error_code",error[0]);
                    if(error[0].equals("0")){
                        // Only while IsJsonSave is set does the response become both the cached
                        // list and the no-color fallback; an error body never does.
                        if(IsJsonSave){ JSON=myjson;JSONCOLORNO=myjson;}
                        if(issearch){JSONSEARCH=myjson;}
                        // The new list is shown at the requested position with the requested
                        // search and color.
                        selectItem(_position,  1,_search, _color, params, myjson);
                    }else{
                        ShowError = true;
                        CodError = 3;
                        MAIN_ERROR = Util.GetError(context,error[0],error[1]);
                        selectItem(mSelectedCatalog,1, mSelectedSearch, null, params, JSON);
                    }
                }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // Decodes the body with the handler's charset; a decoding exception is logged
                    // and myjson keeps its value.
                    myjson = responseBody == null ? null : new String(responseBody, getCharset());
                } catch (Exception e) {
                    Debug.e("Error post",e.getMessage());
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Only logged; onFinish then sees an empty myjson and leaves the screen as it is.
                Debug.e(TAG,"Ошибка onFailure");

            }
            @Override
            public void onStart()
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Replaces the color item with a progress bar until onFinish runs.
                colorMenuItem.setActionView(R.layout.action_progressbar);
                colorMenuItem.expandActionView();
                }
            }
        });
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps references to the menu and its items for the request callbacks, dialogs and search
		// handling.
		getMenuInflater().inflate(R.menu.main_menu,menu);
       _menu=menu;
        searchItem = OpenSearch(menu);
        refreshMenuItem = menu.findItem(R.id.item_menu_refresh);
        searchMenuItem=menu.findItem(R.id.item_search);
        colorMenuItem=menu.findItem(R.id.item_color_piker);
        // Expanding search saves the current list in JSONSEARCHNO and hides the color and search
        // items; collapsing clears the search and color state, shows the saved list again without
        // a request and restores the items.
        MenuItemCompat.setOnActionExpandListener(searchItem,new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // On collapse the color item stays hidden for collections and below HONEYCOMB.
                if (iScollection) {
                    colorMenuItem.setVisible(false);
                }else {
                    colorMenuItem.setVisible(true);
                }
                searchMenuItem.setVisible(true);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    colorMenuItem.setVisible(false);
                }
                Debug.v(TAG, "Clouse search");
                mSelectedSearch="";
                resetconstant();
                // Restores the list saved when search opened, so results of the closed search are
                // no longer shown.
                JSON = JSONSEARCHNO;
                selectItem(mSelectedCatalog,1, mSelectedSearch, mSelectedColorHEX,params, JSON);
                return true;  // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (iScollection) {
                    colorMenuItem.setVisible(false);
                }else {
                    colorMenuItem.setVisible(false);
                }
                searchMenuItem.setVisible(false);
                Debug.v(TAG, "Open search");
                JSONSEARCHNO=JSON;
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    colorMenuItem.setVisible(false);
                }
                return true;  // Return true to expand action view
            }
        });

        return super.onCreateOptionsMenu(menu);
	}

    /**
     * Sets this activity as the query listener of the search view and returns its item.
     */
    public MenuItem OpenSearch(Menu menu){
        final String searchHint = getString(R.string.action_search);
        searchItem = menu.findItem(R.id.item_search);
        searchView  = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(searchHint);
        searchView.setOnQueryTextListener(this);
        return searchItem;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning true consumes each text change, so nothing loads until the query is submitted.
        return true;
    }

    /**
     * resetconstant clears mSelectedColorHEX first, so the color passed below is "" and no color
     * key is sent; IsJsonSave stays false because the search text is not empty, so results do not
     * replace the cached list.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Debug.d("QUERY", "Search text is: " + query);
        resetconstant();
        mSelectedSearch =query;
        IsJsonSave=false;
        JSONSEARCHNO=JSON;
        if (Utils.isOnline(context)) {
            isRefresh=false;
            // Every search runs at drawer position 0, whatever category was shown before.
            mSelectedCatalog=0;
            LoadJsonFromURL(mSelectedCatalog,1, query,mSelectedColorHEX);
        }else {
            CodError = 1;
            ShowError = true;
            selectItem(mSelectedCatalog,1, mSelectedSearch, null, params, JSON);
        }
        // Hides the keyboard after either branch.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(),0);
        return true;
    }


	/**
	 * The menu item fields are reassigned on every pass, so callbacks use the current items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        _menu=menu;
        refreshMenuItem = menu.findItem(R.id.item_menu_refresh);
        colorMenuItem=menu.findItem(R.id.item_color_piker);
		// While the drawer is open, color, search and refresh are hidden; for collections the
		// color item stays hidden either way.
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        if(iScollection) {
            menu.findItem(R.id.item_color_piker).setVisible(false);
        }else {
            menu.findItem(R.id.item_color_piker).setVisible(!drawerOpen);
        }
		menu.findItem(R.id.item_search).setVisible(!drawerOpen);
		menu.findItem(R.id.item_menu_refresh).setVisible(!drawerOpen);
        // The two pause items are hidden but still carry the current checked state.
        MenuItem pauseOnScrollItem = menu.findItem(R.id.item_pause_on_scroll);
        pauseOnScrollItem.setVisible(false);
        pauseOnScrollItem.setChecked(pauseOnScroll);
        MenuItem SafeContentItem = menu.findItem(R.id.item_type_content);
        SafeContentItem.setVisible(false);
        // The safeContent item is hidden; it is enabled and mirrors the flag only for a paid
        // status or an "ads" account type, and is otherwise checked and disabled.
        if(MP.GetPayStatus(context) || MP.GetAccauntType(context).equals("ads")){
            SafeContentItem.setEnabled(true);
            SafeContentItem.setChecked(safeContent);
        }else{
            SafeContentItem.setChecked(true);
            SafeContentItem.setEnabled(false);
        }
        MenuItem pauseOnFlingItem = menu.findItem(R.id.item_pause_on_fling);
        pauseOnFlingItem.setVisible(false);
        pauseOnFlingItem.setChecked(pauseOnFling);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            menu.findItem(R.id.item_color_piker).setVisible(false);
        }
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Keeping mTitle in step lets the drawer-close callback put the category title back.
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
        Debug.e(TAG, "onPostCreate start!");
        // Runs after state restore so the drawer indicator matches whether the drawer is open.
        mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        Debug.e(TAG, "onConfigurationChanged start!");
		mDrawerToggle.onConfigurationChanged(newConfig);
        // A stored language code sets the default locale and the app resources to it; an empty
        // code puts the system configuration back.
        String lang=MP.get_LANGUAGE(context);
        if(!lang.isEmpty()){
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            context.getResources().updateConfiguration(config,context.getResources().getDisplayMetrics());
            Debug.i(TAG, "Default locale: " + locale);
        }else{
            context.getResources().updateConfiguration(Resources.getSystem().getConfiguration(),context.getResources().getDisplayMetrics());
        }
        // Only a real orientation change redraws; the sort spinner is rebuilt and the search
        // result is preferred when there is one, all without a request.
        if (newConfig.orientation != ORIENTATION) {
            ORIENTATION = newConfig.orientation;
            if(JSON!=null && params != null){
               // With no bar type yet, type 0 is used so the spinner can be rebuilt.
               if(CurentType==-1){
                    CurentType=0;
                }
                // ctype 999 forces a rebuild for the current type without changing CurentType.
                SetTypeActionBar(CurentType,true,999);

                if(JSONSEARCH.length()>0){
                    selectItem(mSelectedCatalog,1, mSelectedSearch,null, params, JSONSEARCH);
                }else{
                    selectItem(mSelectedCatalog,1, mSelectedSearch,null, params, JSON);
                }
            }
        }
	}
    /**
     * Clears color and search state; COLOR also becomes null, which is what the next color picker
     * receives.
     */
    public void resetconstant(){
        COLOR=null;
        JSONSEARCH="";
        mSelectedColorHEX="";
        mSelectedSearch="";
        mSelectedColor=0;
    }

    /**
     * type 0 shows the sort spinner, type 1 the period spinner, any other type the plain title;
     * ctype decides start, and 999 means rebuild without storing type. Below HONEYCOMB nothing
     * changes.
     */
    public void SetTypeActionBar(int type,boolean run,int ctype){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        // start is false only when ctype equals CurentType; for example,
        // SetTypeActionBar(1,true,1) with CurentType 0 sets start true and builds the period
        // spinner.
        if(CurentType==ctype && run ){
            start=false;
        }else{
            start=true;
        }
        if(CurentType != type || ctype==999){
            if(ctype!=999){
                CurentType=type;
            }
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            ArrayList<SpinnerNavItem> navSpinner = new ArrayList<SpinnerNavItem>();
            if(type==0){
                // Entering the sort spinner resets the sort to default; the period spinner below
                // starts at today.
                CurentSort="default";
                navSpinner.add(new SpinnerNavItem(getString(R.string.sdate), 0, 1));
                navSpinner.add(new SpinnerNavItem(getString(R.string.sview), 0, 1));
                navSpinner.add(new SpinnerNavItem(getString(R.string.sfavorite), 0, 1));
                navSpinner.add(new SpinnerNavItem(getString(R.string.spopular), 0, 1));
                TitleNavigationAdapter adapter = new TitleNavigationAdapter(getApplicationContext(),navSpinner);
                actionBar.setListNavigationCallbacks(adapter, this);
            }else if(type==1){
                CurentSort="today";
                navSpinner.add(new SpinnerNavItem(getString(R.string.stoday), 0, 1));
                navSpinner.add(new SpinnerNavItem(getString(R.string.sweek), 0, 1));
                navSpinner.add(new SpinnerNavItem(getString(R.string.smonth), 0, 1));
                navSpinner.add(new SpinnerNavItem(getString(R.string.syear), 0, 1));
                TitleNavigationAdapter adapter = new TitleNavigationAdapter(getApplicationContext(),navSpinner);
                actionBar.setListNavigationCallbacks(adapter, this);
            }
            else{
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }
        }
        }
    }

    /**
     * Acts only once per start and when firststart is 0; the position picks a period in the
     * popular category and a sort order otherwise, then reloads.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        Debug.v(TAG,itemId+" itemId");
        Debug.v(TAG,itemPosition+" itemPosition");
        if(start && firststart ==0) {
            start=false;
        // With CurentType 1, position 2 gives "month"; Refresh then reloads category 2, whose
        // SetTypeActionBar(1,true,1) keeps the spinner and sends date_create=month.
        switch (itemPosition) {
        case 0:
            if(CurentType==1){
                CurentSort="today";
            }else{
                CurentSort="default";
            }
            Refresh();
            return true;
        case 1:
            if(CurentType==1){
                CurentSort="week";
            }else{
                CurentSort="views";
            }
          Refresh();
            return true;
        case 2:
            if(CurentType==1){
                CurentSort="month";
            }else{
                CurentSort="favorites";
            }
           Refresh();
            return true;
        case 3:
          if(CurentType==1){
                CurentSort="year";
            }else{
                CurentSort="popular";
            }
            Refresh();
            return true;
        }
        }
        // Reached when the selection is ignored or the position is outside 0 to 3; it clears
        // firststart so the next selection can act.
        firststart =0;
        return false;
    }
    /**
     * Builds the listener passed to each color picker dialog and stores it in
     * colorSelectedListener as well.
     */
    public ColorPickerSwatch.OnColorSelectedListener getColorSelectedListener(){
        colorSelectedListener = new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color,String HexColorsToUrl) {
                // Picking the selected swatch again deselects it and goes back through onCancel.
                if (mSelectedColor == color) {
                    mSelectedColor = 0;
                    onCancel();
                } else {
                    mSelectedColor = color;
                    mSelectedColorHEX = HexColorsToUrl;
                    // Only the first color pick after a cacheable load copies JSON into
                    // JSONCOLORNO; clearing IsJsonSave keeps colored results out of the cache.
                    if(IsJsonSave){ JSONCOLORNO=JSON;IsJsonSave=false;}
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        refreshMenuItem.collapseActionView();
                        refreshMenuItem.setActionView(null);
                    }
                    isRefresh=false;
                    // Reloads the shown category with the current search and the new color.
                    LoadJsonFromURL(mSelectedCatalog,1, mSelectedSearch, mSelectedColorHEX);
                }
            }
            @Override
            public void onCancel() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    refreshMenuItem.collapseActionView();
                    refreshMenuItem.setActionView(null);
                }
                // Runs only when no color is left selected; it shows the no-color list from
                // JSONCOLORNO without sending a request.
                if(mSelectedColor==0 ){
                    mSelectedColorHEX="";
                    mSelectedSearch="";
                    params.remove("color");
                    params.remove("color_short");
                    selectItem(mSelectedCatalog,1,  mSelectedSearch, mSelectedColorHEX, params, JSONCOLORNO);
                    Debug.e(TAG,"Cancel Color");
                }

            }
        };
        return colorSelectedListener;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle handles the home button first.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
         case R.id.item_color_piker:
             // A stored account type of "free" together with a true pay status gets a dialog that
             // opens TypeAccauntActivity instead of the picker.
             if(MP.GetParamsConst(context, "SelectTypeAccaunt", "ads").equals("free") && MP.GetPayStatus(context)){
                 final String title=getString(R.string.color_denied_title);
                 final String text=getString(R.string.color_denied_text);
                 AlertDialog.Builder builder = new AlertDialog.Builder(this);
                 builder.setTitle(title);
                 builder.setMessage(text);
                builder.setPositiveButton(R.string.color_denied_button1, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                         startActivity(new Intent(context, TypeAccauntActivity.class));
                     }
                 });
                 builder.setNegativeButton(R.string.color_denied_button0, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                     }
                 });
                 final AlertDialog dialog = builder.create();
                 dialog.show();
             }else {
                 refreshMenuItem = item;
                 // Set before picking, so the first color chosen will copy the current list into
                 // JSONCOLORNO.
                 IsJsonSave = true;
                 int[] colors = null;
                 String[] hexColors = null;
                 Map<int[], String[]> colorChoices = CPUtils.ColorUtils.colorChoice(this,COLOR,COLORSHORT);
                 // Keeps the arrays of the last entry the map gives; an empty map leaves both
                 // null.
                 for (Map.Entry<int[], String[]> entry : colorChoices.entrySet()) {
                     colors = entry.getKey();
                     hexColors = entry.getValue();
                 }
                 // Opens a 4-column picker with the current color preselected, large on tablets
                 // and small otherwise.
                 final ColorPickerDialog colorPicker = ColorPickerDialog.newInstance(R.string.color_picker_default_title, colors, hexColors, mSelectedColor, 4, CPUtils.isTablet(this) ? ColorPickerDialog.SIZE_LARGE : ColorPickerDialog.SIZE_SMALL);
                 colorPicker.setOnColorSelectedListener(colorSelectedListener);
                 colorPicker.show(getFragmentManager(), "cal");
             }
             return true;
         case R.id.item_menu_refresh:
             // The tapped item becomes refreshMenuItem before the reload.
             refreshMenuItem = item;
             Refresh();
             return true;
		// Downloads and settings each open their own activity.
		case R.id.item_menu_downloads:
			startActivity(new Intent(this, DownloadsActivity.class));
			return true;
		case R.id.item_menu_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
        case R.id.item_type_content:
            // Toggles safe content, then stores the choice and reloads through
            // applySafeContent.
            safeContent = !safeContent;
            item.setChecked(safeContent);
            applySafeContent();
            return true;
		default:
            Debug.v(TAG,"onOptionsItemSelected DEFAULT");
			return super.onOptionsItemSelected(item);
		}
	}

}
