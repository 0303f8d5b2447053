package com.valrirex.valrirex;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
