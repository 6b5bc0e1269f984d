package unnamed;

import java.io.DataInputStream;

/**
 * Platform services the core reaches through GameContext.platform. openExistingStore may return
 * null, while openStore creates the store when needed.
 */
public interface PlatformServices {
    Toggle createToggle();

    ResourceFactory getResourceFactory();

    TextFont createFont(int face, int style, int size);

    ImageAsset createImage(String resourceName);

    ClassProvider createClassProvider(String definitionPath);

    ResourceFactory2 createSoundFactory();

    Cache createCache();

    DataInputStream openStream(String resourceName);

    GameView createGameView(Listener2 listener);

    ObjectList createObjectList();

    long currentTimeMillis();

    RandomSource createRandomSource();

    ResourceLoader openExistingStore(String storeName);

    ResourceLoader openStore(String storeName);

    void exit();

    void collectGarbage();
}
