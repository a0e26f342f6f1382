package com.obsavik.happymall;

import android.app.Application;

import com.parse.Parse;

/**
 * Starts Parse, the game's server client, with the application id, client key and server URL of
 * the settings in res/values/strings.xml.
 */
public class HappyMallApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
    }
}
