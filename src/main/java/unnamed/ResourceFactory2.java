/*
 * Creates a MidiPlayer for the given name, always passing true.
 */
package unnamed;

public class ResourceFactory2 {
	public ObjectHandle create(final String name, final boolean loop) {
		return new MidiPlayer(name, true);
	}
}
