/*
 * Declares the app's Glide module and returns false so Glide skips manifest-declared modules.
 */
package com.zendavel.qmail;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class QmailGlideModule extends AppGlideModule {

  @Override
  public boolean isManifestParsingEnabled() {
    return false;
  }
}
