/*
 * Plays an M3G keyframe animation on a scene object. load reads a record and fills keyframes from
 * a cached or newly loaded file, and createTracks pairs each sequence with its target node in
 * tracks. start attaches those tracks to their targets once; apply then positions the shared
 * controller and animates the object, optionally reversed. advance steps the time, looping or
 * clamping at duration. A player built from an AnimationSet shares that set's keyframes and tracks
 * vectors.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;

public final class AnimationPlayer implements ActionSink {
	public Vector keyframes;
	/**
	 * Alternating entries: the target Object3D at each even index and its AnimationTrack at the
	 * next odd index.
	 */
	public Vector tracks;
	public int id;
	public AnimationSet animationSet;
	public int startTime;
	public int endTime;
	private boolean reversed;
	private boolean attached;
	/**
	 * Stays -1 until load reads keyframes; loadKeyframes gives 0 when there are no sequences.
	 */
	public int duration;
	private boolean looping;
	public int sourceId;
	private boolean tracksAdded = false;

	public AnimationPlayer() {
		this.keyframes = new Vector();
		this.tracks = new Vector();
		this.attached = false;
		this.duration = -1;
		this.sourceId = -1;
	}

	/**
	 * Unlike the no-argument constructor, duration and sourceId stay 0 here.
	 */
	public AnimationPlayer(final AnimationSet animationSet) {
		this.animationSet = animationSet;
		this.keyframes = animationSet.sharedKeyframes;
		this.tracks = animationSet.sharedTracks;
	}

	private void addTracksToTargets() {
		if (this.tracksAdded) {
			return;
		}
		// Runs once per player; stop does not reset tracksAdded, and pairs with a null target are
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
	public final void start(final ActionSink previous) {
		final AnimationPlayer previousPlayer = (AnimationPlayer) previous;
		// A second start while attached does nothing.
		if (this.attached) {
			return;
		}
		if (previousPlayer != null) {
			// A previous player with the same animationSet keeps its tracks, so nothing is added.
			if (previousPlayer.animationSet == null || previousPlayer.animationSet != this.animationSet) {
				// stop only clears the previous player's attached flag, so its tracks stay on
				// their targets.
				previousPlayer.stop();
				this.addTracksToTargets();
			}
		} else {
			this.addTracksToTargets();
		}
		this.attached = true;
	}

	@Override
	public final void stop() {
		if (!this.attached) {
			return;
		}
		this.attached = false;
	}

	public final void apply(final Widget2 model, final int time) {
		// model must be a SceneGroup, or the cast throws ClassCastException.
		final Object3D object3D = (SceneGroup) model;
		if (this.animationSet != null) {
			// Maps world time 0 to sequence time startTime on the set's controller before
			// animating.
			this.animationSet.controller.setPosition(this.startTime, 0);
		}
		int frame;
		if (this.reversed) {
			// Example: duration 100, time 30 gives 70.
			frame = this.duration - time;
		} else {
			frame = time;
		}
		object3D.animate(frame);
	}

	// Packs the new time, the new state and the previous state into one int.
	public final int advance(final Widget2 model, final int time, final int state, final int delta) {
		int newState = state;
		final int reached = time + delta;
		int newTime;
		if (reached >= this.duration) {
			if (this.looping) {
				// Guards the modulo: with duration 0 or less, time and state both become 0.
				if (this.duration > 0) {
					newTime = reached % this.duration;
					newState = 0;
				} else {
					newTime = (newState = 0);
				}
			} else {
				newState = 2;
				newTime = this.duration;
			}
		} else {
			newTime = reached;
		}
		// Looping, duration 100, time 90, delta 20, state 1: time 10, so 160|0|1 = 161. Not looping: time
		// 100, state 2, so 1600|8|1 = 1609.
		return (newTime << 4 | newState << 2) | state;
	}

	public static int loadKeyframes(final Vector keyframes, final String path) {
		Object3D[] array;
		int length;
		try {
			Object cached;
			// A cache entry is either a ModelResource or the Object3D array from an earlier load.
			if ((cached = GameContext.cache.get(path)) == null) {
				try {
					array = Loader.load(path);
				} catch (IOException ex) {
					System.out.println("failure load keyframes file " + path);
					// The exception goes on to the outer catch, which throws it again unchanged.
					throw ex;
				}
				GameContext.cache.put(path, array);
			} else {
				if (cached instanceof ModelResource) {
					// A ModelResource without sequences gives 0 and leaves keyframes untouched.
					if ((array = ((ModelResource) cached).sequences) == null) {
						return 0;
					}
				} else {
					array = (Object3D[]) cached;
				}
			}
			if ((length = array.length) <= 0) {
				return 0;
			}
			// Grows or truncates the vector to exactly the sequence count.
			keyframes.setSize(array.length);
			// Duration comes from the first sequence only; any element that is not a
			// KeyframeSequence throws ClassCastException in the loop.
			final int duration = ((KeyframeSequence) array[0]).getDuration();
			for (int i = 0; i < length; ++i) {
				keyframes.setElementAt((KeyframeSequence) array[i], i);
			}
			return duration;
		} catch (Throwable thrown) {
			// rethrow throws the original checked exception without declaring it; the throw here
			// is never reached.
			throw rethrow(thrown);
		}
	}

	public final void load(final DataInputStream in) throws IOException {
		// Layout: int skipped, id, two skipped ints, looping and reversed bytes (only 1 is
		// true), then a source byte.
		in.readInt();
		this.id = in.readInt();
		in.readInt();
		in.readInt();
		this.looping = (in.readByte() == 1);
		this.reversed = (in.readByte() == 1);
		// Source byte 0 means an inline file path follows; otherwise only sourceId is read, and
		// keyframes and duration stay as they were.
		if (in.readByte() == 0) {
			final String path = in.readUTF();
			this.duration = loadKeyframes(this.keyframes, path);
			this.startTime = 0;
			this.endTime = this.duration;
			return;
		}
		this.sourceId = in.readInt();
	}

	public static void createTracks(final Vector tracks, final Vector keyframes, final Object3D root, final AnimationController controller) {
		final int size = keyframes.size();
		// Two slots per sequence, target then track.
		tracks.setSize(size << 1);
		int slot = 0;
		for (int i = 0; i < size; i++) {
			final KeyframeSequence keyframeSequence = (KeyframeSequence) keyframes.elementAt(i);
			// The low 9 bits of the user ID hold the animated property, the rest the target's user ID.
			final int userID = keyframeSequence.getUserID();
			// Example: user ID 0x603 gives property 0x3 and target ID 0x600.
			final AnimationTrack animationTrack = new AnimationTrack(keyframeSequence, userID & 0x1FF);
			animationTrack.setUserID(userID & 0xFFFFFE00);
			animationTrack.setController(controller);
			// find can return null when no node has that ID; addTracksToTargets skips such pairs.
			tracks.setElementAt(root.find(userID & 0xFFFFFE00), slot++);
			tracks.setElementAt(animationTrack, slot++);
		}
	}

	public final String toString() {
		final String s;
		// Drops the package prefix, so "unnamed.AnimationPlayer@1a2b" becomes
		// "AnimationPlayer@1a2b".
		return (s = super.toString()).substring(s.lastIndexOf('.') + 1, s.length());
	}

	/**
	 * Generic erasure turns the cast into a no-op, so any Throwable escapes unchecked.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
