package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Scene node that owns an ordered child list. A node sits in at most one container's list, and its
 * parent field points back at that container.
 */
public class ContainerNode extends SceneNode {
    public ObjectList children = GameContext.platform.createObjectList();

    /**
     * Re-attaching to the current parent returns early, so a child is never listed twice.
     * Otherwise the node leaves its old parent's list before joining this one. Any non-null parent
     * must be a ContainerNode, or the cast fails.
     */
    protected final void onAttached(SceneNode var1) {
        ContainerNode var2;
        if ((var2 = (ContainerNode)var1.parent) == this) {
            return;
        }

        if (var2 != null) {
            var2.children.removeElement(var1);
        }

        this.children.addElement(var1);
        var1.parent = this;
    }

    /**
     * Ignores nodes that belong to another container.
     */
    protected final void onDetached(SceneNode var1) {
        if (var1.parent != this) {
            return;
        }

        this.children.removeElement(var1);
        var1.parent = null;
    }

    /**
     * Linear scan that returns the first child with a matching id, or null if there is none.
     */
    public final SceneNode findChildById(int var1) {
        int var2 = this.children.size();

        for(int var5 = 0; var5 < var2; ++var5) {
            SceneNode var3;
            if ((var3 = (SceneNode)this.children.elementAt(var5)).value == var1) {
                return var3;
            }
        }

        return null;
    }

    /**
     * After the base fields come an int count and then that many nodes. Entries where readNode
     * returns null are skipped, so a container can end up with fewer children than the stored
     * count.
     */
    protected void readFields(DataInputStream var1) throws IOException {
        super.readFields(var1);

        int var2 = var1.readInt();

        for(int var3 = 0; var3 < var2; ++var3) {
            SceneNode var4;
            if ((var4 = SceneNode.readNode(var1)) != null) {
                var4.attachTo(this);
            }
        }

    }

    public void renderChildren(GraphicsWrapper var1) {
        int var2 = this.children.size();

        for(int var4 = 0; var4 < var2; ++var4) {
            SceneNode var3;
            (var3 = (SceneNode)this.children.elementAt(var4)).render(var1);
        }

    }

    protected void paintSelf(GraphicsWrapper var1) {
        this.handlePaint(var1);
        this.renderChildren(var1);
    }

    /**
     * Children receive the event before this node's own handling runs.
     */
    public final void onEvent(int var1) {
        int var2 = var1;
        ContainerNode var3 = this;
        int var4 = this.children.size();

        for(int var5 = 0; var5 < var4; ++var5) {
            SceneNode var6;
            (var6 = (SceneNode)var3.children.elementAt(var5)).onEvent(var2);
        }

        super.onEvent(var1);
    }

    /**
     * Lookups climb the parent chain, and the root answers null.
     */
    public HeaderBase getEntry(int var1) {
        if (this.parent == null) {
            return null;
        } else {
            ContainerNode var2;
            return (var2 = (ContainerNode)this.parent).getEntry(var1);
        }
    }

    public void paintTo(Container var1) {
        super.paintTo(var1);
        int var2 = this.children.size();

        for(int var4 = 0; var4 < var2; ++var4) {
            SceneNode var3;
            (var3 = (SceneNode)this.children.elementAt(var4)).paintTo(var1);
        }

    }

    /**
     * The child list is dropped before the base reset, so the node must not be used as a container
     * afterwards.
     */
    public void reset() {
        this.children = null;
        super.reset();
    }
}
