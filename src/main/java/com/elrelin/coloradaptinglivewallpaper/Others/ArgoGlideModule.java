package com.elrelin.coloradaptinglivewallpaper.Others;

import android.content.Context;

import com.bumptech.glide.d.a_2;
import com.bumptech.glide.j;
import com.bumptech.glide.load.b.b.f;
import com.bumptech.glide.load.b.b.h;

public class ArgoGlideModule
  implements a_2
{
  private final int diskCacheSize = 10485760;
  // Read before maxMemory is initialized, so this is always 0.
  private final int memoryCacheSize = this.maxMemory / 8;
  private final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1L << 10);
  
  /**
   * Sets two builder fields: one built from the context and the name "cache", the other from
   * memoryCacheSize as read above.
   */
  @Override
  public final void a(Context context, j builder)
  {
    builder.h = new f(context, "cache");
    builder.d = new h(memoryCacheSize);
  }
}
