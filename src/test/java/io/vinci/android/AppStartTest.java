/*
 * Robolectric tests of start-up against a stub server. They check that the filter catalogue is
 * fetched, stored in preferences and passed to the boomerang settings. They also check what
 * happens when the server is down, with and without a cache, and that requests are signed and
 * response bodies stay out of the log. A last test checks that a written JPEG decodes back at its
 * size.
 */
package io.vinci.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import io.vinci.android.api.model.VinciFilter;
import io.vinci.android.boomerang.BoomerangProcessor;
import io.vinci.android.filter.FilterRepository;
import io.vinci.android.imageloader.ImageLoader;
import io.vinci.android.util.PreferencesStore;
import io.vinci.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startLoadsCatalogueCachesItAndHandsOnBoomerangSettings() {
        FilterRepository repository = AppServices.getFilterRepository();
        Device.catalogue();

        List<VinciFilter> photo = repository.getPhotoFilters();
        assertEquals(4, photo.size());
        assertEquals("Mono", photo.get(0).getName());
        // Thumbnail paths from the catalogue are expected to be resolved against the stub server's
        // base URL.
        assertTrue(photo.get(0).getFile().startsWith(Server.start().url() + "/thumb/"));
        assertEquals(2, repository.getBmgFilters().size());
        // The raw catalogue is stored under "init_data"; a filter name from it is enough to show
        // it was saved.
        assertTrue(PreferencesStore.getDefault().getString("init_data").contains("Sepia clip"));
        // The boomerang frame count and maximum size are read from the same catalogue, so they
        // change with the stub's response.
        assertEquals(10, BoomerangProcessor.getFrameCount());
        assertEquals(720, BoomerangProcessor.getMaxSize());
    }

    @Test
    public void serverDownKeepsTheCacheOrRetriesEveryFiveSeconds() {
        StubServer server = Server.start();
        Device.catalogue();
        server.down = true;
        try {
            // with a cache: the cached filters stay and no retry is scheduled
            int asked = Server.hits("/init");
            // A new repository answers at once from the cached catalogue, even though the server
            // is down.
            assertEquals(4, new FilterRepository(VinciApp.getInstance()).getPhotoFilters().size());
            // It still sends one request, and the test waits for that request to arrive.
            Server.await(() -> Server.hits("/init") == asked + 1);

            // without one: nothing to show, and the fetch is retried after 5 s
            PreferencesStore.getDefault().edit().remove("init_data").commit();
            int before = Server.hits("/init");
            FilterRepository empty = new FilterRepository(VinciApp.getInstance());
            // With no cache, the repository reports null, not an empty list.
            assertNull(empty.getPhotoFilters());
            // the retry is scheduled once the failure has come back
            long failedAt = SystemClock.uptimeMillis();
            Server.await(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() == failedAt + 5000);
            assertEquals(before + 1, Server.hits("/init"));
            // Four seconds in, the retry has not fired, so the request count is unchanged.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertEquals(before + 1, Server.hits("/init"));
            server.down = false;
            // The last second reaches the 5 s mark. The server is back up by then, so the retry
            // succeeds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Server.await(() -> PreferencesStore.getDefault().getString("init_data") != null);
            assertEquals(before + 2, Server.hits("/init"));
            // The same repository instance that returned null now holds the filters from the
            // retry.
            assertEquals(4, empty.getPhotoFilters().size());
        } finally {
            server.down = false;
        }
    }

    @Test
    public void eachRequestIsSignedWhenSentAndNoBodyIsLogged() throws Exception {
        Device.catalogue();
        ShadowLog.clear();
        String[] signed = new String[2];
        for (int i = 0; i < 2; i++) {
            // Each pass takes the latest "VinciUserAgent" log line after its request has landed.
            int asked = Server.hits("/init");
            new FilterRepository(VinciApp.getInstance()).getPhotoFilters();
            Server.await(() -> Server.hits("/init") == asked + 1);
            List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("VinciUserAgent");
            signed[i] = logged.get(logged.size() - 1).msg;
            // The requests are sent more than a second apart, and their logged signatures are
            // expected to differ.
            Thread.sleep(1100);
        }
        assertNotEquals(signed[0], signed[1]);
        // No log line may contain a filter name from the response, which shows the body itself is
        // never logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("Sepia clip"));
        }
    }

    @Test
    public void decodedFileComesBackWithItsSize() throws Exception {
        Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff2a7fd4);
        File file = new File(VinciApp.getInstance().getCacheDir(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // Decoding with the extra arguments at 0 and null returns the bitmap at the 80×60 size it
        // was written with.
        Bitmap straight = ImageLoader.decodeBitmap(Uri.fromFile(file), 0, null);
        assertNotNull(straight);
        assertEquals(80, straight.getWidth());
        assertEquals(60, straight.getHeight());
    }
}
