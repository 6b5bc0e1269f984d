/*
 * Drives an item-box agent through a phase machine, run by tick only when the agent is path-bound.
 * A box waits until a kart on the same segment comes close. It then takes a kind chosen from the
 * kart's rank, trails the kart, and becomes the kart's held item. startState launches the item
 * into phase 3, where per-kind behaviour runs each tick, and finishState drops it into idle phase
 * 4, from which it respawns after 500 ticks. renderChildren hides agents that are inactive, far
 * along the track from the player, or outside the camera. The static level is shared by all
 * agents.
 */
package unnamed;

public final class CreatureAgent extends AnimatedNode implements Tickable {
    public Kart owner;
    private int phase = 1; // 1=waiting for a kart, 2=following, 3=active, 4=idle, 5=held by its kart, 6=shrinking
    /**
     * Picks both the phase-3 behaviour and the model index used in startState. Values 0 to 7 come
     * from rank picks, the int constructor sets 9, and 12 turns culling off.
     */
    public int kind;
    /**
     * Holds the outcome of the last visibility test in renderChildren. Phase 1 spins the box only
     * while this is set.
     */
    private boolean drawable = false;
    private boolean cullEnabled = true;
    /**
     * When false, renderChildren treats the agent as out of view.
     */
    private boolean active = true;
    /**
     * The kart the phase-3 behaviour follows or hunts: the owner itself for kinds 1, 2, 3 and 6,
     * and a kart ahead for kind 4.
     */
    private Kart leadKart;
    /**
     * Squared radius for the kind 0 hit test.
     */
    private float nearRadius = 1.0F;
    private float travelSpeed = 0.0F;
    private TrackSegment segment;
    /**
     * A homogeneous point with w = 1, so transforming it gives the owner's world position.
     */
    private static float[] ORIGIN = new float[]{0.0F, 0.0F, 0.0F, 1.0F};
    /**
     * Start point of the kind 0 arc, later reused as the kind 3 heading vector.
     */
    private float[] tempPos = new float[4];
    private float arcHeight;
    /**
     * Goes from 0 upward by progressStep: with 0.2 the kind 0 arc lands after about five ticks.
     * pounce reuses it with its own step.
     */
    private float progress = 0.0F;
    private float progressStep = 0.0F;
    private float[] endPos = new float[4];
    /**
     * Set when the arc ends. From then on kind 0 runs the drop timer instead of the arc.
     */
    private boolean pathReady;
    private int idleCount;
    /**
     * Index 0 is the respawn X and index 1 the respawn Z.
     */
    public float[] spawnPos;
    /**
     * At -1 no drop case matches, and dropState becomes 0 only once the arc lands.
     */
    private int dropState = -1;
    private int dropTimer;
    /**
     * Cleared whenever the transform changes, so that initOnce runs the base initialisation again
     * once.
     */
    private boolean frameInitialized;
    /**
     * Filled by checkSides in chase. Index 0 leads on to the next segment, and 2 and 3 are side
     * edges.
     */
    private boolean[] sideBlocked = new boolean[4];
    private SystemTimer timer;
    /**
     * True only for agents built from a segment. Only then does tick run updateState, and only
     * then do initState and respawn set the box model and a random kind.
     */
    private boolean pathBound;
    /**
     * Plays clips of the current model. isFinished sequences several phase steps.
     */
    private Mover mover;
    private float scale = 2.0F;
    private int flightState;
    private int flightTimer;
    /**
     * May be null, and respawn then picks a segment from the curve.
     */
    private TrackSegment startSegment;
    private int recoilTimer;
    /**
     * Taken by the first segment-built agent and shared after that. dispose on any agent sets it
     * to null for all of them.
     */
    private static LevelState level;
    private int variant; // 0=pounce, 1=chase
    /**
     * Kind 1 sub-state: 0 looks for a target, 1 closes in, 2 carries it and 3 expires.
     */
    private int pursuitState = 0;
    private CreatureAgent pursuitTarget;
    /**
     * A point 0.25 along local Z where a carried target is pinned.
     */
    private static float[] PURSUIT_OFFSET = new float[]{0.0F, 0.0F, 0.25F, 1.0F};
    /**
     * Counts frames drawn without running the distance and camera checks.
     */
    private int skippedChecks = 0;

    public CreatureAgent(TrackSegment startSegment) {
        this.mover = new Mover();
        this.startSegment = startSegment;
        this.ticker = this;
        this.spawnPos = new float[2];
        // At this point pathBound is still false, so initState does not set the box model here.
        this.initState();
        this.id = 1000;
        this.pathBound = true;
        this.flags = 315;
        // Only the first agent records the level, and later ones reuse it.
        if (level == null) {
            level = (LevelState)ObjectRegistry.instance.graph;
        }

    }

    /**
     * Needs the static level set beforehand by a segment-built agent. Because pathBound is false,
     * tick never runs updateState for this agent.
     */
    public CreatureAgent(int kind) {
        this.mover = new Mover();
        this.cullEnabled = true;
        this.setModel(level.items.models[9]);
        this.ticker = this;
        this.kind = 9;
        this.pathBound = false;
        this.timer = level.createTimer();
        if (this.kind == 9) {
            this.timer.reset();
        }

        this.spawnPos = new float[2];
        this.flags = 315;
    }

    /**
     * Kind 12 turns off the occlusion test in renderChildren, and every other kind turns it back on.
     */
    private void setKind(int kind) {
        if (kind == 12) {
            this.cullEnabled = false;
        } else {
            this.cullEnabled = true;
        }

        this.kind = kind;
    }

    /**
     * Once the player crosses the finish, each agent that is not idle is finished on its next tick
     * and no other phase logic runs.
     */
    private void updateState() {
        if (level.player.crossedFinish) {
            if (this.phase != 4) {
                this.finishState();
                return;
            }

        } else {
            switch(this.phase) {
                case 1:
                    // In training mode the box is hidden, but karts can still pick it up.
                    if (level.isTrainingMode()) {
                        this.active = false;
                    }

                    if (this.drawable) {
                        this.frameInitialized = false;
                        this.rotate(30.0F, 0.0F, 1.0F, 0.0F);
                    }

                    Kart[] entities = level.karts;

                    for(int i = 0; i < entities.length; ++i) {
                        // A pickup needs the same segment index and a squared distance under 1.
                        if (this.segment.index == entities[i].wheelSegment.index && this.isNear(entities[i], 1.0F)) {
                            this.owner = entities[i];
                            this.setModel(level.items.breakModel);
                            this.mover.play(0);
                            int newKind = 0;
                            // For ranks 1 to 5, randomInt gets a bound of 3, 3, 4, 4 or 3 and an
                            // offset of 0, 2, 2, 4 or 5. Any other rank keeps kind 0.
                            switch(this.owner.rank) {
                                case 1:
                                    newKind = VectorMath2.randomInt(3);
                                    break;
                                case 2:
                                    newKind = VectorMath2.randomInt(3) + 2;
                                    break;
                                case 3:
                                    newKind = VectorMath2.randomInt(4) + 2;
                                    break;
                                case 4:
                                    newKind = VectorMath2.randomInt(4) + 4;
                                    break;
                                case 5:
                                    newKind = VectorMath2.randomInt(3) + 5;
                            }

                            this.setKind(newKind);
                            // Only a kart whose slot is 0 shows the picked item on the HUD
                            // display.
                            if (this.owner.slot == 0) {
                                level.hud.showItemTip(this.kind);
                            }

                            this.phase = 2;
                            return;
                        }
                    }

                    return;
                // Phase 2 trails the kart at height 0.5 until the mover reports finished, then
                // becomes the kart's held item in phase 5.
                case 2:
                    // The segment tracks the owner's, so the render distance test follows the
                    // kart.
                    this.segment = this.owner.wheelSegment;
                    if (this.mover.isFinished()) {
                        // replaces the kart's previous item with this one
                        Kart kart = this.owner;
                        // The kart's current item is finished before this one takes its place.
                        if (kart.item != null) {
                            kart.item.finishState();
                        }

                        this.owner = kart;
                        this.owner.item = this;
                        this.active = false;
                        this.phase = 5;
                        return;
                    }

                    this.setModel(level.cam.animation);
                    this.frameInitialized = false;
                    this.setTranslation(this.owner.position[0], 0.5F, this.owner.position[2]);
                    return;
                case 3:
                    switch(this.kind) {
                        case 0:
                            if (this.pathReady) {
                                switch(this.dropState) {
                                    case 0:
                                        this.dropTimer = 0;
                                        this.dropState = 1;
                                        break;
                                    case 1:
                                        ++this.dropTimer;
                                        // After more than 500 ticks in state 1 the drop ends
                                        // unused.
                                        if (this.dropTimer > 500) {
                                            this.dropState = 2;
                                        }

                                        Kart[] karts = level.karts;

                                        for(int i = 0; i < karts.length; ++i) {
                                            // Every kart on the same segment within nearRadius
                                            // spins, so one tick can hit several karts.
                                            if (this.segment == karts[i].wheelSegment && this.isNear(karts[i], this.nearRadius)) {
                                                karts[i].enterSpin();
                                                this.dropState = 2;
                                            }
                                        }
                                        break;
                                    case 2:
                                        this.dropTimer = 0;
                                        this.finishState();
                                    default:
                                        return;
                                }

                                return;
                            }

                            // When the arc lands, the segment is picked again from the landing
                            // position.
                            if (this.progress >= 1.0F) {
                                this.segment = level.curve.pick(this.position);
                                if (this.segment == null) {
                                    this.finishState();
                                }

                                this.pathReady = true;
                                this.dropState = 0;
                                return;
                            }

                            this.frameInitialized = false;
                            this.progress += this.progressStep;
                            // X and Z move in a straight line from the kart to the end point, and
                            // Y follows a quadratic curve with arcHeight as its control value.
                            this.position[0] = VectorMath.lerp(this.tempPos[0], this.endPos[0], this.progress);
                            this.position[1] = VectorMath.quadBezier(this.tempPos[1], this.arcHeight, this.endPos[1], this.progress);
                            this.position[2] = VectorMath.lerp(this.tempPos[2], this.endPos[2], this.progress);
                            this.setTranslationArray(this.position);
                            return;
                        case 1:
                            // Kind 1 stays at leadKart's position each tick.
                            this.segment = this.leadKart.wheelSegment;
                            this.setTranslationArray(this.leadKart.position);
                            int i;
                            switch(this.pursuitState) {
                                case 0:
                                    CreatureAgent[] agents = level.items.agents;

                                    for(i = 0; i < agents.length; ++i) {
                                        CreatureAgent other;
                                        // A target must be another kind, have another owner, be
                                        // launched in phase 3 and lie within one segment index.
                                        // Kind 4 counts only once it is chasing (variant 1).
                                        if ((other = agents[i]).kind != this.kind && this.owner != other.owner && other.phase == 3 && (other.kind != 4 || other.variant == 1) && VectorMath.inRange(TrackSegment.indexDelta(this.segment, other.segment), -1.0F, 1.0F)) {
                                            this.pursuitState = 1;
                                            this.pursuitTarget = other;
                                            return;
                                        }
                                    }
                                    break;
                                case 1:
                                    // The mover is advanced by the frame delta only while closing
                                    // in.
                                    this.advanceChannels(GameApp.frameState.delta);
                                    if (this.pursuitTarget != null) {
                                        if (!VectorMath.inRange(TrackSegment.indexDelta(this.segment, this.pursuitTarget.segment), -1.0F, 1.0F)) {
                                            this.pursuitTarget = null;
                                            this.pursuitState = 0;
                                            return;
                                        }

                                        // Closer than a squared distance of 2 (about 1.41): the
                                        // target stops, starts shrinking in phase 6, and this
                                        // agent plays clip 1.
                                        if (VectorMath.distanceSqXZ(this.leadKart.position, this.pursuitTarget.position) < 2.0F) {
                                            this.pursuitState = 2;
                                            this.pursuitTarget.stopAnimator();
                                            this.pursuitTarget.phase = 6;
                                            this.mover.play(1);
                                        }
                                    }
                                    break;
                                case 2:
                                    if (this.pursuitTarget != null) {
                                        // The target is placed at PURSUIT_OFFSET through this
                                        // agent's transform and shares its segment.
                                        this.transform.transformFloats(PURSUIT_OFFSET, this.pursuitTarget.position);
                                        this.pursuitTarget.setTranslationArray(this.pursuitTarget.position);
                                        this.pursuitTarget.segment = this.segment;
                                        if (this.mover.isFinished()) {
                                            // The carried agent is released only once it has
                                            // shrunk away to phase 4. Until then the mover keeps
                                            // being sent to clip 1.
                                            if (this.pursuitTarget.phase == 4) {
                                                this.pursuitTarget = null;
                                                this.mover.play(0);
                                                this.pursuitState = 0;
                                            } else {
                                                this.mover.play(1);
                                            }
                                        }
                                    }
                                    break;
                                // State 3 is entered through expire. After the mover
                                // finishes, this agent and anything it still holds are finished.
                                case 3:
                                    if (this.mover.isFinished()) {
                                        if (this.pursuitTarget != null) {
                                            this.pursuitTarget.finishState();
                                            this.pursuitTarget = null;
                                        }

                                        this.finishState();
                                    }
                            }

                            this.frameInitialized = false;
                            return;
                        case 2:
                            this.recoil();
                            return;
                        case 3:
                            switch(this.flightState) {
                                case 0:
                                    this.flightTimer = 0;
                                    // The flight starts at leadKart with its heading copied into
                                    // tempPos, and the turn happens once, in state 0.
                                    this.setTranslationArray(this.leadKart.position);
                                    this.frameInitialized = false;
                                    VectorMath.copyXYZ(this.leadKart.direction, this.tempPos);
                                    this.turnTo(this.tempPos);
                                    this.segment = this.leadKart.wheelSegment;
                                    this.flightState = 1;
                                    return;
                                case 1:
                                    // Advances by a fixed 40, not by the frame delta.
                                    this.advanceChannels(40);
                                    ++this.flightTimer;
                                    // After more than 70 ticks the flight moves to state 2, which
                                    // finishes the agent on the next tick.
                                    if (this.flightTimer > 70) {
                                        this.flightState = 2;
                                    }

                                    // Step length per tick comes from travelSpeed scaled by
                                    // Kart.speedFactor. A probe position in tempB is tested first:
                                    // hitting edge 2 or 3 turns the heading perpendicular to that
                                    // edge, while edge 0 or 1 moves to the next or previous
                                    // segment.
                                    float step = RenderScreen.normalize(this.travelSpeed * Kart.speedFactor);
                                    VectorMath.scaleXZ(this.tempPos, step, VectorMath.tempB);
                                    VectorMath.addXZ(this.position, VectorMath.tempB, VectorMath.tempB);
                                    this.segment.checkSides(VectorMath.tempB, VectorMath2.flags);
                                    if (VectorMath2.flags[2]) {
                                        VectorMath2.setVector(VectorMath.tempA, this.segment.next.points[0] - this.segment.points[0], 0.0F, this.segment.next.points[1] - this.segment.points[1]);
                                        VectorMath2.perpendicular(this.tempPos, VectorMath.tempA, this.tempPos);
                                    } else if (VectorMath2.flags[3]) {
                                        VectorMath2.setVector(VectorMath.tempA, this.segment.next.points[2] - this.segment.points[2], 0.0F, this.segment.next.points[3] - this.segment.points[3]);
                                        VectorMath2.perpendicular(this.tempPos, VectorMath.tempA, this.tempPos);
                                    } else if (VectorMath2.flags[0]) {
                                        this.segment = this.segment.next;
                                    } else if (VectorMath2.flags[1]) {
                                        this.segment = this.segment.prev;
                                    }

                                    this.setDirection(this.tempPos);
                                    VectorMath.scaleXZ(this.tempPos, step, VectorMath.tempB);
                                    VectorMath.addXZ(this.position, VectorMath.tempB, this.position);
                                    this.setTranslationArray(this.position);
                                    this.frameInitialized = false;
                                    Kart[] karts = level.karts;

                                    // The first other kart within radius 1 is knocked out, and the
                                    // flight ends at once.
                                    for(i = 0; i < karts.length; ++i) {
                                        if (karts[i] != this.leadKart && this.isNear(karts[i], 1.0F)) {
                                            karts[i].knockOut();
                                            this.flightState = 2;
                                            this.flightTimer = 0;
                                            this.flightState = 0;
                                            this.finishState();
                                            return;
                                        }
                                    }

                                    return;
                                case 2:
                                    this.flightTimer = 0;
                                    this.flightState = 0;
                                    this.finishState();
                                default:
                                    return;
                            }
                        case 4:
                            // Variant 0 leaps toward leadKart, and pounce switches to variant 1,
                            // the chase, once its progress passes 3.
                            switch(this.variant) {
                                case 0:
                                    this.pounce();
                                    return;
                                case 1:
                                    this.chase();
                                default:
                                    return;
                            }
                        case 5:
                        case 7:
                            // These act on the kart alone: the box idles, then respawns.
                            this.finishState();
                            return;
                        // Kind 6 stays under leadKart. When the mover finishes, every other kart
                        // receives the area effect once and the agent finishes.
                        case 6:
                            // The mover clip plays out while the agent follows the kart at ground
                            // level.
                            this.active = true;
                            this.frameInitialized = false;
                            this.setTranslation(this.leadKart.position[0], 0.0F, this.leadKart.position[2]);
                            this.segment = this.leadKart.wheelSegment;
                            if (this.mover.isFinished()) {
                                Kart[] karts = level.karts;

                                for(int j = 0; j < karts.length; ++j) {
                                    if (karts[j] != this.leadKart) {
                                        karts[j].shrink();
                                    }
                                }

                                this.finishState();
                            }
                        default:
                            return;
                    }
                case 4:
                    // Idle agents count ticks toward a respawn.
                    this.countIdle();
                    return;
                case 5:
                    // A held item waits here until startState launches it.
                    return;
                case 6:
                    // Starting from the 0.6 that startState sets, the scale falls below 0.1 after
                    // 18 ticks (0.6 × 0.9^18 ≈ 0.09).
                    this.scale *= 0.9F;
                    this.setScale(this.scale, this.scale, this.scale);
                    this.frameInitialized = false;
                    if (this.scale < 0.1F) {
                        this.finishState();
                    }
            }
        }
    }

    /**
     * The respawn happens on the 501st idle tick, and initState resets the phase and scale first.
     */
    private void countIdle() {
        ++this.idleCount;
        if (this.idleCount > 500) {
            this.initState();
            this.respawn();
        }

    }

    /**
     * Unlike countIdle, this also drops the owner link.
     */
    public final void restart() {
        this.initState();
        this.owner = null;
        this.respawn();
    }

    /**
     * The scale returns to 1 here, and the model is reset only for path-bound agents.
     */
    private void initState() {
        this.phase = 1;
        this.animator.reset();
        if (this.pathBound) {
            this.setModel(level.items.boxModel);
        }

        this.segment = this.startSegment;
        this.active = true;
        this.cullEnabled = true;
        this.scale = 1.0F;
        this.setScale(this.scale, this.scale, this.scale);
    }

    /**
     * Kind 2 sits under leadKart and knocks out nearby karts that are not invulnerable or immune,
     * every tick. recoilTimer, set to 3000 in startState, counts down by the frame delta. Below
     * zero the agent finishes and the kart's power-up ends.
     */
    private void recoil() {
        this.segment = this.leadKart.wheelSegment;
        this.setTranslation(this.leadKart.position[0], 0.0F, this.leadKart.position[2]);
        this.frameInitialized = false;
        Kart[] karts = level.karts;

        for(int i = 0; i < karts.length; ++i) {
            if (karts[i] != this.leadKart && VectorMath2.maxAbsDiff(karts[i].position, this.leadKart.position) < 2.0F && !karts[i].boosting && !karts[i].isKnockedOut()) {
                karts[i].knockOut();
            }
        }

        this.recoilTimer -= GameApp.frameState.delta;
        if (this.recoilTimer < 0) {
            this.finishState();
            this.leadKart.enableCollision();
        }

    }

    /**
     * The owner's item slot is cleared only if it still points here, so a newer item the kart
     * holds stays. Clearing active hides the agent.
     */
    public final void finishState() {
        this.idleCount = 0;
        this.phase = 4;
        this.animator.reset();
        if (this.owner != null) {
            if (this.owner.item == this) {
                this.owner.item = null;
            }

            this.owner = null;
        }

        this.active = false;
    }

    /**
     * Chase speed is the faster of owner and leadKart plus 100. Distances are squared in XZ, so
     * 100 means 10 units.
     */
    private void chase() {
        // Speed is recomputed each tick from the two karts. Crossing the forward edge moves on to
        // the next segment, and crossing a side edge ends the chase.
        this.frameInitialized = false;
        float distSq = VectorMath.distanceSqXZ(this.position, this.leadKart.position);
        this.travelSpeed = (this.owner.speed > this.leadKart.speed ? this.owner.speed : this.leadKart.speed) + 100.0F;
        this.segment.checkSides(this.position, this.sideBlocked);
        if (this.sideBlocked[0]) {
            this.segment = this.segment.next;
            // More than 10 away, the agent aims along the segment heading at full speed. Closer
            // in, it eases between travelSpeed and leadKart's speed plus 30: distSq = 64 puts
            // weight 0.36 on the latter.
            if (distSq > 100.0F) {
                this.setSpeed(this.segment.heading);
                this.resetAnimator();
                this.animator.rate = this.travelSpeed * Kart.speedFactor;
            } else if (this.travelSpeed > this.leadKart.speed) {
                float speed = VectorMath.lerp(this.travelSpeed, this.leadKart.speed + 30.0F, (100.0F - distSq) / 100.0F);
                this.animator.rate = speed * Kart.speedFactor;
            }
        } else if (this.sideBlocked[2] || this.sideBlocked[3]) {
            this.leadKart = null;
            this.finishState();
            return;
        }

        if (distSq < 100.0F && distSq >= 0.0F) {
            // Speed drops by up to 25 as the gap closes. For example, distSq=36 gives travelSpeed -
            // 25*64/100 = travelSpeed - 16.
            this.animator.rate = (this.travelSpeed - 25.0F * (100.0F - distSq) / 100.0F) * Kart.speedFactor;
            // Within radius 1 the target is knocked out and the agent finishes.
            if (distSq < 1.0F) {
                this.leadKart.knockOut();
                this.leadKart = null;
                this.finishState();
                return;
            }

            // The heading is taken from the vector from leadKart to this agent.
            VectorMath.subtractXZ(this.position, this.leadKart.position, ModelNode.tempPosition);
            float angle = VectorMath.angleFromVector(ModelNode.tempPosition);
            this.setSpeed(angle);
            this.resetAnimator();
        }

    }

    private void pounce() {
        // Progress grows by a frame-normalised 2 each tick. The position is clamped at leadKart
        // once t reaches 1, and the jump waits there until progress passes 3.
        this.progress += RenderScreen.normalize(2.0F);
        this.setModel(level.cam.animation);
        if (this.progress > 3.0F) {
            this.variant = 1;
            // The chase restarts from the owner's position and heading at the owner's speed plus
            // 100, with the tween reset to run along the owner's direction in XZ only.
            this.setTranslation(this.owner.position[0], 0.0F, this.owner.position[2]);
            this.segment = this.owner.wheelSegment;
            this.setSpeed(this.segment.heading);
            this.travelSpeed = this.owner.speed + 100.0F;
            float speed = this.travelSpeed * Kart.speedFactor;
            Tween tween = this.animator;
            tween.rate = speed;
            VectorMath.copyXYZ(tween.target.direction, tween.direction);
            tween.direction[1] = 0.0F;
            tween.endValues[3] = -1.0F;
            tween.travelled = 0.0F;
            tween.state = 1;
            this.setModel(level.items.models[13]);
            this.owner.showResultEffect();
        } else {
            float t;
            if ((t = this.progress) > 1.0F) {
                t = 1.0F;
            }

            // Each tick the position slides from the owner toward leadKart at a height of -0.1.
            this.position[0] = VectorMath.lerp(this.owner.position[0], this.leadKart.position[0], t);
            this.position[1] = -0.1F;
            this.position[2] = VectorMath.lerp(this.owner.position[2], this.leadKart.position[2], t);
            this.setTranslationArray(this.position);
        }

        // Passing the left bound moves the agent on to the next segment.
        if (this.segment.isLeftBlocked(this.position)) {
            this.segment = this.segment.next;
        }

        this.frameInitialized = false;
    }

    /**
     * The agent returns to spawnPos at ground level. Path-bound agents roll a new kind, and a null
     * start segment is replaced by one picked from the position.
     */
    public final void respawn() {
        this.phase = 1;
        this.resetOrientation(0.0F, 0.0F, 2048.0F, 0.0F);
        this.position[0] = this.spawnPos[0];
        this.position[1] = 0.0F;
        this.position[2] = this.spawnPos[1];
        this.segment = this.startSegment;
        if (this.pathBound) {
            this.setKind(VectorMath2.randomInt(8));
        }

        this.frameInitialized = false;
        this.setTranslationArray(this.position);
        if (this.segment == null) {
            this.segment = level.curve.pick(this.position);
        }

        this.setSpeed(this.segment.heading);
        this.updateTransform();
    }

    /**
     * The base initialisation runs once per transform change, not on every call.
     */
    public final void initOnce() {
        if (!this.frameInitialized) {
            super.initOnce();
            this.frameInitialized = true;
        }

    }

    public final void collide(Graphics2 graphics) {
        super.collide(graphics);
    }

    /**
     * Compares squared XZ distance, so radiusSq = 1 means a radius of 1 and radiusSq = 2 means about 1.41.
     */
    private boolean isNear(Kart kart, float radiusSq) {
        return VectorMath.distanceSqXZ(this.position, kart.position) < radiusSq;
    }

    /**
     * Launches the held item. Each kind sets up its own motion, then the agent enters phase 3 and
     * leaves the kart's item slot.
     */
    public final void startState() {
        this.setModel(level.items.models[this.kind]);
        this.scale = 0.6F;
        this.setScale(this.scale, this.scale, this.scale);
        switch(this.kind) {
            case 0:
                this.active = true;
                this.segment = this.owner.wheelSegment;
                this.setSpeed(this.owner.heading);
                this.owner.transform.transformFloats(ORIGIN, this.endPos);
                this.tempPos[0] = this.owner.position[0];
                this.tempPos[1] = 0.5F;
                this.tempPos[2] = this.owner.position[2];
                this.arcHeight = 1.5F;
                this.progress = 0.0F;
                this.progressStep = 0.2F;
                break;
            case 1:
                this.active = true;
                this.owner.setHeldItem(this);
                this.leadKart = this.owner;
                this.pursuitState = 0;
                break;
            case 2:
                this.active = true;
                this.recoilTimer = 3000;
                this.leadKart = this.owner;
                this.leadKart.disableCollision();
                break;
            case 3:
                this.setSpeed(this.owner.heading);
                this.active = true;
                this.segment = this.owner.wheelSegment;
                this.leadKart = this.owner;
                this.mover.play(0);
                this.flightState = 0;
                // Works out to the larger of speed and maxSpeed, plus 100.
                if (this.owner.speed < this.owner.maxSpeed) {
                    this.travelSpeed = this.owner.maxSpeed + 100.0F;
                } else {
                    this.travelSpeed = this.owner.speed + 100.0F;
                }
                break;
            case 4:
                // A leader has no one ahead: the early return leaves the phase and the kart's item
                // unchanged.
                if (this.owner.rank == 1) {
                    return;
                }

                // Targets the kart one rank ahead, or two ranks ahead when that kart is within 3
                // in race distance and the owner ranks below second.
                Kart ahead = level.getKartByRank(this.owner.rank - 1);
                this.active = true;
                if (this.owner.raceDistance - ahead.raceDistance < 3.0F && this.owner.rank > 2) {
                    ahead = level.getKartByRank(this.owner.rank - 2);
                }

                this.progress = 0.0F;
                this.leadKart = ahead;
                this.variant = 0;
                break;
            case 5:
                // Kind 5 only boosts the owner and shows no model.
                this.owner.startFastBoost(3000);
                this.setModel((Widget2)null);
                break;
            case 6:
                this.leadKart = this.owner;
                this.active = true;
                this.mover.play(0);
                break;
            case 7:
                this.owner.startBoost();
                break;
        }

        this.phase = 3;
        this.owner.item = null;
        this.pathReady = false;
    }

    /**
     * Visibility decides whether the children draw this frame. The result is stored in drawable.
     */
    public final void renderChildren(Renderer renderer) {
        boolean inView;
        label: {
            if (!this.active) {
                inView = false;
            } else {
                // recently visible: skip the distance and occlusion checks for a few frames
                if (this.drawable) {
                    // A visible agent skips the checks for four frames, and the fifth frame runs
                    // them again.
                    ++this.skippedChecks;
                    if (this.skippedChecks < 5) {
                        inView = true;
                        break label;
                    }
                }

                float gap;
                // The gap is the player's track distance minus the agent's segment distance.
                // Drawing needs a gap from -10 to 50, so the agent can sit up to 50 behind the
                // player or 10 ahead. A missing segment skips this test.
                if (this.segment != null && level.player.wheelSegment != null && ((gap = level.player.raceDistance + level.player.wheelSegment.distanceOffset - this.segment.distance) > 50.0F || gap < -10.0F)) {
                    inView = false;
                } else {
                    this.skippedChecks = 0;
                    if (this.cullEnabled) {
                        inView = !level.cam.isPointOutside(this.position[0], this.position[1], this.position[2]);
                    } else {
                        inView = true;
                    }
                }
            }
        }

        this.drawable = inView;
        if (!this.drawable) {
            return;
        }

        super.renderChildren(renderer);
    }

    public final void dispose() {
        this.setModel((Widget2)null);
        this.owner = null;
        this.leadKart = null;
        this.segment = null;
        this.tempPos = null;
        this.endPos = null;
        if (this.mover != null) {
            this.mover.clear();
            this.mover = null;
        }

        if (this.timer != null) {
            this.timer = null;
        }

        this.spawnPos = null;
        this.sideBlocked = null;
        this.startSegment = null;
        this.timer = null;
        this.startSegment = null;
        level = null;
        this.pursuitTarget = null;
        super.dispose();
    }

    /**
     * Agents built with a kind never run the phase machine.
     */
    public final void tick() {
        if (this.pathBound) {
            this.updateState();
        }

    }

    /**
     * Stops the old clip, then binds the new model's first item and plays clip 0. A null model
     * leaves the mover unbound.
     */
    private void setModel(Widget2 model) {
        this.animation = model;
        if (this.mover.clip != null) {
            this.mover.clip.stop();
        }

        if (model != null) {
            this.mover.bind(model, model.getItem(0));
            this.mover.play(0);
        }

    }

    public final void advanceChannels(int delta) {
        this.mover.advance(delta);
    }

    public final void applyChannels() {
        // With flags = 315 (0x13B), all three bits of 0x38 are set, so the channels apply.
        if ((this.flags & 0x38) == 0) {
            return;
        } else {
            this.mover.apply();
        }
    }

    /**
     * Only the first call counts. It plays clip 2, and pursuit state 3 finishes the agent when
     * that clip ends.
     */
    public final void expire() {
        if (this.pursuitState != 3) {
            this.pursuitState = 3;
            this.mover.play(2);
            this.pursuitTarget = null;
        }
    }

    /**
     * When EffectManager is disabled, the whole subtree stops updating.
     */
    public final void updateTree(int delta) {
        if (!EffectManager.enabled) {
            return;
        } else {
            super.updateTree(delta);
        }
    }
}
