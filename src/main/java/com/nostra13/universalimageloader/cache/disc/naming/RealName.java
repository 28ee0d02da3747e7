package com.nostra13.universalimageloader.cache.disc.naming;

import com.jalvobex.helper.Debug;

public class RealName implements FileNameGenerator {
    private String TAG = RealName.class.getSimpleName();

    @Override
    public String generate(String imageUri) {
        String name = getNameFromUrl(imageUri);
        // Every generated name is logged at error level.
        Debug.e(TAG, name);

        return name;
    }

    private String getNameFromUrl(String url) {
        return url.substring(url.lastIndexOf('/') + 1, url.length());
    }
}
