/*
 * Container node that reads a spacing value after the superclass fields and returns its children
 * by position.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Container node that reads a count and gives indexed access to its children.
 */
public class ItemList extends ContainerNode
{
    public int spacing;
    public int laidOutCount;

    @Override
    protected final void readFields(final DataInputStream dataInputStream) throws IOException
    {
        super.readFields(dataInputStream);
        this.spacing = dataInputStream.readInt();
        // This int is read and dropped, which keeps the stream positioned after this node's
        // fields.
        dataInputStream.readInt();
    }

    public final SceneNode getItem(final int index)
    {
        // Returns null for negative or too-large indices instead of throwing.
        if (index >= 0 && index < this.children.size())
        {
            return (SceneNode)this.children.elementAt(index);
        }
        return null;
    }
}
