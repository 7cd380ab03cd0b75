package com.evveria.myfamily;

import android.content.Context;

import java.io.File;

/**
 * App-wide setup run once from SplashScreen: creates the app's storage folders when they are missing.
 */
class AppInitializer {

    static void initialize(Context context) {
        File folder = new File(FamilyTreeUtils.familyPath + "/");
        // Each folder is made only when absent; mkdirs also creates any missing parent folders.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        folder = new File(FamilyTreeUtils.timelinePath + "/");
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }
}
