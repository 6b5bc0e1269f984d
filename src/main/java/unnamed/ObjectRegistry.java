package unnamed;

public class ObjectRegistry {
	public GameScreen2 graph;
	public ObjectList entries;
	public int levelHash;
	public int mapHash;
	public int modeHash;
	public static ObjectRegistry instance;

	public ObjectRegistry() {
		// The most recently constructed registry replaces the static instance.
		ObjectRegistry.instance = this;
		entries = GameContext.platform.createObjectList();
		// All three selection fields start at -1.
		levelHash = -1;
		mapHash = -1;
		modeHash = -1;
	}

	/**
	 * Linear scan comparing each entry's id with id; returns the first match, or null.
	 */
	public final RenderEntry findById(final int id) {
		final int size = entries.size();
		for (int i = 0; i < size; ++i) {
			RenderEntry renderEntry;
			if ((renderEntry = (RenderEntry) entries.elementAt(i)).id == id) {
				return renderEntry;
			}
		}
		return null;
	}
}
