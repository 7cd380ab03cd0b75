// Plain stand-in for the Dropbox sign-in; nothing asks a server. startOAuth2Authentication shows AuthActivity,
// which signs in at once and finishes, so the calling screen pauses and resumes as after a real sign-in;
// getOAuth2Token then gives the token it issued (null before).
package com.dropbox.core.android;

import android.content.Context;
import android.content.Intent;

public class Auth {
    static String token;

    /**
     * Unlike the real Auth, appKey goes unused.
     */
    public static void startOAuth2Authentication(Context context, String appKey) {
        context.startActivity(new Intent(context, AuthActivity.class));
    }

    public static String getOAuth2Token() {
        return token;
    }
}
