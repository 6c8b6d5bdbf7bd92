package com.elrerel.components.prefs;

public final class R {
  private R() {
    // Prevent instantiation
  }

  public static final class string {
    public static final int app_name = 2131886145;

    private string() {
      // Prevent instantiation
    }
  }
}
