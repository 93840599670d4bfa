package com.talvetix.kcck;

public final class BuildConfig {
  public BuildConfig() {}

}
