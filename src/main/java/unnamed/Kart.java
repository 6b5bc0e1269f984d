/*
 * Simulates one race kart as an animated scene node that its owner advances through tick(), which
 * runs a race state machine and, while racing, a second driveState machine for normal driving,
 * bumps, knockouts, spins and effect clips. A racing tick turns engine force and drag into speed,
 * tracks drift time and boost charge, runs the item, boost and stun timers, eases the model scale,
 * and counts laps when raceDistance drops below zero. Movement itself happens in collide, which
 * moves along the TrackSegment chain, clips the step against walls and then adds it to position,
 * and in collideWithKarts, which settles contact with the other karts in level.karts. Models and
 * effects load one step per loadNextPart call until it returns true, and dispose releases them.
 * All karts share the static level and the static tuning values.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Serves as its own Tickable: the constructor stores itself in ticker, so the owner's update loop
 * reaches tick() through that field.
 */
public class Kart extends AnimatedNode implements Tickable {

    /**
     * Forward speed. setSpeed also copies speed × speedFactor into animator.rate, so a direct
     * write leaves the rate unchanged until the next setSpeed call.
     */
    public float speed;
    /**
     * Steering yaw in degrees. Steering input changes this value, and driftAngle follows it
     * through steerTowards.
     */
    public float heading;
    /**
     * The angle the kart actually travels along. setAngle turns it into animator.direction, and
     * during a drift its gap from heading builds boostCharge.
     */
    private float driftAngle;
    /**
     * The last steering step applied, tripled while boosting.
     */
    private float steerInput;
    /**
     * Race state read by tick: 0 reset, 1 countdown, 2 racing, 3 finish countdown, 4 idle, 6
     * podium.
     */
    public int state;
    private AnimatedNode crashEffect;
    private SceneObject boostModel;
    private float[] spawnPosition;
    /**
     * True only on the racing tick in which raceDistance went negative.
     */
    public boolean lapChanged;
    public int lapCount;
    public int screenX;
    public int screenY;
    private SceneObject bodyModel;
    private float[] crashOffset;
    public GraphicsSink trailEffect;
    private GraphicsSink boostEffect;
    /**
     * Set to maxSpeed × 50 so that, against the constant drag of 50 used in tick, top speed
     * settles at maxSpeed.
     */
    private float baseForce;
    private boolean drifting;
    private boolean steered;
    /**
     * Milliseconds since a drift window opened. Writing 10000 closes the window at once, because
     * steer starts a drift only below 2000.
     */
    private int cooldown;
    private float engineForce;
    private static int counter;
    /**
     * Degrees the travel angle points into a wall, set by collide and reset to 0 on every collide
     * call that moves.
     */
    public int slipAmount;
    /**
     * steerHeading of the segment picked by updateSteerTarget. drive compares heading against it
     * in corners.
     */
    private float targetSteer;
    /**
     * Latched by alignToTrack and cleared on every segment change. drive fires a power boost only
     * while it is set.
     */
    private boolean aligned;
    private float mass;
    private float accelRate;
    private float turnRate;
    /**
     * The driftTimer limit after which a drift ends by itself. Braking drifts reach it more
     * slowly.
     */
    private float driftThreshold;
    private float steerGain;
    /**
     * Distance along the current segment from distanceAlong, added to trackPos to give
     * raceDistance.
     */
    private float trackOffset;
    /**
     * Driving sub-state used only in race state 2: 0 start, 1 driving, 2 bumped, 3 knocked out or
     * result clip, 4 spin, 5 and 6 facing a point, 7 stopped by a collision.
     */
    private int driveState;
    /**
     * Uniform model scale. It is 0.6 normally, grows toward 0.9 while boosting and shrinks toward
     * 0.36 while slowed. Kart contact compares it between karts.
     */
    private float modelScale;
    public boolean boosting;
    /**
     * The segment the kart is on. collide moves it through next and prev as the stepped position
     * leaves a segment.
     */
    public TrackSegment wheelSegment;
    public ObjectDef kartDef;
    public CreatureAgent item;
    /**
     * Track distance base. Entering the next segment subtracts that segment's length, and going
     * back to prev adds the current one, so raceDistance falls as the kart moves forward.
     */
    private float trackPos;
    /**
     * Smaller values rank ahead in updateRank. Below zero counts a lap, and the large value set in
     * reset ranks the kart last.
     */
    public float raceDistance;
    /**
     * 1-based race position from updateRank.
     */
    public int rank;
    /**
     * Times boostActive against boostDuration.
     */
    private SystemTimer boostTimer;
    /**
     * Runs while an item is held; the item expires after 10000 ms.
     */
    private SystemTimer itemTimer;
    /**
     * Shared by the boosting and slowed states, each of which ends after 5000 ms.
     */
    private SystemTimer stunTimer;
    /**
     * A timed boost from startFastBoost. It is separate from hasPowerBoost, which drains
     * boostCharge instead.
     */
    private boolean boostActive;
    public boolean startBoostPending;
    /**
     * Boost length in milliseconds. startDriving reads it for a start boost and startFastBoost for
     * other boosts.
     */
    public int boostDuration;
    /**
     * Global scale applied to every kartDef stat in applyStats before the stats are mapped.
     */
    public static float sizeScale = 1.0F;
    /**
     * Converts speed into animator.rate and scales the contact distance in collideWithKarts.
     */
    public static float speedFactor = 0.1F;
    /**
     * Catch-up multiplier on engine force, set in drive from the distance to the player, in the
     * range 0.8 to 1.5.
     */
    private float gripFactor;
    private boolean slowed;
    /**
     * Set through setSlot. Slot 0 pushes off walls and shows the crash effect on hard wall hits;
     * slots 2 and 3 get a start boost.
     */
    public int slot;
    /**
     * boostCharge mapped to 0..100, so 3000 gives 100 and 1500 gives 50.
     */
    public int boostLevel;
    private boolean braking;
    public int finishTimer;
    private SceneObject wheelModel;
    private SceneObject lightModel;
    private SceneObject shadowModel;
    /**
     * Transform for lightModel, rebuilt every racing tick while showingEffect is set.
     */
    private Matrix4 lightMatrix;
    private int pendingIndex;
    public boolean disabled;
    /**
     * Upper clamp on the acceleration term before it is multiplied by accelRate.
     */
    private float maxAcceleration;
    /**
     * Largest travel-to-heading gap, in degrees, that steering may keep during a normal drift.
     * Braking drifts use 30.
     */
    private float steerLimit;
    /**
     * Set by shouldDraw when this kart is more than 15 units ahead of the player; renderChildren
     * then draws only bodyModel.
     */
    private boolean farAhead;
    /**
     * While true, renderChildren draws wheelModel and updateTree animates it.
     */
    private boolean recovering;
    /**
     * Four flags filled by wheelSegment.checkSides in collide. Entries 2 and 3 end a drift in
     * tick.
     */
    private boolean[] sideBlocked;
    /**
     * Grows with speed during a drift and ends the drift once it passes driftThreshold.
     */
    public float driftTimer;
    /**
     * Item set by setHeldItem, expired by tick after 10000 ms on itemTimer.
     */
    private CreatureAgent heldItem;
    /**
     * While set, lightModel is updated and drawn until its clip finishes.
     */
    private boolean showingEffect;
    private boolean outsideLeft;
    private boolean outsideRight;
    private static float timeBase;
    /**
     * Set by a braking drift. It blocks requestDrift, brake and endDrift, and makes this kart's
     * contacts stop the other kart outright.
     */
    public boolean locked;
    public float maxSpeed;
    /**
     * Whether the camera test passed on the last full shouldDraw check.
     */
    private boolean inView;
    /**
     * Counts draws that skipped the full check while inView was set.
     */
    private int inViewCount;
    /**
     * Global multiplier applied to maxSpeed in setParams.
     */
    public static float speedMultiplier = 1.0F;
    private boolean pendingStart;
    /**
     * Level shared by all karts. The first constructor takes it from ObjectRegistry, and dispose
     * sets it to null for every kart.
     */
    public static LevelState level;
    /**
     * Drift boost charge, capped at maxBoost. Above 1500 it lets drive trigger a power boost,
     * which then drains it.
     */
    private int boostCharge;
    /**
     * Step counter for loadNextPart.
     */
    private int initStep;
    /**
     * A point one unit along local -Z in homogeneous form. Transformed by the kart's transform, it
     * gives the world point just ahead of the kart used for contact tests.
     */
    private float[] lookVector;
    /**
     * Race timer value at the last recorded trail point.
     */
    private long lastTrailTime;
    public static boolean suspended;
    public static int waitTime;
    public static boolean waiting;
    public static boolean finalLap;
    public static boolean raceEnded;
    public static int leaderIndex;
    public static float rewardMultiplier = 1.0F;
    public static float distanceUnit = 1.0F;
    public static int gameMode;
    /**
     * Trail samples added every 100 ms or more while recordingEnabled is set.
     */
    private ObjectList trailPoints;
    public long lastFrameTime;
    public long startTime;
    public static int raceMode;
    private int frameCounter;
    /**
     * Makes the first tick run startDriving and reset before anything else.
     */
    private boolean firstUpdate;
    /**
     * Cap on boostCharge, also the input that maps to boostLevel 100.
     */
    private static int maxBoost = 3000;
    /**
     * A charge-funded boost. It gives the same force and acceleration bonus as boostActive but
     * ends when boostCharge runs out.
     */
    private boolean hasPowerBoost;
    private float acceleration;
    public static boolean recordingEnabled;
    public static boolean debugMode;
    public boolean crossedFinish;
    /**
     * Point that driveState 6 turns the kart toward.
     */
    private float[] tmpPos;
    /**
     * Podium positions as x, y, z triples for ranks 1 to 5, read by finishRace.
     */
    private float[] offsetTable;

    public Kart() {
        speed = 0.0F;
        drifting = false;
        steered = false;
        slipAmount = 0;
        targetSteer = 0.0F;
        aligned = false;
        mass = 100.0F;
        accelRate = 2.0F;
        driftThreshold = -3.0F;
        driveState = 0;
        modelScale = 0.6F;
        boostActive = false;
        gripFactor = 1.0F;
        boostLevel = 0;
        pendingIndex = 0;
        maxAcceleration = 10.0F;
        recovering = false;
        sideBlocked = new boolean[4];
        driftTimer = 0.0F;
        outsideLeft = false;
        outsideRight = false;
        inViewCount = 0;
        pendingStart = false;
        boostCharge = 0;
        initStep = 0;
        lookVector = new float[]{0.0F, 0.0F, -1.0F, 1.0F};
        lastTrailTime = 0L;
        lastFrameTime = 0L;
        startTime = 0L;
        firstUpdate = true;
        hasPowerBoost = false;
        crossedFinish = false;
        tmpPos = new float[4];
        offsetTable = new float[]{0.0F, 1.0F, 0.0F, -1.4F, 0.733F, 0.0F, 1.4F, 0.6F, 0.0F, -2.5F, 0.0F, 0.0F, 2.5F, 0.0F, 0.0F};
        crashOffset = new float[4];
        // trailPoints must exist before reset runs, since reset clears it.
        trailPoints = GameContext.platform.createObjectList();
        ticker = this;
        flags |= 23;
        setFacing(4);
        spawnPosition = new float[4];
        lapCount = 0;
        // level is static, so only the first kart fetches it. The three timers below come from it
        // and need it set first.
        if (level == null)
            level = (LevelState) ObjectRegistry.instance.graph;
        itemTimer = level.createTimer();
        boostTimer = level.createTimer();
        stunTimer = level.createTimer();
        flags |= 3;
        flags |= 48;
    }

    /**
     * Slot 0 gets the wall push and crash effect, and slots 2 and 3 get the countdown start boost.
     */
    public final void setSlot(int index) {
        slot = index;
    }

    public void loadBoostEffect() {
        // kartDef must be assigned before this runs, because the effect is looked up by its tag in
        // the level's effect cache.
        boostEffect = level.effectCache.findResource(kartDef.tag);
    }

    // Loads one part per call; returns true once everything is loaded.
    public final boolean loadNextPart() {
        // The counter rises before the switch, so the first call runs case 1. Callers repeat the
        // call until it returns true, which happens from the seventh call on.
        initStep++;
        switch (initStep) {
            case 1:
                // The kart node itself gets the animation named by kartDef.soundPath.
                SceneObject.attachAnimation(this, kartDef.soundPath);
                return false;

            case 2:
                {
                    // A second model from kartDef.scriptPath, drawn alone when the kart is far
                    // ahead of the player.
                    bodyModel = (SceneObject) GameContext.createInstance("entity");
                    SceneObject.attachAnimation(bodyModel, kartDef.scriptPath);
                    bodyModel.flags |= 0x17;
                    return false;
                }

            case 3:
                {
                    // The crash effect is built only once, so a kart reloaded after reset keeps
                    // its existing one.
                    if (crashEffect == null) {
                        crashEffect = new AnimatedNode();
                        SceneObject.attachAnimation(crashEffect, "/models/pengzhuang.xma");
                        crashEffect.flags |= 63;
                        if (crashEffect.animation != null) {
                            crashEffect.animation.setRenderFlags(14);
                            crashEffect.animation.setBlendMode(4);
                            crashEffect.animation.setTextureBlendMode(0);
                            // The channel time is pushed far forward here, before the first
                            // play(0) call.
                            crashEffect.activeChannel.time = 100000;
                        }
                    }
                    boostModel = (SceneObject) GameContext.createInstance("entity");
                    SceneObject.attachAnimation(boostModel, "/models/daoju/n2o.xma");
                    boostModel.flags |= 63;
                    if (boostModel.animation != null) {
                        boostModel.animation.setRenderFlags(14);
                        boostModel.animation.setBlendMode(4);
                        boostModel.animation.setTextureBlendMode(0);
                    }
                    return false;
                }

            case 4:
                {
                    lightModel = (SceneObject) GameContext.createInstance("entity");
                    SceneObject.attachAnimation(lightModel, "/models/light.xma");
                    lightModel.flags |= 63;
                    if (lightModel.animation != null) {
                        lightModel.animation.setRenderFlags(14);
                        lightModel.animation.setBlendMode(4);
                        lightModel.animation.setTextureBlendMode(1);
                    }
                    wheelModel = (SceneObject) GameContext.createInstance("entity");
                    SceneObject.attachAnimation(wheelModel, "/models/luntai.xma");
                    wheelModel.flags |= 63;
                    if (wheelModel.animation != null) {
                        wheelModel.animation.setRenderFlags(14);
                        wheelModel.animation.setBlendMode(4);
                        wheelModel.animation.setTextureBlendMode(0);
                    }
                    return false;
                }

            case 5:
                loadBoostEffect();
                // Safe to call again after onBeforeLoad, because loadShadowModel builds the shadow
                // only once.
                loadShadowModel();
                return false;

            case 6:
                // Matches the default modelScale of 0.6 that the scale easing in tick returns to.
                setScale(0.6F, 0.6F, 0.6F);
                lightMatrix = RenderScreen.renderer.createMatrix();
                return false;

            // Reached from the seventh call on; nothing is reloaded.
            default:
                return true;
        }
    }

    public void applyStats() {
        // The five kartDef stats, scaled by sizeScale, are passed as speed, accel, mass, turn and
        // drift parameters. For example, left 50 with sizeScale 1 gives maxSpeed 175 ×
        // speedMultiplier.
        setParams(kartDef.left * sizeScale,
                kartDef.top * sizeScale,
                kartDef.right * sizeScale,
                kartDef.bottom * sizeScale,
                kartDef.origin * sizeScale);
    }

    /**
     * mapLinear(x0, y0, x1, y1, v) maps x0..x1 to y0..y1; stat 0 gives y0 and stat 100 gives y1.
     * The second argument sets accelRate and the fourth turnRate, as the parameter names
     * say.
     */
    public final void setParams(float speedParam, float accelParam, float massParam,
                                float turnParam, float driftParam) {
        // For example, speedParam 50 gives 175 and so baseForce 8750. A stat of 100 gives 200.
        maxSpeed = VectorMath.mapLinear(0.0F, 150.0F, 100.0F, 200.0F, speedParam)
                * speedMultiplier;
        baseForce = maxSpeed * 50.0F;
        // accelParam 50 gives 3.0. accelRate multiplies only positive acceleration in tick.
        accelRate = VectorMath.mapLinear(0.0F, 1.0F, 100.0F, 5.0F, accelParam);
        // turnParam 50 gives 100 × 0.4 = 40 degrees of turn rate before frame normalizing.
        turnRate = VectorMath.mapLinear(0.0F, 50.0F, 100.0F, 150.0F, turnParam) * 0.4F;
        this.mass = massParam;
        // With driftParam 50: steerGain is 75 × 0.7 = 52.5, driftThreshold 175, and steerLimit 35.
        steerGain = VectorMath.mapLinear(0.0F, 50.0F, 100.0F, 100.0F, driftParam) * 0.7F;
        driftThreshold = VectorMath.mapLinear(0.0F, 50.0F, 100.0F, 300.0F, driftParam);
        steerLimit = VectorMath.mapLinear(0.0F, 10.0F, 100.0F, 60.0F, driftParam);
    }

    public final void load(DataInputStream stream) throws IOException {
        super.load(stream);
        // The loaded position becomes the spawn point that reset returns to.
        VectorMath.copyXYZ(position, spawnPosition);
        setFacing(4);
    }

    public final void onBeforeLoad() {
        super.onBeforeLoad();
        // Makes sure the shadow exists, because renderChildren and playClip use shadowModel
        // without a null check.
        loadShadowModel();
    }

    private void loadShadowModel() {
        // The guard lets both onBeforeLoad and loadNextPart call this without building a second
        // shadow.
        if (shadowModel == null) {
            shadowModel = (SceneObject) GameContext.createInstance("entity");
            shadowModel.flags |= 59;
            SceneObject.attachAnimation(shadowModel, "/models/shadow.xma");
            shadowModel.animation.setBlendMode(3);
            shadowModel.animation.setTextureBlendMode(0);
        }
    }

    /**
     * Advances the kart one forward step on XZ while driveState != 0, after finding its current
     * segment and clipping forward against both walls. Does nothing when forward is close to zero.
     */
    public final void collide(Graphics2 graphics) {
        if (VectorMath.isTiny(VectorMath.lengthSqXZ(frameStep)))
            return;
        if (driveState != 0) {
            if (wheelSegment != null) {
                // All wall tests use where the kart would be after this frame's step, not where it
                // is now.
                VectorMath.addXZ(position, frameStep, tempPosition);
                wheelSegment.checkSides(tempPosition, sideBlocked);
                boolean left = wheelSegment.isLeftBlocked(tempPosition);
                boolean right = false;
                int iter = 0;
                // When isLeftBlocked reports the stepped point, the pointer walks forward through
                // next; otherwise isRightBlocked can walk it back through prev. Both loops share
                // iter, so at most 5 segment moves happen per call.
                if (!left) {
                    right = wheelSegment.isRightBlocked(tempPosition);
                }
                while (left && iter < 5) {
                    wheelSegment = wheelSegment.next;
                    // trackPos loses the length of each segment entered, which is why raceDistance
                    // falls as the kart advances.
                    trackPos -= wheelSegment.length;
                    // Every segment change refreshes targetSteer and clears aligned, so drive
                    // re-aligns to the new segment.
                    updateSteerTarget();
                    left = wheelSegment.isLeftBlocked(tempPosition);
                    iter++;
                }
                while (right && iter < 5) {
                    // Moving back adds the length of the segment being left, which undoes the
                    // subtraction made on entering it.
                    trackPos += wheelSegment.length;
                    wheelSegment = wheelSegment.prev;
                    updateSteerTarget();
                    right = wheelSegment.isRightBlocked(tempPosition);
                    iter++;
                }
                trackOffset = wheelSegment.distanceAlong(tempPosition);
                raceDistance = trackPos + trackOffset;
            }
            // Cleared every moving call, so tick caps speed only on frames in which a wall was
            // hit.
            slipAmount = 0;
            VectorMath.addXZ(position, frameStep, VectorMath.tempD);
            // Inner wall: slipAmount takes the size of the angle into the wall and tick caps speed
            // with it. slot != 0 slides forward along the wall; slot == 0 pushes off it in
            // applySideForce.
            if (wheelSegment.isBlockedInside(VectorMath.tempD)) {
                int segAngle = wheelSegment.heading;
                // A positive angleDiff from the segment heading means travel points into the inner
                // wall. For example, driftAngle 20° off gives slipAmount 20, and tick then caps
                // speed at maxSpeed × 0.653.
                float diff = VectorMath.angleDiff(driftAngle, segAngle);
                if (drifting) {
                    endDrift();
                }
                if (diff > 0.0F) {
                    slipAmount = (int) VectorMath.abs(diff);
                    if (slot != 0) {
                        VectorMath.directionFromAngle(segAngle, tempPosition);
                        // Projects the step onto the wall direction, keeping only the motion along
                        // the wall.
                        VectorMath2.projectOnto(frameStep, tempPosition,
                                frameStep);
                    } else {
                        applySideForce((byte) 1);
                    }
                }
            }
            if (wheelSegment.isBlockedOuter(VectorMath.tempD)) {
                if (drifting) {
                    endDrift();
                }
                int segAngle = wheelSegment.rightHeading;
                float diff;
                // The outer wall uses rightHeading and reacts only to a negative difference, which
                // mirrors the inner-wall case.
                if ((diff = VectorMath.angleDiff(driftAngle, segAngle)) < 0.0F) {
                    slipAmount = (int) VectorMath.abs(diff);
                    if (slot != 0) {
                        VectorMath.directionFromAngle(segAngle, tempPosition);
                        VectorMath2.projectOnto(frameStep, tempPosition,
                                frameStep);
                    } else {
                        applySideForce((byte) 2);
                    }
                }
            }
            // Position changes only here, after every clip above has adjusted frameStep.
            VectorMath.addXZ(position, frameStep, position);
        }
    }

    /**
     * Only karts within one segment index are tested, and the first hit ends the call. Karts
     * already knocked (driveState 2) and disabled karts take no part.
     */
    public final void collideWithKarts() {
        if (driveState == 2)
            return;
        if (disabled)
            return;
        if (VectorMath.isTiny(VectorMath.lengthSqXZ(frameStep)))
            return;
        // The array includes this kart; the loop skips it.
        Kart[] entities = level.karts;
        int len = entities.length;
        for (int i = 0; i < len; i++) {
            Kart other = entities[i];
            if (other == this || other.disabled) {
                continue;
            }
            int offset = TrackSegment.indexDelta(wheelSegment, other.wheelSegment);
            // Only karts on the same, previous or next segment index are checked.
            if (VectorMath.inRange(offset, -1.0F, 1.0F)) {
                // Contact uses the point just ahead of the kart, compared with the other kart's
                // position against the frame-normalized speed × speedFactor.
                transform.transformFloats(lookVector,
                        tempPosition);
                if (VectorMath.distanceSqXZ(tempPosition, other.position) < RenderScreen
                        .normalize(speed
                                * speedFactor)) {
                    crashEffect.activeChannel.play(0);
                    // crashOffset becomes half the vector from the other kart to this one, and
                    // updateTree places the effect at position plus that offset.
                    VectorMath.subtractXZ(position, other.position,
                            tempPosition);
                    VectorMath.scaleXZ(tempPosition, 0.5F, crashOffset);
                    if (drifting) {
                        endDrift();
                    }
                    // An opponent more than 0.1 larger in scale, such as a boosted 0.9 against a
                    // normal 0.6, stops this kart and is left alone.
                    if (other.modelScale - modelScale > 0.1F) {
                        setSpeed(0.0F);
                        return;
                    }
                    // A clearly smaller or locked-by-this-kart opponent is stopped, loses all
                    // boost and is sent to driveState 7 until its animation ends.
                    if (other.modelScale - modelScale < -0.1F
                            || locked) {
                        if (other.drifting) {
                            other.endDrift();
                        }
                        other.setSpeed(0.0F);
                        other.clearBoost();
                        other.resetBoost();
                        other.driveState = 7;
                        other.playClip(1);
                        other.locked = false;
                        return;
                    }
                    float massRatio;
                    // A kart under half the other's mass takes the other's speed scaled down. For
                    // example, masses 40 and 100 give 0.4 × the other's speed.
                    if ((massRatio = mass / other.mass) < 0.5F) {
                        setSpeed(other.speed * massRatio);
                        return;
                    }
                    float bump;
                    float angleToOther = VectorMath.angleFromVector(tempPosition);
                    // The knock angle is the contact angle plus 45° for each unit of mass ratio
                    // above 1, clamped to 45..90. For example, a 30° contact at ratio 1.2 gives
                    // 39, which clamps to 45; a 60° contact at ratio 1 stays 60.
                    float lateralAngle = VectorMath.clamp(VectorMath
                            .abs(bump = VectorMath.angleDiff(
                                    driftAngle,
                                    angleToOther)) + (massRatio - 1.0F) * 45.0F, 45.0F, 90.0F);
                    // This kart keeps at most 80 % of its speed, and less when it is the lighter
                    // one.
                    float hitSpeed = massRatio < 0.8F
                            ? massRatio
                            : 0.8F;
                    setSpeed(speed * hitSpeed);
                    driveState = 2;
                    // The other kart's travel is set to this kart's travel angle turned by the
                    // knock angle, to the side given by the sign of bump.
                    float kartAngle = VectorMath.wrapAngle(
                            driftAngle, bump < 0.0F ? lateralAngle : -lateralAngle);
                    boolean bumpLeft = bump < 0.0F;
                    if (other.drifting) {
                        other.endDrift();
                    }
                    // The struck kart always leaves at speed 100, whatever its speed was before.
                    other.setSpeed(100.0F);
                    other.setAngle(kartAngle);
                    other.driveState = 2;
                    other.aligned = false;
                    // A knock angle past 75° spins the other kart and wipes its boost; smaller
                    // knocks only slide it left or right.
                    if (lateralAngle > 75.0F) {
                        other.resetBoost();
                        other.clearBoost();
                        other.playClip(4);
                    } else if (bumpLeft) {
                        other.playClip(2);
                    } else {
                        other.playClip(3);
                    }
                    // This kart plays the clip for the opposite side from the one the other kart
                    // plays.
                    if (bumpLeft) {
                        playClip(3);
                        return;
                    }
                    playClip(2);
                    return;
                }
            }
        }
    }

    // Decides whether the kart is drawn this frame; farAhead selects the body-only model.
    public boolean shouldDraw() {
        if (state == 6) {
            farAhead = false;
            return true;
        }
        // Positive when this kart's raceDistance is smaller than the player's, meaning this kart
        // is ahead.
        float delta = level.player.raceDistance - raceDistance;
        if (bodyModel != null) {
            farAhead = delta > 15.0F;
        } else {
            farAhead = false;
        }
        // While inViewCount is below 5, a kart that was in view last time is drawn without the
        // distance and camera tests.
        if (inView) {
            inViewCount++;
            if (inViewCount < 5) {
                return true;
            }
        }
        // Brings delta into ±half a lap so karts on either side of the finish line compare the
        // short way round. For example, a curve of 1000 turns delta 900 into -100.
        while (delta > level.curve.length / 2.0F) {
            delta -= level.curve.length;
        }
        while (delta < -level.curve.length / 2.0F) {
            delta += level.curve.length;
        }
        // Only karts from 10 behind to 100 ahead of the player reach the camera test.
        if (delta > 100.0F || delta < -10.0F)
            return false;
        inView = !level.cam.isPointOutside(
                position[0], position[1], position[2]);
        return inView;
    }

    public final void renderChildren(Renderer renderer) {
        if (!shouldDraw())
            return;
        // Far-ahead karts draw only bodyModel, synced to this kart's animation time. The shadow,
        // effects and main model are skipped.
        if (farAhead) {
            if (bodyModel != null) {
                bodyModel.activeChannel.time = activeChannel.time;
                bodyModel.applyChannels();
                renderModel(bodyModel.animation, renderer);
            }
        } else {
            // Clip 0 on the shadow keeps its own time; any other shadow clip follows the kart's
            // time.
            if (shadowModel.activeChannel.clipId != 0) {
                shadowModel.activeChannel.time = activeChannel.time;
            }
            shadowModel.applyChannels();
            renderModel(shadowModel.animation, renderer);
            // Draws the kart's own model between the shadow and the effects.
            super.renderChildren(renderer);
            if (crashEffect != null && !crashEffect.activeChannel.isFinished()) {
                crashEffect.renderChildren(renderer);
            }
            if (boostEffect != null) {
                boostEffect.renderChildren(renderer);
            }
            if (trailEffect != null) {
                trailEffect.renderChildren(renderer);
            }
            if (recovering) {
                wheelModel.applyChannels();
                renderModel(wheelModel.animation, renderer);
            }
            if (boostActive) {
                // The boost model is advanced here by the frame delta, not in updateTree, so it
                // animates only on frames when it is drawn.
                boostModel.advanceChannels(
                        GameApp.frameState.delta);
                boostModel.applyChannels();
                renderModel(boostModel.animation, renderer);
            }
        }
        // The light is drawn in both branches, using the matrix built in tick.
        if (showingEffect) {
            lightModel.applyChannels();
            renderer.render(
                    lightModel.animation, lightMatrix);
        }
    }

    public void updateTree(int delta) {
        // A static flag, so one write pauses every kart's animation and trail recording.
        if (suspended)
            return;
        super.updateTree(delta);
        if (crashEffect != null && !crashEffect.activeChannel.isFinished()) {
            // Height is fixed at 0.5, and the XZ part comes from position plus crashOffset.
            tempPosition[1] = 0.5F;
            VectorMath.addXZ(position, crashOffset, tempPosition);
            crashEffect.setTranslationArray(tempPosition);
            // Takes its heading from the camera transform.
            crashEffect.setHeading(level.cam.getTransform());
            crashEffect.updateTree(delta);
        }
        if (recovering) {
            wheelModel.advanceChannels(delta);
        }

        long now = level.player.raceTimer.elapsed;
        // Samples the player's race timer at most every 100 ms. Values are stored ×20 as shorts,
        // so x 12.34 becomes 246 and the range is about ±1638 units.
        if (recordingEnabled && now - lastTrailTime > 100L) {
            PackedRecord point;
            point = new PackedRecord(this);
            point.x = (short) (position[0] * 20.0F);
            point.z = (short) (position[2] * 20.0F);
            point.time = now;
            point.heading = (short) (heading * 20.0F);
            point.driftAngle = (short) (driftAngle * 20.0F);
            point.speed = (short) (speed * 20.0F);
            trailPoints.addElement(point);
            lastTrailTime = now;
            // Completion is checked only on frames that record a sample.
            if (crossedFinish && state == 2)
                completeRace();
        }
    }

    public void steerLeft() {
        steer(true);
    }

    private void startDrift() {
        // A braking drift plays clip 7 and locks the kart until tick sees the clip finish. A plain
        // drift shows the wheel model through recovering.
        if (braking) {
            playClip(7);
            locked = true;
            recovering = false;
        } else {
            recovering = true;
        }
        driftTimer = 0.0F;
        drifting = true;
        // Closes the drift window so later steer calls steer rather than start another drift.
        cooldown = 10000;
    }

    /**
     * A drift starts only inside the window opened by requestDrift or brake: cooldown is reset to 0
     * there and tick adds frame time, so the request lasts under 2000 ms.
     */
    private void steer(boolean left) {
        if (cooldown < 2000 && !drifting) {
            startDrift();
            return;
        }
        if (drifting) {
            float limitAngle;
            // During a drift, steering applies only while the travel-to-heading gap stays within
            // ±30 on a braking drift or ±steerLimit otherwise. The step is doubled, or ×1.5 on a
            // braking drift that is not yet locked.
            if (VectorMath.inRange(VectorMath.angleDiff(driftAngle, heading),
                    -(limitAngle = braking ? 30.0F : steerLimit),
                    limitAngle)) {
                float straightenAmount = left ? -RenderScreen.normalize(turnRate) : RenderScreen.normalize(turnRate);
                if (braking && !locked) {
                    applySteer(straightenAmount * 1.5F);
                } else {
                    applySteer(straightenAmount * 2.0F);
                }
                setHeading(heading);
            }
            // Sets training flag 2 when the player steers during a drift.
            if (equals(level.player) && level.training != null) {
                level.training.setFlag(2);
            }
            return;
        }
        // Not drifting: one turnRate step; steer(true) lowers heading, steer(false)
        // raises it.
        applySteer(left ? -RenderScreen.normalize(turnRate) : RenderScreen.normalize(turnRate));
        setHeading(heading);
    }

    public void requestDrift() {
        if (locked)
            return;
        // Above speed 60 the next steer call starts a plain drift. At 60 or below the window
        // closes.
        if (speed > 60.0F) {
            cooldown = 0;
            braking = false;
            recovering = true;
        } else {
            cooldown = 10000;
        }
        // A request while already drifting ends the current drift.
        if (drifting) {
            endDrift();
        }
    }

    private void resetDriftAngle() {
        // Snaps the travel angle to heading, ending any drift gap.
        driftAngle = heading;
        setHeading(heading);
        resetAnimator();
    }

    private void setHeading(float angle) {
        heading = angle;
        setYaw(heading);
    }

    public void brake(boolean held) {
        if (locked)
            return;
        if (drifting) {
            endDrift();
        }
        // A held brake above speed 60 starts a braking drift at once. Otherwise the drift window
        // closes.
        if (speed > 60.0F && held) {
            cooldown = 0;
            braking = true;
            startDrift();
        } else {
            cooldown = 10000;
        }
    }

    public void endDrift() {
        // A locked braking drift cannot be ended here until tick sees clip 7 finish and calls
        // enterNormal.
        if (locked)
            return;
        drifting = false;
        recovering = false;
        driftTimer = 0.0F;
        enterNormal();
        // Takes one 15° step of driftAngle toward heading straight away; tick continues from
        // there.
        steerTowards(15.0F, 0.0F);
    }

    public void steerRight() {
        steer(false);
    }

    public final void clearSteer() {
        steerInput = 0.0F;
    }

    private void applySteer(float amount) {
        // Turning further is refused once heading is already more than 30° past the steer heading
        // of both this segment and the next. For example, at -35 and -40 a negative step is
        // dropped.
        if (amount < 0.0F) {
            float left = VectorMath.angleDiff(heading, wheelSegment.steerHeading);
            float right = VectorMath.angleDiff(heading, wheelSegment.next.steerHeading);
            if (left < -30.0F && right < -30.0F) {
                return;
            }
        } else {
            float left = VectorMath.angleDiff(heading, wheelSegment.steerHeading);
            float right = VectorMath.angleDiff(heading, wheelSegment.next.steerHeading);
            if (left > 30.0F && right > 30.0F) {
                return;
            }
        }
        steerInput = amount;
        if (boosting) {
            // Boosting triples the turn, and steerInput keeps the tripled value.
            steerInput *= 3.0F;
        }
        heading = VectorMath.wrapAngle(heading, steerInput);
        // Marks the turn so the next racing tick cuts engine force to 60 % when not drifting.
        steered = true;
    }

    public void reset() {
        raceDistance = 0.0F;
        boostDuration = 0;
        if (item != null) {
            // The assigned item restarts, and releaseItem below then unlinks it.
            item.restart();
        }
        boostCharge = 0;
        boostLevel = 0;
        // Roughly 2^31 so the kart ranks behind everyone until startDriving sets raceDistance from
        // trackPos.
        raceDistance = 2.1474836E9F;
        boostDuration = 5000;
        startBoostPending = false;
        lapChanged = false;
        speed = 0.0F;
        setYaw(0.0F);
        setAngle(0.0F);
        // Stops the animator before the kart is moved back to its spawn.
        stopAnimator();
        lapCount = 0;
        releaseItem();
        crossedFinish = false;
        state = 0;
        driveState = 0;
        modelScale = 0.6F;
        setScale(modelScale, modelScale, modelScale);
        drifting = false;
        recovering = false;
        clearBoost();
        resetBoost();

        setTranslationArray(spawnPosition);
        // Finds the segment under the spawn point and starts trackPos at one full curve length
        // minus the offset along that segment.
        wheelSegment = level.curve.pick(spawnPosition);
        if (wheelSegment != null) {
            trackOffset = wheelSegment.distanceAlong(spawnPosition);
            trackPos = level.curve.length;
            trackPos -= trackOffset;
        }
        // Needs wheelSegment set, because it reads the segment's corner and next fields.
        updateSteerTarget();
        boosting = false;
        slowed = false;
        showingEffect = false;
        disabled = false;
        trailPoints.removeAllElements();
        lastTrailTime = 0L;
        // Runs last, so driveState ends at 1 with clip 0 playing, whatever the lines above set.
        enterNormal();
    }

    public final void setSpawn(float x, float y, float z) {
        spawnPosition[0] = x;
        // Height is always forced to 0, so y is ignored.
        spawnPosition[1] = 0.0F;
        spawnPosition[2] = z;
    }

    public void resetState() {
        clearBoost();
        resetBoost();
        if (drifting) endDrift();

        finishTimer = 0;
        // The finish countdown in tick calls finishRound after 30 more ticks.
        state = 3;
        releaseItem();
    }

    private void releaseItem() {
        if (item != null) {
            // Clears the item's owner link as well as this kart's, so neither side keeps the
            // other.
            item.owner = null;
            item = null;
        }
    }

    public final void startRace() {
        state = 2;
        // The next racing tick therefore runs startDriving, which applies any pending start boost.
        driveState = 0;
        releaseItem();
    }

    /**
     * States: 0 resets to 1, 1 countdown, 2 racing, 3 finish countdown, 6 podium. State 4 from
     * finishRound has no case, so the kart stays idle.
     */
    public final void tick() {
        if (firstUpdate) {
            // startDriving runs before reset, and reset then sets state 0, driveState 1 and the
            // spawn position.
            startDriving();
            reset();
            firstUpdate = false;
        }
        switch (state) {
            case 0:
                enterCountdown();
                break;

            case 1:
                updateCountdown();
                break;

            case 2:
                {
                    // Engine force exists only in driveState 1, so bumped, spinning and
                    // knocked-out karts coast down under drag.
                    if (driveState != 1) {
                        engineForce = 0.0F;
                    } else {
                        float force = baseForce;
                        // Either boost raises force by half and slowed halves it. For example,
                        // 8750 becomes 13125, or 6562.5 when also slowed.
                        if (boostActive | hasPowerBoost) {
                            force = baseForce * 1.5F;
                        }
                        if (slowed) {
                            force *= 0.5F;
                        }
                        engineForce = force;
                        if (!drifting) {
                            // Steering cuts force to 60 % once per steer, and catch-up grip
                            // applies only when not drifting.
                            if (steered) {
                                engineForce *= 0.6F;
                                steered = false;
                            }
                            engineForce *= gripFactor;
                        }
                    }
                    // Frame milliseconds accumulate to time the drift window. Below speed 80 the
                    // extra 10000 closes it at once.
                    cooldown += GameApp.frameState.delta;
                    if (speed < 80.0F) {
                        cooldown += 10000;
                        recovering = false;
                    }
                    if (cooldown > 2000 && !drifting) {
                        recovering = false;
                    }
                    if (slipAmount != 0) {
                        // The cap falls linearly from 98 % of maxSpeed at 0° to zero at 60°. For
                        // example, at 30° with maxSpeed 175 the cap is 85.75.
                        float slipLimit = VectorMath.mapLinearClamped(0.0F, 0.98F, 60.0F, 0.0F, slipAmount);
                        float effectiveMax = maxSpeed * slipLimit;
                        // Crash effect plays only when more than 60 over the cap and not already
                        // playing; crashOffset places it along forward.
                        if (slot == 0 && speed - effectiveMax > 60.0F && crashEffect.activeChannel.isFinished()) {
                            VectorMath.copyXYZ(frameStep, crashOffset);
                            crashEffect.activeChannel.play(0);
                        }
                        if (speed > effectiveMax) {
                            speed = effectiveMax;
                        }
                    }
                    // Speed integration: force / |speed| minus a constant drag of 50, so speed
                    // settles where force = 50 × speed. As baseForce = maxSpeed × 50, an unboosted
                    // kart with gripFactor 1 tops out at maxSpeed. Example: maxSpeed 175, force
                    // 8750: at speed 100 the term is 87.5 - 50 = 37.5, clamped to maxAcceleration (10);
                    // at speed 200 it is 43.75 - 50 = -6.25.
                    float force = engineForce;
                    float drag = 50.0F;
                    // Drag takes the sign of speed and is zero at rest.
                    if (speed == 0.0D) {
                        drag = 0.0F;
                    } else if (speed < 0.0D) {
                        drag = -50.0F;
                    }
                    float push;
                    if (force == 0.0D) {
                        push = 0.0F;
                    } else if (speed == 0.0D) {
                        // At rest the tiny divisor gives a huge push, which the clamp below cuts
                        // to maxAcceleration for a full-strength start.
                        push = force / 0.0001F;
                    } else {
                        push = force / VectorMath.abs(speed);
                    }
                    float accel;
                    acceleration = (accel = push - drag) > maxAcceleration ? maxAcceleration : accel < -100.0F ? -100.0F : accel;
                    if (acceleration > 0.0F) {
                        // Only positive acceleration is scaled. For example, 10 × accelRate 3
                        // gives 30, and 150 with a boost active.
                        acceleration *= accelRate * (boostActive | hasPowerBoost ? 5 : 1);
                    }
                    speed += RenderScreen.normalize(acceleration);
                    setSpeed(speed);
                    if (drifting) {
                        float angleToTarget = VectorMath.angleDiff(driftAngle, heading);
                        // Charge grows with speed and the sine of the drift gap, up to maxBoost. A
                        // 30° gap adds half as much as a 90° gap.
                        boostCharge = (int) (boostCharge + RenderScreen.normalize(speed) * 10.0F * VectorMath.sinDeg(VectorMath.abs(angleToTarget)));
                        if (boostCharge > maxBoost)
                            boostCharge = maxBoost;
                        // The wheel model hides after 70 % of the drift threshold.
                        if (recovering && driftTimer > driftThreshold * 0.7F)
                            recovering = false;
                        if (braking) {
                            // Braking drifts add to driftTimer at 70 % of speed, so they last
                            // longer, and they hold driftAngle up to 30° off heading.
                            float gainAdjustedSteer = RenderScreen.normalize(steerGain) * 2.0F;
                            driftTimer += RenderScreen.normalize(speed) * 0.7F;
                            if (locked) {
                                // A locked braking drift returns to driveState 1 once clip 7
                                // finishes, and sets training flag 1 for the player.
                                if (activeChannel.isFinished()) {
                                    recovering = true;
                                    enterNormal();
                                    if (equals(level.player) && level.training != null)
                                        level.training.setFlag(1);
                                }
                            } else if (driftTimer > driftThreshold) {
                                endDrift();
                            }
                            steerTowards(gainAdjustedSteer, 30.0F);
                        } else {
                            driftTimer += RenderScreen.normalize(speed);
                            if (driftTimer > driftThreshold) {
                                endDrift();
                            }
                        }
                        // sideBlocked is filled by checkSides in collide.
                        if (sideBlocked[2] || sideBlocked[3]) {
                            endDrift();
                        }
                    } else {
                        // Outside a drift, charge drains by a fifth of the frame time and
                        // driftAngle is pulled onto heading at twice the turn rate.
                        float driftSteer = RenderScreen.normalize(turnRate) * 2.0F;
                        boostCharge -= GameApp.frameState.delta / 5;
                        if (boostCharge < 0)
                            boostCharge = 0;
                        steerTowards(driftSteer, 0.0F);
                    }
                    if (hasPowerBoost) {
                        // A power boost drains charge at the full frame time, so 1500 charge lasts
                        // about 1500 ms before resetBoost ends it.
                        boostCharge -= GameApp.frameState.delta;
                        if (boostCharge < 0) resetBoost();
                    }
                    boostLevel = (int) VectorMath.mapLinear(maxBoost, 100.0F, 0.0F, 0.0F, boostCharge);
                    // The held item expires after 10 s on itemTimer.
                    if (heldItem != null && itemTimer.running) {
                        itemTimer.tick();
                        if (itemTimer.elapsed > 10000L) {
                            heldItem.expire();
                            heldItem = null;
                            itemTimer.stop();
                        }
                    }
                    if (boostActive && boostTimer.running) {
                        boostTimer.tick();
                        if (boostTimer.elapsed > boostDuration) {
                            boostTimer.stop();
                            clearBoost();
                        }
                    }
                    if (boosting) {
                        // stunTimer serves both boosting and slowed; startBoost clears slowed and
                        // shrink skips slowed while boosting, so only one uses it at a time.
                        if (stunTimer.running) {
                            stunTimer.tick();
                            if (stunTimer.elapsed > 5000L) {
                                boosting = false;
                                stunTimer.stop();
                            }
                        }
                    } else if (slowed && stunTimer.running) {
                        stunTimer.tick();
                        if (stunTimer.elapsed > 5000L) {
                            slowed = false;
                            stunTimer.stop();
                        }
                    }
                    // The light sits at the kart's XZ position at height 0.5, scaled to 0.4. When
                    // its clip ends the effect stops.
                    if (showingEffect) {
                        lightModel.updateTree(GameApp.frameState.delta);
                        lightMatrix.setIdentity();
                        lightMatrix.postTranslate(position[0], 0.5F, position[2]);
                        lightMatrix.postScale(0.4F, 0.4F, 0.4F);
                        if (lightModel.activeChannel.isFinished()) {
                            showingEffect = false;
                            pendingIndex = 0;
                        }
                    }
                    switch (driveState) {
                        case 0:
                            startDriving();
                            break;

                        case 1:
                            {
                                drive();
                                // Items are used only before the finish, and only when canUseItem
                                // finds the situation suits the item kind.
                                if (!crossedFinish && item != null && canUseItem()) {
                                    item.startState();
                                }
                                break;
                            }

                        case 2:
                            updateBumped();
                            break;

                        case 3:
                            {
                                // The clip-driven states 3, 4 and 7 return to driving when their
                                // clip ends.
                                if (activeChannel.isFinished())
                                    enterNormal();
                                break;
                            }

                        case 4:
                            {
                                if (activeChannel.isFinished())
                                    enterNormal();
                                break;
                            }

                        case 5:
                            {
                                setSpeed(((Kart) null).speed * 2.0F);
                                VectorMath.subtractXZ(position, ((ModelNode) null).position, tempPosition);
                                setYaw(VectorMath.angleFromVector(tempPosition));
                                resetAnimator();
                                break;
                            }

                        case 6:
                            {
                                // Faces along the line between position and tmpPos.
                                VectorMath.subtractXZ(position, tmpPos, tempPosition);
                                setYaw(VectorMath.angleFromVector(tempPosition));
                                resetAnimator();
                                break;
                            }

                        case 7:
                            {
                                if (activeChannel.isFinished())
                                    enterNormal();
                                break;
                            }
                    }
                    // Scale moves in 0.05 steps: up to about 0.9 while boosting, down to about
                    // 0.36 while slowed, and twice per tick once clip 8 passes time 400. Otherwise
                    // it eases back toward 0.6 and snaps to it when close.
                    if (boosting) {
                        if (modelScale < 0.90000004F) {
                            modelScale += 0.05F;
                            setScale(modelScale, modelScale, modelScale);
                        }
                    } else if (slowed) {
                        if (modelScale > 0.36F) {
                            modelScale -= 0.05F;
                            setScale(modelScale, modelScale, modelScale);
                        }
                        if (activeChannel.clipId == 8 && activeChannel.time > 400 && modelScale > 0.36F) {
                            modelScale -= 0.05F;
                            setScale(modelScale, modelScale, modelScale);
                        }
                        // After the shrink clip 8 ends, clip 0 resumes.
                        if (activeChannel.clipId == 8 && activeChannel.isFinished()) {
                            playClip(0);
                        }
                    } else if (!VectorMath.inRange(modelScale - 0.6F, -0.05F, 0.05F)) {
                        modelScale += modelScale - 0.6F > 0.0F ? -0.05F : 0.05F;
                        setScale(modelScale, modelScale, modelScale);
                    } else {
                        modelScale = 0.6F;
                        setScale(modelScale, modelScale, modelScale);
                    }
                    // Lap counting runs only while isTrainingMode() is false and the kart has not
                    // finished.
                    if (!crossedFinish && !level.isTrainingMode()) {
                        lapChanged = false;
                        MarqueeLabel marquee = level.marquee;
                        // raceDistance going negative marks a finish-line crossing.
                        crossedFinish = raceDistance < 0.0F;
                        if (crossedFinish) {
                            lapChanged = true;
                            int laps = marquee.getLaps();
                            lapCount++;
                            // lapCount reaching getLaps() ends the race for this kart through
                            // completeRace, then state 3.
                            if (lapCount >= laps) {
                                completeRace();
                            } else {
                                // Adding a full curve length makes raceDistance positive again for
                                // the next lap.
                                trackPos += TrackSegment.curve.length;
                                crossedFinish = false;
                            }
                        }
                    }
                    break;
                }

            case 3:
                countDownFinish();
                break;

            case 6:
                spinOut();
                break;
        }
        // Screen coordinates from the minimap's origin and scale.
        Style map = level.marquee.miniMap;
        // For example, x 10 with offsetX 0, scaleX 2 and map.x 5 gives screenX 25.
        screenX = map.x + (int) ((position[0] - map.offsetX) * map.scaleX);
        screenY = map.y + (int) ((position[2] - map.offsetY) * map.scaleY);
    }

    public final void onTransformed() {
        super.onTransformed();
        // Effects follow the kart's transform only while either boost is active.
        if (boostEffect != null && boostActive | hasPowerBoost) {
            boostEffect.setTransform(transform);
            boostEffect.update(GameApp.frameState.delta);
        }
        if (trailEffect != null && boostActive | hasPowerBoost) {
            trailEffect.setTransform(transform);
            trailEffect.update(GameApp.frameState.delta);
        }
    }

    public void enterCountdown() {
        animator.reset();
        speed = 0.0F;
        state = 1;
    }

    /**
     * Modes 2 and 3 queue a 1000 ms start boost for startDriving.
     */
    public void updateCountdown() {
        // Runs every countdown tick, so the pending boost length is reset to 1000 each time.
        if (slot == 2 || slot == 3)
            scheduleStartBoost(1000);
    }

    public final void scheduleStartBoost(int duration) {
        startBoostPending = true;
        boostDuration = duration;
    }

    private void applySideForce(byte mode) {
        // Mode 1 uses the inner wall points 0 and 1 and mode 2 the outer points 2 and 3. The wall
        // endpoint is picked from the sign of animator.rate and whether travel runs along the
        // wall's forward direction.
        if (mode == 1) {
            float side;
            if ((side = animator.rate) < 0.0F && checkSide((byte) 1)
                    || side > 0.0F && !checkSide((byte) 1)) {
                VectorMath2.setVector(VectorMath.tempA, wheelSegment.points[0], 0.0F, wheelSegment.points[1]);
                VectorMath2.setVector(VectorMath.tempC, wheelSegment.prev.points[0], 0.0F, wheelSegment.prev.points[1]);
            } else {
                VectorMath2.setVector(VectorMath.tempA, wheelSegment.next.points[0], 0.0F, wheelSegment.next.points[1]);
                VectorMath2.setVector(VectorMath.tempC, wheelSegment.next.next.points[0], 0.0F, wheelSegment.next.next.points[1]);
            }
            VectorMath.subtractXZ(position, VectorMath.tempA, tempPosition);
            // Within 0.5 of the chosen endpoint, the vector is taken from the other endpoint
            // instead, so the projection axis stays well defined.
            if (VectorMath2.maxAbs(tempPosition) < 0.5F) {
                VectorMath.subtractXZ(position, VectorMath.tempC, tempPosition);
            }
            // The step is projected onto the line from that endpoint to the kart.
            VectorMath2.projectOnto(frameStep, tempPosition, frameStep);
            VectorMath.addXZ(frameStep, position, VectorMath.tempA);
            // If the pushed point lies outside this, the next and the previous segment, the step
            // is projected onto the wall edge itself instead.
            if (!wheelSegment.isFree(VectorMath.tempA)
                    && !wheelSegment.next.isFree(VectorMath.tempA)
                    && !wheelSegment.prev.isFree(VectorMath.tempA)) {
                VectorMath2.setVector(tempPosition, wheelSegment.next.points[0] - wheelSegment.points[0], 0.0F, wheelSegment.next.points[1] - wheelSegment.points[1]);
                VectorMath2.projectOnto(frameStep, tempPosition, frameStep);
                VectorMath.addXZ(frameStep, position, VectorMath.tempA);
            }
        } else if (mode == 2) {
            float side;
            if ((side = animator.rate) < 0.0F && checkSide((byte) 2)
                    || side > 0.0F && !checkSide((byte) 2)) {
                VectorMath2.setVector(VectorMath.tempA, wheelSegment.points[2], 0.0F, wheelSegment.points[3]);
                VectorMath2.setVector(VectorMath.tempC, wheelSegment.prev.points[2], 0.0F, wheelSegment.prev.points[3]);
            } else {
                VectorMath2.setVector(VectorMath.tempA, wheelSegment.next.points[2], 0.0F, wheelSegment.next.points[3]);
                VectorMath2.setVector(VectorMath.tempC, wheelSegment.next.next.points[2], 0.0F, wheelSegment.next.next.points[3]);
            }
            VectorMath.subtractXZ(position, VectorMath.tempA, tempPosition);
            if (VectorMath2.maxAbs(tempPosition) < 0.5F) {
                VectorMath.subtractXZ(position, VectorMath.tempC, tempPosition);
            }
            VectorMath2.projectOnto(frameStep, tempPosition, frameStep);
            VectorMath.addXZ(frameStep, position, VectorMath.tempA);
            if (!wheelSegment.isFree(VectorMath.tempA)
                    && !wheelSegment.next.isFree(VectorMath.tempA)
                    && !wheelSegment.prev.isFree(VectorMath.tempA)) {
                VectorMath2.setVector(tempPosition, wheelSegment.next.points[2] - wheelSegment.points[2], 0.0F, wheelSegment.next.points[3] - wheelSegment.points[3]);
                VectorMath2.projectOnto(frameStep, tempPosition, frameStep);
                VectorMath.addXZ(frameStep, position, VectorMath.tempA);
            }
        }
    }

    private boolean checkSide(byte mode) {
        if (mode == 1) {
            VectorMath2.setVector(VectorMath.tempA, wheelSegment.next.points[0] - wheelSegment.points[0], 0.0F, wheelSegment.next.points[1] - wheelSegment.points[1]);
            // True when the kart's direction has a positive component along the segment's wall
            // edge on that side.
            if (VectorMath.dotXZ(VectorMath.tempA, direction) > 0.0F)
                return true;
            return false;
        }
        VectorMath2.setVector(VectorMath.tempA, wheelSegment.next.points[2] - wheelSegment.points[2], 0.0F, wheelSegment.next.points[3] - wheelSegment.points[3]);
        if (VectorMath.dotXZ(VectorMath.tempA, direction) > 0.0F)
            return true;
        return false;
    }

    /**
     * Moves driftAngle toward heading by step per call while outside the ±deadZone dead zone, snapping to
     * heading on overshoot. Returns true once they match. Example: gap 40, step 15, deadZone 0: gaps 25,
     * 10, then snap.
     */
    private boolean steerTowards(float step, float deadZone) {
        float diff;
        if ((diff = VectorMath.angleDiff(driftAngle, heading)) == 0.0F) return true;
        if (diff > deadZone) {
            driftAngle = VectorMath.wrapAngle(driftAngle, -step);
            if (VectorMath.angleDiff(driftAngle, heading) < 0.0F) {
                resetDriftAngle();
                return true;
            }
        } else if (diff < -deadZone) {
            driftAngle = VectorMath.wrapAngle(driftAngle, step);
            if (VectorMath.angleDiff(driftAngle, heading) > 0.0F) {
                resetDriftAngle();
                return true;
            }
        }
        setAngle(driftAngle);
        return false;
    }

    public final void startBoost() {
        // Clears slowed so the two states never share stunTimer. The fast boost and the grow state
        // both last 5000 ms.
        boosting = true;
        slowed = false;
        startFastBoost(5000);
        stunTimer.reset();
    }

    public final void enterSpin() {
        if (drifting) {
            endDrift();
        }
        // tick returns the kart to driving when spin clip 4 finishes.
        driveState = 4;
        playClip(4);
        locked = false;
    }

    /**
     * driveState 3 makes isKnockedOut true until the animation ends. crashOffset puts the crash effect half a
     * unit behind.
     */
    public final void knockOut() {
        if (drifting) {
            endDrift();
        }
        // A knockout wipes both boosts and all drift charge.
        clearBoost();
        resetBoost();
        playClip(5);
        crashEffect.activeChannel.play(0);
        driveState = 3;
        VectorMath.scaleXZ(direction, -0.5F, crashOffset);
    }

    public final boolean isKnockedOut() {
        if (driveState == 3)
            return true;
        return false;
    }

    protected void updateBumped() {
        if (activeChannel.isFinished()) enterNormal();
    }

    public final void enterNormal() {
        // Clip 0 is the normal driving clip, and locked is always cleared here.
        playClip(0);
        driveState = 1;
        locked = false;
    }

    protected void drive() {
        int avoiding = 0;
        // Edge tests use the position one step ahead, the same as in collide.
        VectorMath.addXZ(position, frameStep, tempPosition);
        outsideLeft = wheelSegment.isOutsideLeft(tempPosition);
        if (outsideLeft) {
            outsideRight = false;
        } else {
            outsideRight = wheelSegment.isOutsideRight(tempPosition);
        }
        if (outsideLeft) {
            // brake(false) ends the drift and closes the drift window before the kart turns back
            // toward the track.
            if (drifting) brake(false);
            // At the left edge the kart steers left while heading stays above -5° from the segment
            // heading. The right edge mirrors this with rightHeading.
            if (VectorMath.angleDiff(heading, wheelSegment.heading) > -5.0F) {
                steerLeft();
                avoiding = 1;
            }
        } else if (outsideRight) {
            if (drifting) brake(false);
            if (VectorMath.angleDiff(heading, wheelSegment.rightHeading) < 5.0F) {
                steerRight();
                avoiding = 1;
            }
        }
        if (avoiding == 0) {
            if (wheelSegment.corner) {
                float segAngle = VectorMath.angleDiff(driftAngle, wheelSegment.steerHeading);
                if (drifting) {
                    float targetDiff = VectorMath.angleDiff(heading, targetSteer);
                    // A braking drift ends when the target is this segment's own steer heading and
                    // heading is within 5° of it. A plain drift ends within 5° of the target or
                    // past ±steerLimit.
                    if (braking ? wheelSegment.steerHeading == targetSteer && VectorMath.inRange(targetDiff, -5.0F, 5.0F) : VectorMath.inRange(targetDiff, -5.0F, 5.0F) || !VectorMath.inRange(targetDiff, -steerLimit, steerLimit))
                        brake(false);
                    if (targetDiff > 0.0F) {
                        steerLeft();
                    } else if (targetDiff < 0.0F) {
                        steerRight();
                    }
                } else if (!drifting) {
                    float diff = VectorMath.angleDiff(heading, targetSteer);
                    // A drift starts when heading is over 30° from the target, the kart is inside
                    // the track, speed is above 60 and travel is within 5° of the segment. A long
                    // corner gets an immediate braking drift; otherwise the window opened by
                    // requestDrift becomes a drift on the next steer call.
                    if (!VectorMath.inRange(diff, -30.0F, 30.0F)
                            && !outsideLeft
                            && !outsideRight
                            && speed > 60.0F && VectorMath.inRange(segAngle, -5.0F, 5.0F)) {
                        if (wheelSegment.longCorner) {
                            brake(true);
                        } else {
                            requestDrift();
                        }
                    }
                    alignToTrack();
                }
            } else {
                alignToTrack();
            }
        }
        float delta = level.player.raceDistance - raceDistance;
        // Charge above 1500 fires a power boost automatically once the kart is aligned and not
        // drifting.
        if (boostCharge > 1500 && !drifting && aligned) {
            activatePowerBoost();
        }
        if (delta > 25.0F) {
            // A kart 25 to 100 ahead of the player drops from grip 1 to 0.8. One behind gains up
            // to 1.5, reached at 50 behind; for example, 25 behind gives 1.25.
            gripFactor = VectorMath.mapLinearClamped(25.0F, 1.0F, 100.0F, 0.8F, delta);
        } else {
            gripFactor = VectorMath.mapLinearClamped(0.0F, 1.0F, -50.0F, 1.5F, delta);
        }
    }

    public boolean canUseItem() {
        // Called only with item set; tick checks item for null first.
        switch (item.kind) {
            default:
                break;
            case 0:
            {
                Kart[] karts = level.karts;
                Kart ahead = null;
                for (int k = 0; k < karts.length; k++)
                    if (karts[k].rank == VectorMath2.wrapIndex(rank + 1, karts.length, 1)) {
                        ahead = karts[k];
                        break;
                    }

                if (ahead == null)
                    return false;
                // Allowed when this kart's raceDistance is 0 to 100 below that kart's.
                if (VectorMath.inRange(raceDistance - ahead.raceDistance, -100F, 0.0F))
                    return true;
                break;
            }

            case 1:
            case 2:
            case 7:
            case 5:
                return true;

            case 3:
            {
                Kart[] karts = level.karts;
                Kart behind = null;
                for (int k = 0; k < karts.length; k++)
                    if (karts[k].rank == VectorMath2.wrapIndex(rank - 1, karts.length, 1)) {
                        behind = karts[k];
                        break;
                    }

                if (behind == null)
                    return true;
                int dist;
                // Allowed when that kart's segment index is 1 to 3 away, or when no kart holds
                // that rank.
                if ((dist = TrackSegment.indexDelta(wheelSegment, behind.wheelSegment)) <= 3 && dist > 0)
                    return true;
                break;
            }

            case 4:
                // Any kart not in first place may use this kind.
                if (rank != 1)
                    return true;
                break;

            case 6:
                return true;
        }
        return false;
    }

    /**
     * Consumes a scheduled start boost: speed 50 and a boost of boostDuration kept within 200..2000
     * ms.
     */
    protected void startDriving() {
        // Driving starts whether or not a start boost is pending.
        driveState = 1;
        if (startBoostPending) {
            setSpeed(50F);
            // For example, a pending duration of 5000 becomes a 2000 ms boost, and 100 becomes
            // 200.
            startFastBoost((int) VectorMath.clamp(boostDuration, 200F, 2000F));
        }
        startBoostPending = false;
        // Starts raceDistance from trackPos alone; collide adds the segment offset on its next
        // moving call.
        raceDistance = trackPos;
        frameCounter = 0;
        crossedFinish = false;
        resetAnimator();
    }

    private void updateSteerTarget() {
        TrackSegment segment;
        if (wheelSegment.corner) {
            // In corners the target may lie more than one segment ahead, as findSteerTarget picks
            // it; on straights it is always the next segment.
            segment = wheelSegment.findSteerTarget();
        } else {
            segment = wheelSegment.next;
        }
        targetSteer = segment.steerHeading;
        aligned = false;
    }

    /**
     * aligned latches once heading is within 5° of the next segment's steer and stays set
     * until updateSteerTarget clears it.
     */
    private void alignToTrack() {
        if (aligned)
            return;
        float diff;
        if (VectorMath.inRange(diff = VectorMath.angleDiff(heading, wheelSegment.next.steerHeading), -5.0F, 5.0F)) {
            aligned = true;
            return;
        }
        if (diff > 0.0F) {
            steerLeft();
        } else if (diff < 0.0F) {
            steerRight();
        }
    }

    public final void activatePowerBoost() {
        // The 500 threshold lets direct callers fire with less charge than the 1500 that drive
        // requires, and an active power boost is never restarted.
        if (boostCharge > 500 && !hasPowerBoost) {
            hasPowerBoost = true;
            if (drifting) endDrift();
            if (boostEffect != null) {
                boostEffect.play();
                boostEffect.rotate(-heading, 0.0F, 1.0F, 0.0F);
            }
            if (trailEffect != null) {
                trailEffect.play();
                trailEffect.rotate(-heading, 0.0F, 1.0F, 0.0F);
            }
            // Sets training flag 3 when the player fires a power boost.
            if (equals(level.player) && level.training != null)
                level.training.setFlag(3);
        }
    }

    /**
     * Finishing waits 31 ticks, then finishRound moves to state 4.
     */
    public void countDownFinish() {
        finishTimer++;
        if (finishTimer > 30) finishRound();
    }

    public void spinOut() {
        // The podium state spins the kart 10 degrees about Y on every tick.
        rotate(10F, 0.0F, 1.0F, 0.0F);
    }

    public void dispose() {
        if (trailPoints != null) {
            trailPoints.removeAllElements();
            trailPoints = null;
        }
        if (shadowModel != null) {
            shadowModel.dispose();
            shadowModel = null;
        }
        if (crashEffect != null) {
            crashEffect.dispose();
            crashEffect = null;
        }
        spawnPosition = null;
        crashOffset = null;
        if (bodyModel != null) {
            bodyModel.dispose();
            bodyModel = null;
        }
        if (boostEffect != null) {
            boostEffect.release();
            boostEffect = null;
        }
        if (trailEffect != null) {
            trailEffect.release();
            trailEffect = null;
        }
        wheelSegment = null;
        kartDef = null;
        item = null;
        boostTimer = null;
        itemTimer = null;
        stunTimer = null;
        sideBlocked = null;
        lightMatrix = null;
        if (wheelModel != null) {
            wheelModel.dispose();
            wheelModel = null;
        }
        if (lightModel != null) {
            lightModel.dispose();
            lightModel = null;
        }
        if (boostModel != null) {
            boostModel.dispose();
            boostModel = null;
        }
        heldItem = null;
        if (shadowModel != null) {
            shadowModel.dispose();
            shadowModel = null;
        }
        // level is static, so this clears it for every kart. The next Kart constructed fetches it
        // from the registry again.
        level = null;
        super.dispose();
    }

    public void completeRace() {
        // Finishing is handled by resetState: boosts cleared, drift ended, item released and state
        // 3 entered.
        resetState();
    }

    public final void setYaw(float yaw) {
        heading = yaw;
        // Keeps heading in step with the yaw and turns any active boost effects to match.
        super.setSpeed(yaw);
        if (boostActive | hasPowerBoost) {
            if (boostEffect != null) boostEffect.rotate(-yaw, 0.0F, 1.0F, 0.0F);
            if (trailEffect != null) trailEffect.rotate(-yaw, 0.0F, 1.0F, 0.0F);
        }
    }

    public final void setAngle(float angle) {
        this.driftAngle = angle;
        // The travel angle drives the animator's direction, which sets where frameStep points.
        VectorMath.directionFromAngle(angle, animator.direction);
    }

    /**
     * The animator's speed (rate, units per second, which AnimatedNode.updateStep moves by) is
     * speed × speedFactor: 175 gives 17.5 with the default 0.1.
     */
    public final void setSpeed(float newSpeed) {
        this.speed = newSpeed;
        // For example, speed 175 with the default factor gives 17.5.
        animator.rate = speed * speedFactor;
    }

    public final void updateRank() {
        // Ranks freeze once this kart or the player has crossed the finish.
        if (!crossedFinish && !level.player.crossedFinish) {
            int rankVal = 1;
            Kart[] karts = level.karts;
            for (int k = 0; k < karts.length; k++) {
                // Counts karts with more laps, or the same laps and a smaller raceDistance. For
                // example, one kart a lap up and one level but closer gives rank 3. The kart never
                // counts itself, since its own distance is never greater than itself.
                if (karts[k].lapCount > lapCount) {
                    rankVal++;
                    continue;
                }
                if (karts[k].lapCount == lapCount && raceDistance > karts[k].raceDistance)
                    rankVal++;
            }
            rank = rankVal;
        }
    }

    protected final void readData(DataInputStream stream)
            throws IOException {
        super.readData(stream);
        int kartId = stream.readInt();
        // The stored id selects this kart's definition from the level's save state.
        kartDef = ((RaceSaveState) level.view).findKart(kartId);
        // Two floats follow the id and are read without being kept, which moves the stream past
        // them.
        stream.readFloat();
        stream.readFloat();
    }

    public final void startFastBoost(int duration) {
        // Sets the duration and restarts boostTimer; tick clears the boost once the duration
        // passes.
        boostActive = true;
        boostDuration = duration;
        boostTimer.reset();
        if (drifting) endDrift();
        if (boostEffect != null) {
            boostEffect.play();
            boostEffect.rotate(-heading, 0.0F, 1.0F, 0.0F);
        }
        if (trailEffect != null) {
            trailEffect.play();
            trailEffect.rotate(-heading, 0.0F, 1.0F, 0.0F);
        }
    }

    private void clearBoost() {
        boostActive = false;
        // Effects stop only when the power boost is not running either.
        if (!boostActive && !hasPowerBoost) {
            if (boostEffect != null) boostEffect.stop();
            if (trailEffect != null) trailEffect.stop();
        }
    }

    private void resetBoost() {
        // Clears the power boost and all charge; effects stay on if a timed boost is still
        // running.
        hasPowerBoost = false;
        boostCharge = 0;
        boostLevel = 0;
        if (!boostActive && !hasPowerBoost) {
            if (boostEffect != null) boostEffect.stop();
            if (trailEffect != null) trailEffect.stop();
        }
    }

    /**
     * The previous item gets restart() before it is replaced; the 10 s item timer restarts.
     */
    public final void setHeldItem(CreatureAgent newItem) {
        // Replacing an item restarts the old one, and the 10 s expiry starts again.
        if (heldItem != null) heldItem.restart();
        heldItem = newItem;
        itemTimer.reset();
    }

    private void playClip(int clip) {
        // The kart, body and shadow switch clips together. The shadow maps clip 1 to 3, 5 to 1 and
        // 6 to 2, and every other clip to 0.
        activeChannel.play(clip);
        if (bodyModel != null) bodyModel.activeChannel.play(clip);
        switch (clip) {
            case 1:
                shadowModel.activeChannel.play(3);
                break;

            case 5:
                shadowModel.activeChannel.play(1);
                break;

            case 6:
                shadowModel.activeChannel.play(2);
                break;

            default:
                shadowModel.activeChannel.play(0);
                break;
        }
    }

    public final void enableCollision() {
        disabled = false;
    }

    public final void disableCollision() {
        // A disabled kart neither hits nor is hit in collideWithKarts.
        disabled = true;
    }

    public final void shrink() {
        showingEffect = true;
        // A boosting kart only shows the light effect and stays full size.
        if (boosting) {
            slowed = false;
        } else {
            if (drifting) endDrift();
            slowed = true;
            // The shrink clip 8 starts only from the normal clip 0, so it cannot cut into a bump
            // or spin clip.
            if (activeChannel.clipId == 0) {
                modelScale = 0.6F;
                setScale(modelScale, modelScale, modelScale);
                playClip(8);
            }
            stunTimer.reset();
        }
        lightModel.activeChannel.play(0);
    }

    /**
     * State 6 makes shouldDraw always draw the kart.
     */
    public void finishRace() {
        state = 6;
        farAhead = false;
        if (drifting) endDrift();
        clearBoost();
        resetBoost();
        setSpeed(0.0F);
        // For example, rank 1 reads entries 0..2, giving (0, 1, 0), and rank 2 gives (-1.4, 0.733,
        // 0).
        tempPosition[0] = offsetTable[rank * 3 - 3];
        tempPosition[1] = offsetTable[rank * 3 - 2];
        tempPosition[2] = offsetTable[rank * 3 - 1];
        trailPoints.removeAllElements();
        lastTrailTime = 0L;
        setTranslationArray(tempPosition);
    }

    public final void finishRound() {
        speed = 0.0F;
        clearBoost();
        resetBoost();
        animator.reset();
        boosting = false;
        slowed = false;
        // tick has no case for state 4, so the kart stays idle until another state is set.
        state = 4;
    }

    /**
     * driveState 3 makes tick return to normal driving once mode 9 finishes.
     */
    public final void showResultEffect() {
        // Clip 9 is played on the kart and body, and the shadow plays clip 0.
        playClip(9);
        driveState = 3;
    }

}
