/*
 * Holds one id with either a container or an item, chosen by the constructor; isItem says which
 * getter is filled, and the other returns null.
 */
package com.galtavio.server;

import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

/**
 * One object of the phone's media server: a container, or an item with the file it serves.
 */
public class ContentNode {

    private final String id;
    private Container container;
    private Item item;
    /**
     * Set only by the item constructor; the HTTP handler opens this path when the item's id is
     * requested.
     */
    private String fullPath;
    private final boolean isItem;

    public ContentNode(String id, Container container) {
        this.id = id;
        this.container = container;
        this.isItem = false;
    }

    public ContentNode(String id, Item item, String fullPath) {
        this.id = id;
        this.item = item;
        this.fullPath = fullPath;
        this.isItem = true;
    }

    public Container getContainer() {
        return container;
    }

    public Item getItem() {
        return item;
    }

    public String getFullPath() {
        return fullPath;
    }

    public boolean isItem() {
        return isItem;
    }
}
