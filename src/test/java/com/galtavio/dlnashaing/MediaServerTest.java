/*
 * Exercises the app's own media server under Robolectric along the paths a network client would
 * use: UPnP Browse actions sent through the host's control point, and plain HTTP GETs on the URLs
 * those actions return. Each test gets a fresh host from Host.started() and the MediaServer held
 * by the main activity's server fragment, and tearDown calls host.leave(). browse turns the
 * asynchronous Browse callback into a blocking call, so each assertion reads its result in order.
 * The tests cover the content tree and its files, paging and metadata requests, the settings
 * switch, and shutdown when the activity is destroyed.
 */
package com.galtavio.dlnashaing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.galtavio.dlnasharing.R;
import com.galtavio.server.MediaServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.item.Item;
import org.robolectric.RobolectricTestRunner;

/**
 * The phone's own media server: sharing, the settings switch, leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {

    /**
     * setUp replaces both fields before every test, so no host or server carries over from one
     * test to the next.
     */
    Host host;
    MediaServer server;

    @Before
    public void setUp() throws IOException {
        host = Host.started();
        server = host.main.get().serverFragement.mediaServer;
    }

    @After
    public void tearDown() {
        host.leave();
    }

    /**
     * Sends one ContentDirectory Browse for object id, starting at index first; max 0 asks for
     * every remaining result, since ContentDirectory defines a RequestedCount of 0 that way.
     */
    private DIDLContent browse(String id, BrowseFlag flag, long first, long max) throws Exception {
        CompletableFuture<DIDLContent> result = new CompletableFuture<>();
        host.upnp.getControlPoint().execute(new Browse(
                server.getDevice().findService(new UDAServiceType("ContentDirectory")), id, flag, "*", first, max) {
            @Override
            public void received(ActionInvocation invocation, DIDLContent didl) {
                result.complete(didl);
            }

            // Progress updates are ignored; only received or failure completes the future.
            @Override
            public void updateStatus(Status status) {
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                result.completeExceptionally(new IOException(defaultMsg));
            }
        });
        // A failed action arrives here as an ExecutionException caused by the IOException, and a
        // missing answer after ten seconds as a TimeoutException, so callers that expect a miss
        // catch Exception.
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * Containers are listed before items, so a mixed listing always reads containers first,
     * whatever order the server sent.
     */
    private static List<String> titles(DIDLContent didl) {
        List<String> titles = new ArrayList<>();
        for (DIDLObject container : didl.getContainers()) titles.add(container.getTitle());
        for (DIDLObject item : didl.getItems()) titles.add(item.getTitle());
        return titles;
    }

    @Test
    public void sharesThePhonesMediaByBrowseAndHttp() throws Exception {
        // The root holds only containers; the browses that follow show that container 1 holds the
        // video, 2 the audio and 3 the image.
        assertEquals(List.of("Videos", "Audios", "Images"), titles(browse("0", BrowseFlag.DIRECT_CHILDREN, 0, 0)));
        assertEquals(List.of("clip"), titles(browse("1", BrowseFlag.DIRECT_CHILDREN, 0, 0)));
        assertEquals(List.of("photo"), titles(browse("3", BrowseFlag.DIRECT_CHILDREN, 0, 0)));
        DIDLContent audios = browse("2", BrowseFlag.DIRECT_CHILDREN, 0, 0);
        assertEquals(List.of("beep", "tone"), titles(audios));

        Item beep = audios.getItems().get(0);
        // The first resource carries the MIME type and a one-second duration in the unpadded H:M:S
        // form.
        assertEquals("audio/x-wav", beep.getFirstResource().getProtocolInfo().getContentFormat());
        assertEquals("0:0:1", beep.getFirstResource().getDuration());
        File media = Host.media();
        // The resource value is an HTTP URL on the server, and its body must match the file on
        // disk byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(media, "beep.wav").toPath()),
                Host.get(beep.getFirstResource().getValue()));
        // The UPnP icon property carries a thumbnail URL; both the audio item and the image item
        // point at the .thumb.png stored beside their media.
        String albumArt = beep.getFirstPropertyValue(DIDLObject.Property.UPNP.ICON.class).toString();
        assertArrayEquals(Files.readAllBytes(new File(media, "beep.thumb.png").toPath()), Host.get(albumArt));
        Item photo = browse("3", BrowseFlag.DIRECT_CHILDREN, 0, 0).getItems().get(0);
        assertArrayEquals(Files.readAllBytes(new File(media, "photo.thumb.png").toPath()),
                Host.get(photo.getFirstPropertyValue(DIDLObject.Property.UPNP.ICON.class).toString()));
    }

    @Test
    public void browsePagesAndAnswersMetadataAndMisses() throws Exception {
        // Paging counts from zero over the root's three containers: first 1 with max 1 gives only
        // the second one, and first 2 with max 5 gives just the last, because fewer than max
        // remain.
        assertEquals(List.of("Audios"), titles(browse("0", BrowseFlag.DIRECT_CHILDREN, 1, 1)));
        assertEquals(List.of("Images"), titles(browse("0", BrowseFlag.DIRECT_CHILDREN, 2, 5)));
        // METADATA on an item id answers with that item alone, here the one titled tone.
        assertEquals(List.of("tone"), titles(browse("audio-item-4", BrowseFlag.METADATA, 0, 0)));
        try {
            // An unknown object id must fail the action; any exception out of browse counts as
            // that failure.
            browse("nothing", BrowseFlag.DIRECT_CHILDREN, 0, 0);
            fail("an unknown object is browsed");
        } catch (Exception expected) {
        }
        try {
            // An unknown HTTP path must end in FileNotFoundException from Host.get rather than in
            // an empty body.
            Host.get("http://" + server.getAddress() + "/nothing");
            fail("an unknown path is served");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void settingsSwitchStoresAndTogglesTheServer() {
        DlnaActivity activity = host.main.get();
        LocalDevice device = server.getDevice();
        // Menu item 2 opens the settings fragment; Host.idle runs the pending work before the
        // fragment's visibility is checked.
        shadowOf(activity).clickMenuItem(2);
        Host.idle();
        assertTrue(activity.settingFragment.isVisible());

        activity.findViewById(R.id.chkServerEn).performClick();
        // Reading with a default of true means only a stored false passes; the second click below
        // reads with a default of false for the same reason.
        assertFalse(activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getBoolean("server", true));
        // The device leaves the local registry during the click itself, with no idling needed.
        assertNull(host.upnp.getRegistry().getLocalDevice(device.getIdentity().getUdn(), true));
        // The fragment's list empties only later, so the looper is run until it does, for at most
        // 5000.
        assertTrue(Host.idleUntil(5000, () -> Host.rows(activity.serverFragement.getListView()).isEmpty()));

        activity.findViewById(R.id.chkServerEn).performClick();
        assertTrue(activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getBoolean("server", false));
        assertNotNull(host.upnp.getRegistry().getLocalDevice(device.getIdentity().getUdn(), true));
    }

    @Test
    public void leavingStopsHttpAndRemovesTheServer() throws Exception {
        // The object id audio-item-1 serves directly as the HTTP path; a non-empty body here
        // proves that the URL was served before leaving.
        String url = "http://" + server.getAddress() + "/audio-item-1";
        assertTrue(Host.get(url).length > 0);
        // Driving the activity through pause, stop and destroy must both remove the device and
        // stop HTTP.
        host.main.pause().stop().destroy();
        host.main = null;
        assertNull(host.upnp.getRegistry().getLocalDevice(server.getDevice().getIdentity().getUdn(), true));
        try {
            // Any IOException counts, since a refused connection and a dropped one both mean that
            // nothing is served.
            Host.get(url);
            fail("HTTP still serves after leaving");
        } catch (IOException expected) {
        }
    }
}
