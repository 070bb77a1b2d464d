/*
 * Holds one MainActivity, fixed at construction and never replaced.
 */
package io.vinci.android;

public final class MainActivityReference {
  private final MainActivity activity;

  public MainActivityReference(MainActivity activity) {
    this.activity = activity;
  }
}
