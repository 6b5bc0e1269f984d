/*
 * Stand-in for the phone's M3G (JSR-184) implementation: javax.microedition.m3g.Object3D.
 * Draws nothing; keeps user ID/object and animation tracks, and animate() really samples the
 * tracks (ORIENTATION, TRANSLATION and SCALE of Transformables; other properties are ignored).
 */
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D implements Cloneable {
	private int userID;
	private Object userObject;
	private Vector tracks = new Vector();

	Object3D() {
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public Object getUserObject() {
		return userObject;
	}

	public void setUserObject(Object userObject) {
		this.userObject = userObject;
	}

	public void addAnimationTrack(AnimationTrack animationTrack) {
		if (animationTrack == null) {
			throw new NullPointerException();
		}
		if (!tracks.contains(animationTrack)) {
			tracks.addElement(animationTrack);
		}
	}

	public void removeAnimationTrack(AnimationTrack animationTrack) {
		tracks.removeElement(animationTrack);
	}

	/**
	 * Animates this object and everything reachable from it at the given world time. Tracks whose
	 * controller is null or inactive are skipped; tracks of one property are blended by weight.
	 */
	public int animate(int worldTime) {
		animateSelf(worldTime);
		Vector refs = new Vector();
		references(refs);
		for (int i = 0; i < refs.size(); i++) {
			((Object3D) refs.elementAt(i)).animate(worldTime);
		}
		return 0;
	}

	private void animateSelf(int worldTime) {
		if (!(this instanceof Transformable) || tracks.isEmpty()) {
			return;
		}
		int[] properties = { AnimationTrack.ORIENTATION, AnimationTrack.TRANSLATION, AnimationTrack.SCALE };
		for (int p = 0; p < properties.length; p++) {
			float[] sum = null;
			float[] value = new float[4];
			for (int i = 0; i < tracks.size(); i++) {
				AnimationTrack track = (AnimationTrack) tracks.elementAt(i);
				AnimationController c = track.getController();
				if (track.getTargetProperty() != properties[p] || c == null || !c.isActive(worldTime)) {
					continue;
				}
				KeyframeSequence seq = track.getKeyframeSequence();
				int n = seq.sample(c.getPosition(worldTime), value);
				if (properties[p] == AnimationTrack.SCALE && n == 1) {
					value[1] = value[2] = value[0];
				}
				if (sum == null) {
					sum = new float[4];
				}
				for (int k = 0; k < 4; k++) {
					sum[k] += c.getWeight() * value[k];
				}
			}
			if (sum != null) {
				((Transformable) this).applyAnimated(properties[p], sum);
			}
		}
	}

	/** Searches this object, then everything reachable from it; null when nothing has the ID. */
	public Object3D find(int userID) {
		if (this.userID == userID) {
			return this;
		}
		Vector refs = new Vector();
		references(refs);
		for (int i = 0; i < refs.size(); i++) {
			Object3D found = ((Object3D) refs.elementAt(i)).find(userID);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * A new object of the same class with the same values. Components are shared; a Group's
	 * child nodes are duplicated; the copy has no parent.
	 */
	public Object3D duplicate() {
		try {
			Object3D copy = (Object3D) clone();
			copy.tracks = (Vector) tracks.clone();
			copy.duplicated();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new Error(e.toString());
		}
	}

	/** Called on a fresh copy to unshare the copy's own mutable state. */
	void duplicated() {
	}

	/** Adds the objects this one refers to: components first, animation tracks last. */
	void references(Vector out) {
		for (int i = 0; i < tracks.size(); i++) {
			out.addElement(tracks.elementAt(i));
		}
	}

	static void add(Vector out, Object3D o) {
		if (o != null) {
			out.addElement(o);
		}
	}
}
