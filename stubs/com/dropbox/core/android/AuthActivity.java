// Plain stand-in for the Dropbox sign-in screen (see Auth.java): issues a local token and finishes.
package com.dropbox.core.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class AuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Auth.token = UUID.randomUUID().toString();
        finish();
    }
}
