package unnamed;

public final class WindLevel extends Kart {
    public final boolean shouldDraw() {
        return true;
    }

    public final void loadBoostEffect() {
        super.loadBoostEffect();
        this.trailEffect = Kart.level.effectCache.findResource("/particle/wind.xma");
    }

    public final boolean canUseItem() {
        // Each allowed use adds an item, and resetState adds 3 to expGained per item.
        if ((GameApp.keysPressed & 0x1080) != 0) {
            ++this.itemCount;
            return true;
        } else {
            return false;
        }
    }

    public final void checkStartBoost() {
        if ((ScreenManager.keysPressed & 0x8208) != 0) {
            RaceHud hud;
            if ((hud = Kart.level.hud).countdownStarted) {
                long excess;
                // Only time beyond 150 counts, e.g. time 2000 gives 200 - 150 = 50 and a boost of
                // 2000; a queued start boost instead loses a fifth of its power, 1000 to 800.
                if ((excess = hud.timer.elapsed / 10L - 150L) > 0L) {
                    if (!this.startBoostPending) {
                        this.scheduleStartBoost((int)excess * 40);
                    } else {
                        this.boostDuration = (int)(this.boostDuration * 0.8F);
                    }

                }
            }
        }
    }

    public final void applyStats() {
        ObjectDef def;
        // statScale is 1.0, so bounds are copied unchanged.
        this.setParams((def = this.kartDef).curLeft * statScale, def.curTop * statScale, def.curRight * statScale, def.curBottom * statScale, def.curOrigin * statScale);
    }

    public final void updateCountdown() {
        super.updateCountdown();
        // The player's start boost: boost pressed late in the countdown.
        this.checkStartBoost();
    }

    public final void completeRace() {
        Kart.level.endRace();
    }

    public final void resetState() {
        super.resetState();
        // Example: distance 1000, rank 2, five karts, driftTotal 100, two items and multiplier 1
        // give 1000/500/2*4 + 2 + 6 = 12. A rank of 0 makes the float division infinite.
        float distance = Kart.level.curve.length * this.lapCount / Kart.distanceUnit;
        this.expGained = (distance / 500.0F
        / this.rank
        * (float)(Kart.level.karts.length - 1)
        + this.driftTotal / 50.0F
        + (float)(this.itemCount * 3))
        * Kart.speedMultiplier;
        ObjectDef def;
        def = this.kartDef;
        // The sum is truncated to int.
        def.elapsed = (int)((float)def.elapsed + expGained);
        Kart.level.marquee.halt();
        Kart.level.cam.state = 3;
        EffectManager.setEnabled(false);
    }

    public final void countDownFinish() {
        ++this.finishTimer;
        // The round finishes on the 61st call.
        if (this.finishTimer > 60) {
            this.finishRound();
        }

    }

    public final void updateTree(int delta) {
        if (this.autoPilot && !Kart.level.raceOver) {
            // An autopiloted kart starts the game on odd frames, or once more than 5000 has been
            // waited.
            if ((GameApp.keysPressed & 1) != 0 || Kart.waitTime > 5000) {
                Kart.level.endRace();
                Kart.waiting = false;
            }

            Kart.waitTime += delta;
        }

        // While waiting, the frame does nothing else; the wait ends once waitTime passes 1000, and
        // this counter is shared with the autopilot wait.
        if (Kart.waiting) {
            if ((Kart.waitTime += delta) > 1000) {
                Kart.waiting = false;
            }
            return;
        }

        super.updateTree(delta);
        this.raceTimer.tick();
        if (!Kart.finalLap && !this.autoPilot && !Kart.level.isTrainingMode()) {
            // The final lap is flagged when the lap total is one past lapCount and under 20
            // distance remains.
            if (Kart.level.marquee.laps - 1 == this.lapCount && this.raceDistance < 20.0F) {
                Kart.finalLap = true;
            }

        }
    }

    public final void spinOut() {
        super.spinOut();
    }

    public final void reset() {
        super.reset();
        this.itemCount = 0;
        this.driftTotal = 0.0F;
        this.expGained = 0.0F;
    }

    public final void enterCountdown() {
        this.effectsA.removeAllElements();
        this.lastTick = 0L;
        this.effectsB.removeAllElements();
        super.enterCountdown();
        this.raceTimer.reset();
        this.lastFrameTime = 0L;
        // These statics are shared by all karts, so starting any kart resets race-wide state.
        Kart.leaderIndex = -1;
        Kart.finalLap = false;
        Kart.raceEnded = false;
        Kart.waitTime = 0;
        this.boostDuration = this.defaultBoostDuration;
        EffectManager.setEnabled(true);
    }

    public final void drive() {
        if (this.autoPilot) {
            super.drive();
            return;
        }

        // Key bits are tested in a fixed order: brake wins over requestDrift, and steerRight wins
        // over steerLeft. clearSteer runs only when neither right-side bit is set.
        if ((ScreenManager.keysPressed & 0x8208) != 0) {
            this.activatePowerBoost();
        }

        if ((ScreenManager.keysPressed & 0x500) != 0) {
            this.brake(true);
        } else if ((ScreenManager.keysPressed & 0x14000) != 0) {
            this.requestDrift();
        }

        // Headings are compass angles (90 = +X), so steerRight (heading up) turns right on screen
        // and on the minimap: RIGHT/'6' (0x2040) steers right, LEFT/'4' (0x820) left.
        if ((ScreenManager.keysHeld & 0x2040) != 0) {
            this.steerRight();
            return;
        }

        if ((ScreenManager.keysHeld & 0x820) != 0) {
            this.steerLeft();
            return;
        }

        this.clearSteer();
    }

    protected final void accelerate() {
        if (this.activeChannel.isFinished()) {
            this.enterNormal();
        }

    }

    public final void endDrift() {
        // A stunned kart skips the whole drift end, including the base handling.
        if (!this.locked) {
            if (!this.autoPilot) {
                this.driftTotal += this.driftTimer;
            }

            super.endDrift();
        }
    }

    /**
     * The lists are nulled, so onStart after dispose throws.
     */
    public final void dispose() {
        if (this.effectsA != null) {
            this.effectsA.removeAllElements();
            this.effectsA = null;
        }

        if (this.effectsB != null) {
            this.effectsB.removeAllElements();
            this.effectsB = null;
        }

        this.raceTimer = null;
        super.dispose();
    }

    public final void requestDrift() {
        super.requestDrift();
    }

    public final void brake(boolean held) {
        super.brake(held);
    }

    public final void steerLeft() {
        super.steerLeft();
    }

    public final void steerRight() {
        super.steerRight();
    }

    public final void finishRace() {
        super.finishRace();
        Kart.finalLap = false;
        Kart.raceEnded = false;
        // Flags are cleared before resetState, which then recomputes expGained and turns effects
        // off.
        resetState();
        Kart.level.hud.finishRace();
    }

    public static void setWindLevel(int level) {
        // Both multipliers share one factor, e.g. level 2 gives 1.5.
        float factor = 1.0F + level * 0.25F;
        Kart.speedMultiplier = factor;
        Kart.rewardMultiplier = factor;
    }

    public WindLevel() {
        this.driftTotal = 0.0F;
        this.itemCount = 0;
        this.lastGust = 0;
        this.effectsA = GameContext.platform.createObjectList();
        this.effectsB = GameContext.platform.createObjectList();
        // Kart.level must exist before construction.
        this.raceTimer = Kart.level.createTimer();
        this.lastWind = 0.0F;
        this.autoPilot = false;
        this.lastTick = 0L;
        this.defaultBoostDuration = 2000;
        this.gusting = false;
        this.paused = false;
        this.finished = false;
        this.raceTimer.reset();
    }

    public float driftTotal;
    public float expGained;
    public int itemCount;
    private int lastGust;
    private ObjectList effectsA;
    private ObjectList effectsB;
    public SystemTimer raceTimer;
    private float lastWind;
    private boolean autoPilot;
    private long lastTick;
    private int defaultBoostDuration;
    private boolean gusting;
    private boolean paused;
    private boolean finished;
    private static float statScale = 1.0F;
    public int maxPower = 100;
}
