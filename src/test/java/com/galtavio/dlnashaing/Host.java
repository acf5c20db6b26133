/*
 * Prepares the Robolectric application once per Host: the permission, the Wi-Fi address, the
 * MediaStore provider and a bindable UPnP service. start then drives the launcher path, and leave
 * tears it down in reverse. The static helpers advance the main looper, in step with real time
 * where the app's threads need it, and read what the lists and the now-playing title show. A test
 * calls started, reads host.main, and must call leave when done so the service and provider are
 * released.
 */
package com.galtavio.dlnashaing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtavio.dlnasharing.R;
import com.galtavio.server.ContentTree;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.MediaStoreProvider;

/**
 * The host's part of running the app under Robolectric, for the tests and AppHost alike: what a
 * phone gives the app, and the launcher's start.
 */
class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final MediaStoreProvider mediaStore;
    /**
     * The UPnP service is created directly, so the host can destroy it in leave.
     */
    final AndroidUpnpServiceImpl upnpServiceImpl;
    /**
     * The same binder the app receives, used by tests to add and remove devices in the registry.
     */
    final AndroidUpnpService upnp;
    ActivityController<DlnaActivity> main;

    /**
     * Grants the storage permission, points the Wi-Fi address at 127.0.0.1, serves MediaStore from
     * the media folder and makes AndroidUpnpServiceImpl bindable, as Android would.
     */
    Host(File media) throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // Set before the provider is registered under MediaStore's "media" authority.
        MediaStoreProvider.folder = media;
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        upnpServiceImpl = Robolectric.buildService(AndroidUpnpServiceImpl.class).create().get();
        IBinder binder = upnpServiceImpl.onBind(null);
        upnp = (AndroidUpnpService) binder;
        // Without this, the app's bindService to AndroidUpnpServiceImpl would get no binder; with
        // it, the app shares the instance above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AndroidUpnpServiceImpl.class), binder);
    }

    /**
     * Starts Splash as the launcher does, then the activity that it starts.
     */
    DlnaActivity start() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // getNextStartedActivity gives the Intent that Splash started, so DlnaActivity runs with
        // the same extras it would get on a phone; setup runs create, start and resume.
        main = Robolectric.buildActivity(DlnaActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        idle();
        return main.get();
    }

    void leave() {
        // The activity is taken down before the service and provider it uses, and clearing main
        // makes a repeated leave skip it.
        if (main != null) main.pause().stop().destroy();
        main = null;
        upnpServiceImpl.onDestroy();
        mediaStore.shutdown();
    }

    private static File media;

    /**
     * One media folder for all tests: the app builds the phone's tree once per process.
     */
    static File media() throws IOException {
        if (media == null) media = makeMedia(Files.createTempDirectory("media").toFile());
        return media;
    }

    /**
     * Starts the app on the shared media folder and waits until the phone's server holds it all.
     */
    static Host started() throws IOException {
        Host host = new Host(media());
        host.start();
        // The outcome of the wait is not checked; a test that needs the tree fails later on its
        // own assertions.
        idleUntil(10000, () -> ContentTree.getNode("image-item-3") != null);
        return host;
    }

    static byte[] get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    static void idle() {
        // Runs only the tasks already due on the main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the time pass for the app too: its main looper's clock moves with the wall clock.
     */
    static void idleFor(long millis) {
        try {
            // The sleep lets background threads such as network calls progress; the looper then
            // runs what came due in those same milliseconds.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper until the condition holds or the time is up.
     */
    static boolean idleUntil(long millis, BooleanSupplier condition) {
        // The condition is checked before each wait, so a condition that already holds returns at
        // once. A limit of 5000 ms allows 101 checks, at 0, 50, and so on up to 5000 ms.
        for (long waited = 0; waited <= millis; waited += 50) {
            idle();
            if (condition.getAsBoolean()) return true;
            idleFor(50);
        }
        return false;
    }

    /**
     * The rows that a list shows.
     */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        // A list without an adapter gives no rows. Each row is built afresh with no recycled view;
        // the cast holds for the adapters here, whose rows are TextViews.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(((TextView) adapter.getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    /**
     * What the main screen shows: the server list (or a server's objects), the renderer chooser and
     * the now-playing title.
     */
    static String screen(DlnaActivity activity) {
        // For example: list [Videos/, Audios/, Images/] | renderers [My Device] | playing beep.
        return "list " + rows(activity.serverFragement.getListView())
                + " | renderers " + rows((ListView) activity.findViewById(R.id.renderers))
                + " | playing " + activity.nowplaying_fragment.txtSongName.getText();
    }

    /**
     * A few small media files: a video with a thumbnail, two WAV tracks (1 s and 3 s, the first with
     * album art) and a picture with a thumbnail.
     */
    static File makeMedia(File dir) throws IOException {
        dir.mkdirs();
        // 2048 zero bytes under an .mp4 name.
        Files.write(new File(dir, "clip.mp4").toPath(), new byte[2048]);
        for (String name : new String[]{"clip.thumb.png", "beep.thumb.png", "photo.png", "photo.thumb.png"}) {
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(dir, name));
        }
        // 8000 frames a second of one signed byte, mono, so 8000 bytes last 1 s and 24000 bytes
        // last 3 s.
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]), format, 8000),
                AudioFileFormat.Type.WAVE, new File(dir, "beep.wav"));
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[24000]), format, 24000),
                AudioFileFormat.Type.WAVE, new File(dir, "tone.wav"));
        return dir;
    }
}
