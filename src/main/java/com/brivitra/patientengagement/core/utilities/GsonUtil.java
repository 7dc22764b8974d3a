/*
 * Hands out one shared Gson, or, for a class implementing IGsonTypeAdapter, a new Gson configured
 * by an instance of that class.
 */
package com.brivitra.patientengagement.core.utilities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Constructor;

public final class GsonUtil {
    /**
     * A class that needs its own type adapters registers them here; getTypeGson builds a Gson
     * with them.
     */
    public interface IGsonTypeAdapter {
        void modifyBuilder(GsonBuilder builder);
    }

    private static final Gson sGson = new Gson();

    private GsonUtil() {
    }

    public static Gson getGson() {
        return sGson;
    }

    /**
     * A Gson for reading the given class, with the class's own adapters when it has them.
     */
    public static Gson getTypeGson(Class<?> typeClass) {
        if (typeClass == null || !IGsonTypeAdapter.class.isAssignableFrom(typeClass)) {
            return sGson;
        }
        try {
            // Needs a no-argument constructor, which may be private; the instance exists only so
            // that modifyBuilder can be called.
            Constructor<?> constructor = typeClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            GsonBuilder builder = new GsonBuilder();
            ((IGsonTypeAdapter) constructor.newInstance()).modifyBuilder(builder);
            // A new Gson is built on every call for such classes.
            return builder.create();
        } catch (ReflectiveOperationException e) {
            // A missing constructor, or one that throws, falls back to the shared Gson without the
            // class's adapters.
            return sGson;
        }
    }
}
