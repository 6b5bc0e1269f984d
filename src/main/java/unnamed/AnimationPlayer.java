package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;

/**
 * Plays keyframe sequences. tracks holds pairs of target and track, as built by createTracks.
 */
public final class AnimationPlayer implements ActionSink {
	public Vector keyframes;
	public Vector tracks;
	public int frameCount;
	public AnimationSet data;
	public int currentTime;
	public int startTime;
	private boolean reversed;
	private boolean attached;
	public int totalFrames;
	private boolean looping;
	public int sourceId;
	private boolean tracksAdded = false;

	public AnimationPlayer() {
		this.keyframes = new Vector();
		this.tracks = new Vector();
		this.attached = false;
		this.totalFrames = -1;
		this.sourceId = -1;
	}

	/**
	 * Unlike the no-argument constructor, totalFrames and sourceId stay 0 here.
	 */
	public AnimationPlayer(final AnimationSet data) {
		this.data = data;
		this.keyframes = data.sequences;
		this.tracks = data.extraSequences;
	}

	private void addTracksToTargets() {
		if (this.tracksAdded) {
			return;
		}
		// Runs once per player; flush does not reset tracksAdded, and pairs with a null target are
		// skipped.
		for (int size = this.tracks.size(), i = 0; i < size; i += 2) {
			final Object3D target;
			if ((target = (Object3D) this.tracks.elementAt(i)) != null) {
				target.addAnimationTrack((AnimationTrack) this.tracks.elementAt(i + 1));
			}
		}
		this.tracksAdded = true;
	}

	@Override
	public final void attach(final ActionSink actionSink) {
		// Throws ClassCastException unless the sink is an AnimationPlayer or null.
		final AnimationPlayer a = (AnimationPlayer) actionSink;
		if (this.attached) {
			return;
		}
		if (a != null) {
			// A previous player with the same data keeps its tracks, so nothing is added.
			if (a.data == null || a.data != this.data) {
				a.flush();
				this.addTracksToTargets();
			}
		} else {
			this.addTracksToTargets();
		}
		this.attached = true;
	}

	@Override
	public final void flush() {
		if (!this.attached) {
			return;
		}
		this.attached = false;
	}

	public final void put(final Widget2 widget2, final int n) {
		final SceneGroup sceneGroup;
		final Object3D object3D = (Object3D) (sceneGroup = (SceneGroup) widget2);
		if (this.data != null) {
			this.data.controller.setPosition(this.currentTime, 0);
		}
		int animate;
		if (this.reversed) {
			// Example: totalFrames 100, n 30 gives 70.
			animate = this.totalFrames - n;
		} else {
			animate = n;
		}
		object3D.animate(animate);
	}

	// Packs the new time, the new state and the previous state into one int.
	public final int putRange(final Widget2 widget2, final int v, final int n, final int n2) {
		int n3 = n;
		final int n4 = v + n2;
		int n5;
		if (n4 >= this.totalFrames) {
			if (this.looping) {
				if (this.totalFrames > 0) {
					n5 = n4 % this.totalFrames;
					n3 = 0;
				} else {
					n5 = (n3 = 0);
				}
			} else {
				n3 = 2;
				n5 = this.totalFrames;
			}
		} else {
			n5 = n4;
		}
		// Looping, totalFrames 100, v 90, n2 20, n 1: time 10, so 160|0|1 = 161. Not looping: time
		// 100, state 2, so 1600|8|1 = 1609.
		return (n5 << 4 | n3 << 2) | n;
	}

	public static int loadKeyframes(final Vector vector, final String s) {
		Object3D[] array;
		int length;
		try {
			Object o;
			// Loaded arrays are cached by name; every element must be a KeyframeSequence.
			if ((o = GameContext.cache.get(s)) == null) {
				try {
					array = Loader.load(s);
				} catch (IOException ex) {
					System.out.println("failure load keyframes file " + s);
					throw ex;
				}
				GameContext.cache.put(s, array);
			} else {
				if (o instanceof ModelResource) {
					if ((array = ((ModelResource) o).sequences) == null) {
						return 0;
					}
				} else {
					array = (Object3D[]) o;
				}
			}
			if ((length = array.length) <= 0) {
				return 0;
			}
			vector.setSize(array.length);
			final int duration = ((KeyframeSequence) array[0]).getDuration();
			for (int i = 0; i < length; ++i) {
				vector.setElementAt((KeyframeSequence) array[i], i);
			}
			// Only the first sequence's duration is returned.
			return duration;
		} catch (Throwable thrown) {
			// Checked exceptions leave undeclared.
			throw rethrow(thrown);
		}
	}

	public final void load(final DataInputStream dataInputStream) throws IOException {
		// Layout: int skipped, frameCount, two skipped ints, looping and reversed bytes (only 1 is
		// true), then a source byte.
		dataInputStream.readInt();
		this.frameCount = dataInputStream.readInt();
		dataInputStream.readInt();
		dataInputStream.readInt();
		this.looping = (dataInputStream.readByte() == 1);
		this.reversed = (dataInputStream.readByte() == 1);
		final byte byte1;
		if ((byte1 = dataInputStream.readByte()) == 0) {
			final String utf = dataInputStream.readUTF();
			this.totalFrames = loadKeyframes(this.keyframes, utf);
			this.currentTime = 0;
			this.startTime = this.totalFrames;
			return;
		}
		this.sourceId = dataInputStream.readInt();
	}

	public static void createTracks(final Vector vector, final Vector vector2, final Object3D object3D, final AnimationController controller) {
		final int size = vector2.size();
		// Two slots per sequence: target, then track.
		vector.setSize(size << 1);
		int n = 0;
		for (int i = 0; i < size; i++) {
			final KeyframeSequence keyframeSequence = (KeyframeSequence) vector2.elementAt(i);
			// The low 9 bits of the user ID hold the animated property, the rest the target's user ID.
			final int userID = keyframeSequence.getUserID();
			// Example: user ID 0x1234 gives property 0x34 and target 0x1200. find may return null.
			final AnimationTrack animationTrack = new AnimationTrack(keyframeSequence, userID & 0x1FF);
			animationTrack.setUserID(userID & 0xFFFFFE00);
			animationTrack.setController(controller);
			vector.setElementAt(object3D.find(userID & 0xFFFFFE00), n++);
			vector.setElementAt(animationTrack, n++);
		}
	}

	public final String toString() {
		final String s;
		// "unnamed.AnimationPlayer@1f" becomes "AnimationPlayer@1f".
		return (s = super.toString()).substring(s.lastIndexOf('.') + 1, s.length());
	}

	/**
	 * The unchecked cast to T lets any Throwable be thrown without being declared; the return type
	 * lets callers write "throw rethrow(x)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
