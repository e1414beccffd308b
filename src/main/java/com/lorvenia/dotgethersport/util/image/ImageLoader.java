/*
 * Thin wrappers over Glide's with, load and into chain. Each method starts a load tied to the
 * context's lifecycle and differs from the others only in its options or target.
 */
package com.lorvenia.dotgethersport.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Loads pictures into views with Glide.
 */
public class ImageLoader {

    public static void load(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    public static void load(Context context, int resId, ImageView imageView) {
        Glide.with(context).load(resId).into(imageView);
    }

    public static void loadAvatar(Context context, String url, ImageView imageView) {
        // Avatars appear without a crossfade.
        Glide.with(context).load(url).dontAnimate().into(imageView);
    }

    public static void loadThumbnail(Context context, String url, ImageView imageView) {
        // centerCrop fills the view and trims overflow. A version at 10% size shows first.
        Glide.with(context).load(url).centerCrop().thumbnail(0.1f).into(imageView);
    }

    public static void loadBitmap(Context context, String url, SimpleTarget<Bitmap> target) {
        // Delivers the decoded Bitmap to the target instead of to a view.
        Glide.with(context).load(url).asBitmap().into(target);
    }
}
