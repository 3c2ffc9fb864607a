package com.elrelin.coloradaptinglivewallpaper.Others;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.ExternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.GlideModule;

public class ArgoGlideModule
  implements GlideModule
{
  private final int diskCacheSize = 10485760;
  private final int maxMemory = (int)Math.min(Runtime.getRuntime().maxMemory(), Integer.MAX_VALUE);
  private final int memoryCacheSize = this.maxMemory / 8;
  
  /**
   * Sets the disk cache, built from the context, the name "cache" and diskCacheSize, and the
   * memory cache of memoryCacheSize bytes.
   */
  @Override
  public final void applyOptions(Context context, GlideBuilder builder)
  {
    builder.setDiskCache(new ExternalCacheDiskCacheFactory(context, "cache", diskCacheSize));
    builder.setMemoryCache(new LruResourceCache(memoryCacheSize));
  }

  @Override
  public final void registerComponents(Context context, Glide glide)
  {
  }
}
