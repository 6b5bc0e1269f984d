package unnamed;

public final class LevelState extends RenderScreen {

    public MarqueeLabel layout;

    public WindLevel player;

    public EffectManager spawner;

    public RaceHud input;

    public Kart[] entities;

    private ModelNode shadowModel;

    public ChaseCamera cam;

    public ClosedCurve effects;

    public StateMachine effect;

    private ModelNode leftModel;

    public ResourceProvider animator;

    /** Current step of {@link #activateFirst()}. */
    private int stage = 0;

    private int spawnIndex;

    public boolean ready;

    private long startTime = 0L;

    private long lastTime = 0L;

    /** Frames drawn since {@link #onEnter()}; the first two are left blank. */
    private int drawCount = 0;

    /**
     * Releases the level's members, leaving the camera in place.
     */
    public final void update() {
        // Unlike dispose(), this leaves cam, input, shadowModel and leftModel in place and repaints
        // the loader.
        if (layout != null) {
            layout.dispose();
            layout = null;
        }
        if (player != null) {
            player.dispose();
            player = null;
        }
        if (animator != null) {
            animator.release();
            animator = null;
        }
        if (effects != null) {
            effects.dispose();
            effects = null;
        }
        if (this.spawner != null) {
            this.spawner.dispose();
            this.spawner = null;
        }
        if (entities != null) {
            for (int i = 0; i < entities.length; i++) {
                if (entities[i] != null) {
                    entities[i].dispose();
                    entities[i] = null;
                }
            }
            entities = null;
        }
        input.progressScreen.onPause();
        if (this.effect != null) {
            this.effect.release();
            this.effect = null;
        }
    }

    public final void dispose() {
        if (layout != null) {
            layout.dispose();
            layout = null;
        }
        if (cam != null) {
            cam.dispose();
            cam = null;
        }
        if (player != null) {
            player.dispose();
            player = null;
        }
        if (shadowModel != null) {
            shadowModel.dispose();
            shadowModel = null;
        }
        if (leftModel != null) {
            leftModel.dispose();
            leftModel = null;
        }
        if (effects != null) {
            effects.dispose();
            effects = null;
        }
        if (entities != null) {
            for (int i = 0; i < entities.length; i++) {
                if (entities[i] != null) {
                	entities[i].dispose();
                }
            }
            entities = null;
        }
        if (animator != null) {
            animator.release();
            animator = null;
        }
        if (spawner != null) {
            spawner.dispose();
            this.spawner = null;
        }
        this.input = null;

        if (this.effect != null) {
            this.effect.release();
            this.effect = null;
        }
        super.dispose();
    }

    protected final void onEnter() {
        RaceSaveState ss = (RaceSaveState) this.view;
        int mode = ss.loadMainScreen();
        // Only champion mode reads the scene id from the current session record.
        if (mode != RaceSaveState.FREE_MODE_HASH
                && mode != RaceSaveState.TRAIN_MODE_HASH
                && mode == RaceSaveState.CHAMPION_MODE_HASH) {
            GameScreen2 trackScreen = (GameScreen2) this;
            Record rec;
            // An index past the end means no record, and sceneId keeps its value.
            if (scene.transform.size() > ss.getUnlockCount()) {
                rec = (Record) scene.transform
                    .elementAt(ss.getUnlockCount());

            } else {
                rec = null;
            }
            if (rec != null) {
                trackScreen.sceneId = rec.count;
            }
        }
        // Restarts the count so the next two frames are drawn blank.
        this.drawCount = 0;
    }

    /**
     * Runs one stage per call, driven by onLoad step 3. TransitionScreen.duration rises per stage:
     * 45, 50, 80, then 90.
     */
    public final void activateFirst(){
    	int i = 0;
        switch (stage) {
            case 0:
                super.activateFirst();
                if (animator == null) {
                    animator = RenderScreen.renderer
                        .getScene();
                }
                if (spawner == null) {
                    this.spawner = new EffectManager(this);
                }
                layout.initLayout();
                
                // update() keeps these two; a reload replaces them.
                if (shadowModel != null) {
                    shadowModel.dispose();
                }
                if (leftModel != null) {
                    leftModel.dispose();
                }
                shadowModel = (ModelNode) (SceneObject) GameContext.createInstance("entity");
                // 59 is 0x3B, which sets the flush bits and the child-draw gate bits.
                shadowModel.flags = shadowModel.flags | 59;
                SceneObject.attachAnimation(shadowModel, "/models/caizhi.xma");
                shadowModel.activeBehavior.moveTo(0);
                
                leftModel = (ModelNode) (SceneObject) GameContext.createInstance("entity");
                leftModel.flags = leftModel.flags | 3;
                SceneObject.attachAnimation(leftModel, "/models/lingjiang.xma");
                
                stage ++ ;
                TransitionScreen.duration = 45;
                break;
            case 1:
                effects = new ClosedCurve();
                effects.load(layout.source,
                    layout.visible2,
                    layout.enabled2);
                stage ++ ;
                TransitionScreen.duration = 50;
                break;
            case 2:
                // Repeats every call until the spawner reports its last model loaded.
                if (spawner.loadNextModel()) {
                    stage ++ ;
                    TransitionScreen.duration = 80;
                }
                break;
            case 3:
                // Train mode spawns one kart with wind 0 and challenge mode one kart with the
                // saved wind; otherwise racerCount karts. spawnEntities advances the stage itself.
                if (loadScene()) {
                    WindLevel.setWindLevel(
                        0);
                        spawnEntities(1);
                    
                    return;
                } else if (loadElement()) {
                    WindLevel.setWindLevel(
                        RaceSaveState.windLevel);
                    spawnEntities(1);
                    return;
                } else {
                    WindLevel.setWindLevel(
                        RaceSaveState.windLevel);
                    spawnEntities(((RaceSaveState) this.view).racerCount);
                }
                if (spawnIndex >= entities.length) {
                    spawner.buildAgents();
                    return;
                }
                break;
            case 4:
                // Karts keep updating for 200 time units from startTime, then suspend() resets
                // them.
                if (lastTime < startTime + 200L) {
                    lastTime = GameContext.audio.currentTimeMillis();
                    for (i = 0; i < entities.length; i ++ ) {
                        entities[i]
                            .updateTree(GameApp.frameState.delta);
                    }
                } else {
                    suspend();
                    TransitionScreen.duration = 90;
                    stage ++ ;
                }
                break;
            case 5:
            	// Moves onLoad from step 3 to step 4, where the loader finishes.
            	stateStep++;
                break;
        }
    }

    public final void onUnload() {
        super.onUnload();
        if (loadScene()) {
            // The state machine is created once and only reset on later unloads.
            if (effect == null) {
                effect = new StateMachine(
                    input);
                return;
            }
            effect.reset();
        }
    }

    public final void onPause() {
        cam.bindTransform();
    }
    
    private void spawnEntities(int count) {
    	RaceSaveState ss = (RaceSaveState) this.view;
    	// On the first call, slot 0 becomes the player, with the selected kart or a random one.
    	if (entities == null) {
            entities = new Kart
                [
                count];
            spawnIndex = 0;
            player = new WindLevel();
            entities[0] = player;
            player.kartDef = (ObjectDef)
                ss.getSelectedKart();
            if (player.kartDef == null) {
                int index = VectorMath2.randomInt(ss.karts.length);
                player.kartDef =
                    (ObjectDef)
                    ss.karts[index];
            }
            player.kartDef.setFrame(player.kartDef.frameIndex);
            player.applyStats();
            effects.update(player.position);
    	} else if (entities[spawnIndex] == null) {
            Kart entity = new Kart();
            int index = VectorMath2.randomInt(ss.karts.length);
            // Starts at a random kart and probes forward, wrapping to 0, until a def is found that
            // no earlier slot uses. count must not exceed ss.karts.length.
            while (true) {
                int uesdCount = spawnIndex;
                ObjectDef def =
                    ss.karts [
                    index];
                int quota = uesdCount;
                boolean usedDef = false;
                for (int i = 0; i < quota; i ++ ) {
                    if (entities[i].kartDef == def) {
                        usedDef = true;
                        break;
                    }
                }
                if (usedDef) {
                    index ++ ;
                    index = index >= ss.karts.length ? 0 : index;
                    continue;
                }
                break;
            }
            entity.kartDef =
                (ObjectDef) ss.karts[
                index];
            entity.setSlot(spawnIndex);
            // Karts alternate sides in rows 2 apart: slot 1 at -2, slot 2 at +2, slot 3 at -4,
            // slot 4 at +4.
            float zOffset = (spawnIndex % 2 == 0 ? 2 : -2) * ((
                spawnIndex - 1) / 2 + 1);
            entity.setSpawn(player.position[
                0] + zOffset, 0f, player.position
                [2]);
            entity.kartDef.scaleBounds(
                player.kartDef.frameIndex);
            entity.applyStats();
            entities[spawnIndex] = entity;
    	}
    	else if (entities[spawnIndex].loadNextPart()) {
            spawnIndex ++ ;
            if (spawnIndex >= count) {
                lastTime =
                    startTime = GameContext.audio.currentTimeMillis();
                stage ++ ;
                TransitionScreen.duration = 90;
                return;
            }
        }
    }    

    /**
     * Writes the story record as it stands, after the results have saved the karts.
     */
    public final void saveStage() {
        RaceSaveState ss = (RaceSaveState) this.view;
        ss.writeStory(ss.getStoryScore(), ss.getUnlockCount(), ss.getStoryFlags());
    }

    public final boolean loadScene() {
        if (view.modeHash == RaceSaveState.TRAIN_MODE_HASH) {
            return true;
        }
        return false;
    }
    public final boolean loadElement() {
        if (view.modeHash == RaceSaveState.CHALLENGE_MODE_HASH) {
            return true;
        }
        return false;
    }
    protected final void onKey(GraphicsWrapper g) {
        if (layout == null || cam == null) {
            return;
        }

        // Warm-up blank frames: render 2 frames of solid black before drawing the scene.
        if (drawCount ++ < 2) {
            g.setColor(0);
            g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
            return;
        }

        layout.render(g);
        renderFrame(g, cam);

        Style bar = layout.layout;
        g.drawImage(bar.image, bar.textColor,
                   bar.alpha, 20);

        g.setColor(16777215);
        LevelState explicitState = (LevelState) ObjectRegistry.instance.graph;
        // The global graph is read here and is expected to be this level.
        Kart[] karts = explicitState.entities;

        for (int i = 0; i < karts.length; i++) {
            Kart kart = karts[i];
            // Slot 0, the player, gets its own marker color.
            if (i == 0) {
                g.setColor(16711680);
            } else {
                g.setColor(65280);
            }
            g.drawEllipse(kart.screenX - 2,
                kart.screenY - 2, 4, 4, 0, 360);
        }
    }

    protected final void renderWith(Renderer renderer, GraphicsWrapper g, FrustumCuller display) {
        super.renderWith(renderer, g, display);
        // The player is entities[0], so the loop starts at 1 to avoid drawing it twice.
        player.renderChildren(renderer);

        for (int i = 1; i < entities.length; i ++ ) {
            entities[i].renderChildren(renderer);
        }

        if (spawner != null) {
            spawner.renderAgents(renderer);
        }
        // These models appear only after startGame sets ready.
        if (ready) {
            if (shadowModel != null) {
                shadowModel.renderChildren(renderer);
            }
            if (leftModel != null) {
                leftModel.renderChildren(renderer);
            }
        }
        return;
    }

    public final void suspend() {
        super.suspend();
        layout.restart();
        for (int i = 0; i < entities.length; i ++ ) {
            entities[i].reset();
        }
        // Replays the camera intro. ready stays false until startGame.
        cam.state = ChaseCamera.STATE_SPAWN;
        if(!loadScene())
        	spawner.buildAgents();
        ready = false;
        setPendingId(10);
    }

    public final void onTick(int frameCount) {
        if (loadScene()) {
            if (effect != null) {
                effect.update();
            }
        }
        if (layout != null) {
            layout.update();
        }
        if (entities != null) {
            int len = entities.length;
            // All karts are prepared before any updates, and all finish after every update.
            for (int i = 0; i < len;) {
                entities[i++].collideWithKarts();

            }

            for (int i = 0; i < len;) {
                entities[i++].updateTree(frameCount);

            }
            for (int i = 0; i < len;) {                
            	entities[i++].updateRank();
            }
        }
        // The camera runs after the karts so it follows this frame's positions.
        cam.updateTree(frameCount);
        if (spawner != null) {
            spawner.updateAgents(frameCount);
        }
        if (ready) {
            if (shadowModel != null) {
                shadowModel.updateTree(frameCount);
            }
        }
    }
    public final Kart getEntityById(int id) {

        for (int i = 0, j = entities.length;
             i < j; i ++ ) {
            // Matches on rank, not slot index. Returns null when no kart has that rank.
            if (entities[i].rank == id) {
                return
                    entities[i];
            }
        }
        return null;
    }

    public final boolean isWon() {
        if (view.modeHash == RaceSaveState.CHAMPION_MODE_HASH) {
            return true;
        }
        return false;
    }

    public final void onResume() {
        RenderScreen.renderer.setActive(false);
        // The camera is created once and survives update().
        if (cam == null) {
            cam = new ChaseCamera(this);
        }
        input = (RaceHud)
            ((RaceSaveState) this.view).screen;
    }

    public final void onEvent(GraphicsWrapper g) {
        onKey(g);
    }

    public final void unloadElements() {
        this.layout = new MarqueeLabel(this);
        RaceSaveState ss;
        ModelDescriptor def;
        // An unknown track id falls back to a random track, and pendingId takes the chosen id.
        if ((def = (ss = (RaceSaveState) this.view)
             .findTrack(pendingId)) == null) {
            int index = VectorMath2.randomInt(ss.tracks.length);
            def = ss.
             tracks[index];
        }
        layout.loadFrom(def);
        pendingId = def.id;
        super.unloadElements();
        // Restarts activateFirst from its first stage.
        stage = 0;
    }

    protected final void onLoad() {
        super.state = 18;
        // Steps 0–2 advance on their own. Step 3 repeats until activateFirst bumps stateStep, and
        // step 5 only waits.
        switch (stateStep) {
            case 0:
                super.setPendingId(6);
                stateStep = 1;
                TransitionScreen.duration = 20;
                break;
            case 1:
                super.setPendingId(6);
                stateStep = 2;
                TransitionScreen.duration = 30;
                break;
            case 2:
                unloadElements();
                setPendingId(6);
                stateStep = 3;
                TransitionScreen.duration =
                    40;
                break;
            case 3:
                activateFirst();
                setPendingId(6);
                break;
            case 4:
                input.progressScreen.finish();
                super.setPendingId(6);
                stateStep = 5;
                TransitionScreen.duration = 100;
                break;
            case 5:
                super.setPendingId(8);
                break;
        }
    }
    
    public final void startGame(){
    	input.hideWidgets();
        this.ready = true;
        for (int i = 0; i < entities.length; i ++ )
            if (entities[i] != null) {
                entities[i]
                    .finishRace();
            }

        this.shadowModel.setTranslation(0f, 0f,
            (float) 1);
        // Ends the intro at once with the fixed camera pose.
        cam.reset();

    }
}
