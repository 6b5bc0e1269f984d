/*
 * Runs one race level: onLoad walks a loading sequence by stateStep, calling loadPartitions once
 * and then activateFirst on repeat, whose own stage counter builds the effect cache, item manager,
 * models and track curve, loads item models, spawns karts a piece per call, runs a short warm-up
 * and hands off to suspend, which starts the race. During play onTick advances the marquee, the
 * karts, the camera and the agents, while onKey draws the scene and minimap markers. endRace sets
 * raceOver so the celebration and podium models render. update releases most members for a reload,
 * and dispose releases all of them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LevelState extends RenderScreen {

    public MarqueeLabel marquee;

    /**
     * Set by spawnKarts, which also stores it as karts[0].
     */
    public WindLevel player;

    public EffectManager items;

    public RaceHud hud;

    public Kart[] karts;

    private ModelNode celebrationModel;

    /**
     * Created once by onResume and released only by dispose.
     */
    public ChaseCamera cam;

    public ClosedCurve curve;

    public StateMachine training;

    private ModelNode podiumModel;

    public ResourceProvider effectCache;

    /** Current step of {@link #activateFirst()}. */
    private int stage = 0;

    /**
     * Slot of karts that the next spawnKarts call creates or loads.
     */
    private int spawnIndex;

    /**
     * Set by endRace and cleared by suspend; it gates drawing of the celebration and podium models
     * and updating of the celebration model.
     */
    public boolean raceOver;

    /**
     * Warm-up start time for stage 4, set together with lastTime once the last kart is loaded.
     */
    private long startTime = 0L;

    /**
     * Time of the last warm-up tick; stage 4 runs until it is 200 ms past startTime.
     */
    private long lastTime = 0L;

    /** Frames drawn since {@link #onEnter()}; the first two are left blank. */
    private int drawCount = 0;

    /**
     * Releases the level's members, leaving the camera in place.
     */
    public final void update() {
        // Unlike dispose(), this leaves cam, hud, celebrationModel and podiumModel in place and repaints
        // the loader.
        if (marquee != null) {
            marquee.dispose();
            marquee = null;
        }
        if (player != null) {
            player.dispose();
            player = null;
        }
        if (effectCache != null) {
            effectCache.release();
            effectCache = null;
        }
        if (curve != null) {
            curve.dispose();
            curve = null;
        }
        if (this.items != null) {
            this.items.dispose();
            this.items = null;
        }
        if (karts != null) {
            for (int i = 0; i < karts.length; i++) {
                if (karts[i] != null) {
                    karts[i].dispose();
                    karts[i] = null;
                }
            }
            karts = null;
        }
        // hud is not null-checked here, so onResume must have run first.
        hud.progressScreen.onPause();
        if (this.training != null) {
            this.training.release();
            this.training = null;
        }
    }

    public final void dispose() {
        if (marquee != null) {
            marquee.dispose();
            marquee = null;
        }
        if (cam != null) {
            cam.dispose();
            cam = null;
        }
        if (player != null) {
            player.dispose();
            player = null;
        }
        if (celebrationModel != null) {
            celebrationModel.dispose();
            celebrationModel = null;
        }
        if (podiumModel != null) {
            podiumModel.dispose();
            podiumModel = null;
        }
        if (curve != null) {
            curve.dispose();
            curve = null;
        }
        if (karts != null) {
            for (int i = 0; i < karts.length; i++) {
                if (karts[i] != null) {
                	karts[i].dispose();
                }
            }
            karts = null;
        }
        if (effectCache != null) {
            effectCache.release();
            effectCache = null;
        }
        if (items != null) {
            items.dispose();
            this.items = null;
        }
        // hud is only dropped, not disposed, because onResume takes it from the save state's
        // screen rather than creating it.
        this.hud = null;

        if (this.training != null) {
            this.training.release();
            this.training = null;
        }
        super.dispose();
    }

    protected final void onEnter() {
        RaceSaveState ss = (RaceSaveState) this.view;
        int mode = ss.getGameMode();
        // In effect only champion mode reaches the record lookup; other modes keep levelId as it
        // is.
        if (mode != RaceSaveState.FREE_MODE_HASH
                && mode != RaceSaveState.TRAIN_MODE_HASH
                && mode == RaceSaveState.CHAMPION_MODE_HASH) {
            Record rec;
            // An index past the end means no record, and levelId keeps its value.
            if (modeEntry.levels.size() > ss.getUnlockCount()) {
                rec = (Record) modeEntry.levels
                    .elementAt(ss.getUnlockCount());

            } else {
                rec = null;
            }
            if (rec != null) {
                levelId = rec.id;
            }
        }
        // Restarts the warm-up, so the next two onKey calls draw black frames.
        this.drawCount = 0;
    }

    /**
     * Runs one stage per call, driven by onLoad step 3. TransitionScreen.targetPercent rises per stage:
     * 45, 50, 80, then 90.
     */
    public final void activateFirst(){
    	int i = 0;
        switch (stage) {
            case 0:
                super.activateFirst();
                // Taken once from the renderer's scene; a reload keeps the cache unless update
                // released it.
                if (effectCache == null) {
                    effectCache = RenderScreen.renderer
                        .getScene();
                }
                if (items == null) {
                    this.items = new EffectManager(this);
                }
                marquee.initLayout();
                
                // update() keeps these two; a reload replaces them.
                if (celebrationModel != null) {
                    celebrationModel.dispose();
                }
                if (podiumModel != null) {
                    podiumModel.dispose();
                }
                celebrationModel = (ModelNode) (SceneObject) GameContext.createInstance("entity");
                // 59 includes the 0x38 bits, so renderChildren applies this model's channels each
                // draw; the podium's 3 does not include them.
                celebrationModel.flags = celebrationModel.flags | 59;
                SceneObject.attachAnimation(celebrationModel, "/models/caizhi.xma");
                celebrationModel.activeChannel.play(0);
                
                podiumModel = (ModelNode) (SceneObject) GameContext.createInstance("entity");
                podiumModel.flags = podiumModel.flags | 3;
                SceneObject.attachAnimation(podiumModel, "/models/lingjiang.xma");
                
                stage ++ ;
                TransitionScreen.targetPercent = 45;
                break;
            case 1:
                // The curve has to exist before stage 3, because spawnKarts passes the player
                // position to curve.update.
                curve = new ClosedCurve();
                curve.load(marquee.curvePath,
                    marquee.curveLeftFirst,
                    marquee.curveReversed);
                stage ++ ;
                TransitionScreen.targetPercent = 50;
                break;
            case 2:
                // Repeats every call until the EffectManager reports its last model loaded.
                if (items.loadNextModel()) {
                    stage ++ ;
                    TransitionScreen.targetPercent = 80;
                }
                break;
            case 3:
                // Train mode spawns one kart with wind 0 and challenge mode one kart with the
                // saved wind; otherwise racerCount karts. spawnKarts advances the stage itself.
                if (isTrainingMode()) {
                    WindLevel.setWindLevel(
                        0);
                        spawnKarts(1);
                    
                    return;
                } else if (isChallengeMode()) {
                    WindLevel.setWindLevel(
                        RaceSaveState.windLevel);
                    spawnKarts(1);
                    return;
                } else {
                    WindLevel.setWindLevel(
                        RaceSaveState.windLevel);
                    spawnKarts(((RaceSaveState) this.view).racerCount);
                }
                // Only the racer path gets here. Once spawnKarts has loaded the last kart,
                // spawnIndex equals the array length and agents are built; stage has already moved
                // on to 4.
                if (spawnIndex >= karts.length) {
                    items.buildAgents();
                    return;
                }
                break;
            case 4:
                // The first call always ticks, because spawnKarts sets lastTime equal to
                // startTime. Example: with a start at 1000 ms, the karts keep ticking until a call
                // sees lastTime at 1200 or later; that call runs suspend.
                if (lastTime < startTime + 200L) {
                    lastTime = GameContext.platform.currentTimeMillis();
                    for (i = 0; i < karts.length; i ++ ) {
                        karts[i]
                            .updateTree(GameApp.frameState.delta);
                    }
                } else {
                    suspend();
                    TransitionScreen.targetPercent = 90;
                    stage ++ ;
                }
                break;
            case 5:
            	// Bumping onLoad's step lets it go from 3 to 4; stage itself stays at 5.
            	stateStep++;
                break;
        }
    }

    public final void onUnload() {
        super.onUnload();
        if (isTrainingMode()) {
            // The first training unload only creates the state machine; later ones reset it.
            if (training == null) {
                training = new StateMachine(
                    hud);
                return;
            }
            training.reset();
        }
    }

    public final void onPause() {
        // Refreshes the camera's render transform from its local matrix.
        cam.bindTransform();
    }
    
    /**
     * Each call does one step: the first call builds the array and the player, and each later call
     * either creates the kart at spawnIndex or loads one part of it, moving to the next slot once
     * loadNextPart reports true. Example: with count 3, slot 0 is created on the first call and
     * then loaded over several calls before slot 1 is created.
     */
    private void spawnKarts(int count) {
    	RaceSaveState ss = (RaceSaveState) this.view;
    	if (karts == null) {
            karts = new Kart
                [
                count];
            spawnIndex = 0;
            player = new WindLevel();
            karts[0] = player;
            player.kartDef =
                ss.getSelectedKart();
            // With no kart selected, the player gets a random definition.
            if (player.kartDef == null) {
                int index = VectorMath2.randomInt(ss.karts.length);
                player.kartDef =
                    ss.karts[index];
            }
            player.kartDef.setFrame(player.kartDef.frameIndex);
            player.applyStats();
            curve.update(player.position);
    	} else if (karts[spawnIndex] == null) {
            Kart kart = new Kart();
            int index = VectorMath2.randomInt(ss.karts.length);
            // Starting at a random definition, the search steps forward and wraps until it finds
            // one no earlier slot uses, so ss.karts must hold at least count distinct definitions.
            while (true) {
                ObjectDef def =
                    ss.karts [
                    index];
                boolean usedDef = false;
                for (int i = 0; i < spawnIndex; i ++ ) {
                    if (karts[i].kartDef == def) {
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
            kart.kartDef =
                ss.karts[
                index];
            kart.setSlot(spawnIndex);
            // Karts alternate sides and widen by 2 every pair: slot 1 goes to -2, slot 2 to +2,
            // slot 3 to -4 and slot 4 to +4, all on the player's z.
            float xOffset = (spawnIndex % 2 == 0 ? 2 : -2) * ((
                spawnIndex - 1) / 2 + 1);
            kart.setSpawn(player.position[
                0] + xOffset, 0f, player.position
                [2]);
            // Opponents are scaled using the player's frame index rather than their own.
            kart.kartDef.scaleBounds(
                player.kartDef.frameIndex);
            kart.applyStats();
            karts[spawnIndex] = kart;
    	}
    	else if (karts[spawnIndex].loadNextPart()) {
            spawnIndex ++ ;
            if (spawnIndex >= count) {
                // Both times get the same value so that stage 4's first call ticks the karts.
                lastTime =
                    startTime = GameContext.platform.currentTimeMillis();
                stage ++ ;
                TransitionScreen.targetPercent = 90;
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

    public final boolean isTrainingMode() {
        if (view.modeHash == RaceSaveState.TRAIN_MODE_HASH) {
            return true;
        }
        return false;
    }
    public final boolean isChallengeMode() {
        if (view.modeHash == RaceSaveState.CHALLENGE_MODE_HASH) {
            return true;
        }
        return false;
    }
    protected final void onKey(GraphicsWrapper g) {
        // Drawing waits until loadPartitions has made the marquee and onResume has made the
        // camera.
        if (marquee == null || cam == null) {
            return;
        }

        // Warm-up blank frames: render 2 frames of solid black before drawing the scene.
        if (drawCount ++ < 2) {
            g.setColor(0);
            g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
            return;
        }

        // The order is marquee, then the 3D scene, then the minimap image on top, then the kart
        // markers.
        marquee.render(g);
        renderFrame(g, cam);

        Style map = marquee.miniMap;
        g.drawImage(map.image, map.x,
                   map.y, Graphics.TOP | Graphics.LEFT);

        g.setColor(16777215);
        // The markers read karts through the registry's current graph, not through this instance's
        // field.
        LevelState level = (LevelState) ObjectRegistry.instance.graph;
        Kart[] karts = level.karts;

        for (int i = 0; i < karts.length; i++) {
            Kart kart = karts[i];
            // Colours are RGB: karts[0], the player, is red (0xFF0000) and the others are green
            // (0x00FF00), each as a 4×4 ellipse centred on the kart's screen point.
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
        // The base scene is drawn first, so karts, agents and end-of-race models are drawn over
        // it.
        super.renderWith(renderer, g, display);
        // The player is karts[0], so the loop starts at 1 to avoid drawing it twice.
        player.renderChildren(renderer);

        for (int i = 1; i < karts.length; i ++ ) {
            karts[i].renderChildren(renderer);
        }

        if (items != null) {
            items.renderAgents(renderer);
        }
        // These models appear only after endRace sets raceOver.
        if (raceOver) {
            if (celebrationModel != null) {
                celebrationModel.renderChildren(renderer);
            }
            if (podiumModel != null) {
                podiumModel.renderChildren(renderer);
            }
        }
        return;
    }

    /**
     * Starts or restarts the race: it resets the marquee and every kart and rearms the camera
     * intro; stage 4 calls it at the end of the warm-up.
     */
    public final void suspend() {
        super.suspend();
        marquee.restart();
        for (int i = 0; i < karts.length; i ++ ) {
            karts[i].reset();
        }
        // Replays the camera intro. raceOver stays false until endRace.
        cam.state = ChaseCamera.STATE_SPAWN;
        // Training runs without item agents.
        if(!isTrainingMode())
        	items.buildAgents();
        raceOver = false;
        queueState(10);
    }

    public final void onTick(int frameCount) {
        if (isTrainingMode()) {
            if (training != null) {
                training.update();
            }
        }
        if (marquee != null) {
            marquee.update();
        }
        // Three separate passes: every kart resolves collisions before any of them moves, and
        // ranks are computed only after all karts have updated.
        if (karts != null) {
            int len = karts.length;
            for (int i = 0; i < len;) {
                karts[i++].collideWithKarts();

            }

            for (int i = 0; i < len;) {
                karts[i++].updateTree(frameCount);

            }
            for (int i = 0; i < len;) {                
            	karts[i++].updateRank();
            }
        }
        // The camera updates after the karts, so it follows the player's position for this frame;
        // cam must already exist.
        cam.updateTree(frameCount);
        if (items != null) {
            items.updateAgents(frameCount);
        }
        if (raceOver) {
            if (celebrationModel != null) {
                celebrationModel.updateTree(frameCount);
            }
        }
    }
    /**
     * Returns the first kart holding that rank, or null when none does.
     */
    public final Kart getKartByRank(int rank) {

        for (int i = 0, j = karts.length;
             i < j; i ++ ) {
            if (karts[i].rank == rank) {
                return
                    karts[i];
            }
        }
        return null;
    }

    public final boolean isChampionMode() {
        if (view.modeHash == RaceSaveState.CHAMPION_MODE_HASH) {
            return true;
        }
        return false;
    }

    public final void onResume() {
        // The renderer is switched off here, and the HUD is re-read from the save state on each
        // resume.
        RenderScreen.renderer.setActive(false);
        // The camera is created once and survives update().
        if (cam == null) {
            cam = new ChaseCamera(this);
        }
        hud = (RaceHud)
            ((RaceSaveState) this.view).screen;
    }

    public final void onEvent(GraphicsWrapper g) {
        onKey(g);
    }

    public final void loadPartitions() {
        // Each load makes a new marquee, which update disposes.
        this.marquee = new MarqueeLabel(this);
        RaceSaveState ss;
        ModelDescriptor def;
        // An unknown track id falls back to a random track, and mapId takes the chosen id.
        if ((def = (ss = (RaceSaveState) this.view)
             .findTrack(mapId)) == null) {
            int index = VectorMath2.randomInt(ss.tracks.length);
            def = ss.
             tracks[index];
        }
        marquee.loadFrom(def);
        // Example: a mapId missing from tracks picks a random track, and mapId becomes that
        // track's id.
        mapId = def.id;
        super.loadPartitions();
        // Resetting the stage makes a reload run activateFirst again from its first step.
        stage = 0;
    }

    protected final void onLoad() {
        // Reasserted on every call, so each queued step comes back to this method.
        super.state = 18;
        // Steps 0–2 advance on their own. Step 3 repeats until activateFirst bumps stateStep, and
        // step 5 only waits.
        switch (stateStep) {
            case 0:
                super.queueState(6);
                stateStep = 1;
                TransitionScreen.targetPercent = 20;
                break;
            case 1:
                super.queueState(6);
                stateStep = 2;
                TransitionScreen.targetPercent = 30;
                break;
            case 2:
                loadPartitions();
                queueState(6);
                stateStep = 3;
                TransitionScreen.targetPercent =
                    40;
                break;
            case 3:
                activateFirst();
                queueState(6);
                break;
            case 4:
                // Reached after activateFirst's final stage bumps stateStep from 3.
                hud.progressScreen.finish();
                super.queueState(6);
                stateStep = 5;
                TransitionScreen.targetPercent = 100;
                break;
            case 5:
                // Step 5 keeps queueing state 8 and never changes stateStep.
                super.queueState(8);
                break;
        }
    }
    
    public final void endRace(){
    	hud.hideWidgets();
        this.raceOver = true;
        for (int i = 0; i < karts.length; i ++ )
            if (karts[i] != null) {
                karts[i]
                    .finishRace();
            }

        // The celebration model is placed at a fixed point and is shown only because raceOver is
        // now set.
        this.celebrationModel.setTranslation(0f, 0f,
            (float) 1);
        // reset puts the camera in STATE_FIXED, which tick has no case for, so the camera holds
        // that pose until suspend rearms it.
        cam.reset();

    }
}
