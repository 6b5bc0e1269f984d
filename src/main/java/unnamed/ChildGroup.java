/*
 * Composite widget that reads a child count, then that many records, and passes render, layout and
 * onEvent to each non-null child. Before a child lays out or handles an event, its base is set to
 * this group's base plus offset.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ChildGroup extends OffsetWidget {
	public OffsetWidget[] children;
	private int childCount;

	public final void load(final DataInputStream dataInputStream) throws IOException {
		super.load(dataInputStream);
		childCount = dataInputStream.readInt();
		// With a count of 0 or less, children stays null and the loops below never run.
		if (0 < childCount) {
			children = new OffsetWidget[childCount];
			for (int i = 0; i < childCount; i++) {
				children[i] = GameContext.readRecord(dataInputStream);
			}
		}
	}

	public final void render(final GraphicsWrapper graphics) {
		for (int i = 0; i < childCount; i++) {
			if (children[i] != null) {
				children[i].render(graphics);
			}
		}
	}

	public final void layout(final ItemSource source) {
		super.layout(source);
		for (int i = 0; i < childCount; i++) {
			if (children[i] != null) {
				// Example: baseX 10 and offsetX 5 place the child at baseX 15.
				children[i].baseX = baseX + offsetX;
				children[i].baseY = baseY + offsetY;
				children[i].layout(source);
			}
		}
	}

	public final void onEvent(final int time) {
		super.onEvent(time);
		for (int i = 0; i < childCount; i++) {
			if (children[i] != null) {
				children[i].baseX = baseX + offsetX;
				children[i].baseY = baseY + offsetY;
				children[i].onEvent(time);
			}
		}
	}
}
