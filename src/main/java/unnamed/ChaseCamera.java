package unnamed;

/**
 * Camera controller that follows the player's kart.
 */
public final class ChaseCamera extends FrustumCuller implements Tickable {

    // ── Constants ──────────────────────────────────────────────────────────────

    /** Camera height above the track. */
    private static final float CAM_HEIGHT        = 1.5f;

    /** Default follow distance behind the kart. */
    private static final float CAM_FOLLOW_DIST   = -3f;

    /** Far clip plane distance. */
    private static final float FAR_CLIP          = 100f;

    /** Near clip plane distance. */
    private static final float NEAR_CLIP         = 0.1f;

    /** Largest yaw correction step. */
    private static final float YAW_TRACK_SPEED   = 60f;

    /** Yaw interpolation multiplier. */
    private static final float YAW_LERP_FACTOR   = 4f;

    // ── State constants ────────────────────────────────────────────────────────

    /** Initial state – camera starts from a 180° view. */
    public static final int STATE_SPAWN          = 0;

    /** Intro state – camera swings round behind the kart. */
    public static final int STATE_INTRO_ORBIT    = 1;

    /** Camera follows the player kart. */
    public static final int STATE_FOLLOW        = 2;

    /** Fixed pose set by reset() at the end of the race. */
    public static final int STATE_FIXED          = 4;

    // ── Fields ─────────────────────────────────────────────────────────────────

    public int state;

    /** Current camera yaw in degrees. */
    public float yaw;

    /** Scratch buffer for camera target position. */
    private float[] tempVec = new float[4];

    /** Current follow distance (lerped toward target zoom). */
    private float zoom = CAM_FOLLOW_DIST;

    /** The level whose player kart is followed. */
    private LevelState owner;

    /** The attached 3D camera node. */
    private AnimatedNode camera;

    /** Not used by this class. */
    private int phase = 0;

    /** Far plane distance used when building the projection matrix. */
    private float farClip = FAR_CLIP;

    /** Near plane distance used when building the projection matrix. */
    private float nearClip = NEAR_CLIP;

    // ── Constructor ────────────────────────────────────────────────────────────

    /**
     * Creates the chase camera, sets up the viewport and projection matrix,
     * creates the child camera node and registers this as the ticker.
     *
     * @param level the level state that owns this camera (provides access to the player)
     */
    public ChaseCamera(LevelState level) {
        // The owner is kept so tick() can reach owner.player on every frame.
        this.owner = level;
        this.ticker = this;

        // Set the viewport to fill the entire screen.
        int w = GameContext.screenWidth;
        int h = GameContext.screenHeight;
        int viewX = 0; // x offset
        int viewY = 0; // y offset
        this.cameraControl.setViewport(viewX, viewY, w, h);

        // Apply a perspective projection with a fixed 70° FOV and clip planes.
        float aspect = (float) GameContext.screenWidth / (float) GameContext.screenHeight;
        float near   = nearClip;
        float far    = farClip;
        float fov    = 70f;
        CameraControl projWidget = this.cameraControl;
        projWidget.setPerspective(fov, aspect, near, far);

        // Create the child camera node.
        camera = new AnimatedNode();
        float z = -CAM_FOLLOW_DIST; // +3.0
        float y = CAM_HEIGHT;
        float x = 0f;
        camera.resetPosition(x, y, z);
        // The mode value is passed as it stands; nothing in this class reads it back.
        camera.setFacing(4);

        // Apply a slight downward pitch (-12°) around the X axis.
        float angle = -12f;
        float axisX = 1f;
        float axisY = 0f;
        float axisZ = 0f;
        this.rotate(angle, axisX, axisY, axisZ);

        // Attaches to the camera node once, so the transform and position are valid before the
        // first tick.
        this.updateTransform();
    }

    // ── Private methods ────────────────────────────────────────────────────────

    /**
     * Smoothly rotates the camera yaw toward the kart's heading, taking the
     * wheel segment into account. Also lerps the zoom distance and
     * positions the camera node accordingly.
     *
     * @param kart       the kart to follow
     * @param followDist the base follow distance used for the target zoom
     */
    private void followTarget(Kart kart, float followDist) {
        // Determine the desired yaw, compensating for wheel angle if turning.
        float desiredYaw;

        // With no wheel segment the camera just follows the kart heading.
        if (kart.wheelSegment == null) {
            desiredYaw = kart.heading;
        } else {
            float diff = VectorMath.angleDiff(kart.heading, kart.wheelSegment.heading);

            // Within ±60° of the segment angle the kart heading is used directly.
            if (VectorMath.inRange(diff, -60f, 60f)) {
                desiredYaw = kart.heading;
            } else if (!VectorMath.inRange(diff, -120f, 120f)) {
                float rev    = VectorMath.angleDiff(180f, VectorMath.abs(diff));
                float target = diff > 0 ? rev : -rev;
                desiredYaw   = VectorMath.wrapAngle(kart.wheelSegment.heading, target);
            } else {
                // Between 60° and 120° the target is held 60° off the segment angle, on the side
                // of diff.
                desiredYaw = VectorMath.wrapAngle(kart.wheelSegment.heading, diff > 0 ? 60f : -60f);
            }
        }

        // Interpolate the camera yaw toward the desired yaw.
        float delta = VectorMath.angleDiff(yaw, desiredYaw);

        // The step is delta × 4, capped at 60: delta 5 gives 20, delta 20 gives 80, capped to 60.
        // Only one 360° wrap is applied, so the normalized step has to stay under 360.
        if (delta > 0f) {
            float step = delta * YAW_LERP_FACTOR;
            step = step < YAW_TRACK_SPEED ? step : YAW_TRACK_SPEED;
            float applied = RenderScreen.normalize(step);
            yaw -= applied;
            if (yaw < 0f) yaw += 360f;
        } else if (delta < 0f) {
            float step = delta * YAW_LERP_FACTOR;
            step = step > -YAW_TRACK_SPEED ? step : -YAW_TRACK_SPEED;
            float applied = RenderScreen.normalize(step);
            yaw -= applied;
            if (yaw > 360f) yaw -= 360f;
        }

        // In every path camera.direction is read after setSpeed(yaw).
        camera.setSpeed(yaw);

        // Smoothly adjust zoom distance based on kart speed.
        float targetZoom = VectorMath.mapLinearClamped(200f, followDist, 300f, followDist * 1.3f, kart.speed);

        // These steps need zoom to be negative. With zoom -3 and target -3.9 it grows by 2% to
        // -3.06; with zoom -3.9 and target -3 it shrinks to -3.822. A 2% dead band keeps it from
        // jittering.
        if (zoom * 1.02f > targetZoom) {
            zoom *= 1.02f;
        } else if (zoom * 0.98f < targetZoom) {
            zoom *= 0.98f;
        }

        // Place the camera at kart position + yaw direction * zoom, at fixed height.
        VectorMath.multiplyAdd(kart.position, camera.direction, zoom, tempVec);
        // The height is fixed and does not follow the kart's y.
        tempVec[1] = CAM_HEIGHT;

        // The distance only matters when state is non-zero.
        float dist = VectorMath2.maxAbsDiff(this.position, tempVec);

        if (kart.state == 0) {
            // Always move when state is 0, otherwise only on a noticeable change.
            camera.setTranslationArray(tempVec);
        } else if (dist > 0.001f) {
            camera.setTranslationArray(tempVec);
        }
    }

    /**
     * Places the camera directly behind the player at a fixed chase distance,
     * using the provided yaw value.
     *
     * @param player the player kart
     * @param yaw    the yaw to apply
     */
    private void applyCameraTarget(Kart player, float yaw) {
        camera.setSpeed(yaw);
        // This path uses the fixed follow distance and skips the zoom lerp.
        VectorMath.multiplyAdd(player.position, camera.direction, CAM_FOLLOW_DIST, tempVec);
        tempVec[1] = CAM_HEIGHT;
        camera.setTranslationArray(tempVec);
    }

    // ── AnimatedNode overrides ─────────────────────────────────────────────────

    public final void updateTransform() {
        // Recomposes this node's transform from the camera node, then refreshes position.
        this.attachTo(camera);
        this.onTransformed();
    }

    public final void updateTree(int localT) {
        // Order matters. tick() moves the camera node, the node updates, and then reattaching
        // makes this frame use the new pose.
        this.tick();
        camera.updateTree(localT);
        updateTransform();
    }

    public final void dispose() {
        // After dispose the fields are null, so this camera must not be ticked again.
        camera.dispose();
        this.camera  = null;
        this.tempVec = null;
        this.owner   = null;
        super.dispose();
    }

    // ── Tickable implementation ────────────────────────────────────────────────

    /**
     * Per-frame state machine tick.
     *
     * SPAWN:
     *   Sets the yaw to 180°, places the camera and moves on to INTRO_ORBIT.
     *
     * INTRO_ORBIT:
     *   Lowers the yaw by 3° per tick (or to 0° at once when the intro is
     *   skipped). Once the yaw reaches 0° the camera follows the kart, the
     *   race HUD is started and the state becomes FOLLOW.
     *
     * FOLLOW:
     *   While the player kart is finished, circles it; otherwise follows it.
     */
    public final void tick() {
        switch (state) {

            case STATE_SPAWN:
                yaw = 180f;
                applyCameraTarget(owner.player, yaw);
                state = STATE_INTRO_ORBIT;
                ((LevelState) ObjectRegistry.instance.graph).marquee.suspend();
                break;

            case STATE_INTRO_ORBIT:
                // Skipping sets yaw to 0 at once, so the HUD branch runs on this same tick.
                if (RaceSaveState.mx6Mode || RaceSaveState.n7370Mode) {
                    yaw = 0f;
                } else {
                    // From 180° in 3° steps the swing takes 60 ticks and lands exactly on 0.
                    yaw -= 3f;
                }
                boolean showHud = false;
                if (yaw <= 0f) {
                    showHud = true;
                    followTarget(owner.player, CAM_FOLLOW_DIST);
                } else {
                    applyCameraTarget(owner.player, yaw);
                }

                if (showHud) {
                    LevelState level = (LevelState) ObjectRegistry.instance.graph;
                    RaceHud hud = level.hud;
                    // The purchase screen may be absent.
                    if (hud.smsPurchaseScreen != null) {
                        hud.smsPurchaseScreen.canceled = true;
                    }
                    // Assigning STATE_FOLLOW (follow, then circle the finished player) through
                    // level.cam is the only way out of INTRO_ORBIT; STATE_FIXED has no case.
                    level.cam.state = STATE_FOLLOW;
                    if (level.isChampionMode()) {
                        hud.startStory();
                    } else {
                        hud.onShow();
                    }
                }
                break;

            case STATE_FOLLOW:
                if (owner.player.crossedFinish) {
                    WindLevel player = owner.player;
                    float dist = player.raceDistance;

                    if (!Kart.suspended) {
                        // Steps yaw by 1° per tick and holds it while karts are paused.
                        yaw = VectorMath.wrapAngle(yaw, 1f);
                    }
                    camera.setSpeed(yaw);

                    // The distance goes from 3 when raceDistance is 20 or more down to 2.3 at 0,
                    // and is negated to sit on the follow side.
                    float zoom = -VectorMath.mapLinearClamped(20f, 3f, 0f, 2.3f, dist);
                    VectorMath.multiplyAdd(player.position, camera.direction, zoom, tempVec);

                    // The height drops from 1.5 to 1.2 over the same range.
                    float height = VectorMath.mapLinearClamped(20f, CAM_HEIGHT, 0f, 1.2f, dist);
                    tempVec[1] = height;
                    camera.setTranslationArray(tempVec);
                } else {
                    followTarget(owner.player, CAM_FOLLOW_DIST);
                }
                break;
        }
    }

    /**
     * Puts the camera at a fixed position with zero yaw and sets the state
     * to STATE_FIXED.
     */
    public final void reset() {
        // Ends the intro with a fixed pose: yaw 0 on the node, position (0, 1.5, 6).
        this.state = STATE_FIXED;

        camera.setSpeed(0f);

        tempVec[0] = 0f;
        tempVec[1] = CAM_HEIGHT;
        tempVec[2] = 6f;
        camera.setTranslationArray(tempVec);
    }
}
