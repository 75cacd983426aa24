package vn.garrevel.dongdua;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Entry point that hands out GlideRequests; the pair in com.bumptech.glide makes Glide build them.
 */
public final class GlideApp {
    private GlideApp() {
    }

    public static Glide get(Context context) {
        return Glide.get(context);
    }

    public static GlideRequests with(Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
