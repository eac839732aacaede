/*
 * Drives the app's launcher activity, Splash, and then LiveVideoViewActivity under Robolectric,
 * against two local proxies started by Backend. One proxy answers HTTPS tunnels with the settings
 * file, and the other serves plain HTTP media. Each test writes a JSON reply to the backend
 * folder's app/iachnl, starts Splash, and pumps the main looper until its progress dialog closes.
 * It then checks the toasts, the dialogs and the next started activity, and live() hands that
 * intent on to LiveVideoViewActivity. The servers, the static fields and the proxy system
 * properties are shared by every test in the class, and the servers are closed once after the last
 * test.
 */
package com.valvatra;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Root served by the backend proxy: a request for /app/iachnl reads folder/app/iachnl, which
     * splash() rewrites before each launch.
     */
    private static Path folder;
    /**
     * Its port becomes https.proxyPort, and a non-null value marks the one-time setup as done.
     */
    private static ServerSocket backend;
    /**
     * Serves the offline image to plain HTTP requests through http.proxyPort.
     */
    private static ServerSocket media;

    /** Starts the stand-ins once, in the sandbox, so that their TLS runs on Robolectric's provider. */
    @Before
    public void startBackend() throws Exception {
        // @Before runs before every test, but the static fields keep the servers, so every call
        // after the first returns here.
        if (backend != null) {
            return;
        }
        folder = Files.createTempDirectory("backend");
        Files.createDirectories(folder.resolve("app"));
        // Port 0 lets the system pick a free port, which is read back with getLocalPort below.
        backend = Backend.start(folder, 0);
        Path images = Files.createTempDirectory("media");
        Files.createDirectories(images.resolve("media"));
        // The reply's live_off_image path /media/offline.png maps to this copy;
        // offlineStatusLoadsTheOfflineImage expects the bitmap to be 64 px wide.
        Files.copy(Path.of("stubs/sample/media/offline.png"), images.resolve("media/offline.png"));
        media = Backend.start(images, 0);
        // The settings come over HTTPS from the backend, trusting its certificate; plain HTTP reaches only media.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(backend.getLocalPort()));
        // The keystore file exists once Backend.start has run, since start creates it when it is
        // absent, so these lines must come after the first start call.
        System.setProperty("javax.net.ssl.trustStore", Backend.KEYSTORE.toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", Backend.PASSWORD);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(media.getLocalPort()));
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        // Closing a proxy socket makes its accept loop throw, which also stops that proxy's inner
        // HTTP and HTTPS servers.
        backend.close();
        media.close();
    }

    /**
     * Builds the settings JSON, and a null version leaves the key out entirely; for example,
     * reply("1.2","1","0") yields {"result":[{"version":"1.2","status_text":"On
     * air","live_status":"1",...,"ba_status":"0",...}]}.
     */
    private static String reply(String version, String liveStatus, String baStatus) {
        return "{\"result\":[{" + (version == null ? "" : "\"version\":\"" + version + "\",")
                + "\"status_text\":\"On air\",\"live_status\":\"" + liveStatus + "\","
                + "\"app_url\":\"http://media.example/live.mp4\",\"share_link\":\"http://media.example/get\","
                + "\"share_text\":\"Watch\",\"live_off_image\":\"http://media.example/media/offline.png\","
                + "\"ba_status\":\"" + baStatus + "\",\"bnews\":\"News\",\"ads\":\"Ad\",\"ads_title\":\"Ads\"}]}";
    }

    /** Starts the launcher activity with the backend's reply, and runs the main looper until the fetch ends. */
    private static Splash splash(String reply) throws Exception {
        // The backend reads the file on each request, so overwriting it here changes what the next
        // fetch sees.
        Files.writeString(folder.resolve("app/iachnl"), reply);
        // Resolving the intent through the package manager also checks that Splash is the
        // manifest's launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.valvatra");
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        // Advances the main looper's clock by one second, running posted work that falls due
        // within it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Alternates real sleeps with looper idles so that results from other threads get
        // delivered, stopping once no ProgressDialog is showing or after 500 rounds, about 5 s; if
        // no progress dialog was shown, it ends at once.
        for (int i = 0; i < 500 && ShadowDialog.getShownDialogs().stream()
                .anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return splash;
    }

    private static ActivityController<LiveVideoViewActivity> live(String reply) throws Exception {
        // Only valid for replies that make Splash start the live screen, such as a version of
        // "1.3".
        Intent intent = shadowOf(splash(reply)).getNextStartedActivity();
        return Robolectric.buildActivity(LiveVideoViewActivity.class, intent).setup();
    }

    @Test
    public void withoutNetworkSplashAsksForIt() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // No active network makes Splash toast, show no dialog and start nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        Splash splash = splash(reply("1.3", "1", "1"));
        assertEquals("Please check network", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void currentVersionOpensTheLiveScreenWithEveryExtra() throws Exception {
        // Version "1.3" leads straight to the live screen, unlike "1.2" in
        // otherVersionShowsTheUpdatePopup.
        Splash splash = splash(reply("1.3", "1", "0"));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please Wait......", shadowOf(progress).getMessage());
        // The progress dialog was shown during the fetch and is dismissed by now.
        assertFalse(progress.isShowing());
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(LiveVideoViewActivity.class.getName(), intent.getComponent().getClassName());
        String[][] extras = {{"livestatus", "1"}, {"weburl", "http://media.example/live.mp4"},
                {"livestatusText", "On air"}, {"sharetxt", "Watch"}, {"sharelink", "http://media.example/get"},
                {"live_off_image", "http://media.example/media/offline.png"}, {"ba_status", "0"},
                {"bnews", "News"}, {"ads", "Ad"}, {"ads_title", "Ads"}};
        for (String[] extra : extras) {
            assertEquals(extra[0], extra[1], intent.getStringExtra(extra[0]));
        }
        // The count proves no extra beyond the ten checked above.
        assertEquals(10, intent.getExtras().size());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void missingVersionOpensTheLiveScreenToo() throws Exception {
        // A reply with no version key follows the same path as the current version.
        Splash splash = splash(reply(null, "1", "0"));
        assertEquals(LiveVideoViewActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fetchErrorsToastAndDismissTheProgress() throws Exception {
        splash("{\"result\":[]}");
        assertEquals("No Details", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The proxy port is saved so the finally block can restore it, because later tests share
        // these global properties.
        String port = System.getProperty("https.proxyPort");
        // Binding a socket and then closing it leaves a port with nothing listening, so the HTTPS
        // tunnel is refused and Splash reports "Failure".
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            Splash splash = splash(reply("1.3", "1", "1"));
            assertEquals("Failure", ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            System.setProperty("https.proxyPort", port);
        }
    }

    @Test
    public void otherVersionShowsTheUpdatePopup() throws Exception {
        Splash splash = splash(reply("1.2", "1", "1"));
        assertNull(shadowOf(splash).getNextStartedActivity());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // The popup cannot be dismissed, so the update link is the only action offered.
        assertFalse(shadowOf(popup).isCancelable());
        // The update text opens the reply's share_link, not app_url, through an ACTION_VIEW
        // intent.
        popup.findViewById(R.id.update_textView).performClick();
        Intent view = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://media.example/get", view.getDataString());
    }

    @Test
    public void liveStatusPlaysTheStreamWithTheScreen() throws Exception {
        ActivityController<LiveVideoViewActivity> controller = live(reply("1.3", "1", "1"));
        LiveVideoViewActivity activity = controller.get();
        VideoView video = activity.findViewById(R.id.videoView);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals("http://media.example/live.mp4", shadow.getVideoURIString());
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.offline_img).getVisibility());
        TextView news = activity.findViewById(R.id.breaking_news_txt);
        TextView ads = activity.findViewById(R.id.advet_txt);
        assertEquals("News", news.getText().toString());
        assertEquals("Ad", ads.getText().toString());
        assertEquals("Ads", ((TextView) activity.findViewById(R.id.advt_title)).getText().toString());
        // Both ticker TextViews must be in the selected state.
        assertTrue(news.isSelected() && ads.isSelected());
        // The VideoView shadow's state follows the activity lifecycle: pause, then resume, then
        // stop on teardown.
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
        controller.resume();
        assertEquals(ShadowVideoView.RESUME, shadow.getCurrentVideoState());
        controller.pause().stop().destroy();
        assertEquals(ShadowVideoView.STOP, shadow.getCurrentVideoState());
    }

    @Test
    public void offlineStatusLoadsTheOfflineImage() throws Exception {
        // A live_status of "0" hides the video and shows the offline image instead.
        LiveVideoViewActivity activity = live(reply("1.3", "0", "1")).get();
        ImageView image = activity.findViewById(R.id.offline_img);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.videoView).getVisibility());
        // The image arrives later through the media proxy, so this loop polls for up to 300
        // rounds, about 3 s, and the assert after it reports a timeout.
        for (int i = 0; i < 300 && !(image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void bannerStatusTogglesTheBottomBannerAndLogo() throws Exception {
        LiveVideoViewActivity shown = live(reply("1.3", "1", "1")).get();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.bottom_layouts).getVisibility());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.livetop_logo).getVisibility());
        // Each live() call launches a fresh Splash, so the two replies give two independent
        // activities.
        LiveVideoViewActivity hidden = live(reply("1.3", "1", "0")).get();
        assertEquals(View.GONE, hidden.findViewById(R.id.bottom_layouts).getVisibility());
        assertEquals(View.GONE, hidden.findViewById(R.id.livetop_logo).getVisibility());
    }

    @Test
    public void shareSendsTheShareText() throws Exception {
        LiveVideoViewActivity activity = live(reply("1.3", "1", "1")).get();
        // The share intent joins share_text and share_link with one space.
        activity.findViewById(R.id.share_image).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Watch http://media.example/get", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
