/*
 * Shows a dialog that lists the apps able to receive an image through ACTION_SEND, then sends the
 * cached preview file to the tapped app with text built for that app. The constructor only stores
 * its inputs and works out the local file path. share() fills imageShareActivities,
 * htmlActivitiesPackages, mAdapter and mDialog. The adapter and onItemClick then read those
 * fields, so share() has to run before any tap can reach onItemClick. Both the grid and the click
 * handler index the same list, so a grid position maps straight to the chosen app.
 */
package com.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.jalvobex.R;
import com.jalvobex.Util;
import com.jalvobex.helper.Debug;
import com.jalvobex.helper.Utils;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registers itself as the grid's item click listener in share(), so a tap in the dialog ends up in
 * onItemClick.
 */
public class ShareHelper implements AdapterView.OnItemClickListener {

    private static final String TAG = ShareHelper.class.getSimpleName();
    /**
     * Filled by share() and left unchanged afterwards, so the adapter positions and the click
     * positions always refer to the same entries.
     */
    private List<ResolveInfo> imageShareActivities;
    /**
     * Holds package names, not activities, so any activity of a package that also accepts
     * text/html goes to the html branch. It stays null until share() finds at least one image
     * target.
     */
    private Set<String> htmlActivitiesPackages;


    /**
     * Added after browserurl and before tagstring in several of the share texts.
     */
    private static final String HASHTAGS = " #ФабрикаКартинок #JalvoBex #Обои @Wallpapers #HD #Картинки";
    private Activity mContext;

    private String subject;
    private GridView mGrid;
    private int mMaxColumns;
    private Dialog mDialog;
    private ShareIntentAdapter mAdapter;
    private LayoutInflater mInflater;
    private String[] tags;

    private String browserurl;
    private String filename;
    private String localPath;

    /**
     * Does no package query and creates no views; all of that waits for share().
     */
    public ShareHelper(Activity context, String subject, String browserurl, String urlfile, String[] tags) {

        this.mContext = context;
        this.subject = subject;
        this.tags = tags;

        this.browserurl = browserurl;

        // The file at localPath is neither created nor checked here. Every share branch only
        // builds a file URI from this path.
        this.filename = Utils.NameFromUrl(urlfile);

        // The path is the cache directory returned for "JalvoBex/.Preview/", then "/", then
        // filename.
        this.localPath = StorageUtils.getOwnCacheDirectory(context, "JalvoBex/.Preview/") + "/" + this.filename;

        Debug.i("subject", subject);
        Debug.i("browserurl", browserurl);
        Debug.i("LocalPatch", this.localPath);
        Debug.i("Filename", this.filename);


    }

    /**
     * mInflater is set first because the adapter's getView inflates grid items with it.
     */
    @SuppressLint("NewApi")
    public void share() {
        mInflater = LayoutInflater.from(mContext);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");

        // Flags 0 asks the package manager for every activity that matches an image ACTION_SEND.
        imageShareActivities = mContext.getPackageManager().queryIntentActivities(sendIntent, 0);


        // With no match, only a toast is shown and mDialog stays unset, so no grid exists to
        // click.
        if (imageShareActivities.size() > 0) {
            htmlActivitiesPackages = new HashSet<String>();
            // Reuses the same intent with only its type changed, so the second query lists
            // text/html receivers.
            sendIntent.setType("text/html");
            List<ResolveInfo> htmlActivities = mContext.getPackageManager().queryIntentActivities(sendIntent, 0);
            for (ResolveInfo resolveInfo : htmlActivities)
                htmlActivitiesPackages.add(resolveInfo.activityInfo.packageName);

            mAdapter = new ShareIntentAdapter();
            View chooserView = mInflater.inflate(R.layout.share_dialog_us_chooser, null);
            mGrid = (GridView) chooserView.findViewById(R.id.resolver_grid);
            mGrid.setAdapter(mAdapter);
            mGrid.setOnItemClickListener(this);
            mMaxColumns = mContext.getResources().getInteger(R.integer.maxResolverActivityColumns);
            // Example: 3 apps with a maximum of 4 columns gives 3 columns, while 10 apps gives 4
            // columns.
            mGrid.setNumColumns(Math.min(imageShareActivities.size(), mMaxColumns));

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(subject);
            builder.setView(chooserView);
            // Kept in a field so onItemClick can dismiss it after sending.
            mDialog = builder.create();
            mDialog.show();
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.nosocial), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Reads imageShareActivities live, so the count is 0 until share() has queried it.
     */
    public class ShareIntentAdapter extends BaseAdapter {
        public int getCount() {
            return imageShareActivities != null ? imageShareActivities.size() : 0;
        }

        public ResolveInfo getItem(int position) {
            return imageShareActivities.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when the grid passes one in, so each item layout is inflated once per
         * visible cell.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.share_griditem_us, parent, false);

            bindView(convertView, imageShareActivities.get(position));

            return convertView;
        }

        /**
         * Label and icon come from the application, not the activity, so two activities of the
         * same app show the same entry.
         */
        private final void bindView(View view, ResolveInfo item) {
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
            textView.setText(item.activityInfo.applicationInfo.loadLabel(mContext.getPackageManager()).toString());
            imageView.setImageDrawable(item.activityInfo.applicationInfo.loadIcon(mContext.getPackageManager()));
        }
    }

    /**
     * Each branch sends an explicit ACTION_SEND to the tapped activity through setClassName.
     * Branches are tested in order with substring checks, and the first match wins.
     */
    public void onItemClick(AdapterView<?> lv, View p, int position, long id) {
        Intent intent;
        // The adapter's list is imageShareActivities, so position indexes that list directly.
        ResolveInfo res = mAdapter.getItem(position);

        // Starts with one space so the result can follow HASHTAGS directly. Each kept tag adds "#tag
        // " and the last character is then cut. For tags {"big cat", "ab"} the result is "
        // #bigcat".
        String tagstring = " ";

        // Build a hashtag string from tags of at least 3 characters

        try {

            // If tags is null, the loop throws, the empty catch swallows the exception, and
            // tagstring stays " ".
            for (final String tag : this.tags) {

                // Whitespace is removed before the length check, so "a b" becomes "ab" and is
                // dropped for being shorter than 3.
                final String compactTag = tag.replaceAll("\\s+","");

                if (compactTag.length() >= 3) {
                    tagstring += "#" + compactTag + " ";
                }

            }
            // When no tag is kept, cutting the last character turns " " into "".
            if (tagstring.length() > 0) {
                tagstring = tagstring.substring(0, tagstring.length() - 1);
            }
        } catch (Exception e) {
        }
        Debug.d(TAG, res.activityInfo.packageName);
        Debug.v(TAG, this.localPath);

        // Each branch that uses siteUrl adds its own "?from=" marker.
        String siteUrl = mContext.getString(R.string.sharewalon);

        // contains is a substring test, so any package whose name includes "facebook" takes this
        // branch.
        if (res.activityInfo.packageName.contains("facebook")) {
            Debug.v(TAG, "Type shared:  facebook");
            intent = new Intent(Intent.ACTION_SEND);
            Uri uri = Uri.fromFile(new File(this.localPath));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setClassName(res.activityInfo.packageName, res.activityInfo.name);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_TITLE, subject);
            intent.putExtra(Intent.EXTRA_TEXT, this.browserurl + HASHTAGS + tagstring);
            // Here EXTRA_SUBJECT carries the site link rather than the subject.
            intent.putExtra(Intent.EXTRA_SUBJECT, siteUrl + "?from=Facebook");
            Util.SendGa(mContext,"ShareSend","facebook",browserurl);
            mContext.startActivity(intent);
        } else if (res.activityInfo.packageName.contains("twitter")) {
            Debug.v(TAG, "Type shared:  twitter");
            intent = new Intent(Intent.ACTION_SEND);
            Uri uri = Uri.fromFile(new File(this.localPath));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setClassName(res.activityInfo.packageName, res.activityInfo.name);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_TITLE, subject);
            final String twittext = this.browserurl + HASHTAGS + tagstring;
            intent.putExtra(Intent.EXTRA_TEXT, twittext);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            Util.SendGa(mContext,"ShareSend","Twitter",browserurl);
            mContext.startActivity(intent);
        } else if (res.activityInfo.packageName.contains("com.instagram.android")) {
            Debug.v(TAG, "Type shared:  Instagram");
            intent = new Intent(Intent.ACTION_SEND);
            Uri uri = Uri.fromFile(new File(this.localPath));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setClassName(res.activityInfo.packageName, res.activityInfo.name);
            intent.setType("image/*");
            final String inst = this.browserurl + HASHTAGS + tagstring;
            // Instagram gets the URL and hashtags in EXTRA_TITLE and gets no EXTRA_TEXT.
            intent.putExtra(Intent.EXTRA_TITLE, inst);
            intent.setPackage("com.instagram.android");
            Util.SendGa(mContext,"ShareSend","Instagram",browserurl);
            mContext.startActivity(intent);
        } else if (res.activityInfo.packageName.contains("com.google.android.apps.plus")) {
            Debug.v(TAG, "Type shared:  Google+");
            intent = new Intent(Intent.ACTION_SEND);
            Uri uri = Uri.fromFile(new File(this.localPath));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setClassName(res.activityInfo.packageName, res.activityInfo.name);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_TITLE, subject);
            // Builds three lines: browserurl, then HASHTAGS with tagstring, then siteUrl with
            // "?from=plus".
            intent.putExtra(Intent.EXTRA_TEXT, browserurl + "\n" + HASHTAGS + tagstring + "\n" + siteUrl + "?from=plus");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            Util.SendGa(mContext,"ShareSend","G+",browserurl);
            mContext.startActivity(intent);
        } else if (res.activityInfo.packageName.contains("vkontakte")) {
            Debug.v(TAG, "Type shared:  vkontakte");
            intent = new Intent(Intent.ACTION_SEND);
            Uri uri = Uri.fromFile(new File(this.localPath));
            intent.setClassName(res.activityInfo.packageName, res.activityInfo.name);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/*");
            // VK gets no EXTRA_TEXT; the site link and hashtags travel together in EXTRA_SUBJECT.
            intent.putExtra(Intent.EXTRA_SUBJECT, siteUrl + "?from=vk" + "\n" + HASHTAGS + tagstring);
            Util.SendGa(mContext,"ShareSend","Vkontakte",browserurl);
            mContext.startActivity(intent);
        } else if (htmlActivitiesPackages.contains(res.activityInfo.packageName)) {
            Debug.v(TAG, "Type shared:  html");
            intent = new Intent(Intent.ACTION_SEND);
            Uri uri = Uri.fromFile(new File(this.localPath));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setClassName(res.activityInfo.packageName, res.activityInfo.name);
            intent.setType("image/*");
            Util.SendGa(mContext,"ShareSend","Html",browserurl);
            intent.putExtra(Intent.EXTRA_TEXT, browserurl + "\n" + siteUrl);
            // Uses the cached file name as the subject instead of the subject string.
            intent.putExtra(Intent.EXTRA_SUBJECT, this.filename);
            mContext.startActivity(intent);
        } else {
            Debug.v(TAG, "Type shared:  default");
            intent = new Intent(Intent.ACTION_SEND);
            Uri uri = Uri.fromFile(new File(this.localPath));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setClassName(res.activityInfo.packageName, res.activityInfo.name);
            intent.setType("image/*");
            Util.SendGa(mContext,"ShareSend","Other",browserurl);
            intent.putExtra(Intent.EXTRA_TEXT, browserurl);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            mContext.startActivity(intent);
        }
        // Runs once startActivity has returned, on every branch.
        mDialog.dismiss();
    }

}
