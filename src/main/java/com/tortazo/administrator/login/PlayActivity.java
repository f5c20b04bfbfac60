package com.tortazo.administrator.login;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.VideoView;

/**
 * Plays the viewed profile's live stream when the extra "hash" is "null", else the recording with
 * that hash.
 */
public class PlayActivity extends AppCompatActivity {
    VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_play);
        Account act = (Account) getApplicationContext();
        String sHash = getIntent().getExtras().getString("hash");
        String sUrl;
        if (sHash.equals("null"))
            sUrl = "http://203.0.113.10/Live/nginx-rtmp-win32/tmp/hls/" + act.getInformation() + ".m3u8";
        else
            sUrl = "http://203.0.113.10/Live/nginx-rtmp-win32/tmp/vod/" + sHash + "/" + sHash + ".mp4";
        mVideoView = (VideoView) findViewById(R.id.videoView);
        mVideoView.setVideoURI(Uri.parse(sUrl));
        mVideoView.start();
    }
}
