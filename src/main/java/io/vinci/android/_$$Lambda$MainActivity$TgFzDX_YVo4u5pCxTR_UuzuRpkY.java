package io.vinci.android;

public final class _$$Lambda$MainActivity$TgFzDX_YVo4u5pCxTR_UuzuRpkY {
  /**
   * Keeps a strong reference to the activity for as long as this object lives.
   */
  private final MainActivity activity;

  public _$$Lambda$MainActivity$TgFzDX_YVo4u5pCxTR_UuzuRpkY(MainActivity activity) {
    this.activity = activity;
  }
}
