package io.vinci.android;

import io.vinci.android.model.PhotoRepository;
import io.vinci.android.util.PreferencesStore;

import java.lang.reflect.Field;

/**
 * The app as the tests start it: each test gets the services and file roots fresh, as a new
 * process would, Fresco runs without its native code, and the API base URL points at the
 * server stand-in.
 */
public class TestVinciApp extends VinciApp {

    @Override
    public void onCreate() {
        Server.start();
        try {
            reset(AppServices.class, "filterRepository", "filterProcessor");
            reset(PreferencesStore.class, "defaultPrefs", "filterPrefs", "promoPrefs", "subscriptionPrefs");
            reset(PhotoRepository.class, "pages", "callback", "loading");
            // file roots are cached per process; each test has its own storage folders
            Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Fresco's native libraries can't load on a JVM host
        com.facebook.soloader.SoLoader.setInTestMode();
        super.onCreate();
    }

    private static void reset(Class<?> owner, String... names) throws ReflectiveOperationException {
        for (String name : names) {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? false : null);
        }
    }
}
