package com.jalvobex;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.RealName;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.jalvobex.helper.Constants;
import com.jalvobex.helper.Debug;
import com.jalvobex.helper.JSonEx;
import com.jalvobex.helper.Utils;
import com.jalvobex.system.MP;
import com.jalvobex.system.SDFiles;
import com.utils.ShareHelper;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all state for one previewed image. The nested tasks are inner classes, so they read and
 * write these fields directly instead of getting results passed back.
 */
public class PreviewScreenActivity extends ActionBarActivity {
    // Class Variable
    private static String TAG = PreviewScreenActivity.class.getSimpleName();
    /**
     * Request codes matched in onActivityResult. CROP_DONE is the code used when the built-in
     * CropImage screen is started for a result.
     */
    private static final int PHOTO_PICKED = 1;
    private static final int CROP_DONE = 2;
    /**
     * Mode for opening the full image. Set-wallpaper mode 1 and save mode 2 are written as
     * literals in onWallpaperClick, onSaveClick, ShowDialogSize and getUrlfromDownloads, so any
     * new mode must not reuse 1, 2 or 3.
     */
    public static final int MODE_SHOW_IMAGE = 3;
    /**
     * SetFavorite treats any value other than FAVORITE_SET as delete, and SetRating treats any
     * value other than RATING_UP as a down vote.
     */
    private static final int FAVORITE_DEL = 0;
    private static final int FAVORITE_SET = 1;
    /**
     * Dialog id passed to showDialog and removeDialog and matched in onCreateDialog. Value 0
     * builds the horizontal download progress dialog.
     */
    public static final int progress_bar_type = 0;
    private static final int RATING_DOWN = 0;
    private static final int RATING_UP = 1;
    /**
     * Endpoints under Constants.SITE_URL. images.get serves both the preview request and the
     * download-URL request, which differ only in their parameters.
     */
    private String URLGETIMAGE = Constants.SITE_URL + "/images.get";
    private String URLRATING = Constants.SITE_URL + "/user.rating";
    private String URLSTAT = Constants.SITE_URL + "/statistics.image";
    private String URLFAVORITES = Constants.SITE_URL + "/user.favorites";
    /**
     * Static, so it outlives this activity instance. DownloadsPreview sets it from the reply's
     * response.row, and SetData and onShowImageClick read width, height and the detail fields from
     * it.
     */
    private static JSonEx imageInfo;
    /**
     * Set only by getUrlfromDownloads' onSuccess and reset to null before each such request. Its
     * download_url attribute becomes wallpaper_url.
     */
    private static JSonEx wallpaperInfo;
    private RelativeLayout author_layout;
    private RelativeLayout abuse_layout;
    private Button bt_negative;
    private Button bt_abuse;
    private Button bt_positive;
    private String url_pf;
    private Context context;
    private PreviewScreenActivity activity;
    private TextView score;
    private TextView title;
    private TextView viewcount;
    private TextView favoritecount;
    private LinearLayout license;
    private ProgressBar async_progress;
    private ImageLoaderConfiguration config;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    private ProgressDialog pDialog;
    private ViewGroup tags;
    private TextView lc_text;
    private ImageView lc_copyright;
    private TextView cataloglist;
    private ImageButton bt_favorite;
    private ImageView favorite_sign;
    /**
     * Image id from the intent object. It is sent with every request, forms the cached JSON file
     * names, and, converted with Utils.strtoint, serves as the notification id for saves.
     */
    private String idimage;
    private TextView imagesizerezol;
    private DisplayImageOptions options;
    private String post_object;
    /**
     * Holds the parsed intent extra at first. DownloadsPreview's onFinish then replaces it with
     * the whole images.get reply, and that reply is what GetSelectSize reads the sizes from.
     */
    private JSONObject object;
    private JSONObject wallpaperResponse;
    /**
     * Wraps the intent's object and is not rebuilt when object is replaced, so its width, height,
     * id and thumbnails stay the values passed in.
     */
    private JSonEx previewObject;
    private String wallpaper_url = null;
    /**
     * WxH text sent as the resolution parameter by getUrlfromDownloads. The size dialog sets it,
     * and show mode sets it from explicit dimensions.
     */
    private String resolution;
    private String filename;
    private String ShareUrl;
    /**
     * Null until SetData runs. onFavorite reads it only after isLoaded is true, and SetData sets
     * it before isLoaded, so the read is ordered.
     */
    private Boolean favorited;
    private String favorites;
    private MenuItem shareItem;
    private String[] tagNames;
    /**
     * isLoaded turns true at the end of a successful SetData. isOnShow stops a second full-image
     * download from starting while one is in progress.
     */
    private boolean isLoaded = false;
    private boolean isOnShow = false;
    /**
     * Latest download started by onWallpaper or show mode. The Cancel button of the progress
     * dialog cancels whatever task this holds.
     */
    private AsyncTask<String, String, String> downloadTask;
    private AlertDialog SelectSizeDialog;
    private long start;
    private ImageView image;
    /**
     * Folder for saved files, ending in a slash because file names are appended directly.
     */
    private String TODIR;
    private int width_img, height_img;
    private int screenHeight, screenWidth;
    /**
     * File URI of the last downloaded or moved image. RunActionCrop and the save-complete
     * notification open it.
     */
    private Uri mPickedItem;
    private int preview_width, preview_height;
    private int width_fullpreview, height_fullpreview;
    private boolean useDefaultWallpaperManager;
    private boolean SaveWalSets;
    private boolean savetogall;
    /**
     * Orientation captured once in onCreate. Both image requests send it, and it is part of the
     * cached preview file name, so portrait and landscape replies are cached apart.
     */
    private int orientationScrean;
    private AdView adView;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set, so this runs ahead of
        // setContentView below.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        // context must be set before the onConfigurationChanged call two lines down, which reads
        // the language setting and updates resources through it.
        context = getApplicationContext();
        isLoaded = false;
        orientationScrean = this.getResources().getConfiguration().orientation;
        // Applies the stored language before a layout is inflated, so the chosen layout's strings
        // use it.
        this.onConfigurationChanged(this.getResources().getConfiguration());
        String date = MP.GetPromoExpireDate(context);
        // The ad layout is used only when PRELOADS_ADS is on, the stored account type is "ads",
        // and Util.getDateDiffStringValid returns false for the stored promo expiry date.
        // Otherwise the plain layout without the ad view is used and adView stays null.
        if (Constants.PRELOADS_ADS && MP.GetAccauntType(context).equals("ads") && !Util.getDateDiffStringValid(date)) {
            setContentView(R.layout.activity_preview_ads);
            ShowAds(context);
        } else {
            setContentView(R.layout.activity_preview);
        }
        // Start time for the load-time value reported when the preview finishes displaying.
        start = System.currentTimeMillis();
        Util.SendGaScreens(context, "Просмотр изображения");
        activity = this;
        preparedata();
        // preparedata, just above, already set TODIR from settings. On API 19 and higher it is
        // replaced here by the public Pictures/JalvoBex/ folder, so the save-directory setting only
        // applies below API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File path =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/"
                            + "JalvoBex" + "/");
            {
                Debug.v(TAG, path.getAbsolutePath());
                TODIR = path.getAbsolutePath() + "/";
            }
        }
        // Display options for the preview. Placeholders cover loading, an empty URI and failure,
        // and RGB_565 with power-of-two sampling keeps the bitmap small.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.preloader_img)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        setProgressBarIndeterminateVisibility(true);
        image = (ImageView) findViewById(R.id.imagepreview);
        // If the extra is malformed, object keeps its prior value, which is null on a
        // new instance.
        try {
            post_object = getIntent().getStringExtra("object");
            object = new JSONObject(post_object);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // Width, height and id come from the intent's object, not from the server. They size the
        // preview and identify the image in every later request.
        previewObject = new JSonEx(object);
        try {
            width_img = Utils.strtoint(previewObject.attr("width"));
            height_img = Utils.strtoint(previewObject.attr("height"));
            idimage = previewObject.attr("id");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // These stored values are overwritten right away by the live display metrics, which are
        // then saved under the same keys for other screens.
        int displayWidth = MP.GetParamsConst(context, "SCREEN_WIDTH", 0);
        int displayHeight = MP.GetParamsConst(context, "SCREEN_HEIGHT", 0);
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            displayWidth = metrics.widthPixels;
            displayHeight = metrics.heightPixels;
            MP.SetParamsConst(context, "SCREEN_WIDTH", displayWidth);
            MP.SetParamsConst(context, "SCREEN_HEIGHT", displayHeight);
        }
        // screenWidth and screenHeight are read back from the values stored just above.
        screenHeight = MP.GetParamsConst(context, "SCREEN_HEIGHT", 0);
        screenWidth = MP.GetParamsConst(context, "SCREEN_WIDTH", 0);
        Debug.e(TAG, "screenWidth: " + screenWidth);
        Debug.e(TAG, "screenHeight: " + screenHeight);
        // Integer division. An image at least as wide as the screen gives a factor of 1 or more,
        // and a narrower one gives 0 and ends in ShowError below. For a 3840x2160 image on a
        // 1080-wide screen, widthFactor is 3, so the preview is 1080 wide and 2160 / 3 = 720 high.
        // The height is divided as an int before Math.round sees it.
        int widthFactor = width_img / screenWidth;
        int heightFactor = height_img / screenHeight;
        if (widthFactor > 0) {
            preview_height = Math.round(height_img / widthFactor);
            preview_width = screenWidth;
            if (heightFactor == 0) {
                int width_img = this.width_img;
            } else {
                Math.round(width_img / heightFactor);
            }
            Debug.i(TAG, "Resolution img: W:" + preview_width + ", H:" + preview_height);
            // The disk cache lives in JalvoBex/.Preview/, the same folder DownloadFullPreview
            // saves full images into.
            File cacheDir = StorageUtils.getOwnCacheDirectory(context, "JalvoBex/.Preview/");
            config = new ImageLoaderConfiguration.Builder(context)
                    .memoryCacheExtraOptions(preview_width, preview_height)
                    .threadPoolSize(5)
                    .threadPriority(Thread.NORM_PRIORITY)
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    .diskCacheSize(26 * 1024 * 1024)
                    .diskCacheFileNameGenerator(new RealName())
                    .diskCache(new UnlimitedDiskCache(cacheDir, null, new RealName()))
                    .imageDownloader(new BaseImageDownloader(context, 10 * 1000, 30 * 1000))
                    .writeDebugLogs()
                    .build();
            // If the shared ImageLoader is already set up, it is cleared, destroyed and set up
            // again, so this screen's memoryCacheExtraOptions, which depend on the preview size,
            // take effect.
            if (!ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().init(config);
            } else {
                if (ImageLoader.getInstance().isInited()) {
                    ImageLoader.getInstance().clearMemoryCache();
                    ImageLoader.getInstance().destroy();
                    ImageLoader.getInstance().init(config);
                }
                else {
                    ImageLoader.getInstance().init(config);
                }
            }
            // The view is sized to the computed preview before loading. DownloadsPreview may
            // resize it to the server's download_size_w and download_size_h.
            image.getLayoutParams().width = preview_width;
            image.getLayoutParams().height = preview_height;
            // Offline shows the error without retry text, so tapping it does nothing.
            if (Utils.isOnline(context)) {
                DownloadsPreview(preview_width, preview_height);
            } else {
                ShowError(null);
            }
        }
        else {
            ShowError(null);
        }
    }

    /**
     * Shows the error view and disables the save, wallpaper and favorite buttons. With null, the
     * view keeps its layout text and gets no listener. With text, it also becomes a retry: tapping
     * hides it and calls DownloadsPreview again with the stored preview size.
     */
    public void ShowError(String text) {
        final TextView Text = (TextView) findViewById(R.id.error);
        if (text != null) {
            Text.setText(text);
            Text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Text.setVisibility(View.GONE);
                    DownloadsPreview(preview_width, preview_height);
                }
            });
        }
        Text.setVisibility(View.VISIBLE);
        ImageButton savebt = (ImageButton) findViewById(R.id.save);
        savebt.setEnabled(false);
        Button wallpaperbt = (Button) findViewById(R.id.wallpaper);
        wallpaperbt.setEnabled(false);
        ImageButton favoritebt = (ImageButton) findViewById(R.id.favorite);
        favoritebt.setEnabled(false);
    }

    /**
     * Only called when the ad layout was inflated, because only that layout is expected to contain
     * adView.
     */
    public void ShowAds(Context context) {
        //Инициализация рекламы
        adView = (AdView) findViewById(R.id.adView);
        // Создание запроса
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        // Marks the ad request as not directed at children before it is built.
        requestBuilder.tagForChildDirectedTreatment(false);
        AdRequest request = requestBuilder.build();
        adView.loadAd(request);
    }

    /**
     * Reads the save and wallpaper preferences and looks up the views. It must run after
     * setContentView, because findViewById needs the inflated layout, and before SetData or the
     * tasks use the view fields.
     */
    public void preparedata() {
        TODIR = MP.get_SAVE_DIRECTORY(context);
        useDefaultWallpaperManager = MP.get_USE_DEFAULT_WALLPAPER_MANAGER(context);
        SaveWalSets = MP.get_SAVE_WALPAPERS_SET(context);
        savetogall = MP.get_SAVE_WALPAPER_GALLERY(context);
        cataloglist = (TextView) findViewById(R.id.cataloglist);
        imagesizerezol = (TextView) findViewById(R.id.imagesizerezol);
        abuse_layout = (RelativeLayout) findViewById(R.id.abuse_layout);
        bt_negative = (Button) findViewById(R.id.bt_negative);
        bt_positive = (Button) findViewById(R.id.bt_positive);
        bt_favorite = (ImageButton) findViewById(R.id.favorite);
        bt_abuse = (Button) findViewById(R.id.bt_abuse);
        score = (TextView) findViewById(R.id.score);
        title = (TextView) findViewById(R.id.title);
        favoritecount = (TextView) findViewById(R.id.favoritecount);
        viewcount = (TextView) findViewById(R.id.viewcount);
        async_progress = (ProgressBar) findViewById(R.id.async_progress);
        tags = (ViewGroup) findViewById(R.id.tags);
        license = (LinearLayout) findViewById(R.id.license);
        author_layout = (RelativeLayout) findViewById(R.id.author);
        lc_copyright = (ImageView) findViewById(R.id.lc_copyright);
        lc_text = (TextView) findViewById(R.id.lc_text);
        favorite_sign = (ImageView) findViewById(R.id.favorite_sign);
    }

    /**
     * Called from the preview's onLoadingComplete with the loaded image URI. It fills the detail
     * views from imageInfo, which must already hold the reply's row. An empty URI or a
     * JSONException from any attr read shows a retryable error and leaves isLoaded false.
     */
    public void SetData(String imageUri) {
        // Не пущать если не пришел imageUri
        if (!imageUri.isEmpty()) {
            try {
                // Kept as the link passed to ShareHelper and logged with the rating events.
                ShareUrl = imageUri;
                bt_favorite.setClickable(true);
                String jScore = imageInfo.attr("downloads_score");
                String jTitle = imageInfo.attr("title");
                String jViewcount = imageInfo.attr("views");
                String jLc_text = imageInfo.attr("sources");
                String jtags = imageInfo.attr("tags");
                url_pf = imageInfo.attr("url_pf");
                String x = imageInfo.attr("width");
                String y = imageInfo.attr("height");
                String rezolution = getString(R.string.resolution) + ": " + x + "x" + y + "";
                String listidcat = imageInfo.attr("catalog");
                // A view count of "0" is shown as 1.
                if (jViewcount.equals("0")) {
                    jViewcount = "1";
                }
                String ratingUp = imageInfo.attr("rating_u");
                String ratingDown = imageInfo.attr("rating_d");
                String rated = imageInfo.attr("israted");
                // Boolean.valueOf gives true only for the text "true", in any letter case, so any
                // other value counts as not favorited.
                favorited = Boolean.valueOf(imageInfo.attr("favorited"));
                favorites = imageInfo.attr("favorites");
                favoritecount.setText(favorites);
                if (favorited) {
                    bt_favorite.setImageResource(R.drawable.ic_bottom_favorite_ok);
                    favorite_sign.setVisibility(View.VISIBLE);
                }
                else {
                    bt_favorite.setImageResource(R.drawable.ic_bottom_favorite_no);
                    favorite_sign.setVisibility(View.GONE);
                }
                abuse_layout.setVisibility(View.VISIBLE);
                bt_abuse.setVisibility(View.VISIBLE);
                // An israted of "u" or "d" shows only the matching button, disabled, so a vote
                // cannot be cast twice. Any other value shows both buttons in their laid-out
                // state.
                if (rated.equals("u")) {
                    bt_positive.setVisibility(View.VISIBLE);
                    bt_positive.setEnabled(false);
                } else if (rated.equals("d")) {
                    bt_negative.setVisibility(View.VISIBLE);
                    bt_negative.setEnabled(false);
                } else {
                    bt_positive.setVisibility(View.VISIBLE);
                    bt_negative.setVisibility(View.VISIBLE);
                }
                bt_positive.setText(ratingUp);
                bt_negative.setText(ratingDown);
                score.setVisibility(View.VISIBLE);
                favoritecount.setVisibility(View.VISIBLE);
                author_layout.setVisibility(View.VISIBLE);
                lc_copyright.setVisibility(View.VISIBLE);
                viewcount.setVisibility(View.VISIBLE);
                license.setVisibility(View.VISIBLE);
                imagesizerezol.setVisibility(View.VISIBLE);
                ImageView img = (ImageView) findViewById(R.id.footerfont);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_pf));
                        Util.SendGa(context, "ShowImage", "FooterClick", url_pf);
                        startActivity(intent);
                    }
                });
                score.setText(jScore);
                imagesizerezol.setText(rezolution);
                viewcount.setText(jViewcount);
                lc_text.setText(jLc_text);
                // The literal text "null" is treated as no title, so neither the title view nor
                // the bar title is set.
                if ((jTitle != null) && (!jTitle.equals("null"))) {
                    title.setVisibility(View.VISIBLE);
                    title.setText(jTitle);
                    setTitle(jTitle);
                }
                if ((jtags != null) && (jtags.length() > 0)) {
                    tags.setVisibility(View.VISIBLE);
                    // showView makes the tags container visible, and the null check guards the
                    // cast result before tags are added.
                    final TagsLayout tagsLayout = (TagsLayout) showView(R.id.tags, true);
                    if (tagsLayout != null) {
                        SetTags(tagsLayout, jtags);
                    }
                }
                try {
                    // For catalog "3,7", each id is parsed, its name is looked up with
                    // MainMenu.GetbyIdAlli and the names are joined by ", ". The substring then
                    // drops the final separator, giving "Catalog A, B". A bad number or a failed
                    // lookup is caught below, leaves cataloglist hidden and does not stop isLoaded
                    // being set.
                    if (listidcat.length() > 0) {
                        String str_listcat = getString(R.string.catalog) + " ";
                        String[] catalogIds = listidcat.trim().split(",");
                        for (int i = 0; i < catalogIds.length; i++) {
                            int id = Integer.parseInt(catalogIds[i]);
                            String name = MainMenu.GetbyIdAlli(id).Name;
                            str_listcat += name + ", ";
                        }
                        cataloglist.setVisibility(View.VISIBLE);
                        cataloglist.setText(str_listcat.substring(0, str_listcat.length() - 2));
                    }
                } catch (Exception e) {
                    Debug.e(TAG, "Попытка открыть запрещенную картинку");
                }
                isLoaded = true;
            }
            catch (JSONException e) {
                final String errorText = getString(R.string.ErrorLoadsDataPreview);
                ShowError(errorText);
                Debug.e(TAG, "No SetData(" + errorText + ")");
                e.printStackTrace();
            }
            // Runs after either outcome of the try, so the spinner is hidden even when an error is
            // shown.
            async_progress.setVisibility(View.GONE);
        }
        else {
            final String errorText = getString(R.string.ErrorLoadsDataPreview);
            ShowError(errorText);
            Debug.e(TAG, "No SetData(" + errorText + ")");
        }
    }

    /*
    Function for click for label tags
    */
    private View.OnClickListener click(final String s) {
        // Each tag button gets its own listener bound to its tag text. A tap logs the tag with
        // url_pf and opens ShowTag with the tag as the "tag" extra.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.SendGa(context, "Tag", s, url_pf);
                Intent i = new Intent(activity, ShowTag.class);
                i.putExtra("tag", s);
                activity.startActivity(i);
            }
        };
    }

    private void SetTags(TagsLayout tagsLayout, String jtags) {
        tagNames = jtags.trim().split("@@");
        Arrays.sort(tagNames);
        for (String s : tagNames) {
            if (s.length() >= 3) {
                Button button = (Button) activity.getLayoutInflater().inflate(R.layout.inc_tag, tagsLayout, false);
                button.setText(s);
                button.setOnClickListener(click(s));
                tagsLayout.addView(button);
            }
        }
    }

    /**
     * Makes the view with this id visible and returns it for the caller to cast.
     */
    private View showView(int viewId, boolean message) {
        final View view = findViewById(viewId);
        view.setVisibility(View.VISIBLE);
        return view;
    }

    /**
     * Tap handlers for the two rating buttons. SetRating disables both before sending, so a vote
     * cannot be sent twice while one is in flight.
     */
    public void onRatingUp(View v) {
        Debug.v(TAG, "onRatingUp");
        Util.SendGa(context, "Rating", "Like", ShareUrl);
        new SetRating(idimage, RATING_UP).execute();
    }

    public void onRatingDown(View v) {
        Debug.v(TAG, "onRatingDown");
        Util.SendGa(context, "Rating", "Dislike", ShareUrl);
        new SetRating(idimage, RATING_DOWN).execute();
    }

    /**
     * Ignored until SetData has finished. The current favorited state decides whether a delete or
     * an insert is sent, and SetFavorite flips the state when the reply arrives.
     */
    public void onFavorite(View v) {
        if (isLoaded) {
            Debug.v(TAG, "onFavorite: " + favorited);
            if (favorited) {
                Util.SendGa(context, "Favorite", "Del", url_pf);
                new SetFavorite(idimage, FAVORITE_DEL).execute();
            } else {
                Util.SendGa(context, "Favorite", "Add", url_pf);
                new SetFavorite(idimage, FAVORITE_SET).execute();
            }
        }
    }

    /*
    касается только кнопки для установки обоев CropAndSetWallpaperIntent
    */
    public void onWallpaperClick(View v) {
        // Ignored until SetData has finished, because the size list and the later request need the
        // loaded reply.
        if (!isLoaded) {
            return;
        }
        String[] sizes = GetSelectSize();
        ShowDialogSize(sizes, 1);
    }

    /**
     * isOnShow blocks a second download until onShow or a cancel clears it. Images over 2800 px on either side
     * are opened at the first alternative size from GetSelectSize instead, when there is one. For example, 5000x3000
     * with sizes ["5000x3000", "2560x1536"] opens at 2560x1536.
     */
    public void onShowImageClick(View v) {
        if ((!isOnShow) && (isLoaded)) {
            // Cleared by onShow, by DownloadFullPreview when it is cancelled or ends without a
            // file, and by getUrlfromDownloads when its reply gave no row.
            isOnShow = true;
            Util.SendGa(context, "ShowImage", "Full", url_pf);
            try {
                String x = imageInfo.attr("width");
                String y = imageInfo.attr("height");
                if ((Utils.strtoint(x) > 2800) || (Utils.strtoint(y) > 2800)) {
                    String[] sizes = GetSelectSize();
                    if (sizes.length > 1) {
                        String[] sizeParts = sizes[1].trim().split("x");
                        x = sizeParts[0];
                        y = sizeParts[1];
                    }
                }
                width_fullpreview = Utils.strtoint(x);
                height_fullpreview = Utils.strtoint(y);
                Debug.d(TAG, "Resolution Full: W:" + width_fullpreview + ", H:" + height_fullpreview);
                getUrlfromDownloads(width_fullpreview, height_fullpreview, MODE_SHOW_IMAGE);
                return;
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the full-image screen with the cached file path and the dimensions that
     * onShowImageClick requested.
     */
    public void onShow(String imageFilePath) {
        isOnShow = false;
        Intent i = new Intent(this, ShowFullImages.class);
        i.putExtra("imageFilePath", imageFilePath);
        i.putExtra("width", width_fullpreview);
        i.putExtra("height", height_fullpreview);
        startActivity(i);
    }

    // выполнить скачивание
    public void onWallpaper() {
        // wallpaper_url comes from the getUrlfromDownloads reply. The task is stored so the
        // progress dialog's Cancel button can stop it.
        if (wallpaper_url != null) {
            Util.SendGa(context, "SetWallpaper", "Click", wallpaper_url);
            downloadTask = new DownloadFileFromURL().execute(wallpaper_url);
        }
    }

    /*
    Получить список доступных размеров в JSON
    */
    public String[] GetSelectSize() {
        // Builds the list the size dialog offers from response.row.sizes.with_proportions in the
        // reply stored in object. The image's own size, from previewObject, always comes first,
        // followed by the other sizes in server order. For 1920x1080 with sizes 1920x1080,
        // 1280x720 and 800x450, the result is 1920x1080, 1280x720, 800x450. Any JSONException
        // makes it return null.
        String[] resolutionsize = null;
        try {
            JSONArray sz = object.getJSONObject("response")
                    .getJSONObject("row")
                    .getJSONObject("sizes")
                    .getJSONArray("with_proportions");
            Debug.d(TAG, sz.toString());
            // Slot 0 of tmp is never filled, and x starts at 1, so x ends as the count of other
            // sizes plus one, the length the result needs.
            String[] tmp = new String[sz.length() + 1];
            String width = previewObject.attr("width");
            String height = previewObject.attr("height");
            int i = 0, x = 1, y = 1;
            while (i != sz.length()) {
                JSONObject sizeItem = sz.getJSONObject(i);
                String rez = sizeItem.getString("width") +
                        "x" +
                        sizeItem.getString("height");
                if (!rez.equals(width + "x" + height)) {
                    tmp[x] = rez;
                    x++;
                }
                i++;
            }
            resolutionsize = new String[x];
            resolutionsize[0] = width + "x" + height;
            // Copies the non-null entries of tmp into positions 1 onward, keeping their order.
            for (i = 0; i < tmp.length; i++) {
                if (tmp[i] != null) {
                    resolutionsize[y] = tmp[i];
                    y++;
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return resolutionsize;
    }

    /**
     * Shows a single-choice list of sizes. mode is the action (1 set wallpaper, 2 save, 3 show)
     * and is passed through to getUrlfromDownloads. The chosen size goes into the resolution
     * field, and width and height of 0 make sure that field is sent unchanged.
     */
    public void ShowDialogSize(final String[] sizes, final int mode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.selectsize));
        // Both the Close button and an item tap dismiss through SelectSizeDialog, which is
        // assigned before show so the listeners always find it.
        builder.setPositiveButton(getText(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SelectSizeDialog.dismiss();
            }
        });
        // -1 leaves no item preselected, so a tap on any size, including the first, fires this
        // listener.
        builder.setSingleChoiceItems(sizes, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                resolution = sizes[item];
                if (mode == 1) {
                    Util.SendGa(context, "SetWallpaper", "Resolution", resolution);
                }
                else if (mode == 2) {
                    Util.SendGa(context, "SaveWallpaper", "Resolution", resolution);
                }
                else if (mode == MODE_SHOW_IMAGE) {
                    Util.SendGa(context, "ShowImage", "Resolution", resolution);
                }
                getUrlfromDownloads(0, 0, mode);
                SelectSizeDialog.dismiss();
            }
        });
        SelectSizeDialog = builder.create();
        SelectSizeDialog.show();
    }

    //Нажатие на сохранить
    public void onSaveClick(View v) {
        // Ignored until SetData has finished. Mode 2 leads, through getUrlfromDownloads, to
        // onSave.
        if (isLoaded) {
            Debug.v(TAG, "onSave");
            String[] sizes = GetSelectSize();
            ShowDialogSize(sizes, 2);
        }
    }

    //Нажатие на пожаловаться
    public void onAbuseClick(View v) {
        Debug.v(TAG, "onAbuseClick");
        // Opens the abuse feedback page in a browser for this image id, with the stored LANG
        // value, default ru, as the language parameter.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://wallpapers.example/feedback/abuse/image/" +
                        idimage +
                        "?set_language=" +
                        MP.GetParamsConst(context, "LANG", "ru")));
        startActivity(browserIntent);
    }

    // выполнить скачивание
    public void onSave() {
        // Runs from getUrlfromDownloads in save mode. It builds the progress notification and then
        // starts DownloadWallpaper only if the device is online. If wallpaper_url is missing or
        // the thumbnail attr fails, a retryable error is shown instead.
        Debug.v(TAG, wallpaper_url);
        if (wallpaper_url != null) {
            Util.SendGa(context, "DownloadsWallpaper", url_pf, wallpaper_url);
            final String downloads_picture = getString(R.string.downloads_picture);
            final String downloads_progress = getString(R.string.downloads_progress);
            try {
                // The large icon is the thumbnail file in JalvoBex/.Cache/ named by
                // HashCodeFileNameGenerator from the thumbnails URL. If that file cannot be
                // decoded, the img_not_found resource is used.
                String thumbnails = new HashCodeFileNameGenerator().generate(previewObject.attr("thumbnails"));
                Bitmap bMap = BitmapFactory.decodeFile((StorageUtils.getOwnCacheDirectory(context,
                        "JalvoBex/.Cache/") + "/") + thumbnails);
                if (bMap == null) {
                    bMap = BitmapFactory.decodeResource(getResources(), R.drawable.img_not_found);
                }
                Resources res = context.getResources();
                // Scaled to the platform's large-icon size without filtering before being attached
                // to the notification.
                int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
                int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
                bMap = Bitmap.createScaledBitmap(bMap, width, height, false);

                //Настраиваем значок
                mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mBuilder = new NotificationCompat.Builder(this);
                mBuilder.setContentTitle(downloads_picture)
                        .setContentText(downloads_progress)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.notifi_download)
                        .setLargeIcon(bMap);
                // The online check runs on a separate thread; its offline branch changes the views on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (Utils.isOnline(context)) {
                            new DownloadWallpaper().execute(wallpaper_url);
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                        TextView Text = (TextView) findViewById(R.id.error);
                        Text.setVisibility(View.VISIBLE);
                        ImageButton savebt = (ImageButton) findViewById(R.id.save);
                        savebt.setEnabled(false);
                        Button wallpaperbt = (Button) findViewById(R.id.wallpaper);
                        wallpaperbt.setEnabled(false);
                        ImageButton favoritebt = (ImageButton) findViewById(R.id.favorite);
                        favoritebt.setEnabled(false);
                            }
                        });
                    }
                }).start();
            }
            catch (JSONException e) {
                ShowError(getString(R.string.error_retrys_toopen));
            }
        }
        else {
            ShowError(getString(R.string.error_retrys_toopen));
        }
    }

    /*
    Генератор диаллогов для скачивания
    */
    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog caches one dialog per id. Each download task therefore calls removeDialog
        // when it finishes or is cancelled, so the next download gets a new dialog starting at 0.
        Dialog dialog;
        final String downloads_wait = getString(R.string.downloads_wait);
        final String downloads_title = getString(R.string.downloads_title);
        final String cancel = getString(R.string.cancel);
        switch (id) {
            case progress_bar_type: // we set this to 0
                pDialog = new ProgressDialog(this);
                pDialog.setTitle(downloads_title);
                pDialog.setMessage(downloads_wait);
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Not cancelable, so the back key does not close the dialog. The only ways out are
                // the Cancel button or the task finishing.
                pDialog.setCancelable(false);
                // Cancel asks downloadTask to stop without interrupting it. The running task
                // notices at its next isCancelled check, once per chunk, and its onCancelled
                // deletes the partial file.
                pDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadTask.cancel(false);
                    }
                });
                pDialog.show();
                dialog = pDialog;
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    /*
    Запуск обрезки или CropImage или Стандартный диалог андроида
    для фиксированного размера
    */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void RunActionCrop() {
        Debug.v(TAG, "RunActionCrop");
        // On API 19 and higher, the platform's crop-and-set screen is tried first, and this
        // activity finishes once it starts. If the intent cannot be built or started, the
        // exception is dropped and the branches below run as on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WallpaperManager wpm = WallpaperManager.getInstance(getApplicationContext());
            try {
                Intent cropAndSetWallpaperIntent = wpm.getCropAndSetWallpaperIntent(mPickedItem);
                startActivity(cropAndSetWallpaperIntent);
                finish();
                return;
            }
            catch (ActivityNotFoundException | IllegalArgumentException e) {
            }
        }
        // The setting chooses between the system ATTACH_DATA chooser and the built-in CropImage.
        // Only CropImage is started for a result, with CROP_DONE.
        if (useDefaultWallpaperManager) { // используем стандартный гугловый диалог
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setData(mPickedItem);  // добавляем путь к файлу
            intent.setDataAndType(mPickedItem, "image/*");
            intent.putExtra("mimeType", "image/*");
            FormatIntent(intent);
            startActivity(intent);
        }
        else { // используем встроеную
            Intent intent = new Intent();
            intent.setClass(this, CropImage.class);
            intent.setData(mPickedItem);
            FormatIntent(intent);
            startActivityForResult(intent, CROP_DONE);
        }
    }

    /*
    Форматируем Intent для корректной работы
    WallpaperDesiredMinimum
    */
    protected void FormatIntent(Intent intent) {
        Debug.v(TAG, "FormatIntent");
        // The crop size and aspect ratio both come from the desired minimum wallpaper size.
        // img_width and img_height carry the screen size saved in onCreate.
        int width = getWallpaperDesiredMinimumWidth();
        int height = getWallpaperDesiredMinimumHeight();
        Debug.v(TAG, "WallpaperDesiredMinimum [W:" + width + " H:" + height + "]");
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("img_width",screenWidth);
        intent.putExtra("img_height",screenHeight);
        intent.putExtra("scale", true);
        intent.putExtra("noFaceDetection",true);
        intent.putExtra("setWallpaper", true);
    }

    /*
    Колбек для возврата из CropImage
    */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the crop result code on as this activity's own result and ignores other request
        // codes.
        if ((requestCode == PHOTO_PICKED) || (requestCode == CROP_DONE)) {
            Debug.v(TAG, "onActivityResult");
            this.setResult(resultCode);
        }
    }

    /*
    Реакция на нажатие на одну из кнопок поделиться
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnvalue;
        // Home closes the screen. Share works only after SetData has filled url_pf, ShareUrl and
        // tagNames, and otherwise it is consumed silently.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                returnvalue = true;
                break;
            case R.id.item_share:
                if (isLoaded) {
                    Util.SendGa(context, "ShowImage", "Share", url_pf);
                    final String share_title = getString(R.string.share_title);
                    ShareHelper shar = new ShareHelper(this, share_title, url_pf, ShareUrl, tagNames);
                    shar.share();
                }
                returnvalue = true;
                break;
            default:
                returnvalue = super.onOptionsItemSelected(item);
                break;
        }
        return returnvalue;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Debug.e(TAG, "onCreateOptionsMenu  Start");
        getMenuInflater().inflate(R.menu.preview_menu, menu);
        // The share item is made visible here, and onOptionsItemSelected checks isLoaded before
        // sharing.
        shareItem = menu.findItem(R.id.item_share);
        shareItem.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Stops pending ImageLoader work and pauses the banner if the ad layout created one.
        ImageLoader.getInstance().stop();
        if (adView != null) {
            adView.pause();
            Debug.v(TAG, "Filter banner pause!");
        }
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Open and close screen events are paired across onStart and onStop.
        Util.pushOpenScreenEvent(this, "PreviewImage");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Util.pushCloseScreenEvent(this, "PreviewImage");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Debug.i(TAG, "onResume");
        // Re-applies the stored language on every resume.
        onConfigurationChanged(getResources().getConfiguration());
        if (adView != null) {
            adView.resume();
            Debug.v(TAG, "Filter banner resume!");
        }
    }

    /*
    Обработчик события рассчета текущей локали
    */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Applies the language stored in settings to the application context's resources. An empty
        // setting resets them to the system configuration. The activity's own Configuration
        // argument is passed only to super.
        super.onConfigurationChanged(newConfig);
        Debug.e(TAG, "onConfigurationChanged start!");
        String lang = MP.get_LANGUAGE(context);
        Debug.i(TAG, "Default locale: " + lang);
        if (!lang.isEmpty()) {
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            context.getResources()
                    .updateConfiguration(config,
                            context.getResources().getDisplayMetrics());
        } else {
            context.getResources()
                    .updateConfiguration(Resources.getSystem().getConfiguration(),
                            context.getResources().getDisplayMetrics());
        }
    }

    /**
     * Requests the preview at cWidth x cHeight with proportions on. The reply is saved in
     * onSuccess and read back in onFinish, which runs after onSuccess or onFailure. After a
     * failure, onFinish still displays a reply saved earlier for the same id and orientation, if
     * one exists, and otherwise shows the error.
     */
    public void DownloadsPreview(int cWidth, int cHeight) {
        RequestParams params = new RequestParams();
        String orientation = "portrait";
        if (orientationScrean == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = "landscape";
        }
        params.add("orientation", orientation);
        params.add("proportions", "1");
        // The session key, default "null", and the app version come from stored settings. The same
        // parameters are built for every endpoint in this class.
        params.put("session_key", MP.GetParamsConst(context, "SESKEY", "null"));
        params.add("id", idimage);
        params.add("resolution", cWidth + "x" + cHeight);
        params.add("version_platform", "android");
        params.add("version", MP.GetParamsConst(context, "VERSION", "0"));
        params.put("key", "YOUR_API_KEY");
        Utils.APIClient.get(URLGETIMAGE, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFinish() {
                Debug.e("DownloadsPreview", "onFinish");
                try {
                    JSONObject row;
                    final int download_size_w, download_size_h;
                    String purl;
                    SDFiles f = new SDFiles(context);
                    // The cache file name joins the id, the literal _LastOpenPreview_ and the
                    // orientation number, in JalvoBex/Json/. Any read or parse error lands in the
                    // catch and shows the preview error.
                    String json = f.loadFromExternal(idimage + "_LastOpenPreview_" + orientationScrean + ".json",
                            "JalvoBex/Json/");
                    object = new JSONObject(json);
                    row = object.getJSONObject("response").getJSONObject("row");
                    // imageInfo is set here, before displayImage, so SetData can read it when
                    // loading completes.
                    imageInfo = new JSonEx(row);
                    download_size_w = Utils.strtoint(imageInfo.attr("download_size_w"));
                    download_size_h = Utils.strtoint(imageInfo.attr("download_size_h"));
                    // The server's display size replaces the local preview size only when both
                    // values are positive.
                    if ((download_size_w > 0) && (download_size_h > 0)) {
                        image.getLayoutParams().width = download_size_w;
                        image.getLayoutParams().height = download_size_h;
                    }
                    purl = imageInfo.attr("download_url");
                    ImageLoader.getInstance().displayImage(purl, image, options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            Debug.e("displayImage", "onLoadingComplete");
                            // An empty URI shows an error instead of details. Either way the
                            // fade-in, the load-time report, the view statistic and hiding the
                            // spinner follow.
                            if (!imageUri.isEmpty()) {
                                Debug.v(TAG, imageUri);
                                SetData(imageUri);
                            }
                            else {
                                ShowError(getString(R.string.ErrorLoadsImagePreview));
                            }
                            Animation anim = AnimationUtils.loadAnimation(PreviewScreenActivity.this, R.anim.fade_in);
                            image.setAnimation(anim);
                            anim.start();
                            long end = System.currentTimeMillis();
                            // Load time runs from the start recorded in onCreate to this callback,
                            // so it covers the JSON request and the image load.
                            Util.onLoadGa(context, end - start, "PreviewImage", "Отображение картинки", imageUri);
                            new SetStatistics("view", idimage).execute();
                            setProgressBarIndeterminateVisibility(false);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            setProgressBarIndeterminateVisibility(false);
                        }
                    });
                }
                catch (Exception e) {
                    ShowError(getString(R.string.ErrorLoadsImagePreview));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String s;
                try {
                    // Decodes the body with the handler's charset and caches it for onFinish. A
                    // null body or a save error restarts the app at SplashScreen with a toast and
                    // closes this screen.
                    s = responseBody == null ? null : new String(responseBody, getCharset());
                    SDFiles f = new SDFiles(context);
                    f.savedToExternal(s, idimage + "_LastOpenPreview_" + orientationScrean + ".json",
                            "JalvoBex/Json/");
                }
                catch (Exception e) {
                    Debug.e("Error post", e.getMessage());
                    Debug.e(TAG, "START_RELOADS");

                    final String text = context.getString(R.string.errorcode_start);
                    Utils.ShowMyToast(context, text);
                    Intent i = new Intent(PreviewScreenActivity.this, SplashScreen.class);
                    startActivity(i);
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Hides the spinner and shows the retryable preview error.
                setProgressBarIndeterminateVisibility(false);
                ShowError(getString(R.string.ErrorLoadsImagePreview));
            }
        });
    }

    /*
    Считываем урл на файл с сервера
    ДЛЯ ПОЛУЧЕНИЯ SOURCE_URL  для скачивания
    !!! после получения его стартует процесс скачивания или сохранения
    in,out: mode
    */
    public void getUrlfromDownloads(int width, int height, final int mode) {
        RequestParams params = new RequestParams();
        // Only show mode with positive dimensions sets resolution here. The size dialog passes 0
        // and 0, so the size it set is sent unchanged.
        if ((width > 0) && (height > 0) && (mode == MODE_SHOW_IMAGE)) {
            resolution = width + "x" + height;
        }
        try {
            // idimage is reloaded from previewObject, so it matches the intent's image even if
            // something changed it.
            idimage = previewObject.attr("id");
            String orientation = "portrait";
            if (orientationScrean == Configuration.ORIENTATION_LANDSCAPE) {
                orientation = "landscape";
            }
            params.add("orientation", orientation);
            params.add("id", idimage);
            params.put("session_key", MP.GetParamsConst(context, "SESKEY", "null"));
            params.add("resolution", resolution);
            params.add("version_platform", "android");
            params.add("version", MP.GetParamsConst(context, "VERSION", "0"));
            params.put("key", "YOUR_API_KEY");
            // Reset so that onFinish can tell whether this request's onSuccess parsed a row.
            wallpaperInfo = null;
            Utils.APIClient.get(URLGETIMAGE, params, new AsyncHttpResponseHandler() {
                private String myjsonw;

                @Override
                public void onFinish() {
                    try {
                        // onFinish runs after both onSuccess and onFailure. wallpaperInfo is
                        // cleared before each request, so after a failed or unreadable reply it
                        // is null and nothing is downloaded.
                        if (wallpaperInfo == null) {
                            setProgressBarIndeterminateVisibility(false);
                            isOnShow = false;
                            return;
                        }
                        // wallpaper_url is stored in a field because onWallpaper and onSave read
                        // it from there, not as an argument.
                        wallpaper_url = wallpaperInfo.attr("download_url");
                        if (mode == 1) {
                            onWallpaper();
                        }
                        else if (mode == 2) {
                            onSave();
                        }
                        else if (mode == MODE_SHOW_IMAGE) {
                            // Show mode keeps the task in downloadTask so the progress dialog's
                            // Cancel button reaches it.
                            downloadTask = new DownloadFullPreview().execute(wallpaper_url);
                        }
                    }
                    catch (JSONException e) {
                        setProgressBarIndeterminateVisibility(false);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject row;
                        myjsonw = responseBody == null ? null : new String(responseBody, getCharset());
                        SDFiles f = new SDFiles(context);
                        // The reply is saved to a file named after the image id before parsing. A
                        // parse error is only logged and leaves wallpaperInfo null.
                        f.savedToExternal(myjsonw, idimage + "_getUrlfromDownloads.json", "JalvoBex/Json/");
                        wallpaperResponse = new JSONObject(myjsonw);
                        row = wallpaperResponse.getJSONObject("response").getJSONObject("row");
                        wallpaperInfo = new JSonEx(row);
                    }
                    catch (Exception e) {
                        Debug.e("Error post", e.getMessage());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    setProgressBarIndeterminateVisibility(false);
                }
            });
        }
        catch (JSONException e) {
            setProgressBarIndeterminateVisibility(false);
            e.printStackTrace();
        }
    }

    PendingIntent getPendingIntent(Context context, int id, Uri pathFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pathFile, "image/*");
        return PendingIntent.getActivity(context, id, intent, 0);
    }

    MediaScannerConnection conn;

    /**
     * Adds one file to the media store. The scan starts once the connection is up, and the
     * connection is dropped when the callback reports that same path. conn is a field because the
     * callbacks reach it through this instance.
     */
    public void ScanMedia(String PatchTofile) {
        final File imageFile = new File(PatchTofile);
        conn = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
            public void onMediaScannerConnected() {
                conn.scanFile(imageFile.getAbsolutePath(), null);
            }

            public void onScanCompleted(String path, Uri uri) {
                if (path.equals(imageFile.getAbsolutePath())) {
                    Debug.i("Scan Status", "Completed");
                    Debug.i("uri: ", uri.toString());
                    conn.disconnect();
                }
            }
        });
        conn.connect();
    }

    /**
     * Returns the file path, not the id, of the image with the highest _ID in external media, or
     * an empty string when there is none.
     */
    public String getLastImageId() {
        final String[] imageColumns = { MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA };
        final String imageOrderBy = MediaStore.Images.Media._ID + " DESC";
        String LastImagePath = "";
        Cursor imageCursor = managedQuery(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null,
                null, imageOrderBy);
        if (imageCursor.moveToFirst()) {
            int id = imageCursor.getInt(imageCursor
                    .getColumnIndex(MediaStore.Images.Media._ID));
            LastImagePath = imageCursor.getString(imageCursor
                    .getColumnIndex(MediaStore.Images.Media.DATA));
            Debug.d(TAG, "getLastImageId::id " + id);
            Debug.d(TAG, "getLastImageId::path " + LastImagePath);
        }
        return LastImagePath;
    }

    /*
    Навигация по гугловскому асинку
    */
    class DownloadFullPreview extends  AsyncTask<String,String,String> {
        /**
         * Path of the full image in the JalvoBex/.Preview/ cache. It is set in doInBackground and
         * read by onCancelled and onPostExecute.
         */
        private String imageFilePath;
        private File imageFile;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress dialog that onCreateDialog builds. onPostExecute or onCancelled
            // removes it.
            showDialog(progress_bar_type);
        }

        /**
         * Runs instead of onPostExecute after a cancel. It deletes the partial file, closes the
         * dialog and lets the picture be tapped again.
         */
        @Override
        protected void onCancelled() {
            Debug.v(TAG, "onCancelled");
            isOnShow = false;
            if (imageFilePath != null) {
                Debug.v(TAG, "onCancelled");
                File imageFile = new File(imageFilePath);
                if (imageFile.exists()) {
                    imageFile.delete();
                    Debug.v(TAG, "Delete files");
                }
                pDialog.dismiss();
                removeDialog(progress_bar_type);
            }
        }

        @Override
        protected String doInBackground(String... f_url) {
            try {
                // filename is the activity field shared with the other download tasks. It is
                // derived from the URL, so the same URL always maps to the same cache file.
                filename = Utils.NameFromUrl(f_url[0]);
                imageFilePath = (StorageUtils.getOwnCacheDirectory(context, "JalvoBex/.Preview/") + "/") + filename;
                imageFile = new File(imageFilePath);
                mPickedItem = Uri.fromFile(imageFile);
                Debug.e(TAG, imageFile.getPath());
                File f = new File(mPickedItem.getPath());
                // A file already in the cache is reused without a download, which is why a failed
                // download deletes its partial file.
                if (!f.exists()) {
                    URL url = new URL(f_url[0]);
                    URLConnection conection = url.openConnection();
                    conection.connect();
                    // The length comes from this first connection and the bytes from a second one
                    // opened by openStream, so the percentage assumes both return the same file.
                    int lenghtOfFile = conection.getContentLength();
                    InputStream input = new BufferedInputStream(url.openStream(), 30 * 1024);
                    String dirf = (StorageUtils.getOwnCacheDirectory(context, "JalvoBex/.Preview/") + "/") + filename;
                    Debug.e(TAG, dirf);
                    OutputStream output = new FileOutputStream(dirf);
                    byte data[] = new byte[30 * 1024];
                    long total = 0;
                    int count = 0;
                    int all = 0;
                    int cur = 0;
                    while ((count = input.read(data)) != -1) {
                        // Checked once per 30 KB read. Returning null here leads to onCancelled,
                        // which deletes the partial file, instead of onPostExecute.
                        if (isCancelled()) {
                            output.close();
                            input.close();
                            return null;
                        }
                        total += count;
                        // For a 3,072,000-byte file, the first full 30,720-byte chunk gives 30720
                        // * 100 / 3072000 = 1 percent. A reported length of 0 throws
                        // ArithmeticException, which the catch handles by deleting the file.
                        all = (int) ((total * 100) / lenghtOfFile);
                        publishProgress("" + all);
                        if (cur != all) {
                            Debug.v(TAG, "Progress: " + all);
                            cur = all;
                        }
                        output.write(data, 0, count);
                    }
                    output.flush();
                    output.close();
                    input.close();
                }
                else {
                    imageFilePath = (StorageUtils.getOwnCacheDirectory(context, "JalvoBex/.Preview/") + "/") + filename;
                    imageFile = new File(imageFilePath);
                    mPickedItem = Uri.fromFile(imageFile);
                }
            }
            catch (Exception e) {
                Debug.e("Error DownloadFullPreview: ", e.getMessage());
                // A part file would be taken for the whole picture next time.
                if (imageFile != null) {
                    imageFile.delete();
                }
            }
            return null;
        }

        protected void onProgressUpdate(String... progress) {
            // Runs on the UI thread with the percent text sent by publishProgress.
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String file_url) {
            // The dialog is closed before the file check, so a failed download leaves no dialog
            // open and isOnShow cleared.
            if (pDialog.isShowing()) {
                pDialog.dismiss();
                removeDialog(progress_bar_type);
            }
            if (imageFile == null || !imageFile.exists()) {
                isOnShow = false;
                return;
            }
            onShow(imageFilePath);
        }
    }

    /*
    Навигация по гугловскому асинку
    */
    class DownloadWallpaper extends  AsyncTask<String,String,String> {
        /**
         * Full path in TODIR of the saved file, used for the existence check, the media scan and
         * the notification link.
         */
        private String imageFilePath;
        private File imageFile;
        private String imagePath;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            try {
                filename = Utils.NameFromUrl(f_url[0]);
                imageFilePath = TODIR + filename;
                imagePath = TODIR;
                Debug.e("imageFilePath", imageFilePath);
                Debug.e("imagePath", imagePath);
                File folder = new File(imagePath);
                // Creates the save folder, with any missing parents, before the file is opened.
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                imageFile = new File(imageFilePath);
                mPickedItem = Uri.fromFile(imageFile);
                File f = new File(imageFilePath);
                // A file with the same name already in TODIR is kept and reported as saved without
                // a new download.
                if (!f.exists()){
                    URL url = new URL(f_url[0]);
                    URLConnection conection = url.openConnection();
                    conection.connect();
                    int lenghtOfFile = conection.getContentLength();
                    InputStream input = new BufferedInputStream(url.openStream());
                    OutputStream output = new FileOutputStream(imageFilePath);
                    byte data[] = new byte[30 * 1024];
                    long total = 0;
                    int count = 0;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // The notification is rebuilt and posted after every chunk, with progress
                        // as a percent of the reported length. For 1,000,000 bytes, after 500,000
                        // it shows 50 of 100.
                        mBuilder.setProgress(100, (int) (total * 100 / lenghtOfFile), false);
                        // The image id as an int is the notification id, so the progress, cancel
                        // and complete updates replace one notification.
                        mNotifyManager.notify(Utils.strtoint(idimage), mBuilder.build());
                        output.write(data, 0, count);
                    }
                    output.flush();
                    output.close();
                    input.close();
                }
                else {
                    imageFile = new File(imageFilePath);
                    mPickedItem = Uri.fromFile(imageFile);
                }
            }
            catch (Exception e) {
                Debug.e("DownloadWallpaper Error: ", e.getMessage());
                if (imageFile != null) {
                    imageFile.delete();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // A failed download is not reported as saved: its progress notification goes.
            if (imageFile == null || !imageFile.exists()) {
                mNotifyManager.cancel(Utils.strtoint(idimage));
                return;
            }
            final String downloads_complete = context.getString(R.string.downloads_complete);
            final String downloads_picture_complete = context.getString(R.string.downloads_picture_complete);
            // Counts a download only after the file is confirmed to exist.
            new SetStatistics("download", idimage).execute();
            // Below API 19 with gallery saving on, the file is moved into public Pictures/JalvoBex,
            // and the moved path is scanned and linked from the notification. Otherwise the file
            // is scanned where it was saved.
            if (savetogall && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)) {
                File newpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/" + "JalvoBex" + "/");
                String newfiletopatch;
                Debug.v("newpath", newpath.getAbsolutePath());
                newfiletopatch = SDFiles.moveFile(imagePath, filename, newpath.getAbsolutePath() + "/");
                ScanMedia(newfiletopatch);
                mPickedItem = Uri.fromFile(new File(newfiletopatch));
            }
            else {
                ScanMedia(imageFilePath);
            }
            // Turns the progress notification into a completed one that opens mPickedItem, the
            // moved path if the file went to the gallery. setProgress(0, 0, false) removes the
            // progress bar.
            mBuilder.setContentText(downloads_complete)
                    .setContentTitle(downloads_picture_complete)
                    .setSmallIcon(R.drawable.ic_downloads_complete)
                    .setContentIntent(getPendingIntent(context, Utils.strtoint(idimage), mPickedItem))
                    .setProgress(0, 0, false);
            // The sound setting chooses the default sound. Otherwise only the default lights are
            // requested.
            boolean sound = MP.get_SAVE_WALPAPERS_NOTIFICATION(context);
            if (sound) {
                mBuilder.setDefaults(Notification.DEFAULT_SOUND);
            }
            else {
                mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
            }
            mNotifyManager.notify(Utils.strtoint(idimage), mBuilder.build()); // вывод уведомления
        }
    }

    /*
    Навигация по гугловскому асинку
    */
    class DownloadFileFromURL extends  AsyncTask<String,String,String> {
        /**
         * Full path of the wallpaper file, chosen in doInBackground and deleted by onCancelled
         * when the download is stopped.
         */
        private String imageFilePath;
        private File imageFile;
        private String imagePath;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the same progress dialog as the full-image download, so both rely on
            // removeDialog to get a fresh one.
            showDialog(progress_bar_type);
        }

        @Override
        protected void onCancelled() {
            Debug.v(TAG, "onCancelled");
            if (imageFilePath != null) {
                Debug.v(TAG, "onCancelled");
                File imageFile = new File(imageFilePath);
                if (imageFile.exists()) {
                    imageFile.delete();
                    Debug.v(TAG, "Delete files");
                }
                pDialog.dismiss();
                removeDialog(progress_bar_type);
            }
        }

        @Override
        protected String doInBackground(String... f_url) {
            try {
                filename = Utils.NameFromUrl(f_url[0]);
                // With SaveWalSets on, the file goes to TODIR. Otherwise it goes to
                // JalvoBex/.WallpapersSet/ under the external storage root. imagePath keeps just
                // the folder for the gallery move below.
                imageFilePath = (SaveWalSets ? TODIR : Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "JalvoBex/.WallpapersSet/" ) + filename;
                imagePath = (SaveWalSets ? TODIR : Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "JalvoBex/.WallpapersSet/");
                Debug.e("imageFilePath", imageFilePath);
                Debug.e("imagePath", imagePath);
                imageFile = new File(imageFilePath);
                mPickedItem = Uri.fromFile(imageFile);
                File f = new File(mPickedItem.getPath());
                // An existing file at that path is reused without a download.
                if (!f.exists()) {
                    URL url = new URL(f_url[0]);
                    URLConnection conection = url.openConnection();
                    conection.connect();
                    int lenghtOfFile = conection.getContentLength();
                    InputStream input = new BufferedInputStream(url.openStream(), 30 * 1024);
                    String dirf = (SaveWalSets ? TODIR : Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "JalvoBex/.WallpapersSet/" ) + filename;
                    Debug.e("dirf", dirf);
                    OutputStream output = new FileOutputStream(dirf);
                    byte data[] = new byte[30 * 1024];
                    long total = 0;
                    int count = 0;
                    int all = 0;
                    int cur = 0;
                    while ((count = input.read(data)) != -1) {
                        // Same per-chunk cancel check as the full-image task, leading to
                        // onCancelled and the partial file's deletion.
                        if (isCancelled()) {
                            output.close();
                            input.close();
                            return null;
                        }
                        total += count;
                        all = (int) ((total * 100) / lenghtOfFile);
                        publishProgress("" + all);
                        if (cur != all) {
                            cur = all;
                        }
                        output.write(data, 0, count); // записываем буфер в файл
                    }
                    output.flush();
                    output.close();
                    input.close();
                }
                else {
                    imageFile = new File(imageFilePath);
                    mPickedItem = Uri.fromFile(imageFile);
                }
                // Here the gallery move and the media scan run in doInBackground, before
                // onPostExecute checks that imageFile still exists.
                if (savetogall && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)) {
                    File newpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/" + "JalvoBex" + "/");
                    String newfiletopatch;
                    Debug.v("newpath", newpath.getAbsolutePath());
                    newfiletopatch = SDFiles.moveFile(imagePath, filename, newpath.getAbsolutePath() + "/");
                    ScanMedia(newfiletopatch);
                    mPickedItem = Uri.fromFile(new File(newfiletopatch));
                    Debug.v("newpath.getAbsolutePath()", newpath.getAbsolutePath());
                }
                else {
                    ScanMedia(imageFilePath);
                }
            }
            catch (Exception e) {
                Debug.e("Error: ", e.getMessage());
                if (imageFile != null) {
                    imageFile.delete();
                }
            }
            return null;
        }

        protected void onProgressUpdate(String... progress) {
            // Updates the dialog on the UI thread from the percent text.
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String file_url) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
                removeDialog(progress_bar_type);
            }
            // Without the whole file there is nothing to crop.
            if (imageFile == null || !imageFile.exists()) {
                return;
            }
            // A download is counted before the crop or set-wallpaper step, and RunActionCrop opens
            // mPickedItem.
            new SetStatistics("download", idimage).execute();
            RunActionCrop();
        }
    }

    /*
    Сохраняем фаворит
    */
    private class SetFavorite extends AsyncTask<Void, Void, Void> {
        /**
         * Parameters are built in the constructor on the calling thread. The request itself is
         * sent from onPostExecute, and doInBackground does nothing.
         */
        private RequestParams favoriteparams  = new RequestParams();
        private String jsonStr_fav;
        private String curentFavorites;
        private String action;

        public SetFavorite(String idimage, int typeaction) {
            favoriteparams.put("session_key", MP.GetParamsConst(context, "SESKEY", "null"));
            favoriteparams.add("id", idimage);
            favoriteparams.add("type", "image");
            favoriteparams.add("version_platform", "android");
            favoriteparams.add("version", MP.GetParamsConst(context, "VERSION", "0"));
            // FAVORITE_SET sends action insert, and anything else sends delete. onSuccess reads
            // the same action to set the icon and favorited.
            if (typeaction == FAVORITE_SET) {
                action = "insert";
            }
            else {
                action = "delete";
            }
            favoriteparams.add("action", action);
            favoriteparams.put("key", "YOUR_API_KEY");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The HTTP client runs the request asynchronously and calls back the handlers below.
            Utils.APIClient.get(URLFAVORITES, favoriteparams , new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject row;
                        jsonStr_fav =  responseBody == null ? null : new String(responseBody, getCharset());
                        row = new JSONObject(jsonStr_fav).getJSONObject("response")
                                .getJSONObject("row");
                        // The count shown comes from the server's reply, not from a local
                        // increment or decrement.
                        curentFavorites = row.getString("favorites");
                        favoritecount.setText(curentFavorites);
                        if (action.equals("insert")) {
                            bt_favorite.setImageResource(R.drawable.ic_bottom_favorite_ok);
                            favorite_sign.setVisibility(View.VISIBLE);
                            favorited = true;
                        }
                        else {
                            bt_favorite.setImageResource(R.drawable.ic_bottom_favorite_no);
                            favorite_sign.setVisibility(View.GONE);
                            favorited = false;
                        }
                        // The spinner is hidden here only when the reply parsed. A parse error is
                        // logged and the spinner stays visible.
                        setProgressBarIndeterminateVisibility(false);
                    }
                    catch (Exception e) {
                        Debug.e("Error post", e.getMessage());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Reports the failure with its status code and hides the spinner without
                    // changing the favorite state.
                    Util.SendGa(context, "Error", "No internet", "SetFavorite: statusCode = " + statusCode);
                    Debug.e(TAG, "SetFavorite: statusCode = " + statusCode);
                    setProgressBarIndeterminateVisibility(false);
                }
            });
            super.onPostExecute(result);
        }
    }

    /*
    Сохраняем рейтинг
    */
    private class SetRating extends AsyncTask<Void, Void, Void> {
        private String jsonStr_rating;
        private RequestParams ratingparams = new RequestParams();
        private String action;
        private String curentRating;

        /**
         * RATING_UP sends action u and anything else sends d. The same letter names the field read
         * from response.row.rating in the reply.
         */
        public SetRating(String idimage, int type) {
            ratingparams.put("session_key", MP.GetParamsConst(context, "SESKEY", "null"));
            ratingparams.add("id", idimage);
            ratingparams.add("type", "image");
            ratingparams.add("version_platform", "android");
            ratingparams.add("version", MP.GetParamsConst(context, "VERSION", "0"));
            if (type == RATING_UP) {
                action = "u";
            } else {
                action = "d";
            }
            ratingparams.add("action", action);
            ratingparams.put("key", "YOUR_API_KEY");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both buttons are disabled before the request so a second vote cannot be sent
            // meanwhile.
            bt_negative.setEnabled(false);
            bt_positive.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Utils.APIClient.get(URLRATING, ratingparams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject rating;
                        Debug.e(TAG, "statusCode: " + statusCode);
                        jsonStr_rating =  responseBody == null ? null : new String(responseBody, getCharset());
                        rating = new JSONObject(jsonStr_rating).getJSONObject("response")
                                .getJSONObject("row")
                                .getJSONObject("rating");
                        // The new count for the voted direction is shown on its button, and the
                        // opposite button is hidden.
                        curentRating = rating.getString(action);
                        if (action.equals("u")) {
                            bt_negative.setVisibility(View.GONE);
                            bt_positive.setText(curentRating);
                        }
                        else {
                            bt_positive.setVisibility(View.GONE);
                            bt_negative.setText(curentRating);
                        }
                    }
                    catch (Exception e) {
                        Debug.e("Error post", e.getMessage());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Util.SendGa(context, "Error", "No internet", "SetRating: statusCode = " + statusCode);
                    Debug.e(TAG, "SetRating: statusCode = " + statusCode);
                }
            });
            super.onPostExecute(result);
        }
    }

    /*
    Отправка статистики
    */
    private class SetStatistics extends AsyncTask<Void, Void, Void> {
        private RequestParams statisticparams  = new RequestParams();

        /**
         * Sends one event, the type being "view" or "download" in this class, for the given image
         * id. Both handlers are empty, so the result is not used.
         */
        public SetStatistics(String type, String id) {
            statisticparams.put("session_key", MP.GetParamsConst(context, "SESKEY", "null"));
            statisticparams.add("id", id);
            statisticparams.add("action", type);
            statisticparams.add("version_platform", "android");
            statisticparams.add("version", MP.GetParamsConst(context, "VERSION", "0"));
            statisticparams.put("key", "YOUR_API_KEY");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Sent from onPostExecute on the UI thread, like the favorite and rating requests.
            Utils.APIClient.get(URLSTAT, statisticparams , new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }
            });
            super.onPostExecute(result);
        }
    }
}
