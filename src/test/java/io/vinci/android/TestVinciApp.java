package io.vinci.android;

import java.lang.reflect.Field;

/**
 * The app as the tests start it: each test gets the services fresh, as a new process would, and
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
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
