/*
 * A single static setPreference instance supplies fixed key names and delegates to MyPreference's
 * protected writers. pf() returns that instance typed as MyPreference, so the methods declared
 * here can only be called through the setPreference type. SaveDir_ saves the path and then creates
 * the directory.
 */
package com.jalvobex.system;

import android.content.Context;

import com.jalvobex.helper.Debug;

import java.io.File;

public class setPreference extends MP
{

    private final static MyPreference instance = new setPreference();
    private static String TAG = "myPreference";

    public static MyPreference pf()
    {
        return instance;
    }

    public void setNotificationTime(Context context, long value)
    {
        SetLongPref(context, "NOTIFICATION_TIME", value);
    }

    public void SaveDir_(Context context, String value)
    {
        Debug.i(TAG, value);
        SAVE_DIRECTORY(context, "SAVE_DIRECTORY", value);
        // The directory is made from the raw value, without the slash SAVE_DIRECTORY appends.
        File file = new File(value);
        file.mkdirs();
    }

    public void PromoExpireDate(Context context, String value)
    {
        Debug.i(TAG, value);
        PROMO_EXPIRE_DATE(context, "PROMO_EXPIRE_DATE", value);
    }

    public void SetCattoFilter(Context context, String value, boolean subscribe)
    {
        SettoFilter(context, "FILTER_CATEGORY", value, subscribe);
    }


    public void SubscribeSetWalls(Context context, boolean value)
    {
        SetSubscribeSetWalls(context, value);
    }

}
