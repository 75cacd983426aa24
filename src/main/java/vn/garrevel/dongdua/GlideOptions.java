package vn.garrevel.dongdua;

import com.bumptech.glide.request.RequestOptions;

/**
 * The default request options type that GlideRequests stores.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
