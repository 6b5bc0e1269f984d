/*
 * Container whose content can come from a separate script resource, named in its own data and
 * loaded into it at most once, as tracked by scriptLoaded. Loading skips the resource's leading
 * name and reads the container fields through the inherited readFields. It adds state 21, a
 * waiting state in which stepState does nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ScriptedNode extends Container {
    public String script;
    public boolean scriptLoaded;

    public final void load(String resource) {
        DataInputStream stream = GameContext.platform.openStream(resource);
        if (stream == null) {
            return;
        }
        try {
            stream.readUTF();
            // The inherited readFields is used, so the script's data is not read as another script
            // name and flag.
            super.readFields(stream);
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

    public final void runScript() {
        if (script != null && !scriptLoaded) {
            load(script);
            scriptLoaded = true;
        }
    }

    public final void readFields(DataInputStream stream) throws IOException {
        super.readFields(stream);
        script = stream.readUTF();
        scriptLoaded = stream.readBoolean();
        // A stored true flag reloads the script while this node is being read.
        if (script != null && scriptLoaded) {
            load(script);
        }
    }

    public final void onResume() {
        if (script != null && !scriptLoaded) {
            // State 2 is set before loading, and super.onResume then queues state 5.
            state = 2;
            load(script);
            scriptLoaded = true;
        }
        super.onResume();
    }

    public final void onStart() {
        // Rather than going to 5, the node waits in state 21 until something else sets its state.
        nextState = 21;
    }

    public final void stepState(int time) {
        switch (state) {
            case 21:
                return;
            default:
                super.stepState(time);
                return;
        }
    }

    public final void reset() {
        script = null;
        super.reset();
    }
}
