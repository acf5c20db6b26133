/*
 * Stands in for a UPnP MediaRenderer device (AVTransport and RenderingControl, instance 0) on
 * jUPnP, so that the app has something to find and drive in tests. It keeps state and prints.
 */
package standin;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javax.xml.transform.Source;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.*;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.*;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.lastchange.LastChangeDelegator;
import org.jupnp.support.lastchange.LastChangeParser;
import org.jupnp.support.model.*;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.lastchange.ChannelMute;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;

public class MediaRenderer {

    public static void main(String[] args) throws Exception {
        UpnpService upnp = new UpnpServiceImpl(new AndroidUpnpServiceImpl.Configuration(InetAddress.getByName(args[0])));
        upnp.startup();
        upnp.getRegistry().addDevice(create("Stand-in Renderer"));
        Runtime.getRuntime().addShutdownHook(new Thread(upnp::shutdown));
        System.out.println("renderer: up on " + args[0]);
        new CountDownLatch(1).await();
    }

    @SuppressWarnings("unchecked")
    public static LocalDevice create(String friendlyName) {
        AnnotationLocalServiceBinder binder = new AnnotationLocalServiceBinder();
        LocalService<Transport> av = binder.read(AbstractAVTransportService.class);
        Manager<Transport> avManager = new Manager<>(av, Transport.class, new AvParser());
        av.setManager(avManager);
        LocalService<Rendering> rc = binder.read(AbstractAudioRenderingControl.class);
        Manager<Rendering> rcManager = new Manager<>(rc, Rendering.class, new RcParser());
        rc.setManager(rcManager);
        // jUPnP sends each subscriber at most one LastChange per 200 ms and drops the rest, so
        // changes are batched, and held back while a subscriber's initial event is that recent.
        new Timer("renderer-lastchange", true).schedule(new TimerTask() {
            @Override
            public void run() {
                avManager.fireWhenSettled();
                rcManager.fireWhenSettled();
            }
        }, 250, 250);
        try {
            // Every call makes a fresh random UDN, so control points see each run as a new device,
            // whereas a UPnP device keeps its UDN across restarts.
            return new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())), new UDADeviceType("MediaRenderer", 1),
                    new DeviceDetails(friendlyName, new ManufacturerDetails("Stand-in"), new ModelDetails("Stand-in Renderer")),
                    new LocalService[]{av, rc});
        } catch (ValidationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Transport transport(LocalDevice device) {
        return (Transport) ((LocalService<?>) device.findService(new UDAServiceType("AVTransport"))).getManager().getImplementation();
    }

    public static Rendering rendering(LocalDevice device) {
        return (Rendering) ((LocalService<?>) device.findService(new UDAServiceType("RenderingControl"))).getManager().getImplementation();
    }

    private static final UnsignedIntegerFourBytes[] INSTANCES = {new UnsignedIntegerFourBytes(0)};
    private static final ThreadLocal<Boolean> QUIET = ThreadLocal.withInitial(() -> false);

    /**
     * Wall-clock time, which a test host's paused clock does not hold still.
     */
    private static long now() {
        return new Date().getTime();
    }

    private static void say(String line) {
        if (!QUIET.get()) System.out.println("renderer: " + line);
    }

    static class Manager<T extends LastChangeDelegator> extends LastChangeAwareServiceManager<T> {

        Manager(LocalService<T> service, Class<T> serviceClass, LastChangeParser parser) {
            super(service, serviceClass, parser);
        }

        private volatile long initialAt;

        void fireWhenSettled() {
            if (now() - initialAt >= 250) fireLastChange();
        }

        // A new subscriber's first event reads the state through the action methods: keep them quiet.
        @Override
        protected Collection<StateVariableValue> readInitialEventedStateVariableValues() throws Exception {
            initialAt = now();
            QUIET.set(true);
            try {
                return super.readInitialEventedStateVariableValues();
            } finally {
                QUIET.set(false);
            }
        }
    }

    // Off Android the stock parsers load an XML schema from a Cling path missing in jUPnP, and fail.
    static class AvParser extends AVTransportLastChangeParser {
        @Override
        protected Source[] getSchemaSources() {
            return null;
        }
    }

    static class RcParser extends RenderingControlLastChangeParser {
        @Override
        protected Source[] getSchemaSources() {
            return null;
        }
    }

    public static class Transport extends AbstractAVTransportService {

        private String uri = "";
        private String metadata = "";
        private long duration; // seconds, 0 if unknown
        private TransportState state = TransportState.NO_MEDIA_PRESENT;
        private long positionMillis; // at playingSince
        private long playingSince;

        public Transport() {
            super(new LastChange(new AvParser()));
        }

        public synchronized String getUri() {
            return uri;
        }

        public synchronized TransportState getState() {
            return state;
        }

        public synchronized long getElapsedSeconds() {
            return elapsedMillis() / 1000;
        }

        // Runs while playing and stops at the end of the track, which does not stop playback.
        private long elapsedMillis() {
            long millis = positionMillis + (state == TransportState.PLAYING ? now() - playingSince : 0);
            return duration > 0 ? Math.min(millis, duration * 1000) : millis;
        }

        private void moveTo(TransportState next, long millis) {
            state = next;
            positionMillis = millis;
            playingSince = now();
            getLastChange().setEventedValue(0, new AVTransportVariable.TransportState(next),
                    new AVTransportVariable.CurrentTransportActions(getCurrentTransportActions(null)));
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return INSTANCES;
        }

        @Override
        public synchronized void setAVTransportURI(UnsignedIntegerFourBytes id, String currentURI, String currentURIMetaData) {
            say("SetAVTransportURI " + currentURI);
            uri = currentURI == null ? "" : currentURI;
            metadata = currentURIMetaData == null ? "" : currentURIMetaData;
            try {
                // The duration comes only from the first res of the DIDL metadata the controller
                // sent, never from the media itself. Without such a value it stays 0, and the
                // position then grows without limit.
                duration = ModelUtil.fromTimeString(new DIDLParser().parse(metadata).getItems().get(0).getFirstResource().getDuration());
            } catch (Exception e) {
                duration = 0; // no DIDL, item, res or duration
            }
            getLastChange().setEventedValue(0, new AVTransportVariable.AVTransportURI(URI.create(uri)),
                    new AVTransportVariable.CurrentTrackURI(URI.create(uri)),
                    new AVTransportVariable.CurrentTrackMetaData(metadata),
                    new AVTransportVariable.CurrentTrackDuration(ModelUtil.toTimeString(duration)));
            moveTo(TransportState.STOPPED, 0);
        }

        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes id, String nextURI, String nextURIMetaData) throws AVTransportException {
            say("SetNextAVTransportURI " + nextURI);
            // Queueing a next track is always refused, so a controller cannot chain tracks on this
            // renderer.
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
        }

        @Override
        public synchronized MediaInfo getMediaInfo(UnsignedIntegerFourBytes id) {
            say("GetMediaInfo");
            return new MediaInfo(uri, metadata, new UnsignedIntegerFourBytes(uri.isEmpty() ? 0 : 1),
                    ModelUtil.toTimeString(duration), StorageMedium.NETWORK);
        }

        @Override
        public synchronized TransportInfo getTransportInfo(UnsignedIntegerFourBytes id) {
            say("GetTransportInfo " + state);
            return new TransportInfo(state);
        }

        @Override
        public synchronized PositionInfo getPositionInfo(UnsignedIntegerFourBytes id) {
            String elapsed = ModelUtil.toTimeString(getElapsedSeconds());
            say("GetPositionInfo " + elapsed + " " + state);
            // The track number is always 1, and both counters are 2147483647, the value
            // AVTransport reserves for counters that are not implemented. Relative time and
            // absolute time are the same value.
            return new PositionInfo(1, ModelUtil.toTimeString(duration), metadata, uri, elapsed, elapsed,
                    Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes id) {
            say("GetDeviceCapabilities");
            return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes id) {
            say("GetTransportSettings");
            return new TransportSettings();
        }

        @Override
        public synchronized String getCurrentTransportActionsString(UnsignedIntegerFourBytes id) throws AVTransportException {
            say("GetCurrentTransportActions");
            return super.getCurrentTransportActionsString(id);
        }

        @Override
        protected synchronized TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes id) {
            if (state == TransportState.PLAYING) {
                return new TransportAction[]{TransportAction.Stop, TransportAction.Pause, TransportAction.Seek};
            }
            return uri.isEmpty() ? new TransportAction[0]
                    : new TransportAction[]{TransportAction.Play, TransportAction.Stop, TransportAction.Seek};
        }

        @Override
        public synchronized void play(UnsignedIntegerFourBytes id, String speed) throws AVTransportException {
            say("Play");
            if (uri.isEmpty()) throw new AVTransportException(AVTransportErrorCode.NO_CONTENTS);
            if (state != TransportState.PLAYING) moveTo(TransportState.PLAYING, elapsedMillis());
            String from = uri;
            // Playing only downloads the URI once in the background and counts its bytes. Nothing
            // is decoded, the speed argument is ignored, and the position follows the wall clock
            // alone, whether or not the fetch succeeds.
            Thread fetch = new Thread(() -> {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(10000);
                    long count = 0;
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) count += n;
                    }
                    System.out.println("renderer: fetched " + count + " bytes of " + connection.getContentType() + " from " + from);
                } catch (Exception e) {
                    System.out.println("renderer: fetching " + from + " failed: " + e);
                }
            }, "renderer-fetch");
            fetch.setDaemon(true);
            fetch.start();
        }

        @Override
        public synchronized void pause(UnsignedIntegerFourBytes id) {
            say("Pause");
            moveTo(TransportState.PAUSED_PLAYBACK, elapsedMillis());
        }

        @Override
        public synchronized void stop(UnsignedIntegerFourBytes id) {
            say("Stop");
            moveTo(uri.isEmpty() ? TransportState.NO_MEDIA_PRESENT : TransportState.STOPPED, 0);
        }

        @Override
        public synchronized void seek(UnsignedIntegerFourBytes id, String unit, String target) throws AVTransportException {
            say("Seek " + target);
            if (!"REL_TIME".equals(unit) && !"ABS_TIME".equals(unit)) {
                throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, unit);
            }
            long seconds;
            try {
                seconds = ModelUtil.fromTimeString(target);
            } catch (RuntimeException e) {
                throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET, target);
            }
            // Seeking keeps the current state, so it is accepted while stopped or with no media. A
            // target past a known duration lands on the end: with 3 s known, 0:00:09 gives 3000
            // ms. Only REL_TIME and ABS_TIME are taken, so seeking by track number is refused.
            moveTo(state, (duration > 0 ? Math.min(seconds, duration) : seconds) * 1000);
        }

        /**
         * Next, Previous, Record, SetPlayMode and SetRecordQualityMode all succeed and only print;
         * none of them changes any state.
         */
        @Override
        public void next(UnsignedIntegerFourBytes id) {
            say("Next");
        }

        @Override
        public void previous(UnsignedIntegerFourBytes id) {
            say("Previous");
        }

        @Override
        public void record(UnsignedIntegerFourBytes id) {
            say("Record");
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes id, String newPlayMode) {
            say("SetPlayMode " + newPlayMode);
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes id, String newRecordQualityMode) {
            say("SetRecordQualityMode " + newRecordQualityMode);
        }
    }

    public static class Rendering extends AbstractAudioRenderingControl {

        private int volume = 50;
        private boolean mute;

        public Rendering() {
            super(new LastChange(new RcParser()));
        }

        public synchronized int getVolume() {
            return volume;
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return INSTANCES;
        }

        @Override
        protected Channel[] getCurrentChannels() {
            // Only the Master channel exists; the action methods ignore channelName, so any
            // channel name reads and sets Master.
            return new Channel[]{Channel.Master};
        }

        @Override
        public synchronized boolean getMute(UnsignedIntegerFourBytes id, String channelName) {
            say("GetMute " + mute);
            return mute;
        }

        @Override
        public synchronized void setMute(UnsignedIntegerFourBytes id, String channelName, boolean desiredMute) {
            say("SetMute " + desiredMute);
            mute = desiredMute;
            getLastChange().setEventedValue(0, new RenderingControlVariable.Mute(new ChannelMute(Channel.Master, mute)));
        }

        @Override
        public synchronized UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes id, String channelName) {
            say("GetVolume " + volume);
            return new UnsignedIntegerTwoBytes(volume);
        }

        @Override
        public synchronized void setVolume(UnsignedIntegerFourBytes id, String channelName, UnsignedIntegerTwoBytes desiredVolume) {
            volume = (int) Math.max(0, Math.min(100, desiredVolume.getValue()));
            say("SetVolume " + volume);
            getLastChange().setEventedValue(0, new RenderingControlVariable.Volume(new ChannelVolume(Channel.Master, volume)));
        }
    }
}
