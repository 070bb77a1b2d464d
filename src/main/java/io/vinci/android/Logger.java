/*
 * Thin static wrapper over android.util.Log. The tagged methods and e(what, e) return without
 * logging when level is NONE; otherwise each forwards to the matching Log call.
 */
package io.vinci.android;

import android.util.Log;

public class Logger {
  private static final String TAG_DEFAULT = "vinci-app";
  /**
   * Only NONE changes behaviour. Every other value, including the default VERBOSE, lets all
   * severities through.
   */
  private static Level level = Level.VERBOSE;

  public enum Level {
    NONE, VERBOSE, DEBUG, INFO, WARNING, ERROR, ASSERT
  }

  public static void d(String tag, String what) {
    if(level == Level.NONE) return;
    Log.d(tag, what);
  }

  public static void i(String tag, String what) {
    if(level == Level.NONE) return;

    Log.i(tag, what);
  }

  public static void w(String tag, String what) {
    if(level == Level.NONE) return;

    Log.w(tag, what);
  }

  public static void e(String tag, String what, Throwable e) {
    if(level == Level.NONE) return;

    Log.e(tag, what, e);
  }

  public static void e(String what, Throwable e) {
    if(level == Level.NONE) return;

    Log.e(TAG_DEFAULT, what, e);
  }

  /**
   * These tag-less overloads use TAG_DEFAULT and write without checking level.
   */
  public static void e(String what) { Log.e(TAG_DEFAULT, what); }

  public static void w(String what) { Log.w(TAG_DEFAULT, what); }

  public static void i(String what) { Log.i(TAG_DEFAULT, what); }

  public static void d(String what) { Log.d(TAG_DEFAULT, what); }
}
