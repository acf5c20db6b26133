/*
 * Builds a local UPnP device with ContentDirectory and ConnectionManager services, and starts a
 * Jetty server on the given address, all in the constructor. Browse requests look ids up in
 * ContentTree and return DIDL XML pages. HTTP GETs map the path after the slash to an item id and
 * stream its file, or else treat the whole path as a file. Both read the same static tree, so a
 * node added there is browsable and downloadable at once; stop ends only the HTTP server.
 */
package com.galtavio.server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

/**
 * The phone's own UPnP MediaServer: a ContentDirectory that answers from ContentTree, and an HTTP
 * server on the same address that serves each item's file at /ID and any file at its absolute path.
 */
public class MediaServer {

    private static final int PORT = 8192;

    private final LocalDevice localDevice;
    private final InetAddress localAddress;
    private final Server httpServer;

    public MediaServer(InetAddress localAddress, Icon icon) throws ValidationException, IOException {
        this.localAddress = localAddress;
        LocalService<ContentDirectoryService> contentDirectory =
                new AnnotationLocalServiceBinder().read(ContentDirectoryService.class);
        // The manager creates the annotated service class on first use and routes actions to it.
        contentDirectory.setManager(new DefaultServiceManager<>(contentDirectory, ContentDirectoryService.class));
        LocalService<ConnectionManagerService> connectionManager =
                new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
        connectionManager.setManager(new DefaultServiceManager<>(connectionManager, ConnectionManagerService.class));

        // The UDN is a name-based UUID of a fixed name plus the address, so the same address gives
        // the same device identity on every start and another address gives a different one. A
        // null icon gives an empty icon array.
        localDevice = new LocalDevice(
                new DeviceIdentity(new UDN(UUID.nameUUIDFromBytes(("GNaP MediaServer " + localAddress).getBytes()))),
                new UDADeviceType("MediaServer", 1),
                new DeviceDetails("GNaP MediaServer", new ManufacturerDetails("Galtavio"),
                        new ModelDetails("GNaP MediaServer", "DLNA media server", "1")),
                icon == null ? new Icon[0] : new Icon[]{icon},
                new LocalService[]{contentDirectory, connectionManager});

        // Binds only the given address, the one getAddress reports.
        httpServer = new Server(new InetSocketAddress(localAddress, PORT));
        httpServer.setHandler(new FileHandler());
        try {
            httpServer.start();
        } catch (Exception e) {
            // Jetty's start throws a plain Exception; it is wrapped so the constructor fails with
            // an IOException naming the address.
            throw new IOException("HTTP server failed to start on " + getAddress(), e);
        }
    }

    public LocalDevice getDevice() {
        return localDevice;
    }

    /**
     * "host:port" of the HTTP server, as the item URLs use it.
     */
    public String getAddress() {
        return localAddress.getHostAddress() + ":" + PORT;
    }

    public void stop() {
        try {
            httpServer.stop();
        } catch (Exception e) {
            // A failed stop is only printed, so callers never see it.
            e.printStackTrace();
        }
    }

    public static class ContentDirectoryService extends AbstractContentDirectoryService {

        @Override
        public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
                                   long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
            // An unknown id answers NO_SUCH_OBJECT rather than an empty result.
            ContentNode node = ContentTree.getNode(objectID);
            if (node == null) throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
            DIDLContent didl = new DIDLContent();
            List<DIDLObject> objects = new ArrayList<>();
            // METADATA answers the object itself; DIRECT_CHILDREN of an item leaves the list
            // empty.
            if (browseFlag == BrowseFlag.METADATA) {
                objects.add(node.isItem() ? node.getItem() : node.getContainer());
            } else if (!node.isItem()) {
                // Containers come first, then items.
                objects.addAll(node.getContainer().getContainers());
                objects.addAll(node.getContainer().getItems());
            }
            // Paging: a firstResult past the end gives an empty page, and maxResults 0 means
            // everything from firstResult on. With five children, firstResult 2 and maxResults 2
            // give indexes 2 up to 4 exclusive; firstResult 7 gives 5 to 5, which is nothing.
            int from = (int) Math.min(firstResult, objects.size());
            int to = maxResults == 0 ? objects.size() : (int) Math.min(firstResult + maxResults, objects.size());
            for (DIDLObject object : objects.subList(from, to)) {
                if (object instanceof Container) didl.addContainer((Container) object);
                else didl.addItem((Item) object);
            }
            try {
                // The count is the page size and the total is all matching objects, so a client
                // can tell that more pages remain.
                return new BrowseResult(new DIDLParser().generate(didl), didl.getCount(), objects.size());
            } catch (Exception e) {
                // Any failure to generate the XML reaches the client as ACTION_FAILED with the
                // exception text.
                throw new ContentDirectoryException(ErrorCode.ACTION_FAILED, e.toString());
            }
        }
    }

    /**
     * GET /ID gives the file of that item with its MIME type; GET /ABSOLUTE_PATH gives that file.
     */
    private static class FileHandler extends AbstractHandler {

        @Override
        public void handle(String target, Request baseRequest, HttpServletRequest request,
                           HttpServletResponse response) throws IOException {
            // Marked handled first, so every request ends here, even the ones that get 404.
            baseRequest.setHandled(true);
            // Jetty's target starts with a slash: "/audio-item-1" looks up the id audio-item-1.
            ContentNode node = ContentTree.getNode(target.substring(1));
            File file;
            String mimeType;
            if (node != null && node.isItem()) {
                file = new File(node.getFullPath());
                // The item's MIME type is the content format of its first resource's protocol
                // info, as announced in browse results.
                mimeType = node.getItem().getFirstResource().getProtocolInfo().getContentFormat();
            } else {
                // Otherwise the target itself is the file path, for example a thumbnail's absolute
                // path; the type is guessed from the file name and may be null.
                file = new File(target);
                mimeType = URLConnection.guessContentTypeFromName(file.getName());
            }
            // Missing files and directories both get 404.
            if (!file.isFile()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            if (mimeType != null) response.setContentType(mimeType);
            // The length is set before streaming, so the client knows the size in advance.
            response.setContentLengthLong(file.length());
            Files.copy(file.toPath(), response.getOutputStream());
        }
    }
}
