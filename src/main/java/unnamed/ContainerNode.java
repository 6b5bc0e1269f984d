/*
 * Maintains a tree of scene nodes. Each container keeps an ordered children list and sets each
 * child's parent link as children move in or out. Loading reads the container's own fields, then a
 * count and that many nested nodes, and attaches each one that is not null. Painting, event ticks
 * and layout are passed to the children in list order: paint draws the container before its
 * children, while onEvent visits the children before the container's own handling. Entry lookups
 * climb the parent chain.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ContainerNode extends SceneNode {
    public ObjectList children = GameContext.platform.createObjectList();

    /**
     * Moves the child here from any former container. Returning early when this is already the
     * parent keeps the child from appearing twice in the list.
     */
    protected final void onAttached(SceneNode child) {
        ContainerNode oldParent;
        // The cast assumes any parent is a ContainerNode.
        if ((oldParent = (ContainerNode)child.parent) == this) {
            return;
        }

        if (oldParent != null) {
            oldParent.children.removeElement(child);
        }

        this.children.addElement(child);
        child.parent = this;
    }

    /**
     * Only detaches a child that this node owns, so a call made on the wrong container changes
     * nothing.
     */
    protected final void onDetached(SceneNode child) {
        if (child.parent != this) {
            return;
        }

        this.children.removeElement(child);
        child.parent = null;
    }

    /**
     * Linear scan in list order: if ids repeat, the first match wins, and no match gives null.
     */
    public final SceneNode findChildById(int id) {
        int count = this.children.size();

        for(int i = 0; i < count; ++i) {
            SceneNode node;
            if ((node = (SceneNode)this.children.elementAt(i)).nodeId == id) {
                return node;
            }
        }

        return null;
    }

    protected void readFields(DataInputStream stream) throws IOException {
        super.readFields(stream);

        // The field order matters because it must match the stream layout. A count of zero or less
        // reads no children.
        int count = stream.readInt();

        for(int i = 0; i < count; ++i) {
            SceneNode node;
            if ((node = SceneNode.readNode(stream)) != null) {
                node.attachTo(this);
            }
        }

    }

    public void renderChildren(GraphicsWrapper graphics) {
        int count = this.children.size();

        for(int i = 0; i < count; ++i) {
            ((SceneNode)this.children.elementAt(i)).render(graphics);
        }

    }

    protected void paintSelf(GraphicsWrapper graphics) {
        this.handlePaint(graphics);
        this.renderChildren(graphics);
    }

    public final void onEvent(int time) {
        int count = this.children.size();

        for(int i = 0; i < count; ++i) {
            ((SceneNode)this.children.elementAt(i)).onEvent(time);
        }

        super.onEvent(time);
    }

    /**
     * Only the root can answer, so a node without a parent gives null.
     */
    public HeaderBase getEntry(int id) {
        if (this.parent == null) {
            return null;
        } else {
            return ((ContainerNode)this.parent).getEntry(id);
        }
    }

    public void layout(Container root) {
        super.layout(root);
        int count = this.children.size();

        for(int i = 0; i < count; ++i) {
            ((SceneNode)this.children.elementAt(i)).layout(root);
        }

    }

    public void reset() {
        this.children = null;
        super.reset();
    }
}
