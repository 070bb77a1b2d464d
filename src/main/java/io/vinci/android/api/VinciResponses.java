/*
 * Response body shapes; PreloadResponse carries the string that process takes.
 */
package io.vinci.android.api;

public class VinciResponses {
  public static class PreloadResponse {
    private String preload;

    public String getPreload() {
      return preload;
    }

    public void setPreload(String preload) {
      this.preload = preload;
    }
  }
}
