/*
 * Stand-in for Vitamio's LibsChecker (the Vitamio player is on no package registry): the
 * platform player needs no native libraries to be checked or unpacked, so the check passes.
 */
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {
    public static boolean checkVitamioLibs(Activity context) {
        // Vitamio returns false and opens its setup activity until its native libraries are
        // unpacked.
        return true;
    }
}
