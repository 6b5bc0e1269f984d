/*
 * Runs a timed training check for its RaceHud owner, acting only while the owner's progress screen
 * reports done. The first update in state 1 creates the timer and moves to 8; start, which needs
 * that timer, then enters state 2 with a mode and clears the three flags. In state 2 update
 * reports 15 once the timeout passes, or 16 or 17 once setFlag has recorded the mode's flags and a
 * hold time has run, each through openTraining. reset, markWaiting and markDone set states 1, 7
 * and 11 directly; update changes nothing in 7, 8 or 11.
 */
package unnamed;

/**
 * Byte-coded states for the owning RaceHud; update acts only once the owner's loading screen is
 * done.
 */
public final class StateMachine {
   private byte state;
   private byte mode;
   /**
    * Milliseconds measured from the timer's last reset.
    */
   private int timeout;
   private Stopwatch timer;
   private boolean brakeDrifted;
   private boolean driftSteered;
   private boolean boostUsed;
   /**
    * Set when the hold starts and cleared only when a hold ends in state 16 or 17.
    */
   private boolean timerArmed;
   private RaceHud owner;

   public StateMachine(RaceHud owner) {
      this.timeout = 15000;
      this.brakeDrifted = false;
      this.driftSteered = false;
      this.boostUsed = false;
      this.timerArmed = false;
      this.owner = owner;
      this.state = 1;
   }

   public final void reset() {
      this.state = 1;
   }

   public final void markWaiting() {
      this.state = 7;
   }

   public final void markDone() {
      this.state = 11;
   }

   public final void start(byte mode) {
      // Before the first state-1 update the timer is still null, so there is nothing to reset.
      if (this.timer != null) {
         this.timer.reset();
      }

      this.state = 2;
      this.mode = mode;
      this.brakeDrifted = false;
      this.driftSteered = false;
      this.boostUsed = false;
   }

   public final void update() {
      // While loading, no state moves and the timer is not ticked.
      if (this.owner.progressScreen.isDone()) {
         switch(this.state) {
         case 1:
            // The timer is created once and reused by later starts.
            this.state = 8;
            if (this.timer == null) {
               this.timer = this.owner.game.createTimer();
            }

            this.owner.openTraining(this.state);
            return;
         case 2:
            this.timer.tick();
            // Arming the hold resets this same timer, so after that the timeout counts from the
            // arming: flags met at 4000 ms lead to 16 about 1500 ms after the next update.
            if (this.timer.elapsed >= (long)this.timeout) {
               this.state = 15;
               this.owner.openTraining(this.state);
               return;
            }

            // Mode 0 needs brakeDrifted, mode 1 needs that and driftSteered, and mode 2 needs all three. The first
            // update after that only arms the timer. The state changes once 1500, 1800 or 2000 ms
            // pass; mode 2 ends in 17, the others in 16.
            if (this.mode == 0) {
               if (this.brakeDrifted) {
                  if (!this.timerArmed) {
                     this.timer.reset();
                     this.timerArmed = true;
                     return;
                  }

                  if (this.timer.elapsed >= 1500L) {
                     this.state = 16;
                     this.owner.openTraining(this.state);
                     this.timerArmed = false;
                     return;
                  }
               }
            } else if (this.mode == 1) {
               if (this.brakeDrifted && this.driftSteered) {
                  if (!this.timerArmed) {
                     this.timer.reset();
                     this.timerArmed = true;
                     return;
                  }

                  if (this.timer.elapsed >= 1800L) {
                     this.state = 16;
                     this.owner.openTraining(this.state);
                     this.timerArmed = false;
                     return;
                  }
               }
            } else if (this.mode == 2 && this.brakeDrifted && this.driftSteered && this.boostUsed) {
               if (!this.timerArmed) {
                  this.timer.reset();
                  this.timerArmed = true;
                  return;
               }

               if (this.timer.elapsed >= 2000L) {
                  this.state = 17;
                  this.owner.openTraining(this.state);
                  this.timerArmed = false;
                  return;
               }
            }
            return;
         case 8:
         default:
            return;
         }
      }
   }

   /**
    * Other values are ignored, and set flags stay set until the next start.
    */
   public final void setFlag(int flag) {
      if (flag == 1) {
         this.brakeDrifted = true;
      } else if (flag == 2) {
         this.driftSteered = true;
      } else if (flag == 3) {
         this.boostUsed = true;
      }

   }

   public final void release() {
      this.timer = null;
      this.owner = null;
   }
}
