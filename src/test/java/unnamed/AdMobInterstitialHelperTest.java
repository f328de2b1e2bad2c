/*
 * Drives AudioService by hand while AdMobInterstitialHelper shows and closes an interstitial. The
 * service is started with a one-track stream playlist. Each start request the helper sends is
 * taken from the activity's started-service queue and handed to the same service controller, so
 * pause and resume can be checked one at a time.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.InterstitialAd;
import com.mivorio.dev241078.app226431.AudioService;
import com.mivorio.dev241078.app226431.Playlist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AdMobInterstitialHelperTest {

    @Test
    public void theRadioPausesWhileTheAdShowsAndResumesWhenItCloses() {
        // A zero preparation delay lets the stream start playing within a single idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        // The service is reached through the binder's serviceRef, the same path a bound screen
        // uses.
        AudioService service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceRef.get();
        // A one-track stream playlist gives the play action something to start.
        service.setPlaylist(new Playlist.PlaylistExpander("station", "Station").expand(
                new String[]{"http://localhost/station/live"}, new String[]{"Live"}, null, new String[]{"stream"}).build());
        controller.withIntent(new Intent(service.getPlayAction())).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdMobInterstitialHelper helper = new AdMobInterstitialHelper("test-unit");
        assertTrue(helper.load(activity));
        InterstitialAd ad = helper.interstitialAd;
        // The test fills the ad itself before show and closes it itself below, so each reaction of
        // the helper can be checked in turn.
        ad.fill();
        assertTrue(helper.show(activity));

        // The pause request the helper sent reaches the service.
        controller.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());

        ad.close();
        // Closing the ad queues a second start, the resume request, which is passed on with
        // startId 3.
        controller.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        controller.destroy();
    }
}
