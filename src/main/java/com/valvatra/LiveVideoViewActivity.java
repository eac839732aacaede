/*
 * Shows either a live video stream or an offline image in a full-screen activity, driven only by
 * string extras from the launching intent. onCreate reads the extras, binds the views, fills the
 * scrolling texts, chooses between video and offline image by livestatus, toggles the bottom area
 * and logo by ba_status, and wires the share button. The lifecycle callbacks pause, resume and
 * stop the VideoView in step with the activity.
 */
package com.valvatra;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

public class LiveVideoViewActivity extends AppCompatActivity {
    /**
     * Each field takes the extra of the same key, and stays null when the extras bundle is absent
     * or the key is missing.
     */
    private  String weburl,livestatus,livestatusText,sharelink,sharetxt,live_off_image;
    VideoView videoView;
    ImageView offline_img;
    private TextView breaking_news_txt;
    private TextView advet_txt;
    private TextView advt_title;
    private Button share_image;
    private Button livetop_logo;
    private String bnews,ads,ads_title;
    private String ba_status,titleStr;
    private LinearLayout bottom_layouts;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen hides the status bar, and keep-screen-on stops the display from sleeping
        // while a stream plays; both flags are set before the content view is inflated.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_live_video);
        Bundle extras = getIntent().getExtras();
        // Without extras every string stays null, so livestatus fails the check below and the
        // offline image branch runs.
        if (extras != null) {
            titleStr = extras.getString("titleStr");
            weburl = extras.getString("weburl");
            livestatus = extras.getString("livestatus");
            sharelink = extras.getString("sharelink");
            sharetxt = extras.getString("sharetxt");
            livestatusText = extras.getString("livestatusText");
            live_off_image = extras.getString("live_off_image");
            ba_status = extras.getString("ba_status");
            bnews = extras.getString("bnews");
            ads = extras. getString("ads");
            ads_title = extras.getString("ads_title");
        }
        videoView=findViewById(R.id.videoView);
        offline_img=findViewById(R.id.offline_img);
        breaking_news_txt=findViewById(R.id.breaking_news_txt);
        advet_txt=findViewById(R.id.advet_txt);
        advt_title=findViewById(R.id.advt_title);
        share_image=findViewById(R.id.share_image);
        livetop_logo=findViewById(R.id.livetop_logo);
        bottom_layouts=findViewById(R.id.bottom_layouts);
        breaking_news_txt.setText(bnews);
        advet_txt.setText(ads);
        advt_title.setText(ads_title);
        // Selected state makes the marquee text scroll
        breaking_news_txt.setSelected(true);
        advet_txt.setSelected(true);
        // Only the value "1" (compared case-insensitively) starts playback; null, "0", "true" or
        // any other string shows the offline image instead.
        if(livestatus != null && livestatus.equalsIgnoreCase("1")) {
            videoView.setVideoURI(Uri.parse(weburl));
            // start() is called straight after the URI is set, and VideoView begins playing once
            // the stream has been prepared.
            videoView.start();
            offline_img.setVisibility(View.GONE);
        }else{
            offline_img.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            // The app icon is shown while the offline image loads and stays in place if loading
            // fails.
            Picasso.with(this).load(live_off_image)
                    .placeholder(R.drawable.app_icon)
                    .error(R.drawable.app_icon)
                    .into(offline_img);
        }
        // The same "1" rule for ba_status shows or hides the bottom layout and the top logo
        // together.
        if(ba_status != null && ba_status.equalsIgnoreCase("1")) {
            bottom_layouts.setVisibility(View.VISIBLE);
            livetop_logo.setVisibility(View.VISIBLE);
        }else{
            bottom_layouts.setVisibility(View.GONE);
            livetop_logo.setVisibility(View.GONE);
        }
        share_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Null extras are concatenated as the text "null", so a missing link with share
                // text "Watch live" gives "Watch live null".
                shareIntent.putExtra(Intent.EXTRA_TEXT,sharetxt+" "+sharelink);
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // These calls run in both branches, including when the VideoView was hidden and never
        // given a URI.
        videoView.pause();
    }
    @Override
    public void onResume() {
        super.onResume();
        videoView.resume();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopPlayback ends playback and releases the VideoView's media player.
        videoView.stopPlayback();
    }
}
