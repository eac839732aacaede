/*
 * Holds a splash screen for a fixed delay, checks connectivity, then fetches app settings with
 * Retrofit and Jackson. The first entry of the returned result list decides the next step. A null
 * version or one equal to the expected literal launches LiveVideoViewActivity with that entry's
 * fields as extras and finishes the splash. Any other version opens a non-cancelable update
 * dialog. A progress dialog covers the request and is dismissed on every callback path, and errors
 * appear as toasts.
 */
package com.valvatra;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valvatra.utils.PlaylinksRes;
import com.valvatra.utils.RestAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class Splash extends AppCompatActivity{
    /**
     * Delay in milliseconds before the connectivity check and request start.
     */
    private static final long SPLASH_SCREEN_MS = 1000;
    private PlaylinksRes playlinksRes;
    private RestAPI restAPI;
    /**
     * Filled from the first result entry in onResponse and then copied into the player's extras.
     */
    String livestatus,livestatusText,weburl,sharelink,sharetxt,version;
    private ProgressDialog progressDialog;
    private Retrofit retrofit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The Handler is bound to the main looper of onCreate's thread, so run() and its dialog
        // and toast calls stay on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (checkInternet()) {
                        playlinksService();
                    }else{
                        Toast.makeText(Splash.this,"Please check network", Toast.LENGTH_SHORT).show();
                    }

                }catch(Exception e){
                    e.getMessage();
                }
            }
        }, SPLASH_SCREEN_MS);
    }
    /**
     * Shows the spinner and sends the request asynchronously. On Android, Retrofit delivers
     * onResponse and onFailure on the main thread, which lets them update the UI directly.
     */
    public void playlinksService(){
        try {
            progressDialog = new ProgressDialog(Splash.this);
            progressDialog.setMessage("Please Wait......");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgress(0);
            progressDialog.show();
            // Retrofit requires the base URL to end with a slash, and the Jackson converter maps
            // the JSON body into PlaylinksRes.
            retrofit = new Retrofit.Builder().baseUrl("https://backend.example/app/")
                    .addConverterFactory(JacksonConverterFactory.create())
                    .build();

            restAPI = retrofit.create(RestAPI.class);
            restAPI.getPlaylinksResResCall().enqueue(new Callback<PlaylinksRes>() {
                @Override
                public void onResponse(Call<PlaylinksRes> call, Response<PlaylinksRes> response) {

                    // Only HTTP 2xx responses reach the parsing branch; other status codes give
                    // the "Failure" toast, while transport errors go to onFailure.
                    if (response.isSuccessful()) {
                        playlinksRes = response.body();
                        // Only index 0 is read; a null or empty list gives "No Details" and leaves
                        // the splash on screen.
                        if (playlinksRes.getResult() != null && !playlinksRes.getResult().isEmpty()) {
                            version = playlinksRes.getResult().get(0).getVersion();
                            livestatusText = playlinksRes.getResult().get(0).getStatus_text();
                            livestatus = playlinksRes.getResult().get(0).getLive_status();
                            weburl = playlinksRes.getResult().get(0).getApp_url();
                            sharelink = playlinksRes.getResult().get(0).getShare_link();
                            sharetxt = playlinksRes.getResult().get(0).getShare_text();
                            // A missing version counts as current: null launches the player, while
                            // any other value that differs from the literal, such as "1.2", shows
                            // the update dialog.
                            if (version == null || "1.3".equals(version)) {

                                Intent activity2Intent = new Intent(Splash.this, LiveVideoViewActivity.class);
                                activity2Intent.putExtra("livestatus", livestatus);
                                activity2Intent.putExtra("weburl", weburl);
                                activity2Intent.putExtra("livestatusText", livestatusText);
                                activity2Intent.putExtra("sharetxt", sharetxt);
                                activity2Intent.putExtra("sharelink", sharelink);
                                activity2Intent.putExtra("live_off_image", playlinksRes.getResult().get(0).getLive_off_image());
                                activity2Intent.putExtra("ba_status", playlinksRes.getResult().get(0).getBa_status());
                                activity2Intent.putExtra("bnews", playlinksRes.getResult().get(0).getBnews());
                                activity2Intent.putExtra("ads", playlinksRes.getResult().get(0).getAds());
                                activity2Intent.putExtra("ads_title", playlinksRes.getResult().get(0).getAds_title());
                                startActivity(activity2Intent);
                                // Finishing removes the splash from the back stack, so Back from
                                // the player does not return here.
                                finish();
                            } else {
                                // Outdated app version: ask the user to update
                                showPopup(sharelink);
                            }
                        }else{
                            Toast.makeText(Splash.this, "No Details", Toast.LENGTH_SHORT).show();
                        }

                    }else{
                        Toast.makeText(Splash.this, "Failure", Toast.LENGTH_SHORT).show();
                    }
                    // This runs after every branch above, including after the player has been
                    // started and the splash finished.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                @Override
                public void onFailure(Call<PlaylinksRes> call, Throwable t) {
                    Toast.makeText(Splash.this, "Failure", Toast.LENGTH_SHORT).show();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }catch(Exception e){
            // Catches exceptions thrown while the dialog, Retrofit client or call is being set up,
            // not errors delivered later to the callbacks.
            Toast.makeText(Splash.this, "Error service", Toast.LENGTH_SHORT).show();
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
    /**
     * Builds a dialog that Back cannot dismiss. Tapping the text only starts the viewer, so the
     * dialog stays open when the user returns.
     */
    public void showPopup(final String sharelink) {
        final Dialog dialog = new Dialog(Splash.this);
        dialog.setContentView(R.layout.popup_version_update_layout);
        dialog.setCancelable(false);

        TextView updateText = dialog.findViewById(R.id.update_textView);
        updateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The share link is parsed as a URI and opened by whatever app handles ACTION_VIEW
                // for it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sharelink)));
            }
        });

        dialog.show();
    }

    /**
     * Reports true only when an active network exists and is connected; no active network gives
     * false.
     */
    public boolean checkInternet(){
        ConnectivityManager cm = (ConnectivityManager) getBaseContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if(ni != null && ni.isConnected()){
            return true;
        }
        return false;
    }
}
