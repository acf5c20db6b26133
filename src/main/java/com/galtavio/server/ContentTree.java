/*
 * Keeps a static id-to-node map that the server's browse and file handlers look up. The root
 * container is created and registered when the class loads, and addNode adds the rest.
 */
package com.galtavio.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.WriteStatus;
import org.jupnp.support.model.container.Container;

/**
 * The objects of the phone's media server by id, one tree per process. The root container is "0".
 */
public class ContentTree {

    public final static String ROOT_ID = "0";

    private static final Map<String, ContentNode> contentMap = new ConcurrentHashMap<>();
    /**
     * Declared after contentMap because static fields initialize in order and createRootNode
     * writes into the map.
     */
    private static final ContentNode rootNode = createRootNode();

    private static ContentNode createRootNode() {
        Container root = new Container(ROOT_ID, "-1", "GNaP MediaServer", "GNaP MediaServer",
                new DIDLObject.Class("object.container"), 0);
        root.setRestricted(true);
        root.setWriteStatus(WriteStatus.NOT_WRITABLE);
        ContentNode node = new ContentNode(ROOT_ID, root);
        contentMap.put(ROOT_ID, node);
        return node;
    }

    public static ContentNode getRootNode() {
        return rootNode;
    }

    public static ContentNode getNode(String id) {
        return contentMap.get(id);
    }

    public static void addNode(String id, ContentNode node) {
        // A node added again under the same id replaces the earlier one.
        contentMap.put(id, node);
    }
}
