package com.obtabex.safebox.free;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
