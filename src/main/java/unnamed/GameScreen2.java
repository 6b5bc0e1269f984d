/*
 * Drives one game screen through numbered states. step(delta) runs the current state, and most
 * states set state 18 and leave the next one in pendingState, which flushState applies;
 * handleEvent calls flushState before it dispatches. The loading path runs 1, 2, 4, 6, 8 and then
 * 10: it reads the level and map records of modeEntry from streams, loads the partitions, hands
 * the first partition to the world, and then ticks the world. The static current refers to this
 * screen from construction until dispose. Timers from createTimer are kept in eventQueue.timers;
 * finish pauses them and dispose removes them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class GameScreen2 {

    /**
     * Set by the constructor and set to null by dispose.
     */
    public static GameScreen2 current;

    public ObjectRegistry view;

    public RenderEntry modeEntry;

    public int levelId;

    public int mapId;

    public ResourceLoader2 eventQueue;

    public Route world;

    /**
     * 18 has no case in step or handleEvent, so the screen stays idle in 18 until flushState
     * applies pendingState.
     */
    public int state;

    /**
     * These delay fields are written only by state 1, which copies them into stateTimes[1] to
     * stateTimes[8].
     */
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
     * Slot 0 is a progress marker that the loading states set from 0 to 7; slots 1 to 8 hold the
     * delays.
     */
    private int[] stateTimes = new int[9];

    /**
     * world is null when no "world" instance is created. In that case attach is never called, and
     * the loading states and onTick skip the world.
     */
    public GameScreen2() {
        // Set before the world is created, so current already refers to this screen while attach
        // runs.
        current = this;

        Object obj = GameContext.createInstance("world");
        Route w;
        if (obj != null) {
            w = (Route) obj;
            w.attach(this);
        } else {
            w = null;
        }
        world = w;
        eventQueue = new ResourceLoader2(this);
        state = 1;          // enter state
        // -1 means no level or map is selected; loadLevel and loadMap both test for it.
        levelId = -1;
        mapId = -1;
    }

    /**
     * Must run before state 4; otherwise modeEntry is null and loadLevel resets levelId to -1.
     */
    public final void bind(ObjectRegistry registry, RenderEntry mode, int level, int map) {
        view = registry;
        modeEntry = mode;
        levelId = level;
        mapId = map;
    }

    /**
     * Tracked in eventQueue.timers, so finish can pause it and dispose can drop it.
     */
    public final SystemTimer createTimer() {
        SystemTimer timer = new SystemTimer();

        eventQueue.timers.addElement(timer);
        return timer;
    }

    /**
     * Also clears the queued state, so a state queued earlier is not applied after this call.
     */
    public final void setState(int value) {
        state = value;
        pendingState = 0;
    }

    /**
     * Takes effect only at the next flushState; queueing 0 queues nothing.
     */
    public final void queueState(int state) {
        pendingState = state;
    }

    /**
     * Picks the first level record whose id equals levelId and loads its map list.
     * Format: an int that is skipped, a short count, that many maps, then a trailing int only
     * when the count is above zero.
     */
    private void loadLevel() {
        // Without a mode entry there is nothing to search, so levelId becomes -1.
        if (modeEntry == null) {
            levelId = -1;
            return;
        }

        // -1 clears the selected level, so loadMap later resets mapId as well.
        if (levelId == -1) {
            modeEntry.level = null;
            return;
        }

        int size = modeEntry.levels.size();

        Record found = null;
        // Linear search; when ids repeat, the first match wins.
        for (int i = 0; i < size; i++) {
            Record candidate = (Record) modeEntry.levels.elementAt(i);

            if (candidate.id == levelId) {
                found = candidate;
                break;
            }
        }

        // Assigned even when nothing matched, so an unknown id clears any earlier selection.
        modeEntry.level = found;

        if (modeEntry.level != null) {
            DataInputStream dis = null;
            try {
                Record level = modeEntry.level;

                String path = level.path;
                if (path != null) {
                    dis = GameContext.platform.openStream(path);
                    // A missing stream is skipped, and in that case the earlier maps stay in the
                    // list.
                    if (dis != null) {

                        // Old maps are cleared before reading, so loading again does not
                        // duplicate them.
                        level.maps.removeAllElements();

                        dis.readInt();

                        // The count is a signed short, so a negative value reads no maps and also
                        // skips the trailing int.
                        int mapCount = dis.readShort();

                        for (int i = 0; i < mapCount; i++) {
                            // Each GroupEntry reads its own fields from the stream, so entries
                            // must be read one after another in stream order.
                            GroupEntry map = new GroupEntry(level, dis);

                            level.maps.addElement(map);
                        }

                        if (mapCount > 0) {
                            dis.readInt();
                        }
                    }
                }

            } catch (IOException e) {
                // Read errors are only printed; maps read before the error stay in the list.
                e.printStackTrace();
            } finally {
                // The stream is closed on every path, including after a read error.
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
     * Needs modeEntry.level from loadLevel(), which is why state 4 calls loadLevel() first. Finds the
     * map whose id equals mapId and appends its partitions.
     */
    private void loadMap() {

        // With no level selected there are no maps to search, so mapId becomes -1.
        if (modeEntry == null || modeEntry.level == null) {
            mapId = -1;
            return;
        }

        // Returns before level.map is assigned, so -1 keeps whatever map was selected before.
        if (mapId == -1) {
            return;
        }

        Record level = modeEntry.level;

        int size = level.maps.size();

        GroupEntry found = null;
        for (int i = 0; i < size; i++) {
            GroupEntry candidate = (GroupEntry) level.maps.elementAt(i);

            if (candidate.id == mapId) {
                found = candidate;
                break;
            }
        }

        // Assigned even when no id matches, which clears the earlier map.
        level.map = found;


        if (modeEntry.level.map != null) {
            DataInputStream dis = null;
            try {
                GroupEntry map = modeEntry.level.map;
                String path = map.path;
                if (path != null) {
                    dis = GameContext.platform.openStream(path);
                    if (dis != null) {

                        // Overwrites the map's id with the value from its own stream.
                        map.id = dis.readInt();

                        int count = dis.readShort();

                        for (int i = 0; i < count; i++) {
                            // Each Partition reads itself from the stream in order and is appended
                            // after any partitions already in the list.
                            Partition partition = new Partition(map, dis);

                            map.partitions.addElement(partition);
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
     * Forwards to onKey only in state 10 and to onEvent only in state 11; in every other state the
     * call only flushes.
     */
    public final void handleEvent(GraphicsWrapper g) {
        flushState();

        switch (state) {
            case 10: {
                onKey(g);
                break;
            }
            case 11: {
                onEvent(g);
                break;
            }
            default:
                break;
        }
    }

    public void onEvent(GraphicsWrapper g) {
    }

    public void suspend() {
        // view must be a GameApp here, or the cast fails.
        GameApp view = (GameApp) this.view;
        view.onResume();
    }

    /**
     * The base screen has no model loader; RenderScreen overrides this to use its renderer.
     */
    public Widget2 loadModel(String path) {
        return null;
    }

    protected void onKey(GraphicsWrapper g) {
    }

    /**
     * Loading sequence: 1 sets the delays, 2 runs onEnter, world.initialize and onResume, 4 loads
     * the level and map, 6 calls onLoad, and 8 calls onUnload. onLoad and onUnload queue 8 and
     * 10 themselves. State 10 ticks the world.
     */
    public final void step(int delta) {

        switch (state) {
            case 1: {
                // Holding at 18 stops this case from running again; the next state waits in
                // pendingState.
                state = 18;

                enterTime = 8;
                loadDelay = 10;
                tickDelay = 14;
                renderDelay = 18;
                pauseDelay = 60;
                exitDelay = 62;
                fadeDelay = 95;
                idleDelay = 100;

                stateStep = 0;
                stateTimes[0] = 0;
                stateTimes[1] = enterTime;
                stateTimes[2] = loadDelay;
                stateTimes[3] = tickDelay;
                stateTimes[4] = renderDelay;
                stateTimes[5] = pauseDelay;
                stateTimes[6] = exitDelay;
                stateTimes[7] = fadeDelay;
                stateTimes[8] = idleDelay;

                pendingState = 2;
                break;
            }
            case 2: {
                // stateStart records when the loading began.
                stateStart = GameContext.platform.currentTimeMillis();
                stateTimes[0] = 0;
                state = 18;

                // Order is the subclass hook first, then world initialization, then onResume.
                onEnter();
                if (world != null) {
                    world.initialize();
                }
                onResume();

                pendingState = 4;

                GameContext.platform.currentTimeMillis();
                stateTimes[0] = 1;
                break;
            }
            case 4: {
                GameContext.platform.currentTimeMillis();
                stateTimes[0] = 2;

                state = 18;
                // loadLevel must run before loadMap, because loadMap reads modeEntry.level.
                loadLevel();
                loadMap();
                pendingState = 6;

                GameContext.platform.currentTimeMillis();
                stateTimes[0] = 3;
                break;
            }
            case 6: {
                GameContext.platform.currentTimeMillis();
                stateTimes[0] = 4;

                // onLoad sets state 18 and queues 8 itself; an override that does neither leaves
                // the state at 6, so onLoad would run again on the next step.
                onLoad();

                GameContext.platform.currentTimeMillis();
                stateTimes[0] = 5;
                break;
            }
            case 8: {
                GameContext.platform.currentTimeMillis();
                stateTimes[0] = 6;

                // onUnload likewise sets state 18 and queues 10 itself.
                onUnload();

                GameContext.platform.currentTimeMillis();
                stateTimes[0] = 7;
                break;
            }
            case 10: {
                onTick(delta);
                break;
            }
            case 19: {
                // State 19 moves to ticking at the next flushState.
                pendingState = 10;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Calls load() on every partition of the current map. When the cache has a transition,
     * onPause is also called once per partition.
     */
    public void loadPartitions() {
        if (modeEntry == null) {
            return;
        }

        if (modeEntry.level == null) {
            return;
        }

        Record level = modeEntry.level;

        if (level.map == null) {
            return;
        }

        GroupEntry map = level.map;

        // The transition screen held by the cache, or null when there is none.
        TransitionScreen progressScreen = GameContext.cache.first();

        int size = map.partitions.size();

        for (int i = 0; i < size; i++) {
            Partition partition = (Partition) map.partitions.elementAt(i);

            // Partitions are loaded in list order.
            partition.load();

            if (progressScreen != null) {
                progressScreen.onPause();
            }
        }
    }

    protected void onEnter() {
    }

    /**
     * Holds at 18, loads every partition, applies the first one to the world, activates the world,
     * and then queues 8 so that the next step unloads.
     */
    protected void onLoad() {
        state = 18;

        loadPartitions();

        // Runs after loadPartitions, so the partition handed to the world has already been loaded.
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
        LinkedPanel hudPanel = null;
        // Searching backwards means the last panel with that hash is chosen.
        for (int i = ScreenManager.updatables.size() - 1; i >= 0; i--) {
            LinkedPanel linked = (LinkedPanel) ScreenManager.updatables.elementAt(i);
            if (linked.nodeId == hudHash) {
                hudPanel = linked;
                break;
            }
        }

        // If no panel matched, the null cast succeeds and endProgress is skipped.
        GameScreen hud = (GameScreen) hudPanel;

        if (hud != null) {
            hud.endProgress();
        }

        GameContext.cache.clear();

        // Queues ticking, so the next flush moves the screen into state 10.
        pendingState = 10;

        GameApp view = (GameApp) this.view;
        // view must be a GameApp, as in suspend.
        view.onResume();
    }

    protected void onTick(int delta) {
        if (world != null) {
            world.update(delta);
        }
    }

    /**
     * Only the first partition of the current map is applied to the world.
     */
    public void activateFirst() {

        if (modeEntry == null) {
            return;
        }

        if (modeEntry.level == null) {
            return;
        }

        GroupEntry map = modeEntry.level.map;
        // Needs both a selected map and a world to apply it to.
        if (map == null || world == null) {
            return;
        }

        int count = map.partitions.size();

        if (count <= 0) {
            return;
        }

        Partition partition = (Partition) map.partitions.elementAt(0);

        partition.forEach(world);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Pauses every tracked timer, newest first, hides the view, and queues state 11, in which
     * handleEvent routes to onEvent.
     */
    public final void finish() {

        ObjectList timers = eventQueue.timers;

        int size = timers.size();

        for (int i = size - 1; i >= 0; i--) {
            // Every tracked timer must be a Stopwatch, or this cast fails.
            Stopwatch timer = (Stopwatch) timers.elementAt(i);

            timer.pause();
        }

        GameApp app = (GameApp) view;
        app.onHide();

        pendingState = 11;
    }

    /**
     * Tears down in this order: timers, the loaded maps and level, the world, and then the static
     * current.
     */
    public void dispose() {

        if (eventQueue != null) {
            ResourceLoader2 eq = eventQueue;

            // Removing from the end keeps the indices of the remaining elements valid while the
            // loop runs.
            for (int i = eq.timers.size() - 1; i >= 0; i--) {
                eq.timers.elementAt(i);
                eq.timers.removeElementAt(i);
            }

            eq.timers = null;
            eventQueue = null;
        }

        if (modeEntry != null) {

            RenderEntry entry = modeEntry;

            if (entry.level != null) {
                Record level = entry.level;

                if (level.map != null) {
                    // The selected map is cleared before the map list is walked.
                    level.map.clearAll();
                    level.map = null;
                }

                if (level.maps != null) {
                    for (int i = level.maps.size() - 1; i >= 0; i--) {
                        GroupEntry map = (GroupEntry) level.maps.elementAt(i);
                        map.clearAll();
                    }

                    level.maps.removeAllElements();
                }

                entry.level = null;
            }

            modeEntry = null;
        }

        if (world != null) {
            world.destroy();
            world = null;
        }

        view = null;

        // Set to null unconditionally, even if another screen became current later.
        current = null;
    }

    public void update() {
    }

    public void render(Sprite target) {
    }

    /**
     * Does nothing when no state is queued; otherwise setState applies the queued state and clears
     * the queue.
     */
    public final void flushState() {
        if (pendingState != 0) {
            setState(pendingState);
        }
    }
}
