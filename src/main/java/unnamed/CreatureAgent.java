package unnamed;

/**
 * Item agent on the track. In phase 1 it waits for a kart to reach its segment, then follows and
 * is held by that kart. When used, it runs a per-kind behaviour in phase 3, goes idle in phase 4
 * and respawns after 500 idle ticks.
 */
public final class CreatureAgent extends AnimatedNode implements Tickable {
    public Kart target;
    private int phase = 1; // 1=waiting for a kart, 2=following, 3=active, 4=idle, 5=held by its kart, 6=shrinking
    public int kind;
    private boolean drawable = false;
    private boolean collisionEnabled = true;
    private boolean active = true;
    private Kart leadKart;
    private float nearRadius = 1.0F;
    private float pathOffset = 0.0F;
    private TrackSegment segment;
    /**
     * Homogeneous point with w=1. A kart transform maps it to the kart's own position in world
     * space.
     */
    private static float[] ORIGIN = new float[]{0.0F, 0.0F, 0.0F, 1.0F};
    private float[] tempPos = new float[4];
    private float arcHeight;
    private float progress = 0.0F;
    private float progressStep = 0.0F;
    private float[] endPos = new float[4];
    private boolean pathReady;
    private int idleCount;
    public float[] spawnPos;
    private int chaseState = -1;
    private int chaseTimer;
    private boolean frameInitialized;
    private boolean[] sideBlocked = new boolean[4];
    private SystemTimer timer;
    private boolean pathBound;
    private Mover mover;
    private float scale = 2.0F;
    private int spinState;
    private int spinTimer;
    private TrackSegment startSegment;
    private int respawnTimer;
    private static LevelState level;
    private int variant; // 0=pounce, 1=chase
    private int pursuitState = 0;
    private CreatureAgent pursuitTarget;
    /**
     * Local offset where a captured agent is carried, 0.25 along this agent's z axis.
     */
    private static float[] PURSUIT_OFFSET = new float[]{0.0F, 0.0F, 0.25F, 1.0F};
    private int stuckCount = 0;

    /**
     * Track-bound agent that ticks through updateState. The static level is fetched from the
     * registry only when it is null, so all agents share it.
     */
    public CreatureAgent(TrackSegment var1) {
        this.mover = new Mover();
        this.startSegment = var1;
        this.painter = this;
        this.spawnPos = new float[2];
        this.initState();
        this.x = 1000;
        this.pathBound = true;
        this.flags = 315;
        if (level == null) {
            level = (LevelState)ObjectRegistry.instance.graph;
        }

    }

    /**
     * Free agent with pathBound false, so tick() never drives it. It reads the static level, so a
     * track-bound agent must have set it first.
     */
    public CreatureAgent(int var1) {
        this.mover = new Mover();
        this.collisionEnabled = true;
        this.setTarget(level.spawner.models[9]);
        this.painter = this;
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
    private void setMode2(int var1) {
        if (var1 == 12) {
            this.collisionEnabled = false;
        } else {
            this.collisionEnabled = true;
        }

        this.kind = var1;
    }

    /**
     * Per-tick state machine. Once the player has finished the race, any agent not already idle is
     * finished.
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
                    if (level.loadScene()) {
                        this.active = false;
                    }

                    if (this.drawable) {
                        this.frameInitialized = false;
                        this.rotate(30.0F, 0.0F, 1.0F, 0.0F);
                    }

                    // Pickup goes to the first kart on the same segment index within squared XZ
                    // distance 1.
                    Kart[] var4 = level.entities;

                    for(int var5 = 0; var5 < var4.length; ++var5) {
                        if (this.segment.index == var4[var5].wheelSegment.index && this.isNear(var4[var5], 1.0F)) {
                            this.target = var4[var5];
                            this.setTarget(level.spawner.breakModel);
                            this.mover.moveTo(0);
                            int var11 = 0;
                            // Rank chooses the offset and span passed to randomInt, so later ranks
                            // draw from higher kinds. A rank outside 1 to 5 keeps kind 0.
                            switch(this.target.rank) {
                                case 1:
                                    var11 = VectorMath2.randomInt(3);
                                    break;
                                case 2:
                                    var11 = VectorMath2.randomInt(3) + 2;
                                    break;
                                case 3:
                                    var11 = VectorMath2.randomInt(4) + 2;
                                    break;
                                case 4:
                                    var11 = VectorMath2.randomInt(4) + 4;
                                    break;
                                case 5:
                                    var11 = VectorMath2.randomInt(3) + 5;
                            }

                            this.setMode2(var11);
                            // Only a kart whose mode2 is 0 shows the picked item on the input
                            // display.
                            if (this.target.slot == 0) {
                                level.input.onTipSelected(this.kind);
                            }

                            this.phase = 2;
                            return;
                        }
                    }

                    return;
                // Phase 2 trails the kart at height 0.5 until the mover reports blocked, then
                // becomes the kart's held item in phase 5.
                case 2:
                    this.segment = this.target.wheelSegment;
                    if (this.mover.isBlocked()) {
                        // replaces the kart's previous item with this one
                        Kart var12 = this.target;
                        if (var12.item != null) {
                            var12.item.finishState();
                        }

                        this.target = var12;
                        this.target.item = this;
                        this.active = false;
                        this.phase = 5;
                        return;
                    }

                    this.setTarget(level.cam.animation);
                    this.frameInitialized = false;
                    this.setTranslation(this.target.position[0], 0.5F, this.target.position[2]);
                    return;
                case 3:
                    switch(this.kind) {
                        case 0:
                            // Kind 0 first flies along an arc, then sits on its landing segment
                            // and hits the first karts that come near. It ends after more than 500
                            // ticks or on a hit.
                            if (this.pathReady) {
                                switch(this.chaseState) {
                                    case 0:
                                        this.chaseTimer = 0;
                                        this.chaseState = 1;
                                        break;
                                    case 1:
                                        ++this.chaseTimer;
                                        if (this.chaseTimer > 500) {
                                            this.chaseState = 2;
                                        }

                                        Kart[] var7 = level.entities;

                                        for(int var2 = 0; var2 < var7.length; ++var2) {
                                            if (this.segment == var7[var2].wheelSegment && this.isNear(var7[var2], this.nearRadius)) {
                                                var7[var2].enterSpin();
                                                this.chaseState = 2;
                                            }
                                        }
                                        break;
                                    case 2:
                                        this.chaseTimer = 0;
                                        this.finishState();
                                    default:
                                        return;
                                }

                                return;
                            }

                            // The segment under the landing point becomes the drop's segment, and
                            // a null result finishes the agent.
                            if (this.progress >= 1.0F) {
                                this.segment = level.effects.pick(this.position);
                                if (this.segment == null) {
                                    this.finishState();
                                }

                                this.pathReady = true;
                                this.chaseState = 0;
                                return;
                            }

                            this.frameInitialized = false;
                            // Progress rises by progressStep, set to 0.2 in startState, so the
                            // flight takes about five ticks.
                            this.progress += this.progressStep;
                            this.position[0] = VectorMath.lerp(this.tempPos[0], this.endPos[0], this.progress);
                            // Height follows a quadratic curve through arcHeight, so the drop
                            // rises above the straight line while x and z move linearly.
                            this.position[1] = VectorMath.quadBezier(this.tempPos[1], this.arcHeight, this.endPos[1], this.progress);
                            this.position[2] = VectorMath.lerp(this.tempPos[2], this.endPos[2], this.progress);
                            this.setTranslationArray(this.position);
                            return;
                        // Kind 1 rides on leadKart. It looks for another active agent within one
                        // segment, closes on it, captures it and carries it until the captured
                        // agent goes idle.
                        case 1:
                            this.segment = this.leadKart.wheelSegment;
                            this.setTranslationArray(this.leadKart.position);
                            int var1;
                            switch(this.pursuitState) {
                                case 0:
                                    CreatureAgent[] var8 = level.spawner.effects;

                                    for(var1 = 0; var1 < var8.length; ++var1) {
                                        CreatureAgent var9;
                                        // A candidate must differ in kind and owner, be in phase
                                        // 3, and not be a kind-4 agent still pouncing.
                                        if ((var9 = var8[var1]).kind != this.kind && this.target != var9.target && var9.phase == 3 && (var9.kind != 4 || var9.variant == 1) && VectorMath.inRange(TrackSegment.indexDelta(this.segment, var9.segment), -1.0F, 1.0F)) {
                                            this.pursuitState = 1;
                                            this.pursuitTarget = var9;
                                            return;
                                        }
                                    }
                                    break;
                                case 1:
                                    this.updateBehaviors(GameApp.frameState.delta);
                                    if (this.pursuitTarget != null) {
                                        if (!VectorMath.inRange(TrackSegment.indexDelta(this.segment, this.pursuitTarget.segment), -1.0F, 1.0F)) {
                                            this.pursuitTarget = null;
                                            this.pursuitState = 0;
                                            return;
                                        }

                                        // Capture happens under squared distance 2, about 1.41
                                        // units. The captured agent stops animating and starts
                                        // shrinking in phase 6.
                                        if (VectorMath.distanceSqXZ(this.leadKart.position, this.pursuitTarget.position) < 2.0F) {
                                            this.pursuitState = 2;
                                            this.pursuitTarget.stopAnimator();
                                            this.pursuitTarget.phase = 6;
                                            this.mover.moveTo(1);
                                        }
                                    }
                                    break;
                                case 2:
                                    if (this.pursuitTarget != null) {
                                        this.transform.transformFloats(PURSUIT_OFFSET, this.pursuitTarget.position);
                                        this.pursuitTarget.setTranslationArray(this.pursuitTarget.position);
                                        this.pursuitTarget.segment = this.segment;
                                        if (this.mover.isBlocked()) {
                                            // The carried agent is released only once it has
                                            // shrunk away to phase 4. Until then the mover keeps
                                            // being sent to position 1.
                                            if (this.pursuitTarget.phase == 4) {
                                                this.pursuitTarget = null;
                                                this.mover.moveTo(0);
                                                this.pursuitState = 0;
                                            } else {
                                                this.mover.moveTo(1);
                                            }
                                        }
                                    }
                                    break;
                                // State 3 is entered through enterFleeState. After the mover
                                // blocks, this agent and anything it still holds are finished.
                                case 3:
                                    if (this.mover.isBlocked()) {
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
                        // Kind 3 is launched along the kart's direction at a speed of at least
                        // maxSpeed+100 and travels segment by segment.
                        case 3:
                            switch(this.spinState) {
                                case 0:
                                    this.spinTimer = 0;
                                    this.setTranslationArray(this.leadKart.position);
                                    this.frameInitialized = false;
                                    VectorMath.copyXYZ(this.leadKart.direction, this.tempPos);
                                    this.applyTranslation(this.tempPos);
                                    this.segment = this.leadKart.wheelSegment;
                                    this.spinState = 1;
                                    return;
                                case 1:
                                    this.updateBehaviors(40);
                                    ++this.spinTimer;
                                    // After more than 70 ticks the spin moves to state 2, which
                                    // finishes the agent on the next tick.
                                    if (this.spinTimer > 70) {
                                        this.spinState = 2;
                                    }

                                    // Step length per tick comes from pathOffset scaled by
                                    // Kart.speedFactor. A probe position in tempB is tested first:
                                    // hitting edge 2 or 3 turns the heading perpendicular to that
                                    // edge, while edge 0 or 1 moves to the next or previous
                                    // segment.
                                    float var3 = RenderScreen.normalize(this.pathOffset * Kart.speedFactor);
                                    VectorMath.scaleXZ(this.tempPos, var3, VectorMath.tempB);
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

                                    this.applyScale(this.tempPos);
                                    VectorMath.scaleXZ(this.tempPos, var3, VectorMath.tempB);
                                    VectorMath.addXZ(this.position, VectorMath.tempB, this.position);
                                    this.setTranslationArray(this.position);
                                    this.frameInitialized = false;
                                    Kart[] var6 = level.entities;

                                    // The first other kart within squared distance 1 is knocked
                                    // out and the agent finishes at once.
                                    for(var1 = 0; var1 < var6.length; ++var1) {
                                        if (var6[var1] != this.leadKart && this.isNear(var6[var1], 1.0F)) {
                                            var6[var1].knockOut();
                                            this.spinState = 2;
                                            this.spinTimer = 0;
                                            this.spinState = 0;
                                            this.finishState();
                                            return;
                                        }
                                    }

                                    return;
                                case 2:
                                    this.spinTimer = 0;
                                    this.spinState = 0;
                                    this.finishState();
                                default:
                                    return;
                            }
                        case 4:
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
                        // Kind 6 stays under leadKart. When the mover blocks, every other kart
                        // receives the area effect once and the agent finishes.
                        case 6:
                            this.active = true;
                            this.frameInitialized = false;
                            this.setTranslation(this.leadKart.position[0], 0.0F, this.leadKart.position[2]);
                            this.segment = this.leadKart.wheelSegment;
                            if (this.mover.isBlocked()) {
                                Kart[] var5 = level.entities;

                                for(int var10 = 0; var10 < var5.length; ++var10) {
                                    if (var5[var10] != this.leadKart) {
                                        var5[var10].shrink();
                                    }
                                }

                                this.finishState();
                            }
                        default:
                            return;
                    }
                case 4:
                    this.countIdle();
                    return;
                case 5:
                    return;
                // Scale shrinks by 10% per tick. Starting from the 0.6 set in startState, it drops
                // below 0.1 after about 18 ticks.
                case 6:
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
     * After more than 500 idle ticks the agent is reset and placed back at its spawn point.
     */
    private void countIdle() {
        ++this.idleCount;
        if (this.idleCount > 500) {
            this.initState();
            this.respawn();
        }

    }

    public final void restart() {
        this.initState();
        this.target = null;
        this.respawn();
    }

    /**
     * Resets state and scale only, and does not move the agent. respawn does the placement.
     */
    private void initState() {
        this.phase = 1;
        this.animator.reset();
        if (this.pathBound) {
            this.setTarget(level.spawner.targetModel);
        }

        this.segment = this.startSegment;
        this.active = true;
        this.collisionEnabled = true;
        this.scale = 1.0F;
        this.setScale(this.scale, this.scale, this.scale);
    }

    /**
     * Kind 2 sits under leadKart and knocks out nearby karts that are not invulnerable or immune,
     * every tick. respawnTimer, set to 3000 in startState, counts down by the frame delta. Below
     * zero the agent finishes and the kart's power-up ends.
     */
    private void recoil() {
        this.segment = this.leadKart.wheelSegment;
        this.setTranslation(this.leadKart.position[0], 0.0F, this.leadKart.position[2]);
        this.frameInitialized = false;
        Kart[] var1 = level.entities;

        for(int var3 = 0; var3 < var1.length; ++var3) {
            float var2;
            if (var1[var3] != this.leadKart && (var2 = VectorMath2.maxAbsDiff(var1[var3].position, this.leadKart.position)) < 2.0F && !var1[var3].boosting && !var1[var3].isKnockedOut()) {
                var1[var3].knockOut();
            }
        }

        this.respawnTimer -= GameApp.frameState.delta;
        if (this.respawnTimer < 0) {
            this.finishState();
            this.leadKart.enableCollision();
        }

    }

    /**
     * The kart's item slot is cleared only if it still holds this agent, so a newer item is kept.
     */
    public final void finishState() {
        this.idleCount = 0;
        this.phase = 4;
        this.animator.reset();
        if (this.target != null) {
            if (this.target.item == this) {
                this.target.item = null;
            }

            this.target = null;
        }

        this.active = false;
    }

    /**
     * Chase speed is the faster of target and leadKart plus 100. Distances are squared in XZ, so
     * 100 means 10 units.
     */
    private void chase() {
        this.frameInitialized = false;
        float var1 = VectorMath.distanceSqXZ(this.position, this.leadKart.position);
        this.pathOffset = (this.target.speed > this.leadKart.speed ? this.target.speed : this.leadKart.speed) + 100.0F;
        this.segment.checkSides(this.position, this.sideBlocked);
        float var3;
        if (this.sideBlocked[0]) {
            this.segment = this.segment.next;
            if (var1 > 100.0F) {
                this.setSpeed((float)this.segment.heading);
                this.resetAnimator();
                this.animator.progress = this.pathOffset * Kart.speedFactor;
            } else if (this.pathOffset > this.leadKart.speed) {
                var3 = VectorMath.lerp(this.pathOffset, this.leadKart.speed + 30.0F, (100.0F - var1) / 100.0F);
                this.animator.progress = var3 * Kart.speedFactor;
            }
        } else if (this.sideBlocked[2] || this.sideBlocked[3]) {
            this.leadKart = null;
            this.finishState();
            return;
        }

        if (var1 < 100.0F && var1 >= 0.0F) {
            // Speed drops by up to 25 as the gap closes. For example, var1=36 gives pathOffset -
            // 25*64/100 = pathOffset - 16.
            this.animator.progress = (this.pathOffset - 25.0F * (100.0F - var1) / 100.0F) * Kart.speedFactor;
            // Contact is a squared distance below 1, and it knocks leadKart out.
            if (var1 < 1.0F) {
                this.leadKart.knockOut();
                this.leadKart = null;
                this.finishState();
                return;
            }

            VectorMath.subtractXZ(this.position, this.leadKart.position, ModelNode.tempPosition);
            var3 = (float)VectorMath.angleFromVector(ModelNode.tempPosition);
            this.setSpeed(var3);
            this.resetAnimator();
        }

    }

    /**
     * Kind 4 slides from its owner toward leadKart, with interpolation clamped at 1. Once progress
     * passes 3, it switches to the chase variant, starting from the owner's position at the
     * owner's speed plus 100.
     */
    private void pounce() {
        this.progress += RenderScreen.normalize(2.0F);
        this.setTarget(level.cam.animation);
        if (this.progress > 3.0F) {
            this.variant = 1;
            this.setTranslation(this.target.position[0], 0.0F, this.target.position[2]);
            this.segment = this.target.wheelSegment;
            this.setSpeed((float)this.segment.heading);
            this.pathOffset = this.target.speed + 100.0F;
            float var1 = this.pathOffset * Kart.speedFactor;
            Tween var3;
            (var3 = this.animator).progress = var1;
            VectorMath.copyXYZ(var3.target.direction, var3.startValues);
            var3.startValues[1] = 0.0F;
            var3.endValues[3] = -1.0F;
            var3.speed = 0.0F;
            var3.state = 1;
            this.setTarget(level.spawner.models[13]);
            this.target.showResultEffect();
        } else {
            float var2;
            if ((var2 = this.progress) > 1.0F) {
                var2 = 1.0F;
            }

            this.position[0] = VectorMath.lerp(this.target.position[0], this.leadKart.position[0], var2);
            this.position[1] = -0.1F;
            this.position[2] = VectorMath.lerp(this.target.position[2], this.leadKart.position[2], var2);
            this.setTranslationArray(this.position);
        }

        if (this.segment.isLeftBlocked(this.position)) {
            this.segment = this.segment.next;
        }

        this.frameInitialized = false;
    }

    /**
     * Track-bound agents draw a new random kind on respawn. Without a start segment, the segment
     * is searched by position.
     */
    public final void respawn() {
        this.phase = 1;
        this.resetOrientation(0.0F, 0.0F, 2048.0F, 0.0F);
        this.position[0] = this.spawnPos[0];
        this.position[1] = 0.0F;
        this.position[2] = this.spawnPos[1];
        this.segment = this.startSegment;
        if (this.pathBound) {
            this.setMode2(VectorMath2.randomInt(8));
        }

        this.frameInitialized = false;
        this.setTranslationArray(this.position);
        if (this.segment == null) {
            this.segment = level.effects.pick(this.position);
        }

        this.setSpeed((float)this.segment.heading);
        this.buildBehaviors();
    }

    /**
     * Base initialisation runs once until frameInitialized is cleared, which every move or turn in
     * this class does.
     */
    public final void initOnce() {
        if (!this.frameInitialized) {
            super.initOnce();
            this.frameInitialized = true;
        }

    }

    public final void render(Graphics2 var1) {
        super.render(var1);
    }

    /**
     * Compares squared XZ distance, so var2 = 1 means a radius of 1 and var2 = 2 means about 1.41.
     */
    private boolean isNear(Kart var1, float var2) {
        float var3;
        return (var3 = VectorMath.distanceSqXZ(this.position, var1.position)) < var2;
    }

    /**
     * Sets up the used item per kind, then enters phase 3 and empties the kart's slot. Kind 4 on a
     * rank-1 kart returns before any of that.
     */
    public final void startState() {
        this.setTarget(level.spawner.models[this.kind]);
        this.scale = 0.6F;
        this.setScale(this.scale, this.scale, this.scale);
        switch(this.kind) {
            case 0:
                this.active = true;
                this.segment = this.target.wheelSegment;
                this.setSpeed(this.target.heading);
                this.target.transform.transformFloats(ORIGIN, this.endPos);
                this.tempPos[0] = this.target.position[0];
                this.tempPos[1] = 0.5F;
                this.tempPos[2] = this.target.position[2];
                this.arcHeight = 1.5F;
                this.progress = 0.0F;
                this.progressStep = 0.2F;
                break;
            case 1:
                this.active = true;
                this.target.setHeldItem(this);
                this.leadKart = this.target;
                this.pursuitState = 0;
                break;
            case 2:
                this.active = true;
                this.respawnTimer = 3000;
                this.leadKart = this.target;
                this.leadKart.disableCollision();
                break;
            case 3:
                this.setSpeed(this.target.heading);
                this.active = true;
                this.segment = this.target.wheelSegment;
                this.leadKart = this.target;
                this.mover.moveTo(0);
                this.spinState = 0;
                if (this.target.speed < this.target.maxSpeed) {
                    this.pathOffset = this.target.maxSpeed + 100.0F;
                } else {
                    this.pathOffset = this.target.speed + 100.0F;
                }
                break;
            case 4:
                if (this.target.rank == 1) {
                    return;
                }

                // Aims at the kart one rank ahead. If the gap to it is under 3 and the owner's
                // rank is above 2, it aims two ahead. For example, rank 4 aims at rank 3, or at
                // rank 2 when close.
                Kart var6 = level.getEntityById(this.target.rank - 1);
                this.active = true;
                if (this.target.raceDistance - var6.raceDistance < 3.0F && this.target.rank > 2) {
                    var6 = level.getEntityById(this.target.rank - 2);
                }

                this.progress = 0.0F;
                this.leadKart = var6;
                this.variant = 0;
                break;
            case 5:
                this.target.startFastBoost(3000);
                this.setTarget((Widget2)null);
                break;
            case 6:
                this.leadKart = this.target;
                this.active = true;
                this.mover.moveTo(0);
                break;
            case 7:
                this.target.startBoost();
                break;
        }

        this.phase = 3;
        this.target.item = null;
        this.pathReady = false;
    }

    /**
     * Inactive agents are never drawn. A drawn agent skips the checks for its next four draws.
     * Otherwise it is drawn only when player distance minus segment weight lies between -10 and
     * 50: for example 120-80=40 is drawn, while 120-60=60 is not.
     */
    public final void renderChildren(Renderer var1) {
        boolean var2;
        label: {
            if (!this.active) {
                var2 = false;
            } else {
                // recently visible: skip the distance and occlusion checks for a few frames
                if (this.drawable) {
                    ++this.stuckCount;
                    if (this.stuckCount < 5) {
                        var2 = true;
                        break label;
                    }
                }

                float var3;
                if (this.segment != null && level.player.wheelSegment != null && ((var3 = level.player.raceDistance + level.player.wheelSegment.distanceOffset - this.segment.distance) > 50.0F || var3 < -10.0F)) {
                    var2 = false;
                } else {
                    this.stuckCount = 0;
                    if (this.collisionEnabled) {
                        var2 = !level.cam.isPointOutside(this.position[0], this.position[1], this.position[2]);
                    } else {
                        var2 = true;
                    }
                }
            }
        }

        this.drawable = var2;
        if (!this.drawable) {
            return;
        }

        super.renderChildren(var1);
    }

    /**
     * level is static, so disposing any agent clears it for all of them until the next track-bound
     * construction reloads it.
     */
    public final void dispose() {
        this.setTarget((Widget2)null);
        this.target = null;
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
     * Only track-bound agents run the state machine.
     */
    public final void tick() {
        if (this.pathBound) {
            this.updateState();
        }

    }

    /**
     * Any running path is stopped first. With null, nothing new is bound.
     */
    private void setTarget(Widget2 var1) {
        this.animation = var1;
        if (this.mover.path != null) {
            this.mover.path.flush();
        }

        if (var1 != null) {
            this.mover.bind(var1, var1.getItem(0));
            this.mover.moveTo(0);
        }

    }

    public final void updateBehaviors(int var1) {
        this.mover.advance(var1);
    }

    public final void flushBehaviors() {
        // Default flags 315 (0x13B) have all of mask 0x38 set, so release runs for them.
        if ((this.flags & 0x38) == 0) {
            return;
        } else {
            this.mover.release();
        }
    }

    /**
     * Only the first call takes effect, and repeats are ignored while fleeing.
     */
    public final void enterFleeState() {
        if (this.pursuitState != 3) {
            this.pursuitState = 3;
            this.mover.moveTo(2);
            this.pursuitTarget = null;
        }
    }

    /**
     * Tree updates are skipped entirely while EffectManager is disabled.
     */
    public final void updateTree(int var1) {
        if (!EffectManager.enabled) {
            return;
        } else {
            super.updateTree(var1);
        }
    }
}
