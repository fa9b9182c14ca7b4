/*
 * Plays the video at the "VideoUrl" extra in a full-screen VideoView with a MediaController,
 * titled by "VideoName" and styled with the saved theme.
 */
package com.dorlevan.flyso.activities;

import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dorlevan.flyso.settings.SettingsHelper;

/**
 * Plays the video at the "VideoUrl" extra with playback controls.
 */
public class VideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SettingsHelper.applySettings(this, PreferenceManager.getDefaultSharedPreferences(this));

        VideoView videoView = new VideoView(this);
        setContentView(videoView);

        setTitle(getIntent().getStringExtra("VideoName"));
        // Attaching the controller gives the user pause and seek controls over the playback that
        // starts below.
        videoView.setMediaController(new MediaController(this));
        // Uri.parse throws on a null string, so whoever starts this activity has to pass the
        // VideoUrl extra.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("VideoUrl")));
        videoView.start();
    }
}
