/*
 * Test helpers that read the Conductor router from MainActivity's private field "router" by
 * reflection. stack lists the backstack controllers in backstack order, top takes the last of
 * them, and describe joins their simple class names.
 */
package io.vinci.android;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.Router;
import com.bluelinelabs.conductor.RouterTransaction;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** What the main window's router holds. */
public class Screens {

    public static Router router(MainActivity activity) {
        try {
            // The field is private. If it is renamed or missing, every helper here throws
            // IllegalStateException.
            Field field = MainActivity.class.getDeclaredField("router");
            field.setAccessible(true);
            return (Router) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<Controller> stack(MainActivity activity) {
        List<Controller> screens = new ArrayList<>();
        for (RouterTransaction transaction : router(activity).getBackstack()) {
            screens.add(transaction.controller());
        }
        return screens;
    }

    public static Controller top(MainActivity activity) {
        List<Controller> screens = stack(activity);
        // Returns null when the backstack is empty.
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    public static String describe(MainActivity activity) {
        StringBuilder names = new StringBuilder();
        for (Controller screen : stack(activity)) {
            // The separator goes only between names, giving for example "A > B" for two screens.
            names.append(names.length() > 0 ? " > " : "").append(screen.getClass().getSimpleName());
        }
        return names.toString();
    }
}
