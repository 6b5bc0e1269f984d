/*
 * Stand-in for the phone's M3G (JSR-184) implementation: javax.microedition.m3g.AnimationTrack.
 * Binds a keyframe sequence to a property; Object3D.animate applies ORIENTATION, TRANSLATION
 * and SCALE and ignores the other properties.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class AnimationTrack extends Object3D {
	public static final int ALPHA = 256;
	public static final int AMBIENT_COLOR = 257;
	public static final int COLOR = 258;
	public static final int CROP = 259;
	public static final int DENSITY = 260;
	public static final int DIFFUSE_COLOR = 261;
	public static final int EMISSIVE_COLOR = 262;
	public static final int FAR_DISTANCE = 263;
	public static final int FIELD_OF_VIEW = 264;
	public static final int INTENSITY = 265;
	public static final int MORPH_WEIGHTS = 266;
	public static final int NEAR_DISTANCE = 267;
	public static final int ORIENTATION = 268;
	public static final int PICKABILITY = 269;
	public static final int SCALE = 270;
	public static final int SHININESS = 271;
	public static final int SPECULAR_COLOR = 272;
	public static final int SPOT_ANGLE = 273;
	public static final int SPOT_EXPONENT = 274;
	public static final int TRANSLATION = 275;
	public static final int VISIBILITY = 276;

	private final KeyframeSequence sequence;
	private final int property;
	private AnimationController controller;

	/** Throws IllegalArgumentException for an unknown property or, for the three properties the
	 * stand-in animates, a component count that does not fit. */
	public AnimationTrack(KeyframeSequence sequence, int property) {
		if (sequence == null) {
			throw new NullPointerException();
		}
		int n = sequence.getComponentCount();
		if (property < ALPHA || property > VISIBILITY
				|| (property == ORIENTATION && n != 4) || (property == TRANSLATION && n != 3)
				|| (property == SCALE && n != 1 && n != 3)) {
			throw new IllegalArgumentException("property " + property + " with " + n + " components");
		}
		this.sequence = sequence;
		this.property = property;
	}

	public KeyframeSequence getKeyframeSequence() {
		return sequence;
	}

	public int getTargetProperty() {
		return property;
	}

	public AnimationController getController() {
		return controller;
	}

	public void setController(AnimationController controller) {
		this.controller = controller;
	}

	void references(Vector out) {
		add(out, sequence);
		add(out, controller);
		super.references(out);
	}
}
