/*
 * Resets process-wide singletons before each test's Application is created. For every class listed
 * in SINGLETONS, each static field whose declared type is exactly that class is found; if it
 * already holds an instance, that instance is overwritten field by field from a newly constructed
 * one. For every class listed in LAZY_SINGLETONS, each such field is set to null so the next
 * getInstance builds it again. Any failure to load or reset a listed class aborts setup with an
 * IllegalStateException.
 */
package com.cynovik.guide.testing;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric plug-in (META-INF/services) run before each test's Application is created: puts the
 * app's and the SDK's process-wide singletons back to their just-constructed state, as in a new
 * process. Robolectric gives every test a new Application and new folders but keeps static state.
 */
public class FreshSingletons implements TestEnvironmentLifecyclePlugin {
    /**
     * Each entry needs a no-argument constructor, which reset calls.
     */
    private static final String[] SINGLETONS = {
            "com.cynovik.sdk.core.LfyMaster",
            "com.cynovik.sdk.core.CatalogManager",
            "com.cynovik.sdk.core.AnnouncementManager",
            "com.cynovik.sdk.core.MarkerManager",
            "com.cynovik.sdk.core.DownloadManager",
            "com.cynovik.sdk.core.GameManager",
            "com.cynovik.sdk.core.util.DeviceUtil",
            "com.cynovik.guide.game.Settings",
            "com.cynovik.guide.manager.CatalogManager",
            "com.cynovik.guide.manager.MarkerManager",
            "com.cynovik.guide.manager.BlogManager",
    };
    /** Singletons made on first use (getInstance) whose constructor needs the app: dropped instead. */
    private static final String[] LAZY_SINGLETONS = {
            "com.cynovik.guide.manager.PersistedRequestsManager",
    };

    /**
     * The SINGLETONS loop runs before the LAZY_SINGLETONS loop.
     */
    @Override
    public void onSetupApplicationState() {
        ClassLoader loader = getClass().getClassLoader();
        for (String name : SINGLETONS) {
            try {
                // Passing true runs the class's static initializer, so a singleton created eagerly
                // there exists before its field is read.
                Class<?> type = Class.forName(name, true, loader);
                for (Field field : type.getDeclaredFields()) {
                    // Only fields declared exactly as the class itself are treated as instance
                    // holders; a field typed as a supertype or interface is skipped.
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        Object current = field.get(null);
                        // A null field has not been created yet, so there is nothing to reset.
                        if (current != null) {
                            reset(type, current);
                        }
                    }
                }
            } catch (ReflectiveOperationException e) {
                // A listed class that is missing, or that cannot be constructed or written, stops
                // setup, so no test runs with leftover state.
                throw new IllegalStateException("cannot reset " + name, e);
            }
        }
        for (String name : LAZY_SINGLETONS) {
            try {
                Class<?> type = Class.forName(name, true, loader);
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        // Nulling the field, rather than resetting the object in place, avoids
                        // calling a constructor that needs the app before the new app exists.
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot reset " + name, e);
            }
        }
    }

    /**
     * The instance object itself is kept and only its fields are overwritten, so code already
     * holding that reference sees the reset state.
     */
    private static void reset(Class<?> type, Object instance) throws ReflectiveOperationException {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object fresh = constructor.newInstance();
        // Walks up to Object so inherited instance fields are reset as well.
        for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Static fields are skipped, so the instance holder is never touched here.
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    // The copy is shallow: the instance takes the very objects the new one
                    // created.
                    field.set(instance, field.get(fresh));
                }
            }
        }
    }
}
