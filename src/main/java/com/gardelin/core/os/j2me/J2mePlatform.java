/*
 * Implements the platform services on MIDP so core code can reach the display, classpath
 * resources, record stores and the MIDlet lifecycle through GameContext.platform. Constructing it
 * registers it as GameContext.platform, builds and initializes the class table from the class
 * definition resource, creates the shared cache and holds an SMS-based resource factory. Record
 * stores are reused by name through RecordStorage.openStores, so a name maps to one RecordStorage
 * for the whole run.
 */
package com.gardelin.core.os.j2me;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Cache;
import unnamed.ClassProvider;
import unnamed.ClassTable;
import unnamed.GameContext;
import unnamed.GameView;
import unnamed.ImageAsset;
import unnamed.InputCanvas;
import unnamed.Listener2;
import unnamed.ObjectList;
import unnamed.PlatformServices;
import unnamed.PropertyMap;
import unnamed.RandomSource;
import unnamed.RandomSource2;
import unnamed.RecordStorage;
import unnamed.ResourceFactory;
import unnamed.ResourceFactory2;
import unnamed.ResourceLoader;
import unnamed.SmsConnectionFactory;
import unnamed.TextFont;
import unnamed.Toggle;
import unnamed.VectorList;

public final class J2mePlatform implements PlatformServices {
    private J2melet midlet;
    private Cache cache;
    private ResourceFactory resourceFactory;

    public J2mePlatform(J2melet midlet) {
        // This is set first because the next two lines call back through GameContext.platform; moving
        // it later would make them hit a null.
        GameContext.platform = this;
        this.midlet = midlet;
        (GameContext.classes = GameContext.platform.createClassProvider("/config/class.def")).initialize();
        // createCache also keeps the new PropertyMap in the cache field.
        GameContext.cache = GameContext.platform.createCache();
        resourceFactory = new SmsConnectionFactory();
    }

    public GameView createGameView(Listener2 listener) {
        InputCanvas canvas = new InputCanvas(listener);
        // Making the canvas the current displayable lets it receive key events and paint, and a
        // later call replaces the previous view.
        Display.getDisplay(midlet).setCurrent(canvas);
        return canvas;
    }

    public ObjectList createObjectList() {
        return new VectorList();
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public TextFont createFont(int face, int style, int size) {
        return new TextFont(face, style, size);
    }

    public ImageAsset createImage(String resourceName) {
        try {
            // The decoded image is thrown away, so this only checks that the resource exists and
            // decodes. An IOException gives null instead of an asset.
            Image.createImage(resourceName);
            return new ImageAsset(resourceName);
        } catch (IOException e) {
            return null;
        }
    }

    public ClassProvider createClassProvider(String definitionPath) {
        return new ClassTable(definitionPath);
    }

    public ResourceFactory2 createSoundFactory() {
        return new ResourceFactory2();
    }

    public Toggle createToggle() {
        return new Toggle();
    }

    public DataInputStream openStream(String resourceName) {
        // Null or empty names return null without a lookup. A resource that is not found also
        // gives null, so callers must check the result.
        if (resourceName == null || resourceName.length() == 0) {
            return null;
        }
        InputStream rawStream = getClass().getResourceAsStream(resourceName);
        if (rawStream == null) {
            return null;
        }
        return new DataInputStream(rawStream);
    }

    public Cache createCache() {
        cache = new PropertyMap();
        return cache;
    }

    public RandomSource createRandomSource() {
        return new RandomSource2();
    }

    public ResourceLoader openExistingStore(String storeName) {
        // A store already opened in this run is returned as it is, because the
        // RecordStorage(String) constructor registers itself in openStores.
        ResourceLoader opened = (ResourceLoader) RecordStorage.openStores.get(storeName);
        if (opened != null) {
            return opened;
        }
        // Otherwise the device's store list is checked, so a name that was never created gives
        // null rather than a new store.
        return RecordStorage.exists(storeName) ? new RecordStorage(storeName) : null;
    }

    public ResourceLoader openStore(String storeName) {
        ResourceLoader opened = (ResourceLoader) RecordStorage.openStores.get(storeName);
        // Unlike openExistingStore, this creates the record store when none exists.
        return opened != null ? opened : new RecordStorage(storeName);
    }

    public void exit() {
        try {
            // With false the MIDlet may refuse by throwing MIDletStateChangeException. That
            // exception is only printed and notifyDestroyed still runs, so the application ends
            // either way.
            midlet.destroyApp(false);
        } catch (MIDletStateChangeException exception) {
            exception.printStackTrace();
        }
        midlet.notifyDestroyed();
    }

    public ResourceFactory getResourceFactory() {
        return resourceFactory;
    }

    public void collectGarbage() {
        // System.gc is only a request to the VM.
        System.gc();
    }
}
