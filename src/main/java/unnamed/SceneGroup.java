package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Object3D;

// Scene model group: a model reference plus animation sets loaded from a resource
public final class SceneGroup extends Group implements Widget2 {
	/**
	 * Anim sets, named ones first then the ones read inline; apply() has been called on each.
	 */
	private Vector animationSets;
	private Vector listeners;
	private int endClip;
	public Vector appearances;
	private int startClip;

	public SceneGroup(String name) {
		this.animationSets = new Vector();
		// -1 in both clip fields means no start clip was read; it stays so when the resource is
		// missing or has no sets.
		this.endClip = -1;
		this.startClip = -1;
		this.appearances = new Vector();
		this.listeners = new Vector();
		this.loadFromResource(name);
	}

	public SceneGroup() {
		this.animationSets = new Vector();
		this.endClip = -1;
		this.startClip = -1;
		this.appearances = new Vector();
		// Only this constructor sets the user object to the group itself.
		this.setUserObject(this);
		this.listeners = new Vector();
	}

	/**
	 * Tears the group down; afterwards animationSets, listeners and appearances are null, so no other method of
	 * this instance may be called.
	 */
	public final void release() {
		if(this.animationSets != null) {
			// Walks backwards so removeElementAt(i) never shifts an entry not yet visited.
			for(int i = this.animationSets.size() - 1; i >= 0; --i) {
				final AnimationSet animSet = (AnimationSet)this.animationSets.elementAt(i);
				this.animationSets.removeElementAt(i);
				if(animSet.controller != null) {
					animSet.controller = null;
				}

				if(animSet.players != null) {
					for(int k = animSet.players.size() - 1; k >= 0; --k) {
						final AnimationPlayer player = (AnimationPlayer)animSet.players.elementAt(k);
						final int trackCount = player.tracks.size();

						// tracks holds (target, track) pairs
						for(int t = 0; t < trackCount; t += 2) {
							final Object3D target = (Object3D)player.tracks.elementAt(t);
							final AnimationTrack track = (AnimationTrack)player.tracks.elementAt(t + 1);
							if(target != null) {
								// A null target is skipped, but the pair is still cleared below.
								target.removeAnimationTrack(track);
							}
						}

						player.animationSet = null;
						if(player.tracks != null) {
							player.tracks.removeAllElements();
						}

						player.tracks = null;
						if(player.keyframes != null) {
							player.keyframes.removeAllElements();
						}

						player.keyframes = null;
					}

					animSet.players.removeAllElements();
					animSet.players = null;
				}

				if(animSet.sharedKeyframes != null) {
					animSet.sharedKeyframes.removeAllElements();
					animSet.sharedKeyframes = null;
				}

				if(animSet.sharedTracks != null) {
					animSet.sharedTracks.removeAllElements();
					animSet.sharedTracks = null;
				}
			}

			this.animationSets = null;
		}

		if(this.listeners != null) {
			// Each listener is removed before onReset runs, so it is not called twice.
			for(int j = this.listeners.size() - 1; j >= 0; --j) {
				final Listener l = (Listener)this.listeners.elementAt(j);
				this.listeners.removeElementAt(j);
				l.onReset();
			}

			this.listeners = null;
		}

		if(this.appearances != null) {
			this.appearances.removeAllElements();
			this.appearances = null;
		}

	}

	public final Resolver getItem(int index) {
		// Null only when there are no sets; otherwise index must be in range.
		return this.animationSets.size() <= 0 ? null : (AnimationSet)this.animationSets.elementAt(index);
	}

	public final Widget2 getParent() {
		return this;
	}

	public final int getCount() {
		return this.animationSets.size();
	}

	public final int getStartClip() {
		return this.startClip;
	}

	public final void setRenderFlags(int flags) {
		final int size = this.listeners.size();
		for(int i = 0; i < size; ++i) {
			((Listener)this.listeners.elementAt(i)).setRenderFlags(flags);
		}
	}

	public final void setBlendMode(int mode) {
		final int size = this.listeners.size();
		for(int i = 0; i < size; ++i) {
			((Listener)this.listeners.elementAt(i)).setBlendMode(mode);
		}
	}

	public final void setTextureBlendMode(int function) {
		final int size = this.listeners.size();
		for(int i = 0; i < size; ++i) {
			((Listener)this.listeners.elementAt(i)).setTextureBlendMode(function);
		}
	}

	public final String toString() {
		String s;
		return (s = super.toString()).substring(s.lastIndexOf('.') + 1, s.length());
	}

	/**
	 * Layout: five ints (the third is the inline set count), three UTF strings, a short count of
	 * named sets, their names, the inline sets, and then start and end clip, which are present
	 * only when there is at least one set.
	 */
	private void loadFromResource(String path) {
		final InputStream is;
		if((is = this.getClass().getResourceAsStream(path)) == null) {
			return;
		} else {
			final DataInputStream data = new DataInputStream(is);

			try {
				data.readInt();
				data.readInt();
				final int inlineCount = data.readInt();
				data.readInt();
				data.readInt();
				final String modelPath = data.readUTF();
				final String texturePath = data.readUTF();
				data.readUTF();

				// attach root model
				final ModelResource resource = new ModelResource(this, modelPath, texturePath);
				this.listeners.addElement(resource);
				resource.attachTo(this);

				// named anim sets (counted by short)
				final short namedCount;
				// The vector is presized so setElementAt can place sets by index: with 2 named and
				// 3 inline sets the size is 5 and the inline sets go to slots 2..4.
				if((namedCount = data.readShort()) + inlineCount > 0) {
					this.animationSets.setSize(namedCount + inlineCount);
				}

				int i;
				AnimationSet animSet;
				if(namedCount > 0) {
					for(i = 0; i < namedCount; ++i) {
						animSet = new AnimationSet(data.readUTF());
						this.animationSets.setElementAt(animSet, i);
						animSet.apply(this);
					}
				}

				// inline animation sets (from stream)
				if(inlineCount > 0) {
					for(i = 0; i < inlineCount; ++i) {
						animSet = new AnimationSet(data);
						this.animationSets.setElementAt(animSet, namedCount + i);
						animSet.apply(this);
					}
				}

				// start/end clip
				if(namedCount + inlineCount > 0) {
					this.startClip = data.readInt();
					this.endClip = data.readInt();
				}
			} catch (final IOException e) {
				e.printStackTrace();
			} finally {
				// Closing data closes is under it.
				try {
					data.close();
				} catch (final IOException e) {
				}
			}

		}
	}
}
