/*
 * Bundles start-up helpers for an Android screen: a reflective menu-key override, an image loader
 * configuration, timed prompts for rating the app and for update checks, a user-agreement dialog
 * that must be answered, and a self-update path. The constructor stores the activity and context
 * in static fields that most methods read, so the latest Fn instance decides where later dialogs
 * and notifications go. The update path runs in order: UpdateApp decides whether a check is due,
 * getVersionCode fetches version data and keeps updateURL, showUpdateDialog asks the user,
 * ShowNotificationDownloadsApk prepares a notification, and DownloadApplication downloads the APK
 * and turns that notification into an install prompt.
 */
package com.jalvobex.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.ViewConfiguration;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.jalvobex.AboutActivity;
import com.jalvobex.R;
import com.jalvobex.Util;
import com.jalvobex.system.MP;
import com.utils.LikeIsAlertDialogManager;
import com.utils.UpdateAppDialogManager;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

public class Fn {

    String TAG = "Fn";

    /**
     * Static, so these are shared by every Fn instance and each constructor call replaces the
     * values the earlier instances see.
     */
    private static Context context;
    private static Context activity;
    /**
     * Both are set by ShowNotificationDownloadsApk and then used by DownloadApplication, so that
     * method must run before the task starts.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;

    public Fn(Activity _activity, Context _context) {
        activity = _activity;
        context = _context;

    }

    /**
     * Forces the private static ViewConfiguration flag to false, so the platform reports no
     * hardware menu key; any reflection failure, including a missing field, is caught and only
     * logged.
     */
    public void FixSamsungMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(activity);

            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            Debug.e(TAG, "Нет поддержки sHasPermanentMenuKey: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }


    /**
     * Decoded images are kept in memory at most 270x270, two loader threads run at priority 4
     * (NORM_PRIORITY 5 minus 1) in FIFO order, and only one size per image stays in the 5 MiB
     * memory cache.
     */
    public ImageLoaderConfiguration getConfigImageUI() {
        // Files are named by URI hash code inside this folder of the app's own cache directory.
        File cacheDir = StorageUtils.getOwnCacheDirectory(context, "JalvoBex/.Cache/");
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(270, 270)
                .threadPoolSize(2)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .diskCacheSize(10 * 1048576) // 10 MiB
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(5 * 1048576)) // 5 MiB
                .imageDownloader(new BaseImageDownloader(context, 10 * 1000, 30 * 1000)) // connectTimeout (10 s), readTimeout (30 s)
                .build();
        return config;
    }

    /**
     * Shows the rating dialog once a stored due time is reached, unless the flag checked below is
     * already set.
     */
    public void LikeIsApp() {

        if (!MP.GetAppLikeIs(context)) {
            Date currentDate = new Date(System.currentTimeMillis());
            long oneDay = 24 * 60 * 60 * 1000;
            long curent = +currentDate.getTime();
            String times = MP.GetLikeApp(context);
            long showAtMillis;
            // A stored "0" means no due time yet, so the first run schedules the prompt two days
            // ahead and shows nothing now.
            if(times.equals("0")){
                showAtMillis = 2*oneDay + curent ;
                MP.SetLikeApp(context, showAtMillis);
            }
            else{
                // The stored value must be a decimal number of milliseconds, as written by the
                // branch above.
                showAtMillis  = Long.parseLong(times);
                Date showAt = new Date(showAtMillis);
                long show = showAt.getTime();
                // Integer division truncates toward zero: 12 hours ahead gives 0 and the dialog
                // shows, 36 hours ahead gives 1 and it waits.
                long ddays = (show - curent) / oneDay;
                if (ddays <= 0) {

                    LikeIsAlertDialogManager likedialog = new LikeIsAlertDialogManager();
                    likedialog.showAlertDialog(activity);
                }
            }

        }

    }

    /**
     * The dialog appears on every call until the agreement flag has been stored as true.
     */
    public void UserAgreement() {

        if (!MP.GetParamsConst(context, "UserAgreement", false)) {
            ShowUserAgreementDialog(activity);
        }

    }


    /**
     * The parameter hides the static context field, so the listeners below use whatever context
     * was passed in.
     */
    public void ShowUserAgreementDialog(final Context context) {
        Spanned terms = Html.fromHtml(AboutActivity.readRawTextFile(context, R.raw.ugru));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Not cancelable: the dialog can only be left by one of its two buttons.
        builder.setCancelable(false);
        builder.setMessage(terms);
        builder.setTitle(context.getText(R.string.UserAgreementTitle));

        builder.setPositiveButton(R.string.Agree, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Util.SendGa(context, "UserAgreement", "Yes", MP.GetParamsConst(context, "UID", "0"));
                MP.SetParamsConst(context, "UserAgreement", true);
            }
        });
        builder.setNegativeButton(R.string.Disagree, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Util.SendGa(context, "UserAgreement", "No", MP.GetParamsConst(context, "UID", "0"));
                MP.SetParamsConst(context, "UserAgreement", false);
                // Declining ends the whole process right after the refusal is recorded.
                System.exit(0);

            }
        });

        AlertDialog alert = builder.create();
        AlertDialog dialog = builder.show();
    }

    /**
     * When the stored check time has passed, queries the server and, at the same moment, pushes
     * the next check four days ahead, whatever the request later returns.
     */
    public void UpdateApp() {
        if (MP.GetAppUpdateIs(context)) {
            long showAtMillis;
            String times = MP.GetAlertUpdateIs(context);
            // The stored value is parsed as milliseconds; the day difference below is computed as
            // in LikeIsApp.
            showAtMillis = Long.parseLong(times);
            Date showAt = new Date(showAtMillis);
            Date currentDate = new Date(System.currentTimeMillis());
            long oneDay = 24 * 60 * 60 * 1000;
            long curent = currentDate.getTime();
            long show = showAt.getTime();
            long ddays = (show - curent) / oneDay;
            if (ddays <= 0) {
                getVersionCode();
                // For example, a check at day 10 sets the next one to day 14.
                showAtMillis = 4 * oneDay + curent;
                MP.SetAlertUpdateIs(context, showAtMillis);
            }

        }
    }


    private static final String JSON_VERSION_CODE = "versionCode";
    private static final String JSON_VERSION = "version";
    private static final String JSON_UPDATE_URL = "updateURL";
    private static final String JSON_GOOGLE_STATUS = "gp";

    /**
     * Set only by a successful version response and read later by ShowNotificationDownloadsApk
     * when the download starts.
     */
    private String updateURL;

    /**
     * Sends the platform and stored version as query parameters; the reply is a JSON object
     * holding versionCode, version, updateURL and gp.
     */
    public void getVersionCode() {
        final RequestParams params_app = new RequestParams();
        params_app.add("version_platform", "android");
        params_app.add("version", MP.GetParamsConst(context, "VERSION", "0"));


        // The handler is bound to the main looper, so both callbacks run on the UI thread and may
        // show dialogs.
        Utils.APIClient.get(Constants.UPDATE_URL, params_app, new AsyncHttpResponseHandler(Looper.getMainLooper()) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] object) {

                try {

                    String result = null;

                    // A null body leaves result null, which makes the JSONObject constructor throw
                    // into the catch below.
                    if (object == null) {
                        result = null;
                    } else {
                        result = new String(object, getCharset());
                    }
                    // Any missing key or non-numeric versionCode or gp raises JSONException, which
                    // the catch only logs.
                    JSONObject jsonObj = new JSONObject(result);
                    int currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    int latestVersionCode = jsonObj.getInt(JSON_VERSION_CODE);
                    int gp = jsonObj.getInt(JSON_GOOGLE_STATUS);

                    updateURL = jsonObj.getString(JSON_UPDATE_URL);
                    String version = jsonObj.getString(JSON_VERSION);

                    Debug.i(TAG, "Update URL: " + updateURL);
                    Debug.i(TAG, "Update NO Google: " + gp);
                    Debug.i(TAG, "Update versionCode: " + latestVersionCode);
                    Debug.i(TAG, "Update version: " + version);

                    // A newer server versionCode with gp 1 leads to this class's own APK download
                    // dialog; with gp 0 another dialog is shown; any other gp value, or an equal
                    // or older versionCode, shows nothing.
                    if (currentVersionCode < latestVersionCode && gp == 1) {

                        showUpdateDialog(activity, version);
                        Debug.i(TAG, "Обновить APK file...");
                    } else if (currentVersionCode < latestVersionCode && gp == 0) {

                        UpdateAppDialogManager dialog = new UpdateAppDialogManager();
                        dialog.showAlertDialog(activity,MP.GetAppVersion(context));

                        Debug.i(TAG, "Обновить по воздуху...");
                    }

                } catch (Exception e) {
                    Debug.e("Error post", e.getMessage());
                }
            }


            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                Util.SendGa(context, "Error", "No internet", "Update app");
            }

        });


    }


    /**
     * Yes records the answer and starts the notification and download; No only records it.
     */
    public void showUpdateDialog(final Context context, final String version) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setCancelable(false);
        builder.setMessage(context.getString(R.string.AppUpdateMessagess, version));
        builder.setTitle(context.getText(R.string.AppUpdateTitle));

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Util.SendGa(context, "Update", "Yes", version);
                ShowNotificationDownloadsApk();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Util.SendGa(context, "Update", "No", version);

            }
        });

        AlertDialog alert = builder.create();
        AlertDialog dialog = builder.show();

    }




    /**
     * Prepares the progress notification before starting the task, because doInBackground updates
     * it on each chunk.
     */
    private void ShowNotificationDownloadsApk() {
        String update_title = context.getString(R.string.update_title);
        String downloads_progress = context.getString(R.string.downloads_progress);

        Bitmap bMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(update_title)
                .setContentText(downloads_progress)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.notifi_download)
                .setLargeIcon(bMap);

        // Downloads from the URL kept by the last successful version check.
        new DownloadApplication().execute(updateURL);
    }

    /**
     * Fetches the APK off the UI thread, reporting progress in notification 1985, and on success
     * replaces that notification with one that opens the installer.
     */
    class DownloadApplication extends AsyncTask<String, String, String> {


        /**
         * Stays null unless the whole download finishes without an exception, which onPostExecute
         * uses to tell success from failure.
         */
        private Uri mApkUri;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

           // Creates an Update folder under internal app storage; the download itself goes to the
           // folder from getDownloadFile.
           File updateDir = new File(context.getFilesDir(), "Update");
            updateDir.mkdirs();


        }


        /**
         * The APK always lands at Update/Update.apk under the app's external files directory, so
         * each download overwrites the previous one.
         */
        protected File getDownloadFile(Context ctxt) {
            File updateDir = new File(ctxt.getExternalFilesDir(null), "Update");



            updateDir.mkdirs();

            return (new File(updateDir, "Update.apk"));
        }

        protected OutputStream openDownloadFile(Context ctxt, final File apk)
                throws FileNotFoundException {
            return (new FileOutputStream(apk));
        }

        protected Uri getDownloadUri(Context ctxt, File apk) {
            return (Uri.fromFile(apk));
        }

        /**
         * Скачивание apk
         */
        @Override
        protected String doInBackground(final String... f_url) {
            try {
                // An old file is removed first, so a failed download does not leave an earlier
                // package behind under the same name.
                final File apk = getDownloadFile(context);
                if (apk.exists()) {
                    apk.delete();
                }

                URL url = new URL(f_url[0]);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                try {
                    c.connect();
                    Debug.i("SimpleHttpDownloadStrategy", apk.getAbsolutePath());

                    int status = c.getResponseCode();

                    // Any status but 200 throws, skipping the write and leaving mApkUri null.
                    if (status != HttpURLConnection.HTTP_OK) {
                        throw new RuntimeException(
                                String.format("Received %d from server", status));
                    }

                    InputStream input = c.getInputStream();
                    // open stream for writing file

                    OutputStream output = openDownloadFile(context, apk);

                    // Reads in 30 KiB chunks and refreshes the notification after each one.
                    byte data[] = new byte[1024 * 30];
                    long total = 0;
                    int count;
                    // Returns -1 when the server sends no length.
                    int lenghtOfFile = c.getContentLength();
                    // Progress uses long arithmetic: 3,000,000 of 12,000,000 bytes gives
                    // 300,000,000 / 12,000,000 = 25.
                    while ((count = input.read(data)) > 0) {
                        total += count;
                        // Without a content length (-1) the progress bar is indeterminate.
                        mBuilder.setProgress(100, lenghtOfFile > 0 ? (int) ((total * 100) / lenghtOfFile) : 0, lenghtOfFile <= 0);
                        mNotifyManager.notify(1985, mBuilder.build());
                        output.write(data, 0, count);
                    }
                    //flushing output
                    output.close();
                    //closing input stream
                    input.close();

                } finally {
                    c.disconnect();
                }
                // Reached only when the connection and copy ended without an exception.
                mApkUri = getDownloadUri(context, apk);

            } catch (final Exception e) {
                // Errors are logged only; the unchanged null mApkUri carries the failure to
                // onPostExecute.
                Debug.e("DownloadApplication Error: ", e.getMessage());
            }
            // The result is always null; onPostExecute does not use it.
            return null;
        }

        /**
         * Загрузка apk окончена
         **/
        @Override
        protected void onPostExecute(final String file_url) {
            // A failed download has no package to install: its progress notification goes.
            if (mApkUri == null) {
                mNotifyManager.cancel(1985);
                return;
            }

            String downloads_complete = context.getString(R.string.update_title_c);


            String downloads_picture_complete = context.getString(R.string.update_text_c);


            // Swaps the progress text for the finished text, attaches the install intent and
            // clears the progress bar with a zero maximum; auto-cancel from the first build
            // removes the notification on tap.
            mBuilder.setContentText(downloads_complete)
                    .setContentTitle(downloads_picture_complete)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(getPendingIntent(context, 1985, mApkUri))
                    .setProgress(0, 0, false);

            mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);


            // Reusing id 1985 replaces the progress notification instead of adding a second one.
            mNotifyManager.notify(1985, mBuilder.build());

        }
    }

    /**
     * The id is used as the request code, matching the notification id passed by onPostExecute.
     */
    PendingIntent getPendingIntent(final Context context, final int id, final Uri apk) {
        Intent i;

        // API 14 and above use the dedicated install action and allow replacing the installed
        // package; older versions fall back to a view intent.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            i=new Intent(Intent.ACTION_INSTALL_PACKAGE);
            i.putExtra(Intent.EXTRA_ALLOW_REPLACE, true);
        }
        else {
            i=new Intent(Intent.ACTION_VIEW);
        }

        Debug.i("apk.getPath()", apk.getPath());
        // The APK MIME type routes the intent to the package installer.
        i.setDataAndType(apk, "application/vnd.android.package-archive");
        // Required because the activity is started from a notification, outside any existing task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_UPDATE_CURRENT keeps one pending intent per id and refreshes its data on each
        // completed download.
        return (PendingIntent.getActivity(context, id, i,
                PendingIntent.FLAG_UPDATE_CURRENT));
    }




}
