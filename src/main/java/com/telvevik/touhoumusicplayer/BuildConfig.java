package com.telvevik.touhoumusicplayer;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.telvevik.touhoumusicplayer";
  public static final String BUILD_TYPE = "debug";
  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
  public static final String FIREBASE_PROJECT_ID = "";
  public static final String FIREBASE_API_KEY = "";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.5.0";
}
