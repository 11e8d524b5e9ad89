/*
 * Hands out GlideRequest builders in place of plain RequestBuilders, and keeps the request
 * manager's default options typed as GlideOptions. The as method creates the builders here. In
 * Glide, asBitmap, asGif, asDrawable, asFile and the load and download shortcuts build their
 * requests through as, which is why the casts in those overrides hold. Lifecycle handling, request
 * tracking and the default options stay in the RequestManager base class.
 */
package com.zendavel.qmail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * The glide-generated implementation of the {@link RequestManager} extension generated for
 * application {@code GlideOptions} {@link RequestOptions}s.
 */
public class GlideRequests extends RequestManager {

  public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
      @NonNull RequestManagerTreeNode treeNode,
      @NonNull Context context) {
    // Ties this manager to a Glide instance, a lifecycle that pauses and resumes its requests, and
    // the tree node that links child managers.
    super(glide, lifecycle, treeNode, context);
  }

  @NonNull
  @Override
  @CheckResult
  public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
    // Every typed builder this manager hands out is created here.
    return new GlideRequest<ResourceType>(glide, this, resourceClass, context);
  }

  @SuppressWarnings("unchecked")
  @CheckResult
  @NonNull
  @Override
  public synchronized GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions options) {
    // Merges the options into the current defaults, whereas setDefaultRequestOptions below
    // replaces them outright; both run through setRequestOptions at the end of the class.
    return (GlideRequests) super.applyDefaultRequestOptions(options);
  }

  @NonNull
  @Override
  @SuppressWarnings("unchecked")
  public synchronized GlideRequests setDefaultRequestOptions(@NonNull RequestOptions options) {
    return (GlideRequests) super.setDefaultRequestOptions(options);
  }

  @NonNull
  @Override
  public synchronized GlideRequests clearOnStop() {
    // Makes requests be cleared, not just paused, when the lifecycle stops.
    return (GlideRequests) super.clearOnStop();
  }

  @NonNull
  @Override
  public GlideRequests addDefaultRequestListener(RequestListener<Object> listener) {
    // The listener is told about every request this manager starts, in addition to per-request
    // listeners.
    return (GlideRequests) super.addDefaultRequestListener(listener);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Bitmap> asBitmap() {
    // Decodes to a Bitmap even when the source is animated, so a GIF yields its first frame.
    return (GlideRequest<Bitmap>) super.asBitmap();
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<GifDrawable> asGif() {
    return (GlideRequest<GifDrawable>) super.asGif();
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> asDrawable() {
    return (GlideRequest<Drawable>) super.asDrawable();
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
    // The load shortcuts first call asDrawable and then load the model, so they always produce
    // Drawable requests.
    return (GlideRequest<Drawable>) super.load(bitmap);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
    return (GlideRequest<Drawable>) super.load(drawable);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable String s) {
    return (GlideRequest<Drawable>) super.load(s);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable Uri uri) {
    return (GlideRequest<Drawable>) super.load(uri);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable File file) {
    return (GlideRequest<Drawable>) super.load(file);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@RawRes @DrawableRes @Nullable Integer i) {
    return (GlideRequest<Drawable>) super.load(i);
  }

  @Deprecated
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable URL url) {
    return (GlideRequest<Drawable>) super.load(url);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable byte[] bytes) {
    return (GlideRequest<Drawable>) super.load(bytes);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable Object o) {
    return (GlideRequest<Drawable>) super.load(o);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<File> downloadOnly() {
    // Gives a File request whose result is the downloaded source data on disk, with no decoding.
    return (GlideRequest<File>) super.downloadOnly();
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<File> download(@Nullable Object o) {
    return (GlideRequest<File>) super.download(o);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<File> asFile() {
    return (GlideRequest<File>) super.asFile();
  }

  @Override
  protected void setRequestOptions(@NonNull RequestOptions toSet) {
    // Defaults already of type GlideOptions are stored as they are; any other RequestOptions is
    // copied into a new GlideOptions first, so the stored defaults keep the app's option type.
    if (toSet instanceof GlideOptions) {
      super.setRequestOptions(toSet);
    } else {
      super.setRequestOptions(new GlideOptions().apply(toSet));
    }
  }
}
