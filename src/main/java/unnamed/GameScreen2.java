package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Base screen driven by a numbered state machine. step() runs the current state. Most states move
 * to state 18, which step() does nothing for, and queue their next state in pendingState.
 * flushState() applies the queued state on the next handleEvent.
 */
public abstract class GameScreen2 {

    /**
     * Set by the constructor and cleared by dispose(). The last screen constructed wins.
     */
    public static GameScreen2 current;

    public ObjectRegistry view;

    public RenderEntry scene;

    public int sceneId;

    public int pendingId;

    public ResourceLoader2 eventQueue;

    public Route world;

    public int state;

    private int enterTime;

    private int loadDelay;

    private int tickDelay;

    private int renderDelay;

    private int pauseDelay;

    private int exitDelay;

    private int fadeDelay;

    private int idleDelay;

    public int stateStep = 0;

    private long stateStart;

    private int pendingState;             // applied by flushState() when non-zero

    /**
     * Index 0 records how far loading has got (0..7). Indices 1..8 hold the delay values set in
     * state 1.
     */
    private int[] stateTimes = new int[9];

    /**
     * world is null when no "world" instance is created. In that case attach is never called, and
     * the loading states and onTick skip the world.
     */
    public GameScreen2() {
        current = this;
        GameScreen2 s = this;

        Object obj = GameContext.createInstance("world");
        Route w;
        if (obj != null) {
            w = (Route) obj;
            w.attach(s);
        } else {
            w = null;
        }
        world = w;
        eventQueue = new ResourceLoader2(this);
        state = 1;          // enter state
        sceneId = -1;
        pendingId = -1;
    }

    public final void bind(ObjectRegistry proto, RenderEntry ktb, int type, int id) {
        view = proto;
        scene = ktb;
        sceneId = type;
        pendingId = id;
    }

    public final SystemTimer createTimer() {
        SystemTimer e = new SystemTimer();
        ResourceLoader2 eq = eventQueue;
        SystemTimer e2 = e;

        eq.resources.addElement(e2);
        return e;
    }

    /**
     * Clears any queued state, so a state queued before a direct setState is dropped.
     */
    public final void setState(int value) {
        state = (int) value;
        pendingState = (int) 0;
    }

    public final void setPendingId(int value) {
        pendingState = (int) value;
    }

    /**
     * Picks the first transform record whose count equals sceneId and loads its group list.
     * Format: an int that is skipped, a short count, that many groups, then a trailing int only
     * when the count is above zero.
     */
    private void loadScene() {
        if (scene == null) {
            sceneId = -1;
            return;
        }

        if (sceneId == -1) {
            RenderEntry r = scene;
            r.entity = null;
            return;
        }

        RenderEntry r3 = scene;
        int t1 = sceneId;

        int size = r3.transform.size();

        Record foundNode = null;
        for (int i = 0; i < size; i++) {
            Record n1 = (Record) r3.transform.elementAt(i);
            int cfg = n1.count;

            if (cfg == t1) {
                foundNode = n1;
                break;
            }
        }

        scene.entity = foundNode;

        if (scene.entity != null) {
            DataInputStream dis = null;
            try {
                Record sceneNode = scene.entity;

                String xmlPath = sceneNode.label;
                if (xmlPath != null) {
                    dis = GameContext.audio.openStream(xmlPath);
                    if (dis != null) {

                        // Old groups are cleared before reading, so loading again does not
                        // duplicate them.
                        sceneNode.children.removeAllElements();

                        dis.readInt();

                        int y = dis.readShort();

                        for (int i = 0; i < y; i++) {
                            GroupEntry groupEntry = new GroupEntry(sceneNode, dis);

                            sceneNode.children.addElement(groupEntry);
                        }

                        if (y > 0) {
                            dis.readInt();
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Needs scene.entity from loadScene(), which is why state 4 calls loadScene() first. Finds the
     * group whose index equals pendingId and appends its partitions.
     */
    private void loadElement() {

        if (scene == null || scene.entity == null) {
            pendingId = -1;
            return;
        }

        if (pendingId == -1) {
            return;
        }

        Record g = scene.entity;
        int t1 = pendingId;

        int size = g.children.size();

        GroupEntry foundChild = null;
        for (int i = 0; i < size; i++) {
            GroupEntry child = (GroupEntry) g.children.elementAt(i);
            int cid = child.index;

            if (cid == t1) {
                foundChild = child;
                break;
            }
        }

        g.owner = foundChild;


        if (scene.entity.owner != null) {
            DataInputStream dis = null;
            try {
                GroupEntry g3 = scene.entity.owner;
                String xmlPath = g3.label;
                if (xmlPath != null) {
                    dis = GameContext.audio.openStream(xmlPath);
                    if (dis != null) {

                        // Overwrites the group's index with the value from its own stream.
                        int id2 = dis.readInt();
                        g3.index = id2;

                        int count = dis.readShort();

                        for (int i = 0; i < count; i++) {
                            Partition entry = new Partition(g3, dis);

                            g3.children.addElement(entry);
                        }
                    }

                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Applies any queued state first, so the dispatch below sees the new state. Only states 10 and
     * 11 get a callback.
     */
    public final void handleEvent(GraphicsWrapper g) {
        GraphicsWrapper g2 = g;

        GameScreen2 app = this;
        app.flushState();

        int currentState = state;
        switch (currentState) {
            case 10: {
                app.onKey(g2);
                break;
            }
            case 11: {
                app.onEvent(g2);
                break;
            }
            default:
                break;
        }
    }

    public void onEvent(GraphicsWrapper g) {
    }

    public void suspend() {
        GameApp view = (GameApp) this.view;
        view.onResume();
    }

    public Widget2 loadModel(String path) {
        return null;
    }

    protected void onKey(GraphicsWrapper g) {
    }

    /**
     * Loading sequence: 1 sets the delays, 2 runs onEnter, world.initialize and onResume, 4 loads
     * the scene and element, 6 calls onLoad, and 8 calls onUnload. onLoad and onUnload queue 8 and
     * 10 themselves. State 10 ticks the world.
     */
    public final void step(int aReachesNowDt) {

        int i1 = aReachesNowDt;

        GameScreen2 app = this;

        int s1 = state;
        switch (s1) {
            case 1: {
                app.state = 18;

                app.enterTime = 8;
                app.loadDelay = 10;
                app.tickDelay = 14;
                app.renderDelay = 18;
                app.pauseDelay = 60;
                app.exitDelay = 62;
                app.fadeDelay = 95;
                app.idleDelay = 100;

                app.stateStep = 0;
                app.stateTimes[0] = 0;
                app.stateTimes[1] = app.enterTime;
                app.stateTimes[2] = app.loadDelay;
                app.stateTimes[3] = app.tickDelay;
                app.stateTimes[4] = app.renderDelay;
                app.stateTimes[5] = app.pauseDelay;
                app.stateTimes[6] = app.exitDelay;
                app.stateTimes[7] = app.fadeDelay;
                app.stateTimes[8] = app.idleDelay;

                app.pendingState = 2;
                break;
            }
            case 2: {
                stateStart = GameContext.audio.currentTimeMillis();
                stateTimes[0] = 0;
                app.state = 18;

                app.onEnter();
                if (app.world != null) {
                    app.world.initialize();
                }
                app.onResume();

                app.pendingState = 4;

                GameContext.audio.currentTimeMillis();
                stateTimes[0] = 1;
                break;
            }
            case 4: {
                GameContext.audio.currentTimeMillis();
                stateTimes[0] = 2;

                app.state = 18;
                // loadScene must run before loadElement, because loadElement reads scene.entity.
                app.loadScene();
                app.loadElement();
                app.pendingState = 6;

                GameContext.audio.currentTimeMillis();
                stateTimes[0] = 3;
                break;
            }
            case 6: {
                GameContext.audio.currentTimeMillis();
                stateTimes[0] = 4;

                app.onLoad();

                GameContext.audio.currentTimeMillis();
                stateTimes[0] = 5;
                break;
            }
            case 8: {
                GameContext.audio.currentTimeMillis();
                stateTimes[0] = 6;

                app.onUnload();

                GameContext.audio.currentTimeMillis();
                stateTimes[0] = 7;
                break;
            }
            case 10: {
                app.onTick(i1);
                break;
            }
            case 19: {
                app.pendingState = 10;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Calls load() on every partition of the current element. When the cache has a listener,
     * onPause is also called once per partition.
     */
    public void unloadElements() {
        if (scene == null) {
            return;
        }

        if (scene.entity == null) {
            return;
        }

        Record c = scene.entity;

        if (c.owner == null) {
            return;
        }

        GroupEntry g2 = c.owner;

        TransitionScreen cache = GameContext.cache.first();

        int size = g2.children.size();

        for (int i = 0; i < size; i++) {
            Partition s = (Partition) g2.children.elementAt(i);

            s.load();

            if (cache != null) {
                cache.onPause();
            }
        }
    }

    protected void onEnter() {
    }

    /**
     * Queues state 8, so onUnload runs on the next step after a handleEvent.
     */
    protected void onLoad() {
        state = 18;

        unloadElements();

        activateFirst();

        if (world != null) {
            world.activate();
        }

        pendingState = 8;
    }

    protected void onUnload() {

        state = 18;

        if (world != null) {
            world.prepare();
        }

        onPause();

        // look up the "hud" panel, searching from the end
        int hudHash = "hud".hashCode();
        LinkedPanel m1 = null;
        for (int i = ScreenManager.updatables.size() - 1; i >= 0; i--) {
            LinkedPanel linked = (LinkedPanel) ScreenManager.updatables.elementAt(i);
            if (linked.value == hudHash) {
                m1 = linked;
                break;
            }
        }

        GameScreen val = (GameScreen) m1;

        if (val != null) {
            val.endProgress();
        }

        // Clears the whole cache, including entries that ResourceRef registered.
        GameContext.cache.clear();

        pendingState = 10;

        GameApp view = (GameApp) this.view;
        view.onResume();
    }

    protected void onTick(int aReachesNowDt) {
        if (world != null) {
            world.update(aReachesNowDt);
        }
    }

    /**
     * Only the first partition of the current element is applied to the world.
     */
    public void activateFirst() {

        if (scene == null) {
            return;
        }

        if (scene.entity == null) {
            return;
        }

        GroupEntry c = scene.entity.owner;
        if (c == null || world == null) {
            return;
        }

        int count2 = c.children.size();

        if (count2 <= 0) {
            return;
        }

        Partition e = (Partition) c.children.elementAt(0);

        e.forEach(world);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Pauses every queued timer, newest first, and queues state 11, which routes handleEvent to
     * onEvent.
     */
    public final void finish() {

        ResourceLoader2 eventQueue4 = eventQueue;

        ObjectList v = eventQueue4.resources;

        int size = v.size();

        for (int i = size - 1; i >= 0; i--) {
            Stopwatch e = (Stopwatch) v.elementAt(i);

            e.pause();
        }

        GameApp view1 = (GameApp) view;
        view1.onHide();

        pendingState = 11;
    }

    /**
     * Releases everything in order and nulls references, so a second call only repeats the view
     * and current cleanup.
     */
    public void dispose() {

        if (eventQueue != null) {
            ResourceLoader2 eq = eventQueue;

            for (int i = eq.resources.size() - 1; i >= 0; i--) {
                eq.resources.elementAt(i);
                eq.resources.removeElementAt(i);
            }

            eq.resources = null;
            eventQueue = null;
        }

        if (scene != null) {

            RenderEntry r = scene;

            if (r.entity != null) {
                Record n1 = r.entity;

                if (n1.owner != null) {
                    n1.owner.clearAll();
                    n1.owner = null;
                }

                if (n1.children != null) {
                    for (int i2 = n1.children.size() - 1; i2 >= 0; i2--) {
                        GroupEntry g3 = (GroupEntry) n1.children.elementAt(i2);
                        g3.clearAll();
                    }

                    n1.children.removeAllElements();
                }

                r.entity = null;
            }

            scene = null;
        }

        if (world != null) {
            world.destroy();
            world = null;
        }

        view = null;

        current = null;
    }

    public void update() {
    }

    public void render(Sprite g) {
    }

    /**
     * Zero means nothing is queued, so state 0 can never be queued.
     */
    public final void flushState() {
        if (pendingState != 0) {
            setState(pendingState);
        }
    }
}
