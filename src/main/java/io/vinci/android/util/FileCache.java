/*
 * Synchronized, process-wide bookkeeping for files. copyToCache makes one cache copy per absolute
 * source path and returns that copy on later calls. scanMedia hands each path to the media scanner
 * at most once, as either a video or an image. Both collections live only in memory, so a new
 * process starts over.
 */
package io.vinci.android.util;

import android.net.Uri;

import io.vinci.android.VinciApp;
import io.vinci.android.storage.FileStorage;
import io.vinci.android.storage.media.MediaScanner;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

public class FileCache {
	private static final HashMap<String, File> cachedCopies = new HashMap<>();
	private static final HashSet<String> scannedPaths = new HashSet<>();

	public static synchronized File copyToCache(File input) throws Exception {
		if (input == null) {
			return null;
		}
		String absolutePath = input.getAbsolutePath();
		File cached = cachedCopies.get(absolutePath);
		// A copy made earlier is returned even if the source file has changed since then.
		if (cached == null) {
			cached = FileStorage.createCacheFile();
			FileStorage.copyFile(input, cached);
			cachedCopies.put(absolutePath, cached);
		}
		return cached;
	}

	public static synchronized void scanMedia(File input) {
		if (input == null) {
			return;
		}
		if (!scannedPaths.contains(input.getAbsolutePath())) {
			// The path is recorded before the scan starts, so it is never handed to the scanner
			// again in this process, whatever the outcome of the scan.
			scannedPaths.add(input.getAbsolutePath());
			// Only the suffix mp4 routes to the video scanner; everything else goes to the image
			// scanner.
			if (input.getAbsolutePath().endsWith("mp4")) {
				MediaScanner.scanVideo(VinciApp.getInstance().getApplicationContext(), input, (path, uri) -> {
					onVideoScanned(path, uri);
				});
				return;
			}
			MediaScanner.scanImage(VinciApp.getInstance().getApplicationContext(), input, (path, uri) -> {
				onImageScanned(path, uri);
			});
		}
	}

	private static void onVideoScanned(String path, Uri uri) {
	}

	private static void onImageScanned(String path, Uri uri) {
	}
}
