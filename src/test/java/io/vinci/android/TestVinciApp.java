package io.vinci.android;

import io.vinci.android.model.PhotoRepository;

import java.lang.reflect.Field;

/**
 * The app as the tests start it: each test gets the services and file roots fresh, as a new
 * process would, and
 * the API base URL points at the server stand-in.
 */
public class TestVinciApp extends VinciApp {

    @Override
    public void onCreate() {
        Server.start();
        try {
            for (String name : new String[]{"manager", "tracker"}) {
                Field field = AppServices.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            for (String name : new String[]{"pages", "callback", "loading"}) {
                Field field = PhotoRepository.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, name.equals("loading") ? false : null);
            }
            // file roots are cached per process; each test has its own storage folders
            Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
