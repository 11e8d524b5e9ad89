package com.zendavel.qmail;

import com.bumptech.glide.request.RequestOptions;

/**
 * The app's RequestOptions type (what Glide's annotation processor generates beside GlideApp);
 * GlideRequests keeps its default options in this type.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
