package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Base scene graph node with animation channels, children and a load sequence:
 * loadInto → onBeforeLoad → load (readData, createChannels, onLoad, onEnter)
 */
public abstract class SceneObject {
	private boolean enabled;
	public boolean visible;
	public int id;
	public int flags;
	public int renderFlags;
	public Tickable ticker;
	public Widget2 animation;
	public SceneObject parent;
	private Vector channels;
	public Mover activeChannel;
	public Vector children = new Vector();
	public int frameEvents;
	
	/** Creates an enabled, visible node with no children */
	public SceneObject() {
		this.channels = new Vector();
		this.enabled = true;
		this.visible = true;
	}
	
	/**
	 * Advances all animation channels by delta time
	 *
	 * @param delta time tick delta
	 */
	public void advanceChannels(int delta) {
		for (int i = 0; i < this.channels.size(); i++) {
			((Mover) this.channels.elementAt(i)).advance(delta);
		}
	}
	
	/** Applies every channel's pose when any of the flag bits 0x38 is set */
	public void applyChannels() {
		if ((this.flags & 56) == 0) {
			return;
		}
		
		for (int i = 0; i < this.channels.size(); ++i) {
			((Mover) this.channels.elementAt(i)).apply();
		}
	}
	
	/**
	 * Prepare node for traversal -- ticks ticker and channels when flagged
	 * @param delta time tick delta
	 */
	public void prepare(int delta) {
		if(this.ticker != null) {
			this.ticker.tick();
		}
		
		// Cleared on every prepare, before any channel runs.
		this.frameEvents = 0;
		
		if ((this.flags & 56) != 0) {
			this.advanceChannels(delta);
		}
	}
	
	/**
	 * Recursive prepare traversal over children flagged with bits 0x30
	 * @param delta time tick delta
	 */
	public void updateTree(int delta) {
		// prepare runs before initOnce and before the children. A child is visited, last to first,
		// only when it has bit 0x10 or 0x20 and is enabled.
		this.prepare(delta);
		SceneObject obj;
		
		this.initOnce();
		
		Vector vec;
		for (int i = (vec = this.children).size() - 1; i >= 0; --i) {
			if(((obj = (SceneObject) vec.elementAt(i)).flags & 48) != 0 && obj.enabled) {
				obj.updateTree(delta);
			}
		}
	}
	
	/** Runs onInit unless flag bit 0x40 is set */
	public void initOnce() {
		if((this.flags & 64) == 0) {
			this.onInit();
		}
		
	}
	
	/** Called by initOnce() */
	public void onInit() {}
	/** Called by load() after channels are built */
	public void onLoad() {}

	/**
	 * Subclass hook for reading typed fields from DataInputStream
	 *
	 * @param stream pack file stream
	 * @throws IOException if read fails
	 */
	protected void readData(DataInputStream stream) throws IOException {}
	
	/**
	 * Full load sequence -- readData + createChannels + onLoad + onEnter
	 *
	 * @param stream pack file stream
	 * @throws IOException if read fails
	 */
	protected void load(DataInputStream stream) throws IOException {
		// readData comes first so a subclass can set animation from the stream before channels
		// are built, and onLoad then sees them.
		this.readData(stream);
		this.createChannels();
		this.onLoad();
		this.onEnter();
	}
	
	/** Called by loadInto before the stream is read */
	protected void onBeforeLoad() {}

	/** Called at the end of load() */
	public void onEnter() {}
	public void onTransformed() {}

	/** Builds one channel per animation set of the model */
	private void createChannels() {
		// Channels from an earlier animation are dropped first. activeChannel ends as the last item's
		// channel, or null when there are no items.
		this.channels.removeAllElements();
		this.activeChannel = null;

		if(this.animation != null) {
			final int startClip = this.animation.getStartClip();

			for(int i = 0; i < this.animation.getCount(); ++i) {
				final Resolver clips = this.animation.getItem(i);
				final Mover channel;
				(channel = new Mover()).bind(this.animation, clips);
				this.channels.addElement(channel);
				// Each channel starts at the animation's start clip; for SceneGroup that is its start
				// frame.
				channel.play(startClip);
				this.activeChannel = channel;
			}
		}

	}

	/**
	 * Loads node from stream, calling load() hooks
	 *
	 * @param stream pack file stream, nothing is done when null
	 * @param obj target object
	 */
	public static void loadInto(DataInputStream stream, SceneObject obj) {
		// A null stream skips onBeforeLoad as well.
		if (stream == null) {
			return;
		}

		obj.onBeforeLoad();

		try {
			obj.load(stream);
		} catch (final IOException ex) {
			// The exception is swallowed; the load steps after the failing read do not run.
			ex.printStackTrace();
		}
	}

	/**
	 * Event hook, empty by default
	 *
	 * @param route event to process
	 */
	public void onEvent(Route route) {}
	
	/**
	 * Attaches a full animation set by resource name
	 *
	 * @param obj owning scene object
	 * @param resourceName resource label
	 */
	public static void attachAnimation(SceneObject obj, String resourceName) {
		obj.animation = findAnimation(resourceName);
		obj.createChannels();
	}
	
	/**
	 * Resolves a Widget2 by resource name via resource cache or ObjectRegistry lookup
	 *
	 * @param name resource name
	 * @return resolved Widget2 or null
	 */
	public static Widget2 findAnimation(String name) {
		final Cache cache;
		final Widget2 cached;
		// A cache hit returns getParent() of the cached entry, while a miss stores the graph item
		// and returns it as is. ObjectRegistry.instance.graph must be set.
		if((cached = (Widget2)(cache = GameContext.cache).get(name)) != null) {
			return cached.getParent();
		} else {
			final Widget2 item;
			if((item = ObjectRegistry.instance.graph.loadModel(name)) != null) {
				cache.put(name, item);
				return item;
			} else {
				return null;
			}
		}
	}

	/** Releases node resources -- ticker, parent ref, channels, children */
	public void dispose() {
		this.ticker = null;
		this.parent = null;

		if(this.animation != null) {
			this.animation.release();
			this.animation = null;
		}

		this.activeChannel = null;

		if(this.channels != null) {
			for(int i = 0; i < this.channels.size(); ++i) {
				((Mover)this.channels.elementAt(i)).clear();
			}

			this.channels.removeAllElements();
			this.channels = null;
		}

		int j;
		// Children are disposed last to first, and the emptied vector is kept.
		for(j = this.children.size() - 1; j >= 0; --j) {
			((SceneObject)this.children.elementAt(j)).dispose();
		}

		this.children.removeAllElements();
	}

	/** Returns simple class name for debugging */
	public String toString() {
		final String name;
		final int index;
		return (index = (name = super.toString()).lastIndexOf('.')) >= 0 ? name.substring(index + 1, name.length()) : name;
	}
}
