/*
 * Scene node that moves through numbered states and drives an optional child widget. onEvent
 * advances the state while the node is visible, render paints and then applies any pending
 * nextState, and the hooks onOpen, onStart, onUpdate, onClose and onTick run at fixed points for
 * subclasses to override. A node is read from a stream as a class name followed by its fields,
 * created through GameContext.createInstance, so subclasses extend readFields. The child is placed
 * at this node's offset plus the parent's before it is updated or laid out.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Node with a small state machine. state is the current state; nextState holds a pending state, 0 for
 * none, applied at the end of the next visible render. States 1, 2, 3, 4, 5 and 6 are handled in
 * stepState; only 4 paints and updates the child.
 */
public class SceneNode extends OptionalDataRecord {
    public SceneNode parent;
    public int state = 1;
    public int nextState = 0;
    public boolean visible = true;
    public OffsetWidget child;

    /**
     * A non-null parent is only told through onAttached, and this method does not itself set
     * parent. Passing null detaches from the current parent, if any, and clears it.
     */
    public final void attachTo(SceneNode parentNode) {
        if (parentNode != null) {
            parentNode.onAttached(this);
        } else if (parent != null) {
            parent.onDetached(this);
            parent = null;
        }
    }

    protected void onAttached(SceneNode child) {
    }

    protected void onDetached(SceneNode child) {
    }

    /**
     * By default a node paints only its child, and subclasses override this to add their own
     * drawing.
     */
    protected void onPaintNode(GraphicsWrapper graphics) {
        paintChild(graphics);
    }

    public void paintChild(GraphicsWrapper graphics) {
        if (child != null) {
            child.render(graphics);
        }
    }

    protected void paintSelf(GraphicsWrapper graphics) {
        handlePaint(graphics);
    }

    public final void render(GraphicsWrapper graphics) {
        if (visible) {
            // enabled gates only painting. A pending transition still applies to a visible
            // disabled node, so onFinish's state 3 takes effect.
            if (enabled) {
                paintSelf(graphics);
            }
            // The transition is applied after painting, so one frame is drawn in the old state
            // first.
            if (nextState != 0) {
                setState(nextState);
            }
        }
    }

    public boolean onOpen() {
        return false;
    }

    public boolean onClose() {
        return false;
    }

    public boolean onTick() {
        return false;
    }

    public final boolean handlePaint(GraphicsWrapper graphics) {
        // Only state 4 draws anything, but the method returns true in every state.
        switch (state) {
            case 4:
                onPaintNode(graphics);
                break;
        }
        return true;
    }

    /**
     * Clearing nextState drops any pending transition when a state is set directly.
     */
    public final void setState(int newState) {
        nextState = 0;
        state = newState;
    }

    protected void readFields(DataInputStream stream) throws IOException {
        super.readFields(stream);
        // The child record is read after the inherited fields, so the layout is parent fields and
        // then the child.
        child = GameContext.readRecord(stream);
    }

    public void load(String resource) {
        DataInputStream stream = GameContext.platform.openStream(resource);
        if (stream == null) {
            return;
        }
        try {
            // The leading UTF string, which holds the class name in readNode's format, is skipped
            // because the type is already known.
            stream.readUTF();
            readFields(stream);
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    public static SceneNode readNode(DataInputStream stream) throws IOException {
        String className = stream.readUTF();
        // If createInstance returns null, no fields are read and the stream is left just after the
        // name.
        SceneNode node = (SceneNode) GameContext.createInstance(className);
        if (node != null) {
            node.readFields(stream);
        }
        return node;
    }

    /**
     * This returns null if the resource is missing or an IOException occurs. Other throwables pass
     * through after the stream is closed.
     */
    public static SceneNode readNodeFrom(String resource) {
        DataInputStream stream = GameContext.platform.openStream(resource);
        SceneNode node = null;
        if (stream == null) {
            return null;
        }
        try {
            node = readNode(stream);
        } catch (IOException exception) {
            exception.printStackTrace();
        } catch (Throwable throwable) {
            throw throwable;
        } finally {
            try {
                stream.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return node;
    }

    public void onStart() {
        nextState = 5;
    }

    public final void onFinish() {
        // The node is disabled at once, so painting stops before the closing state runs.
        nextState = 3;
        setEnabled(false);
    }

    public boolean onUpdate() {
        nextState = 4;
        return true;
    }

    public void onResume() {
        // The node is re-enabled first and then queued for state 5, which leads back to 4 through
        // onUpdate.
        setEnabled(true);
        nextState = 5;
    }

    public final void show() {
        visible = true;
    }

    public final void hide() {
        visible = false;
    }

    public void updateChildren(int time) {
        OffsetWidget activeChild;
        onTick();
        if (child != null) {
            activeChild = child;
            if (parent != null) {
                // Only one level of parent offset is added. A parent at (10,20) and a node at
                // (5,5) give a child base of (15,25).
                activeChild.baseX = parent.x + x;
                activeChild.baseY = parent.y + y;
            } else {
                activeChild.baseX = x;
                activeChild.baseY = y;
            }
            activeChild.onEvent(time);
        }
    }

    /**
     * Typical run: state 1 goes straight to 2 and onStart sets nextState to 5. The next visible render
     * moves to 5, where onUpdate sets nextState to 4, and the render after that moves to 4.
     */
    public void stepState(int time) {
        switch (state) {
            case 1:
                state = 2;
                onOpen();
                onStart();
                return;
            case 2:
                return;
            case 3:
                onClose();
                return;
            case 4:
                updateChildren(time);
                // Only state 4 leaves the switch by break, and it then does nothing more.
                break;
            case 5:
                onUpdate();
                return;
            case 6:
                // State 6 disables the node and stays in 6.
                setEnabled(false);
                return;
            default:
                return;
        }
    }

    public void onEvent(int time) {
        // Hidden nodes keep their state unchanged.
        if (visible) {
            stepState(time);
        }
    }

    /**
     * The child gets the same base position as in updateChildren before it lays itself out.
     */
    public void layout(Container container) {
        OffsetWidget activeChild;
        if (child != null) {
            activeChild = child;
            if (parent != null) {
                activeChild.baseX = parent.x + x;
                activeChild.baseY = parent.y + y;
            } else {
                activeChild.baseX = x;
                activeChild.baseY = y;
            }
            activeChild.layout(container);
        }
    }

    public void onPause() {
    }

    public void reset() {
        // Only the links are cleared, while state, nextState and visible keep their values.
        this.parent = null;
        this.child = null;
    }
}
