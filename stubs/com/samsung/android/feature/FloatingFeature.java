/*
 * Stand-in for Samsung's com.samsung.android.feature.FloatingFeature, the device's feature
 * list: a feature is on when the JVM system property of its name is "true".
 */
package com.samsung.android.feature;

public class FloatingFeature {
    private static final FloatingFeature sInstance = new FloatingFeature();

    public static FloatingFeature getInstance() {
        return sInstance;
    }

    public boolean getEnableStatus(String tag) {
        return Boolean.getBoolean(tag);
    }
}
