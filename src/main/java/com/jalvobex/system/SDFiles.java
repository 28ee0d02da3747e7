package com.jalvobex.system;

import android.content.Context;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.jalvobex.helper.Debug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Text files in a folder under the external storage root (the app cache folder when external
 * storage cannot be used). A null folder means JalvoBex/Json/, which SplashScreen clears on start.
 */
public class SDFiles
{
    private static final String TAG = "SDFiles";
    private static final String JSON_FOLDER = "JalvoBex/Json/";
    private final Context context;

    public SDFiles(Context context)
    {
        this.context = context;
    }

    private File file(String name, String folder)
    {
        return new File(StorageUtils.getOwnCacheDirectory(context, folder == null ? JSON_FOLDER : folder), name);
    }

    /** The file's text, or null when it is absent or unreadable. */
    public String loadFromExternal(String name, String folder)
    {
        File f = file(name, folder);
        if (!f.isFile()) return null;
        try
        {
            InputStream in = new FileInputStream(f);
            try
            {
                return new String(readAll(in), "UTF-8");
            } finally
            {
                in.close();
            }
        } catch (IOException e)
        {
            Debug.e(TAG, "load " + f + ": " + e.getMessage());
            return null;
        }
    }

    /** Writes text as UTF-8, replacing the file. */
    public void savedToExternal(String text, String name, String folder) throws IOException
    {
        OutputStream out = new FileOutputStream(file(name, folder));
        try
        {
            out.write(text.getBytes("UTF-8"));
        } finally
        {
            out.close();
        }
    }

    /** Moves fromFolder + name into toFolder (created when missing) and returns the new path. */
    public static String moveFile(String fromFolder, String name, String toFolder)
    {
        File from = new File(fromFolder, name);
        File dir = new File(toFolder);
        dir.mkdirs();
        File to = new File(dir, name);
        if (!from.renameTo(to))
        {
            try
            {
                InputStream in = new FileInputStream(from);
                OutputStream out = new FileOutputStream(to);
                try
                {
                    out.write(readAll(in));
                } finally
                {
                    in.close();
                    out.close();
                }
                from.delete();
            } catch (IOException e)
            {
                Debug.e(TAG, "move " + from + ": " + e.getMessage());
            }
        }
        return to.getAbsolutePath();
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) != -1; ) buf.write(b, 0, n);
        return buf.toByteArray();
    }
}
