/*
 * Static Android helpers for screen size, dp-to-pixel conversion, action bar height, package and
 * version lookup, URLs, toasts and bitmap cleanup. The display helpers go through getWindowManager
 * to the default display's metrics. dpToPx and getActionBarHeight share one cached DisplayMetrics,
 * filled on whichever of them runs first. getRealScreenSize tries full-display metrics on newer
 * platforms, then reflection, then falls back to getScreenSize. Several methods catch every
 * exception and return null, an empty string or nothing, so callers see no failure.
 */
package com.jalvobex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

public class DeviceUtils
{
    /**
     * Shared cache, filled from the first Context passed to dpToPx or getActionBarHeight and
     * reused afterwards for every later context.
     */
    private static DisplayMetrics metrics;
    /**
     * Groups digits in threes with no fraction digits: 1234567 gives "1,234,567" and 12.6 rounds
     * to "13".
     */
    private static final DecimalFormat numberFormat = new DecimalFormat("###,###,###");
    /**
     * Last result of resolvePackageInfo, overwritten on every call.
     */
    private static PackageInfo packageInfo;
    private static String versionName;


    private static DisplayMetrics getDisplayMetrics(Context context)
    {
        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager(context).getDefaultDisplay().getMetrics(metrics);

        return metrics;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static DisplayMetrics getRealDisplayMetrics(Context context)
    {
        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager(context).getDefaultDisplay().getRealMetrics(metrics);

        return metrics;
    }

    private static WindowManager getWindowManager(Context context)
    {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Rounds toward zero: at density 1.5, 3 dp gives 4.5 and returns 4; at density 2.0, 16 dp
     * returns 32.
     */
    public static int dpToPx(Context context, float dp)
    {
        if (metrics == null)
        {
            metrics = getDisplayMetrics(context);
        }

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Looks up the package that owns the resolved activity; any failure, such as an unknown
     * package name, yields null instead of an exception.
     */
    public static PackageInfo resolvePackageInfo(PackageManager packageManager, ResolveInfo resolveInfo)
    {
        try
        {
            packageInfo = packageManager.getPackageInfo(resolveInfo.activityInfo.packageName, 0);
        } 
        catch (Exception e)
        {
            packageInfo = null;
        }

        return packageInfo;
    }

    /**
     * Uses the app's display area from getMetrics, which can be smaller than the physical screen
     * that getRealScreenSize reports.
     */
    public static Point getScreenSize(Context context)
    {
        DisplayMetrics metrics = getDisplayMetrics(context);

        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Returns null without setting anything when the activity has no view with that id.
     */
    public static TextView setTextById(Activity activity, int id, CharSequence text)
    {
        TextView textView = (TextView) activity.findViewById(id);

        if (textView != null)
        {
            textView.setText(text);
        }

        return textView;
    }

    /**
     * Formats the string resource with the arguments; the toast is only built, so the caller must
     * still call show().
     */
    public static Toast makeStringToast(Context context, int duration, int resId, Object[] formatArgs)
    {
        return Toast.makeText(context, context.getString(resId, formatArgs), duration);
    }

    public static String formatNumber(Object value)
    {
        // Throws IllegalArgumentException when the value is not a Number.
        return numberFormat.format(value);
    }

    public static void sleep(long duration)
    {
        try
        {
            // An interruption ends the wait early, and the caller is not told.
            Thread.sleep(duration);
        } 
        catch (InterruptedException e)
        {
        }
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public static void openUrl(Activity activity, String url, Bundle header)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            // Extra request headers are attached only when given and the platform is at least
            // FROYO.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && header != null)
            {
                intent.putExtra(Browser.EXTRA_HEADERS, header);
            }

            // Any failure here, including no app able to open the URL, is caught and ignored.
            activity.startActivity(intent);

        } 
        catch (Exception e)
        {
        }
    }

    public static void recycleDrawable(Drawable drawable)
    {
        if (drawable instanceof BitmapDrawable)
        {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

            // Only bitmap drawables are recycled; other drawable types and null pass through
            // unchanged.
            if (bitmapDrawable.getBitmap() != null)
            {
                bitmapDrawable.getBitmap().recycle();
            }
        }
    }

    public static void recycleImageView(ImageView imageView)
    {
        // The drawable must be read before it is cleared, otherwise its bitmap could no longer be
        // reached for recycling.
        Drawable drawable = imageView.getDrawable();

        recycleDrawable(drawable);

        imageView.destroyDrawingCache();
        // Detaching the drawable keeps the view from drawing the bitmap that was just recycled.
        imageView.setImageDrawable(null);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Point getRealScreenSize(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            DisplayMetrics realMetrics = getRealDisplayMetrics(context);

            return new Point(realMetrics.widthPixels, realMetrics.heightPixels);
        } 

        // Older platforms have no getRealMetrics, so the raw sizes are looked up by name through
        // reflection.
        Display display = getWindowManager(context).getDefaultDisplay();

        Point size;

        try 
        {
            size = new Point(
                    (Integer) Display.class.getMethod("getRawWidth").invoke(display),
                    (Integer) Display.class.getMethod("getRawHeight").invoke(display));

        } catch (Exception ex) 
        {
            // If reflection fails, the smaller app-area size is returned instead.
            size = getScreenSize(context);
        }        

        return size;
    }

    public static String getVersionName(Context context)
    {
        try
        {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } 
        catch (Exception e)
        {
            // On failure the shared field and the return value both become an empty string.
            versionName = "";
        }

        return versionName;
    }


    public static int getActionBarHeight(Context context)
    {
        int result = 0;

        if (metrics == null)
        {
            metrics = getDisplayMetrics(context);
        }

        TypedValue tv = new TypedValue();

        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            result = TypedValue.complexToDimensionPixelSize(tv.data, metrics);
        }

        // When both attributes resolve, this second lookup replaces the value from the first; if
        // neither resolves the result stays 0.
        if (context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
        {
            result = TypedValue.complexToDimensionPixelSize(tv.data, metrics);
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean hasPermanentMenuKey2(Context context)
    {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
        {
        }

        // Reports false on any platform below ICE_CREAM_SANDWICH without asking ViewConfiguration.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? ViewConfiguration.get(context).hasPermanentMenuKey() : false;
    }
}
