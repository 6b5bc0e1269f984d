/*
 * Stand-in for the phone's M3G (JSR-184) implementation: javax.microedition.m3g.AnimationController.
 * Maps world time to sequence time: refSequenceTime + speed * (worldTime - refWorldTime).
 * The game sets only the position, so speed and weight stay 1 and it is always active.
 */
package javax.microedition.m3g;

public class AnimationController extends Object3D {
	private float speed = 1.0f;
	private float weight = 1.0f;
	private float refSequenceTime;
	private int refWorldTime;

	public AnimationController() {
	}

	public void setPosition(float sequenceTime, int worldTime) {
		refSequenceTime = sequenceTime;
		refWorldTime = worldTime;
	}

	public float getPosition(int worldTime) {
		return refSequenceTime + speed * (worldTime - refWorldTime);
	}

	public float getWeight() {
		return weight;
	}

	/** The active interval is never set, so the controller is active at every world time. */
	boolean isActive(int worldTime) {
		return true;
	}
}
