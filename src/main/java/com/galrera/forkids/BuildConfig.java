package com.galrera.forkids;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
