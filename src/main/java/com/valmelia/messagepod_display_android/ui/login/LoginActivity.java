package com.valmelia.messagepod_display_android.ui.login;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher. It shows LoginFragment, which goes on to the main screen and finishes this
 * activity.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new LoginFragment(), LoginFragment.class.getName())
                .commit();
    }
}
