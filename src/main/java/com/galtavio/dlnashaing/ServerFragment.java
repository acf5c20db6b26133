/*
 * Browses UPnP/DLNA media servers on the network and also publishes this device's own media as a
 * local media server. Two bindings to the same Android UPnP service run side by side. The first
 * feeds a registry listener that sorts discovered devices into a server list and a renderer list.
 * The second creates the MediaServer, registers its device unless the "server" preference is off,
 * and starts a background thread that fills the shared ContentTree from the MediaStore video,
 * audio and image tables. The list view switches between a server adapter and an item adapter, and
 * a stack of container IDs drives browsing forward and back.
 */
package com.galtavio.dlnashaing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.galtavio.dlnasharing.R;
import com.galtavio.server.ContentNode;
import com.galtavio.server.ContentTree;
import com.galtavio.server.MediaServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.eclipse.jetty.util.URIUtil;
import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.android.FixedAndroidLogHandler;
import org.jupnp.binding.LocalServiceBindingException;
import org.jupnp.model.ValidationError;
import org.jupnp.model.ValidationException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceType;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.RegistrationException;
import org.jupnp.registry.Registry;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.WriteStatus;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.VideoItem;
import org.jupnp.util.MimeType;
import org.seamless.util.logging.LoggingUtil;

/**
 * onBackPressed returns true when it handled the press here, and false on the second consecutive
 * press at the server list.
 */
public class ServerFragment extends ListFragment implements DlnaActivity.OnBackPressedListener {

    /**
     * Becomes 1 after one back press at the server list, and a second press while it is 1 stops
     * handling. Any list click, or a back press inside a server, resets it to 0.
     */
    private int readyExit = 0;
    /**
     * Cancel flag that prepareMediaServer reads between sections and after each media row. It is
     * set on the final back press and in onDestroy and is never cleared here, so any later
     * preparation run in this instance returns early.
     */
    private boolean stopPrepare = false;

    /**
     * Handle set by serviceConnection and used for device discovery and Browse calls. It is null
     * until bound and after a disconnect.
     */
    private AndroidUpnpService upnpService;
    private DeviceArrayAdapter mServerListAdapter;
    private FileArrayAdapter mItemListAdapter;
    /**
     * mCurrentServer is the server whose containers getFiles browses. mCurrentRender is the
     * renderer last picked in the play dialog.
     */
    private Device<?, ?, ?> mCurrentServer, mCurrentRender;

    /**
     * MediaRenderer devices in discovery order, where a rediscovered renderer moves to the end.
     * getRenderList hands out this same list, so callers see live changes.
     */
    private ArrayList<Device<?, ?, ?>> mRenderList = new ArrayList<>();

    /**
     * Container IDs from the server root "0" down to the container shown, with the top being the
     * one displayed. An empty stack means the server list is showing.
     */
    private Stack<String> mCurrentPath = new Stack<>();
    /**
     * Index last picked in the renderer dialog, which becomes the pre-checked entry the next time
     * the dialog opens.
     */
    int selectedItem = 0;

    private BrowseRegistryListener registryListener = new BrowseRegistryListener();
    /**
     * Second handle to the same service class, set by serviceServerConnection and used only to add
     * and remove the local server's device.
     */
    private AndroidUpnpService androidUpnpService;

    public MediaServer mediaServer = null;
    /**
     * Static, so it outlives this fragment. Once set, every later call of prepareMediaServer in
     * the process returns at once.
     */
    private static boolean serverPrepared = false;
    Thread prepareThread = null;
    /**
     * Root node from ContentTree, to which prepareMediaServer attaches the Videos, Audios and
     * Images containers.
     */
    ContentNode rootNode;
    ProgressDialog progressDialog;

    /**
     * Set in onAttach only when the context is an Activity. While it is unset, getLocalIpAddress
     * returns null and no server is built.
     */
    Context mHost = null;

    /**
     * Creates both adapters, shows the server list first, then binds twice to
     * AndroidUpnpServiceImpl through the application context. onDestroy unbinds both connections
     * through that same context.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LoggingUtil.resetRootHandler(new FixedAndroidLogHandler());
        // Fix the logging integration between java.util.logging and Android internal logging

        mServerListAdapter = new DeviceArrayAdapter(getActivity(), "MediaServer");
        // The server list is the starting adapter. onBackPressed and onListItemClick test the
        // current adapter to tell which level is showing.
        setListAdapter(mServerListAdapter);
        mItemListAdapter = new FileArrayAdapter(getActivity());

        // Discovery binding, whose callback sets upnpService and starts listening for devices.
        getActivity().getApplicationContext().bindService(
                new Intent(getActivity(), AndroidUpnpServiceImpl.class),
                serviceConnection,
                Context.BIND_AUTO_CREATE
        );

        // Separate binding with its own connection, whose callback builds and publishes the local
        // media server.
        getActivity().getApplicationContext().bindService(
                new Intent(getActivity(), AndroidUpnpServiceImpl.class),
                serviceServerConnection,
                Context.BIND_AUTO_CREATE
        );
    }

    /**
     * On connect, builds an icon, creates the MediaServer bound to the Wi-Fi address, optionally
     * registers its device, and starts content preparation on a new thread.
     */
    private ServiceConnection serviceServerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            androidUpnpService = (AndroidUpnpService) service;

            Icon icon = null;
            try {
                // getResources needs the fragment attached. If it is not attached, the server is
                // built with a null icon.
                if(isAdded()) {
                    // A 72 by 72 PNG icon is read from the raw resource stream.
                    icon = new Icon("image/png", 72, 72, 255, "ic_launcher", getResources().openRawResource(R.raw.ic_device));
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Only the first connection builds a server, and a reconnect keeps the existing one.
            if(mediaServer==null) {
                try {
                    InetAddress localAddress = getLocalIpAddress();
                    // With no host context or no Wi-Fi manager, this returns quietly, so
                    // mediaServer stays null and setLocalDeviceAvailable does nothing.
                    if(localAddress==null) return;
                    mediaServer = new MediaServer(localAddress, icon);
                    SharedPreferences pref = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                    // Publishing defaults to on. A stored false keeps the device out of the
                    // registry, but content is still prepared below.
                    if(pref.getBoolean("server",true)) {
                        androidUpnpService.getRegistry().addDevice(mediaServer.getDevice());
                    }

                    // Scanning runs many MediaStore queries, one per row for thumbnails, so it
                    // runs off the UI thread.
                    prepareThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (!prepareThread.isInterrupted()) { // start if current thread has not been interrupted
                                prepareMediaServer();
                            }
                        }
                    });
                    prepareThread.start();

                } catch (RegistrationException ex) {
                    // Errors here are only logged. If the failure happens after mediaServer was
                    // assigned, later connections skip creation because of the null check above.
                    Log.e("MainActivity", ex.getMessage());
                    ex.printStackTrace();
                } catch (LocalServiceBindingException ex) {
                    Log.e("MainActivity", ex.getMessage());
                    ex.printStackTrace();
                } catch (ValidationException ex) {
                    Log.e("MainActivity", "Exception caught in MainActivity.onCreate(): ", ex);
                    // A ValidationException holds one error per invalid part of the device model,
                    // and each is logged on its own line.
                    for (ValidationError validationError : ex.getErrors()) {
                        Log.e("MainActivity", validationError.getMessage());
                    }
                    ex.printStackTrace();
                } catch (IOException ex) {
                    Log.e("MainActivity", ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            androidUpnpService = null;
        }
    };

    /**
     * At the server list, the first press arms readyExit and shows a toast, and the second sets
     * stopPrepare and lets the activity proceed. Inside a server, a press pops the stack, e.g.
     * with path 0, 5, 12: back browses 5, back again browses 0, and a third back shows the
     * servers.
     */
    @Override
    public boolean onBackPressed() {
        // Only mServerListAdapter is a DeviceArrayAdapter, so this is true exactly when the server
        // list is shown.
        if(getListAdapter() instanceof DeviceArrayAdapter) {
            if(readyExit == 1){
                // Asks a content scan still running to stop before the activity goes.
                stopPrepare = true;
                return false;
            }
            readyExit = 1;
            Toast.makeText(getActivity(), "Press back again to exit", Toast.LENGTH_LONG).show();
            return true;
        }else {
            readyExit = 0;
            // The empty check keeps pop from throwing EmptyStackException.
            if(!mCurrentPath.empty()) mCurrentPath.pop();
            if(mCurrentPath.empty()) {
                setListAdapter(mServerListAdapter);
            } else {
                // Re-browses the new top container, since the adapter only holds the last browse
                // result.
                getFiles(mCurrentPath.peek());
            }
            return true;
        }
    }

    @Override
    public void onListItemClick(final ListView l, View v, final int position, long id) {

        // Any click cancels a pending exit, so two back presses must be consecutive.
        readyExit = 0;
        if(getListAdapter()==mServerListAdapter) {
            mCurrentServer = mServerListAdapter.getItem(position);
            // A server whose descriptors are not fully loaded is ignored, so clicking it does
            // nothing yet.
            if (mCurrentServer.isFullyHydrated()) {
                setListAdapter(mItemListAdapter);
                // Browsing starts at object ID "0", the ContentDirectory root, and that ID becomes
                // the bottom of the path stack. getFiles reads mCurrentServer set just above.
                getFiles("0");
                mCurrentPath.push("0");
            }
        } else if(getListAdapter()==mItemListAdapter) {
            if(mItemListAdapter.getItem(position) instanceof Container) {
                // The ID is pushed before browsing so that back can step up to this container's
                // parent.
                mCurrentPath.push(mItemListAdapter.getItem(position).getId());
                getFiles(mItemListAdapter.getItem(position).getId());
            } else if (mItemListAdapter.getItem(position) instanceof Item) {
                final ArrayList<String> listItemStr = new ArrayList<>();
                // The dialog's entries come from this snapshot, so a pick is read from it too.
                final ArrayList<Device<?, ?, ?>> renderList = new ArrayList<>(mRenderList);

                for (int i = 0; i < renderList.size(); i++) {
                    listItemStr.add(renderList.get(i).getDisplayString());
                }

                // Marks the clicked row checked so the list shows which item is playing.
                l.setItemChecked(position, true);
                // When the now-playing fragment's checkRender returns true, playback goes straight
                // there with this position and the whole adapter as the playlist. The dialog
                // appears only otherwise.
                if(((DlnaActivity)getActivity()).nowplaying_fragment.checkRender()) {
                    ((DlnaActivity) getActivity()).nowplaying_fragment.playList(position, mItemListAdapter);
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Choose renderer to display");
                    // "My Device" is always the last entry. Its index equals renderList.size(),
                    // and every earlier index maps directly into renderList.
                    listItemStr.add("My Device");

                    // The listener runs on each pick and dismisses the dialog, so one tap both
                    // chooses and acts.
                    builder.setSingleChoiceItems(listItemStr.toArray(new String[listItemStr.size()]), selectedItem, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            selectedItem = item;

                            // Example: with two renderers there are three entries. Item 2 gives 3
                            // == 2 + 1 and opens locally, while items 0 and 1 index renderList.
                            if (listItemStr.size() == item + 1) {
                                // Local playback hands the first resource's URL and MIME type to
                                // whatever app handles ACTION_VIEW.
                                Uri path = Uri.parse(mItemListAdapter.getItem(position).getFirstResource().getValue());
                                List<Res> listRes = mItemListAdapter.getItem(position).getResources();
                                String mimeType = null;
                                // The MIME type comes from the first resource's protocol info,
                                // e.g. video/mp4. Without a resource list it is left empty.
                                if(listRes != null) {
                                    Res res = listRes.get(0);
                                    mimeType = res.getProtocolInfo().getContentFormatMimeType().toString();
                                }
                                else mimeType = "";
                                Intent i = new Intent();
                                i.setAction(Intent.ACTION_VIEW);
                                i.setDataAndType(path, mimeType);
                                startActivity(i);
                            } else {
                                // Here selectedItem equals the picked index, which is below
                                // renderList.size(). The renderer is handed to the now-playing
                                // fragment, which then plays from the clicked position.
                                mCurrentRender = renderList.get(selectedItem);
                                ((DlnaActivity) getActivity()).nowplaying_fragment.setRenderer(mCurrentRender, true);
                                ((DlnaActivity) getActivity()).nowplaying_fragment.playList(position, mItemListAdapter);
                            }
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Tear-down order: stop listening for devices, unbind both connections, take the local device
     * out of the registry, then cancel the scan and stop the server.
     */
    @Override
    public void onDestroy() {
        if (upnpService != null) {
            upnpService.getRegistry().removeListener(registryListener);
        }
        getActivity().getApplicationContext().unbindService(serviceConnection);

        SharedPreferences pref = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        pref.getBoolean("server",false);
        getActivity().getApplicationContext().unbindService(serviceServerConnection);
        // unbindService does not call onServiceDisconnected, so the handle is still set here for
        // the removal.
        if (androidUpnpService != null) {
            if(mediaServer!=null) {
                androidUpnpService.getRegistry().removeDevice(mediaServer.getDevice());
            }
        }

        if(mediaServer!=null){
            // stopPrepare makes the scan stop after its current row. Interrupting a thread that
            // has not yet reached its interrupt check makes it skip preparation altogether.
            stopPrepare = true;
            if (prepareThread != null) prepareThread.interrupt();
            mediaServer.stop();
            // With the field null, the scan also returns at its next mediaServer check.
            mediaServer = null;
        }

        super.onDestroy();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The listener is added before the registry's current devices are replayed into it, so
            // devices known before binding still reach the lists. The search that follows asks
            // devices on the network to announce themselves.
            upnpService = (AndroidUpnpService) service;

            // Refresh the list with all known devices
            upnpService.getRegistry().addListener(registryListener);
            for (Device device : upnpService.getRegistry().getDevices()) {
                registryListener.deviceAdded(device);
            }

            // Getting ready for future device advertisements
            upnpService.getControlPoint().search();
        }

        public void onServiceDisconnected(ComponentName className) {
            upnpService = null;
        }
    };

    /**
     * Maps every registry event onto deviceAdded or deviceRemoved. A device is listed as soon as
     * discovery starts and dropped if discovery fails. Registry callbacks come on the UPnP stack's
     * threads, hence the posts to the UI thread.
     */
    protected class BrowseRegistryListener extends DefaultRegistryListener {

        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry, final RemoteDevice device, final Exception ex) {
            deviceRemoved(device);
        }

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            deviceRemoved(device);
        }

        @Override
        public void localDeviceAdded(Registry registry, LocalDevice device) {
            deviceAdded(device);
        }

        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice device) {
            deviceRemoved(device);
        }

        /**
         * Sorts by the device type string, and device types other than MediaRenderer and
         * MediaServer are ignored. A renderer seen again is moved to the end of mRenderList and
         * the activity's renderer names are refreshed. A server already listed is replaced by the
         * new object at the same row, so its position does not change.
         */
        public void deviceAdded(final Device device) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    int pos = -1;
                    if(device.getType().getType().equals("MediaRenderer")) {
                        if((pos = mRenderList.indexOf(device))<0) {
                            mRenderList.add(device);
                        } else {
                            mRenderList.remove(device);
                            mRenderList.add(device);
                        }
                        updateRender();
                    }else if(device.getType().getType().equals("MediaServer")) {
                        if((pos=mServerListAdapter.getPosition(device))>=0) {
                            mServerListAdapter.remove(device);
                            mServerListAdapter.insert(device, pos);
                        } else {
                            mServerListAdapter.add(device);
                        }
                    }
                }
            });
        }

        /**
         * Drops renderers from mRenderList and refreshes the activity's names even if the device
         * was not listed. Servers are removed from the adapter only if present.
         */
        public void deviceRemoved(final Device device) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    int pos = -1;
                    if(device.getType().getType().equals("MediaRenderer")) {
                        if((pos = mRenderList.indexOf(device))>=0) {
                            mRenderList.remove(device);
                        }
                        updateRender();
                    } else if(device.getType().getType().equals("MediaServer")&&(pos=mServerListAdapter.getPosition(device))>=0) {
                        mServerListAdapter.remove(device);
                    }
                }
            });
        }
    }

    /**
     * WifiManager gives the IPv4 address as an int with the first octet in the lowest byte, so
     * bytes are printed low to high. Example: 0x0101A8C0 gives 192, 168, 1 and 1, which reads
     * 192.168.1.1. getByName parses that numeric literal without a name lookup.
     */
    private InetAddress getLocalIpAddress() throws UnknownHostException {
        if(mHost==null)
            return null;
        WifiManager wifiManager = (WifiManager) mHost.getSystemService(Context.WIFI_SERVICE);
        if(wifiManager == null) {
            Toast.makeText(getActivity(),"Please connect wifi before open this application.",Toast.LENGTH_SHORT).show();
            return null;
        }
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        return InetAddress.getByName(String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff)));
    }

    /**
     * Builds the tree the local server offers. The root gets containers "1" Videos, "2" Audios and
     * "3" Images, each filled from MediaStore, and each container and item is also registered in
     * ContentTree under its ID, with items carrying their file path. A stop during videos or
     * audios returns before serverPrepared is set. A stop during the image loop falls through and
     * sets it.
     */
    private void prepareMediaServer() {
        if(serverPrepared) return;
        if(mediaServer==null) return;
        if(stopPrepare) return;
        // The root node is shared. Each run appends the Videos, Audios and Images containers to
        // it, so those of a run that stopped early are dropped first.
        rootNode = ContentTree.getRootNode();
        rootNode.getContainer().getContainers().clear();
        rootNode.getContainer().setChildCount(0);

        if(stopPrepare) return;

        // Videos is container "1" under the root, marked restricted and not writable, and starts
        // with zero children.
        Container videoContainer = new Container();
        videoContainer.setClazz(new DIDLObject.Class("object.container"));
        videoContainer.setId("1");
        videoContainer.setParentID(ContentTree.ROOT_ID);
        videoContainer.setTitle("Videos");
        videoContainer.setRestricted(true);
        videoContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);
        videoContainer.setChildCount(0);
        rootNode.getContainer().addContainer(videoContainer);
        // Child counts are kept by hand: each added container or item increments its parent's
        // count.
        rootNode.getContainer().setChildCount(rootNode.getContainer().getChildCount()+1);
        ContentTree.addNode("1", new ContentNode("1", videoContainer));

        String[] proj = {
               MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.ARTIST,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION,
               MediaStore.Video.Media.RESOLUTION // Cần thời lượng, độ phân giải

        };

        // query : Tiến hành truy vấn dữ liệu
        Cursor mCursor;
        // No selection, so every video row on external storage is read.
        mCursor = getActivity().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);

        // moveToFirst is false when there are no rows, which leaves the container with zero
        // children.
        if(mCursor.moveToFirst()){

            do{
                // IDs are prefixed by media kind, so video row 42 becomes "video-item-42" and
                // cannot clash with audio or image row 42.
                String id = "video-item-" + mCursor.getInt(mCursor.getColumnIndex(MediaStore.Video.Media._ID));
                String title = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));

                String artist = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST));
                String path = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                String mimeType = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                long size = mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                long duration = mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                String resolution = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));

                // MP4 videos get a suffix, e.g. "video-item-42.mp4", and that ID is also the last
                // part of the resource URL.
                if(mimeType != null && mimeType.contains("mp4")){
                    id += ".mp4";
                }
                String type = "unknown";
                // The type part needs a slash and more than two characters, and otherwise stays
                // "unknown".
                if(mimeType != null && mimeType.length() > 2 && mimeType.contains("/"))
                    type = mimeType.substring(0,mimeType.indexOf('/'));
                // If there is no '/', indexOf returns -1, so the sub-type becomes the whole
                // string. "video/mp4" gives video and mp4, while "mp4" gives unknown and mp4.
                // No MIME type at all gives unknown and unknown.
                String subType = mimeType == null ? "unknown" : mimeType.substring(mimeType.indexOf('/')+1);
                // A server stopped mid-scan ends the whole run here, before a resource URL is
                // built from its address.
                if(mediaServer == null) return;
                Res res = new Res(new MimeType(type, subType), size,
                        "http://" + mediaServer.getAddress() + "/" + id);
                // Milliseconds become hours:minutes:seconds without zero padding. Example: 3725000
                // ms gives 1, then 125000/60000 = 2, then 5000/1000 = 5, so "1:2:5".
                res.setDuration(duration/3600000 + ":" + (duration%3600000)/60000+ ":" + (duration%60000)/1000);
                res.setResolution(resolution);

                VideoItem videoItem = new VideoItem(id,"1", title, artist, res);

                // Per video, the thumbnail row is found by its VIDEO_ID. The first row's file path
                // is appended directly to the server address to form the icon URL.
                String[] proj_thumnails = { MediaStore.Video.Thumbnails.DATA,MediaStore.Video.Thumbnails.VIDEO_ID};
                Cursor cursor = getActivity().getContentResolver().query(
                        MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        proj_thumnails,
                        MediaStore.Video.Thumbnails.VIDEO_ID + "=" +mCursor.getInt(mCursor.getColumnIndex(MediaStore.Video.Media._ID)),
                        null,
                        null);
                if (cursor.moveToFirst()) {
                    String p = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                    if(p != null) {
                        if (mediaServer == null) return;
                        videoItem.addProperty(new DIDLObject.Property.UPNP.ICON(URI.create("http://" + mediaServer.getAddress() + p)));
                    }
                }
                // Each per-row cursor is closed before the next row opens another.
                cursor.close();

                videoContainer.addItem(videoItem);
                videoContainer.setChildCount(videoContainer.getChildCount()+1);

                ContentTree.addNode(id, new ContentNode(id, videoItem, path));
                // The check comes after the row is fully added, so a stop leaves a partial but
                // consistent container.
                if(stopPrepare) break;

            }while(mCursor.moveToNext());
        }
        mCursor.close();
        if(stopPrepare) return;

        // Audio
        Container audioContainer = new Container("2",ContentTree.ROOT_ID,"Audios","GNaP MediaServer",
                new DIDLObject.Class("object.container"),0);
        // Audios is container "2" under the root, with the same read-only settings as Videos.
        audioContainer.setRestricted(true);
        audioContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);
        rootNode.getContainer().addContainer(audioContainer);
        rootNode.getContainer().setChildCount(rootNode.getContainer().getChildCount() + 1);

        ContentTree.addNode("2", new ContentNode("2",audioContainer));

        String[] proj_Audio = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID
        };

        // query : Tiến hành truy vấn dữ liệu
        mCursor = getActivity().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj_Audio, null, null, null);

        if(mCursor.moveToFirst()){

            do{
                String id = "audio-item-" + mCursor.getInt(mCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                String title = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String artist = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));

                String path = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                String mimeType = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
                long size = mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                long duration = mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                String album = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));

                // Same type and sub-type split as for videos. Audio IDs get no file suffix.
                String type = "unknown" ;
                if(mimeType != null && mimeType.length() > 2 && mimeType.contains("/"))
                    type = mimeType.substring(0,mimeType.indexOf('/'));
                String subType = mimeType == null ? "unknown" : mimeType.substring(mimeType.indexOf('/')+1);
                if(mediaServer == null) return;
                Res res = new Res(new MimeType(type,subType),size,
                        "http://" + mediaServer.getAddress() + "/" + id);
                res.setDuration(duration/3600000 +":" +(duration % 3600000)/60000 +":" +(duration % 60000)/1000);

                // The artist string fills both the creator and the Performer role.
                MusicTrack musicItem = new MusicTrack(id, "2", title, artist, album,
                        new PersonWithRole(artist, "Performer"), res);

                // Xử lý cho thumbnail
                String[] proj_album = { MediaStore.Audio.Albums.ALBUM_ART };
                // Cover art is looked up per track through its album ID in the Albums table, with
                // ALBUM_ART as column 0.
                Cursor album_cursor = getActivity().getContentResolver().query(
                        ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                mCursor.getInt(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID))),
                        proj_album, null, null, null);
                if(album_cursor.moveToFirst()) {
                    String p = album_cursor.getString(0); //Lấy cột tên path /mounted_storage/abcxyz/image.jpg

                    // encodePath percent-escapes characters such as spaces, so URI.create below
                    // accepts paths that contain them.
                    p = URIUtil.encodePath(p);
                    if(p != null) {
                        if (mediaServer == null) return;
                        musicItem.addProperty(new DIDLObject.Property.UPNP.ICON(URI.create("http://" + mediaServer.getAddress() + p)));
                    }
                }
                album_cursor.close();

                audioContainer.addItem(musicItem);
                audioContainer.setChildCount(audioContainer.getChildCount() + 1);

                ContentTree.addNode(id, new ContentNode(id, musicItem, path));
                // As with videos, a stop takes effect only after the current track is fully added.
                if(stopPrepare) break;

            } while (mCursor.moveToNext());
        }
        mCursor.close();
        if(stopPrepare) return;

        // Image
        Container imageContainer = new Container("3",ContentTree.ROOT_ID,"Images","GNaP MediaServer",
                new DIDLObject.Class("object.container"),0);
        // Images is container "3" under the root, with the same read-only settings.
        imageContainer.setRestricted(true);
        imageContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);
        rootNode.getContainer().addContainer(imageContainer);
        rootNode.getContainer().setChildCount(rootNode.getContainer().getChildCount() + 1);

        ContentTree.addNode("3", new ContentNode("3", imageContainer));

        String[] proj_Image = {
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.TITLE,
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.MIME_TYPE,
        MediaStore.Images.Media.SIZE
        };

        // query : Tiến hành truy vấn dữ liệu
        mCursor = getActivity().getContentResolver().query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj_Image, null, null, null);

        if(mCursor.moveToFirst()){

            do{
                String mimeType = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));

                String id = "image-item-" + mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.Media._ID));
                String title = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
                String path = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                long size = mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));

                String type = "unknown";
                if(mimeType != null && mimeType.length() > 2 && mimeType.contains("/"))
                    type = mimeType.substring(0,mimeType.indexOf('/'));
                String subType = mimeType == null ? "unknown" : mimeType.substring(mimeType.indexOf('/')+1);

                if(mediaServer == null) return;
                Res res = new Res(new MimeType(type,subType),size,
                        "http://" + mediaServer.getAddress() + "/" + id);
                // The image table is not queried for a creator, so the literal "unknown" is
                // passed.
                ImageItem imageItem = new ImageItem(id,"3",title,"unknown", res);

                // Thumbnail lookup by IMAGE_ID works like the video thumbnail step.
                String[] proj_thumnails = { MediaStore.Images.Thumbnails.DATA,MediaStore.Images.Thumbnails.IMAGE_ID};
                Cursor cursor = getActivity().getContentResolver().query(
                        MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                        proj_thumnails,
                        MediaStore.Images.Thumbnails.IMAGE_ID + "=" +mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.Media._ID)),
                        null,
                        null);
                if (cursor.moveToFirst()) {
                    String p = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                    System.out.println("path:" + p);
                    if(p != null) {
                        if (mediaServer == null) return;
                        imageItem.addProperty(new DIDLObject.Property.UPNP.ICON(URI.create("http://" + mediaServer.getAddress() + p)));
                    }
                }
                cursor.close();

                imageContainer.addItem(imageItem);
                imageContainer.setChildCount(imageContainer.getChildCount() + 1);

                ContentTree.addNode(id, new ContentNode(id, imageItem, path));
                // A break here still reaches the flag below, unlike stops in the earlier sections,
                // which return.
                if(stopPrepare) break;

            } while (mCursor.moveToNext());
        }
        mCursor.close();

        // Marks preparation done for the process, which the first check in this method reads.
        serverPrepared = true;
    }

    /**
     * Asks mCurrentServer's ContentDirectory for the direct children of one object ID. The reply
     * arrives off the UI thread, so the adapter is refilled on the UI thread with containers
     * first, then items, which puts folders above files. A server without ContentDirectory is
     * skipped, and the list is unchanged.
     */
    private void getFiles(String path) {
        Service cs = mCurrentServer.findService(new ServiceType("schemas-upnp-org", "ContentDirectory"));
        if (cs == null) return;

        upnpService.getControlPoint().execute(new Browse(cs, path, BrowseFlag.DIRECT_CHILDREN) {
            @Override
            public void received(ActionInvocation actionInvocation, final DIDLContent didl) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mItemListAdapter.clear();
                        for (Container container : didl.getContainers()) {
                            mItemListAdapter.add(container);
                        }

                        for (Item item : didl.getItems()) {
                            mItemListAdapter.add(item);
                        }

                        // The first browse switches away from the server list, and later calls set
                        // the same adapter again.
                        setListAdapter(mItemListAdapter);
                    }
                });
            }

            @Override
            public void updateStatus(Status status) {

            }

            @Override
            public void failure(ActionInvocation defaultActionInvocation, UpnpResponse operation, String defaultMsg) {
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = getListView();
        listView.setBackgroundColor(Color.WHITE);
        listView.setDividerHeight(3);
    }

    /**
     * Sends renderer display names to the activity. With no renderers the list holds just "My
     * Device", so it is never empty.
     */
    public void updateRender() {
        ArrayList<String> list = new ArrayList<>();

        for(int i = 0; i < mRenderList.size(); i++) {
            list.add(mRenderList.get(i).getDisplayString());
        }
        if(list.size()==0)
            list.add("My Device");

        ((DlnaActivity)getActivity()).updateRenderer(list);
    }

    public ArrayList<Device<?,?,?>> getRenderList() {
        return mRenderList;
    }

    /**
     * Adds or removes the local server's device in the registry at runtime. It does nothing while
     * no server exists.
     */
    public void setLocalDeviceAvailable(boolean available) {
        if(mediaServer == null) return;

        if(available) {
            androidUpnpService.getRegistry().addDevice(mediaServer.getDevice());
        } else {
            androidUpnpService.getRegistry().removeDevice(mediaServer.getDevice());
        }
    }

    /**
     * onAttach runs before onActivityCreated, so mHost is set before either service binding is
     * made.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Activity){
            mHost = context;
        }
    }
}
