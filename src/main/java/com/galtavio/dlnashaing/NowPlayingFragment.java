/*
 * Controls a DLNA/UPnP media renderer from a now-playing screen. setRenderer picks the renderer's
 * AVTransport and RenderingControl services and subscribes to its events. playList and playItem
 * load a track from the adapter with SetAVTransportURI and then Play. Transport-state events then
 * drive mPlaying, the play/pause icons, and a 2-second position poll that updates the seek bar and
 * can advance to the next track. Every control action goes through upnpService, which is set
 * asynchronously by the binding started in onCreateView, so renderer and playback calls need that
 * binding to have connected. Library callbacks arrive off the UI thread and reach views through
 * runOnUiThread.
 */
package com.galtavio.dlnashaing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galtavio.dlnasharing.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.Map;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.Seek;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.avtransport.callback.Stop;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.renderingcontrol.callback.GetVolume;
import org.jupnp.support.renderingcontrol.callback.SetVolume;

public class NowPlayingFragment extends Fragment implements DlnaActivity.OnBackPressedListener {

    TextView txtSongName, txtDuration, txtCurrentTime;
    TextView txtSongNamecollapse;
    SeekBar seekSong;
    ImageButton btnPlayPause, btnNext, btnPrevious, btnStop, btnShuffle;
    RemoteImageView imgCover;
    RemoteImageView imgCoverCollapse;
    ImageButton btnPlayPauseCollapse;
    Context ctx = this.getActivity();

    /**
     * Adapter holding the current play queue, indexed by currentPlayID; playItem skips entries
     * that are not Item.
     */
    FileArrayAdapter playlist = null;
    private int currentPlayID = 0;
    /**
     * Mirrors the transport state the renderer reports in events, not the last button pressed; it
     * chooses Pause or Play on the buttons and keeps the position poll rescheduling.
     */
    private boolean mPlaying = false;
    /**
     * When true, the poll moves to the next track once elapsed time reaches the duration; the
     * media_shuffle button toggles it, and it starts on.
     */
    private boolean mIsShuffle = true;

    /**
     * Volume level kept locally by volumeIncrease; it starts at 0 and is never read back from the
     * renderer.
     */
    int newVolume = 0;
    /**
     * Handler() binds to the looper of the thread that constructs the fragment; it carries the
     * delayed polls, which onDestroyView and each PLAYING event clear.
     */
    private Handler handler = new Handler();
    private ArrayList<Item> listItem = new ArrayList<>();

    private Device<?, ?, ?> currentRender = null;
    private Service<?, ?> mAvtService = null;
    /**
     * Both services are chosen by setRenderer; the volume methods refuse to act while
     * mRenderControlService is null.
     */
    private Service<?, ?> mRenderControlService = null;
    private AndroidUpnpService upnpService = null;
    RelativeLayout mcollapseshow, mcollapsehide;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binding completes later, so upnpService stays null until
        // mUpnpServiceConnection.onServiceConnected runs; both bind and unbind use the application
        // context so they match.
        getActivity().getApplicationContext().bindService(
                new Intent(this.getActivity(), AndroidUpnpServiceImpl.class), mUpnpServiceConnection, Context.BIND_AUTO_CREATE);
        View rootView = inflater.inflate(R.layout.fragment_nowplaying, container, false);
        txtSongName = rootView.findViewById(R.id.songName);
        imgCover = rootView.findViewById(R.id.cover);
        txtDuration = rootView.findViewById(R.id.songTotalDurationLabel);
        txtCurrentTime = rootView.findViewById(R.id.songCurrentDurationLabel);
        seekSong = rootView.findViewById(R.id.seekBar);
        btnStop = rootView.findViewById(R.id.media_stop);
        btnPlayPause = rootView.findViewById(R.id.media_play);
        btnPrevious = rootView.findViewById(R.id.media_pre);
        btnNext = rootView.findViewById(R.id.media_next);
        btnShuffle= rootView.findViewById(R.id.media_shuffle);
        mcollapseshow = rootView.findViewById(R.id.collapseshow);
        mcollapsehide = rootView.findViewById(R.id.collapsehide);
        btnStop.setOnClickListener(onclick);
        btnPlayPause.setOnClickListener(onclick);
        btnPrevious.setOnClickListener(onclick);
        btnNext.setOnClickListener(onclick);
        btnShuffle.setOnClickListener(onclick);
        seekSong.setOnSeekBarChangeListener(seekHandle);
        imgCoverCollapse = rootView.findViewById(R.id.covercollapse);
        // Horizontal swipes over the large cover change track through onTouchHandle.
        imgCover.setOnTouchListener(onTouchHandle);
        btnPlayPauseCollapse = rootView.findViewById(R.id.media_playcollapse);
        btnPlayPauseCollapse.setOnClickListener(onclick);
        txtSongNamecollapse = rootView.findViewById(R.id.songNamecollapse);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Releases the binding made in onCreateView, and stops the position polling, which would
        // otherwise go on through the released service.
        handler.removeCallbacksAndMessages(null);
        getActivity().getApplicationContext().unbindService(mUpnpServiceConnection);
        super.onDestroyView();
    }

    /**
     * Switches control to the given renderer and subscribes to its AVTransport events with a
     * 600-second duration. When play is true, the track at currentPlayID starts only once the
     * subscription is established, so the event stream is already set up when Play is sent.
     * Without AVTransport the user is asked to choose another renderer.
     */
    public void setRenderer(final Device currentRender, final Boolean play) {
        this.currentRender = currentRender;
        // Volume control is kept only when both actions exist, because changeVolume calls
        // GetVolume and then SetVolume.
        this.mRenderControlService = this.currentRender.findService(new ServiceType("schemas-upnp-org", "RenderingControl"));
        if (mRenderControlService != null && (mRenderControlService.getAction("SetVolume") == null || mRenderControlService.getAction("GetVolume") == null)) {
            mRenderControlService = null;
        }
        this.mAvtService = this.currentRender.findService(new ServiceType("schemas-upnp-org", "AVTransport"));
        if (mAvtService == null) {
            Toast.makeText(getActivity(), "Please choose Other Renderer", Toast.LENGTH_LONG).show();
        }
        SubscriptionCallback subscriptionCallback = new SubscriptionCallback(mAvtService, 600) {

            @Override
            protected void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception, String defaultMsg) {
            }

            @Override
            protected void established(GENASubscription sub) {
                if (play)
                    playItem(currentPlayID);
            }

            @Override
            protected void ended(GENASubscription subscription, CancelReason reason, UpnpResponse responseStatus) {
            }

            @Override
            protected void eventReceived(GENASubscription subscription) {
                // The renderer reports changes in one LastChange XML value; parsing it and reading
                // the TransportState of instance 0 selects the case below. A missing value, a
                // parse error or an event without TransportState throws inside the try and is
                // ignored, leaving mPlaying and the icons unchanged; other states fall through the
                // switch.
                Map<String, StateVariableValue> values = subscription.getCurrentValues();
                try {
                    StateVariableValue value = values.get("LastChange");
                    LastChange avTransportLastChange = new LastChange(new AVTransportLastChangeParser(), value.toString());
                    AVTransportVariable.TransportState state = avTransportLastChange.getEventedValue(0, AVTransportVariable.TransportState.class);
                    switch (state.getValue()) {
                        case PLAYING:
                            mPlaying = true;
                            //play
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The pause icon is shown while playing, because a tap then
                                    // sends Pause.
                                    btnPlayPause.setImageResource(R.drawable.ic_pause_dark);
                                    btnPlayPauseCollapse.setImageResource(R.drawable.ic_pause_dark);
                                }
                            });
                            // Each PLAYING event starts the position polling again, which keeps
                            // running only while mPlaying is true. The poll already scheduled is
                            // dropped first, so one polling loop runs.
                            handler.removeCallbacksAndMessages(null);
                            pollTimePosition();
                            break;
                        case STOPPED:
                            //stop
                            mPlaying = false;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnPlayPause.setImageResource(R.drawable.ic_play_dark);
                                    btnPlayPauseCollapse.setImageResource(R.drawable.ic_play_dark);
                                }
                            });
                            break;
                        case PAUSED_PLAYBACK:
                            //pause
                            mPlaying = false;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnPlayPause.setImageResource(R.drawable.ic_play_dark);
                                    btnPlayPauseCollapse.setImageResource(R.drawable.ic_play_dark);
                                }
                            });
                            break;
                    }
                } catch (Exception e) {
                }
            }

            @Override
            protected void eventsMissed(GENASubscription subscription, int numberOfMissedEvents) {
            }

        };
        upnpService.getControlPoint().execute(subscriptionCallback);
    }

    /**
     * Asks the renderer for position and duration, and while mPlaying is true schedules itself
     * again 2000 ms later. The reschedule is decided right after the request is sent, not when the
     * reply arrives, so a slow reply does not delay the next poll.
     */
    private void pollTimePosition() {
        if (mAvtService == null) {
            return;
        }
        upnpService.getControlPoint().execute(new GetPositionInfo(mAvtService) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                System.out.println("get new time fail");
            }

            @Override
            public void received(ActionInvocation invocation, final PositionInfo positionInfo) {
                // After the fragment is detached there is no activity to show the position in.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Progress and max are both whole seconds, which is why the seek bar's
                        // progress can be passed to seek() as seconds.
                        seekSong.setProgress((int) positionInfo.getTrackElapsedSeconds());
                        txtCurrentTime.setText(secondToTimeDisplay(positionInfo.getTrackElapsedSeconds()));
                        seekSong.setMax((int) positionInfo.getTrackDurationSeconds());
                        txtDuration.setText(secondToTimeDisplay(positionInfo.getTrackDurationSeconds()));
                    }
                });
                // End of track is elapsed reaching duration, e.g. 215 of 215 s; a duration of 0 is
                // excluded, since elapsed is at least 0 and the test would otherwise pass on every
                // poll.
                if (positionInfo.getTrackElapsedSeconds() >= positionInfo.getTrackDurationSeconds() && positionInfo.getTrackDurationSeconds() != 0) {
                    //finish song
                    if (mIsShuffle) {
                        // On the last track this does nothing, because playItem rejects an index
                        // past the end.
                        next();
                    }
                }
            }
        });
        if (mPlaying) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pollTimePosition();
                }
            }, 2000);
        } else {
            System.out.println("mPlaying false");
        }
    }

    /**
     * Replaces the held list with a new ArrayList copied from items, so later changes to the
     * caller's list do not reach it.
     */
    public void setlistItem(ArrayList<Item> items) {
        listItem.clear();
        listItem = new ArrayList<>(items);
    }

    /**
     * Holds the bound UPnP service for every control-point call; it becomes null again if the
     * service disconnects.
     */
    private ServiceConnection mUpnpServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            upnpService = (AndroidUpnpService) service;
        }

        public void onServiceDisconnected(ComponentName className) {
            upnpService = null;
        }
    };

    /**
     * Stores the queue and starts the chosen track; nothing plays if no AVTransport renderer is
     * set or the service has not connected yet, since playItem returns early.
     */
    public void playList(int track, FileArrayAdapter array) {
        currentPlayID = track;
        playlist = array;
        playItem(currentPlayID);
    }

    /**
     * Shows the track's title and cover, wraps the Item in DIDL-Lite metadata, and sends
     * SetAVTransportURI with the item's first resource. Play is sent only on success, because the
     * renderer needs the URI before it can play. Out-of-range indices, e.g. -1 from previous() on
     * the first track or getCount() from next() on the last, return before currentPlayID changes.
     */
    private void playItem(int track) {
        if (mAvtService == null || playlist == null || upnpService ==null || getActivity() == null)
            return;
        if (playlist.getCount() <= track || track < 0)
            return;
        currentPlayID = track;
        if (!(playlist.getItem(currentPlayID) instanceof Item))
            return;
        Item item = (Item) playlist.getItem(currentPlayID);
        // The item's UPnP icon property serves as the cover for both the full and collapsed views.
        final URI uri = item.getFirstPropertyValue(DIDLObject.Property.UPNP.ICON.class);
        final String name = item.getTitle();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null title leaves the previous name shown, while the cover is always replaced.
                if (name != null) {
                    txtSongName.setText(name);
                    txtSongNamecollapse.setText(name);
                }
                imgCover.setImageUri(uri);
                imgCoverCollapse.setImageUri(uri);
            }
        });
        DIDLContent content = new DIDLContent();
        content.addItem(item);
        DIDLParser parser = new DIDLParser();
        String metadata = "";
        try {
            // If generating fails, the URI is still sent, with metadata left at its initial value.
            metadata = parser.generate(content, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mAvtService == null) {
            Toast.makeText(getActivity(), "Please choose Others Renders", Toast.LENGTH_LONG).show();
            return;
        }
        upnpService.getControlPoint().execute(new SetAVTransportURI(mAvtService, item.getFirstResource().getValue(), metadata) {
            @Override
            public void success(ActionInvocation invocation) {
                play();
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation,
                                String defaultMsg) {
            }
        });
    }

    public void seek(int seconds) {
        if (mAvtService == null) {
            return;
        }
        // secondToTime gives an unpadded h:m:s target, e.g. 3725 seconds becomes 1:2:5.
        String time = secondToTime(seconds);
        upnpService.getControlPoint().execute(new Seek(mAvtService, time) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
    }

    public void pause() {
        if (mAvtService == null) {
            return;
        }
        upnpService.getControlPoint().execute(new Pause(mAvtService) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                // If the renderer rejects Pause, Stop is sent instead, so the button still halts
                // playback.
                upnpService.getControlPoint().execute(new Stop(mAvtService) {
                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    }
                });
            }
        });
    }

    public void stop() {
        if (mAvtService == null) {
            return;
        }
        upnpService.getControlPoint().execute(new Stop(mAvtService) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
    }

    /**
     * Success is not handled here: the PLAYING event from the subscription updates the icons and
     * starts the poll.
     */
    public void play() {
        if (mAvtService == null) {
            return;
        }
        upnpService.getControlPoint().execute(new Play(mAvtService) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation,
                                String defaultMsg) {
            }
        });
    }

    public void next() {
        playItem(currentPlayID + 1);
    }

    public void previous() {
        playItem(currentPlayID - 1);
    }

    public Device getCurrentDevice() {
        return currentRender;
    }

    /**
     * Reads the current volume of instance 0 and then sets it 2 higher or lower.
     */
    public void changeVolume(final boolean increase) {
        if(mRenderControlService==null)
        {
            Toast.makeText(getActivity(), "Please select renderer or not support change volume", Toast.LENGTH_SHORT).show();
            return;
        }
        upnpService.getControlPoint().execute(new GetVolume(new UnsignedIntegerFourBytes(0), mRenderControlService) {
            @Override
            public void received(ActionInvocation invocation, int currentVolume) {
                int change;
                if (increase) change = 2;
                else change = -2;
                // This local newVolume shadows the field used by volumeIncrease. For example, 1
                // decreased gives -1, which is raised to 0; increases are not capped here.
                int newVolume = currentVolume + change;
                if (newVolume < 0) newVolume = 0;
                final int finalNewVolume = newVolume;
                upnpService.getControlPoint().execute(new SetVolume(mRenderControlService, finalNewVolume) {
                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    }
                });
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
    }

    /**
     * Unlike changeVolume, this steps the local newVolume by 10 up to 100 without reading the
     * renderer, so the first call sets 10 whatever the current level is.
     */
    public void volumeIncrease() {
        if (mRenderControlService == null) {
            Toast.makeText(getActivity(), "Please select renderer or not support change volume", Toast.LENGTH_SHORT).show();
            return;
        }
        newVolume = newVolume + 10;
        if (newVolume > 100) newVolume = 100;
        upnpService.getControlPoint().execute(new SetVolume(mRenderControlService, newVolume) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
    }

    /**
     * True once setRenderer has stored a device.
     */
    public boolean checkRender() {
        if (this.currentRender != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * One listener serves all buttons and dispatches on view id; both play buttons decide on
     * mPlaying, so a tap sends Pause while the renderer reports playing and Play otherwise.
     */
    private View.OnClickListener onclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.media_play:
                    if (mPlaying) {
                        pause();
                    } else {
                        play();
                    }
                    break;
                case R.id.media_playcollapse:
                    if (mPlaying) {
                        pause();
                    } else {
                        play();
                    }
                    break;
                case R.id.media_pre:
                    previous();
                    break;
                case R.id.media_next:
                    next();
                    break;
                case R.id.media_shuffle:
                    // This only changes whether the poll advances at track end; the selected icon
                    // marks it as on.
                    mIsShuffle=!mIsShuffle;
                    if (mIsShuffle) {
                        btnShuffle.setImageResource(R.drawable.ic_repeat_dark_selected);
                    } else {
                        btnShuffle.setImageResource(R.drawable.ic_repeat_dark);
                    }
                break;
                case R.id.media_stop:
                    stop();
                    break;

            }
        }
    };

    /**
     * 1 shows the collapsed bar and hides the full layout; any other value does the reverse.
     */
    public void setPanelCollapse(int isCollapse) {
        if (isCollapse == 1) {
            mcollapsehide.setVisibility(View.GONE);
            mcollapseshow.setVisibility(View.VISIBLE);
        } else {
            mcollapsehide.setVisibility(View.VISIBLE);
            mcollapseshow.setVisibility(View.GONE);
        }
    }

    /**
     * Touch-down and touch-up coordinates, compared on ACTION_UP to detect a horizontal swipe.
     */
    float x1, x2;
    float y1;
    float y2;
    private View.OnTouchListener onTouchHandle = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x1 = event.getX();
                    y1 = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    x2 = event.getX();
                    y2 = event.getY();

                    //Đặt điều kiện khi người dùng vuốt tay sang phải
                    if (x1 < x2 - 10) {
                        previous();
                    }

                    //Đặt điều kiện khi người dùng vuốt tay sang trái
                    else if (x1 > x2 + 10) {
                        next();
                    }
                    break;
            }
            return false;
        }
    };
    /**
     * Seeks only when the user lets go, so one Seek is sent per drag instead of one per progress
     * step.
     */
    private SeekBar.OnSeekBarChangeListener seekHandle = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seek(seekBar.getProgress());
        }
    };
    /**
     * Builds the Seek target without zero padding and wraps hours at 24, e.g. 90061 s (25 h 1 min
     * 1 s) gives 1:1:1.
     */
    private String secondToTime(long second) {
        long seconds = second % 60;
        long minute = (second / 60) % 60;
        long hour = (second / 3600) % 24;
        return hour + ":" + minute + ":" + seconds;
    }

    /**
     * Formats as mm:ss under an hour, e.g. 125 gives 02:05, otherwise as hh:mm:ss with unwrapped
     * hours, e.g. 3725 gives 01:02:05.
     */
    private String secondToTimeDisplay(long second) {
        long seconds = second % 60;
        long minute = (second / 60) % 60;
        long hour = (second / 3600);
        String time = "";

        if (hour == 0)
            time = String.format("%02d:%02d", minute, seconds);
        else
            time = String.format("%02d:%02d:%02d", hour, minute, seconds);
        return time;
    }

    /**
     * Reports true to the activity's back-press handling for this fragment.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }
}
