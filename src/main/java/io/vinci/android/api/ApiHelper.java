/*
 * Holds process-wide FilterService and FileService instances. init must run before the getters,
 * which return null until then.
 */
package io.vinci.android.api;

import android.content.Context;

import io.vinci.android.model.FileService;
import io.vinci.android.model.FilterService;

public class ApiHelper {
  private static FilterService filterService;
  private static FileService fileService;
  
  /**
   * Repeat calls keep the first instances, so a later context is not used.
   */
  public static synchronized void init(Context context) {
    if(filterService == null) filterService = new FilterService(context);
    if(fileService == null) fileService = new FileService();
  }
  
  public static synchronized FilterService getFilterService() { return filterService; }
  public static synchronized FileService getFileService() { return fileService; }
}
