package com.zendavel.qmail;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Entry point of the app's Glide API (what Glide's annotation processor generates for
 * QmailGlideModule): its request managers are GlideRequests, which build GlideRequest objects.
 */
public final class GlideApp {
  private GlideApp() {
  }

  /**
   * The request manager for a context (an activity's lifecycle when the context is one); the
   * generated module's factory makes every request manager a GlideRequests.
   */
  @NonNull
  public static GlideRequests with(@NonNull Context context) {
    return (GlideRequests) Glide.with(context);
  }
}
