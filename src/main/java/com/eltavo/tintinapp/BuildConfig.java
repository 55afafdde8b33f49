package com.eltavo.tintinapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.eltavo.tintinapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 150;
  public static final String VERSION_NAME = "1.9.4";
  public static final boolean DEBUGMODE = false;
  public static final boolean MBER_OTP_DEBUGMODE = false;
  public static final boolean NOT_RELEASE = false;
  public static final boolean FCM_DEBUG = false;
  public static final boolean ALLOWROOTMODE = false;
  public static final boolean BETA_TEST = false;
  public static final boolean BIRTH_NOTIFY = false;
  public static final boolean ECDT_DEBUGMODE = false;
  public static final boolean ECHEALTHDEBUG = false;
  public static final boolean ECMRPDEBUG = false;
  public static final boolean ECPAY_DEBUG = false;
  public static final boolean EPAYDEBUG = false;
  public static final boolean ENABLE_ECDT = false;
  public static final boolean ENABLE_FCM_NOTIFY = true;
  public static final boolean ENABLE_FIREBASE_EVENT = true;
  public static final boolean ENABLE_TEST_FCM_NOTIFY = false;
  public static final boolean FORCE_SYNC = false;
  public static final boolean MBERDEBUGMODE = false;
  public static final boolean MBER_OTP_DEBUG = false;
  public static final boolean OPEN_ENCHANGE_ECMRP = false;
  public static final boolean RATE_DEBUGMODE = false;
  public static final boolean REDCARD_DEBUGMODE = false;
  public static final boolean SAVE_ECMEMBER = true;
  public static final boolean TICKETDEBUG = false;
  public static final boolean WEBSOCKET_DEBUG = false;
}
