/*
 * Each test starts the app on the shared media folder and adds a renderer built by MediaRenderer
 * to the registry. It then waits until the chooser lists that renderer and the server list shows
 * the phone's own server. Taps go through list shadows and button clicks, and each outcome is
 * awaited with idleUntil against the renderer's transport state, the player's views or the toast
 * shadow. The helpers open the audio container, pick in the chooser and count position polls from
 * printed output. tearDown calls leave, so each test gets a fresh app and service.
 */
package com.galtavio.dlnashaing;

import static com.galtavio.dlnashaing.Host.idleUntil;
import static com.galtavio.dlnashaing.Host.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.galtavio.dlnasharing.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.model.TransportState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.MediaRenderer;

/**
 * The main screen and playback on the stand-in renderer, driven as a user drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    Host host;
    DlnaActivity activity;
    NowPlayingFragment player;
    ListView list;
    ListView renderers;
    /**
     * A new renderer per test instance; transport reads its state, URI and position.
     */
    LocalDevice renderer = MediaRenderer.create("Stand-in Renderer");
    MediaRenderer.Transport transport = MediaRenderer.transport(renderer);

    @Before
    public void setUp() throws IOException {
        host = Host.started();
        activity = host.main.get();
        player = activity.nowplaying_fragment;
        list = activity.serverFragement.getListView();
        renderers = (ListView) activity.findViewById(R.id.renderers);
        host.upnp.getRegistry().addDevice(renderer);
        // The chooser holds exactly the renderer's name, with no "My Device" row, once a renderer
        // is known.
        assertTrue(idleUntil(5000, () -> rows(renderers).equals(List.of("Stand-in Renderer"))));
        assertTrue(idleUntil(5000, () -> rows(list).contains("GNaP MediaServer")));
    }

    @After
    public void tearDown() {
        host.leave();
    }

    private void click(ListView view, int position) {
        // performItemClick calls the list's item click listener, and the idle then runs what it
        // posted.
        shadowOf(view).performItemClick(position);
        Host.idle();
    }

    private void openAudios() {
        // The phone's server row is found by title rather than by a fixed position.
        click(list, rows(list).indexOf("GNaP MediaServer"));
        assertTrue(idleUntil(5000, () -> rows(list).equals(List.of("Videos/", "Audios/", "Images/"))));
        // Row 1 is Audios/, whose rows read beep and tone.
        click(list, 1);
        assertTrue(idleUntil(5000, () -> rows(list).equals(List.of("beep", "tone"))));
    }

    private boolean plays(String id) {
        return idleUntil(8000, () -> transport.getState() == TransportState.PLAYING
                && transport.getUri().endsWith("/" + id));
    }

    private void pickInChooser(int item) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose renderer to display", shadowOf(dialog).getTitle().toString());
        // Item 0 is the renderer and item 1 the phone, as the two playback tests use them.
        shadowOf(dialog).clickOnItem(item);
        Host.idle();
    }

    /**
     * Taps the first audio item and picks the renderer in "Choose renderer to display".
     */
    private void playBeepOnTheRenderer() {
        openAudios();
        click(list, 0);
        pickInChooser(0);
        assertTrue(plays("audio-item-1"));
    }

    private static int icon(View button) {
        // The resource id the drawable was made from, to compare against R.drawable icons.
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsServersAndKeepsTheRendererChooserInStep() {
        // Removing the renderer leaves only "My Device", so the chooser follows registry removals
        // too.
        host.upnp.getRegistry().removeDevice(renderer);
        assertTrue(idleUntil(5000, () -> rows(renderers).equals(List.of("My Device"))));
    }

    @Test
    public void browsesIntoContainersAndBackOut() {
        openAudios();
        // Back from Audios returns to the root's children and then to the server list. The third
        // press only warns with a toast, and the fourth finishes the activity.
        activity.onBackPressed();
        assertTrue(idleUntil(5000, () -> rows(list).equals(List.of("Videos/", "Audios/", "Images/"))));
        activity.onBackPressed();
        assertTrue(rows(list).contains("GNaP MediaServer"));
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickingInTheChooserSetsTheRenderer() {
        // Row 0 is the renderer; tapping it makes it the player's current device.
        click(renderers, 0);
        assertSame(renderer, player.getCurrentDevice());
    }

    @Test
    public void theBarOpensTheFullPlayer() {
        View bar = activity.findViewById(R.id.collapseshow);
        View full = activity.findViewById(R.id.collapsehide);
        assertEquals(View.GONE, full.getVisibility());
        // The full player replaces the bar, and the back press collapses it instead of finishing.
        bar.performClick();
        assertEquals(View.VISIBLE, full.getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void coverLoadsFromHttpAndStaysBlankOnFailure() throws Exception {
        File art = new File(Host.media(), "beep.thumb.png");
        // The URL is the server address plus the art's absolute path, which the HTTP handler
        // serves by path because it is not an item id.
        player.imgCover.setImageUri(URI.create("http://" + activity.serverFragement.mediaServer.getAddress() + art));
        assertTrue(idleUntil(5000, () -> player.imgCover.getDrawable() != null));
        // Port 9 on loopback refuses the connection, so the task yields null; a null URI yields
        // null without any request.
        assertNull(new LoadImageTask().execute(URI.create("http://127.0.0.1:9/nothing.png")).get());
        assertNull(new LoadImageTask().execute((URI) null).get());
    }

    @Test
    public void playsAnItemOnTheChosenRendererThenTheNextAtOnce() {
        playBeepOnTheRenderer();
        assertTrue(idleUntil(5000, () -> "beep".contentEquals(player.txtSongName.getText())));
        // With a renderer already current, tapping tone plays it at once and no chooser is shown.
        click(list, 1);
        assertTrue(plays("audio-item-4"));
        assertTrue(idleUntil(5000, () -> "tone".contentEquals(player.txtSongNamecollapse.getText())));
    }

    @Test
    public void myDeviceOpensTheItemOnThePhone() {
        openAudios();
        click(list, 0);
        // Item 1 hands the item to the phone: an ACTION_VIEW intent with the server URL and the
        // WAV MIME type.
        pickInChooser(1);
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1:8192/audio-item-1", intent.getDataString());
        assertEquals("audio/x-wav", intent.getType());
    }

    @Test
    public void controlsReachTheRendererAndItsEventsSwitchTheIcons() {
        playBeepOnTheRenderer();
        // Both play/pause buttons show pause once the renderer reports playing.
        assertTrue(idleUntil(5000, () -> icon(player.btnPlayPause) == R.drawable.ic_pause_dark));
        assertEquals(R.drawable.ic_pause_dark, icon(player.btnPlayPauseCollapse));

        player.btnPlayPause.performClick();
        // Pausing shows the play icon; the collapsed button then resumes playback, and stop
        // returns both buttons to play.
        assertTrue(idleUntil(5000, () -> transport.getState() == TransportState.PAUSED_PLAYBACK
                && icon(player.btnPlayPause) == R.drawable.ic_play_dark));
        player.btnPlayPauseCollapse.performClick();
        assertTrue(idleUntil(5000, () -> transport.getState() == TransportState.PLAYING));
        player.btnStop.performClick();
        assertTrue(idleUntil(5000, () -> transport.getState() == TransportState.STOPPED
                && icon(player.btnPlayPauseCollapse) == R.drawable.ic_play_dark));

        // With max 3 and progress 2, releasing the bar seeks the renderer to 2 s.
        player.seekSong.setMax(3);
        player.seekSong.setProgress(2);
        // onStopTrackingTouch is called directly, as a finger lifted from the bar would call it.
        shadowOf(player.seekSong).getOnSeekBarChangeListener().onStopTrackingTouch(player.seekSong);
        assertTrue(idleUntil(5000, () -> transport.getElapsedSeconds() == 2));

        player.btnNext.performClick();
        assertTrue(plays("audio-item-4"));
        player.btnPrevious.performClick();
        assertTrue(plays("audio-item-1"));
        // A swipe from x 100 to 10 goes to the next item, and one from 10 to 100 goes to the
        // previous one.
        swipe(player.imgCover, 100, 10);
        assertTrue(plays("audio-item-4"));
        swipe(player.imgCover, 10, 100);
        assertTrue(plays("audio-item-1"));

        player.btnShuffle.performClick();
        // The first click after start shows the plain repeat icon, and the second shows the
        // selected one.
        assertEquals(R.drawable.ic_repeat_dark, icon(player.btnShuffle));
        player.btnShuffle.performClick();
        assertEquals(R.drawable.ic_repeat_dark_selected, icon(player.btnShuffle));
    }

    private static void swipe(View view, float fromX, float toX) {
        // Both events share the down time; the up comes 100 ms later, at y 50.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 50, 0));
        Host.idle();
    }

    @Test
    public void theEndOfATrackMovesOnOnlyWithShuffle() {
        playBeepOnTheRenderer();
        // The poll shows the position and, at the end of the 1 s track, plays the next one.
        assertTrue(idleUntil(5000, () -> "00:01".contentEquals(player.txtDuration.getText())));
        // beep lasts 1 s, so the duration reads 00:01, and tone's 3 s read 00:03.
        assertTrue(plays("audio-item-4"));
        assertTrue(idleUntil(5000, () -> "00:03".contentEquals(player.txtDuration.getText())));

        player.btnShuffle.performClick();
        // After one shuffle click, the end of beep no longer starts the next item: tapping beep
        // plays it again, and over the next 6 s its URI stays.
        click(list, 0);
        assertTrue(plays("audio-item-1"));
        // One poll every 2 s, however many PLAYING events have come.
        assertTrue(positionPolls(6000) <= 4);
        assertTrue(transport.getUri().endsWith("/audio-item-1"));
    }

    /**
     * The position polls that reach the renderer while the app runs for the given time.
     */
    private static int positionPolls(long millis) {
        // System.out is swapped for a buffer while the app runs, and restored in finally even if
        // idling throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            idleUntil(millis, () -> false);
        } finally {
            System.setOut(out);
        }
        // split with limit -1 keeps trailing empty strings, so n occurrences always give n+1
        // parts: "x GetPositionInfo y GetPositionInfo" gives 3 parts, which is 2 polls. In 6 s at
        // one poll per 2 s that makes 3, and the test allows 4.
        return printed.toString().split("GetPositionInfo", -1).length - 1;
    }

    @Test
    public void volumeKeysMoveTheRendererVolumeByTwo() throws Exception {
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // With no renderer chosen, the key only shows this toast.
        assertEquals("Please select renderer or not support change volume", ShadowToast.getTextOfLatestToast());

        click(renderers, 0);
        MediaRenderer.Rendering rendering = MediaRenderer.rendering(renderer);
        int volume = rendering.getVolume();
        // Each press moves the volume by 2, so up then down returns it to the start.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(idleUntil(5000, () -> rendering.getVolume() == volume + 2));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(idleUntil(5000, () -> rendering.getVolume() == volume));
        assertNotNull(player.getCurrentDevice());

        // A renderer without RenderingControl is chosen all the same, and has no volume control.
        LocalDevice noVolume = new LocalDevice(new DeviceIdentity(new UDN("no-volume")), new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails("No Volume"), new AnnotationLocalServiceBinder().read(AbstractAVTransportService.class));
        host.upnp.getRegistry().addDevice(noVolume);
        assertTrue(idleUntil(5000, () -> rows(renderers).size() == 2));
        click(renderers, 1);
        assertSame(noVolume, player.getCurrentDevice());
        int toasts = ShadowToast.shownToastCount();
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Exactly one new toast comes per press, with the same text as when no renderer is chosen.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Please select renderer or not support change volume", ShadowToast.getTextOfLatestToast());
    }
}
