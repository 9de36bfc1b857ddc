/*
 * Host side of SDK start-up: the launch activity builds settings from the fixed game id "1001" and
 * the server URL taken from its starting intent, then hands them to BriraRa.initialize.
 */
package com.brirara.example;

import android.app.Activity;
import android.os.Bundle;

import com.brirara.api.BriraRa;
import com.brirara.api.BriraRaSettings;

/**
 * The shortest example game: the host's part of embedding the SDK, and no more. Its first
 * activity gives the SDK its game id and the server's URL and starts it.
 */
public class ExampleGame extends Activity {
    public static final String EXTRA_SERVER_URL = "server_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the intent carries no such extra, serverUrl is null and BriraRaSettings stores it as
        // is.
        BriraRaSettings settings = new BriraRaSettings("1001", getIntent().getStringExtra(EXTRA_SERVER_URL));
        BriraRa.initialize(this, settings);
    }
}
