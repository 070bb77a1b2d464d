package io.vinci.android;

import io.vinci.android.api.model.VinciFilter;
import io.vinci.android.filter.FilterRepository;
import io.vinci.android.util.PreferencesStore;
import io.vinci.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the app under Robolectric, its host here, against the
 * server stand-in, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        System.out.println("server stand-in at " + Server.start().url());
        FilterRepository repository = AppServices.getManager();
        Server.await(() -> PreferencesStore.getDefault().getString("init_data") != null);
        System.out.println("photo filters:");
        for (VinciFilter filter : repository.getPhotoFilters()) {
            System.out.println("  " + filter + "  " + filter.getFile());
        }
        System.out.println("boomerang filters:");
        for (VinciFilter filter : repository.getBmgFilters()) {
            System.out.println("  " + filter + "  " + filter.getFile());
        }
        System.out.println("promo: " + repository.getPromo().getOnce() + (repository.getPromo().isValid() ? " (valid)" : ""));
    }
}
