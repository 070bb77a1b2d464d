package io.vinci.android.storage;

import io.vinci.android.VinciApp;
import io.vinci.android.util.PreferencesStore;

import java.io.File;

/**
 * Where the downloaded segmentation model lives: one file per model version in the app's files,
 * and the version downloaded last.
 */
public class ModelFileStore {

    public static File getModelFile(int version) {
        File directory = new File(VinciApp.getInstance().getFilesDir(), "segmentation");
        directory.mkdirs();
        return new File(directory, "model_v" + version + ".pb");
    }

    public static void setDownloadedVersion(int version) {
        PreferencesStore.getDefault().edit().putInt("segmentation_model_version", version).apply();
    }
}
