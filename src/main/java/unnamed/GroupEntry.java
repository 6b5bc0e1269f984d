package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Map record (id + file path) holding its partitions in an
 * {@link ObjectList}.
 */
public final class GroupEntry {

    /** Partitions of this map. */
    public ObjectList partitions = GameContext.platform.createObjectList();

    /** Id of this map, read from the stream. */
    public int id;

    /** Path read from the stream. */
    public String path;

    /**
     * Constructs a map by reading its id and path from the stream.
     * The {@code level} parameter is not used.
     *
     * @param level the owning level
     * @param dis     the input stream positioned at the start of the group's entry
     */
    public GroupEntry(Record level, DataInputStream dis) throws IOException {
        // The partitions list is built by the field initializer through GameContext.platform, so platform
        // must be set first.
        this.id = dis.readInt();
        this.path = dis.readUTF();
    }

    // ── Method ─────────────────────────────────────────────────────────────────

    /**
     * Removes every entry from the partitions list, clearing its file name and
     * disposing and removing all of its items.
     */
    public final void clearAll() {
        // Walking backwards means removeElementAt(i) never shifts an entry that has not been
        // visited yet.
        for (int i = this.partitions.size() - 1; i >= 0; i--) {
            // Retrieve and remove each entry
            Partition partition =
                (Partition) this.partitions.elementAt(i);
            this.partitions.removeElementAt(i);

            // Every element must be a Partition.
            partition.fileName = null;

            // Dispose each SceneObject in the definition's item list
            int itemCount = partition.items.size();
            for (int j = 0; j < itemCount; j++) {
                SceneObject item =
                    (SceneObject) partition.items.elementAt(j);
                // Items are disposed before the list drops them.
                item.dispose();
            }

            // Remove all item references
            partition.items.removeAllElements();
        }
    }
}
