/*
 * Registers ServerUrlLoader with Glide, so Glide loads ServerUrlWrapper models into an InputStream
 * through it.
 */
package com.lanmetro.glidelib.ssl;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.LibraryGlideModule;

import java.io.InputStream;

/** Lets Glide load ServerUrlWrapper models (NAS pictures behind session headers and trusted certificates). */
@GlideModule
public class ServerUrlGlideModule extends LibraryGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // prepend puts this factory ahead of any loader already registered for ServerUrlWrapper to
        // InputStream, so Glide tries it first.
        registry.prepend(ServerUrlWrapper.class, InputStream.class, new ServerUrlLoader.Factory());
    }
}
