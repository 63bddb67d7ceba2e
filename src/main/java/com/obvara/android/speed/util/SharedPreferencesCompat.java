/*
 * Saves preference edits with Editor.apply when the platform has it, found once by reflection when
 * the class loads, and with commit otherwise.
 */
package com.obvara.android.speed.util;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Encapsulates a few backward-compatible methods to SharedPreferences.Editor.
 */
public class SharedPreferencesCompat {

    private static final Method sApplyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        try {
            Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
            return cls.getMethod("apply");
        } catch (NoSuchMethodException unused) {
            // fall through
        }
        return null;
    }


    public static void apply(SharedPreferences.Editor editor) {
        if (sApplyMethod != null) {
            try {
                // A failed reflective call also falls back to commit. commit writes synchronously,
                // whereas apply writes in the background.
                sApplyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException unused) {
                // fall through
            } catch (IllegalAccessException unused) {
                // fall through
            }
        }
        editor.commit();
    }
}
