package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A group that loads child widgets and passes render, layout and events on to each of them in
 * index order.
 */
public final class ChildGroup extends OffsetWidget {
	public OffsetWidget[] children;
	private int childCount;

	public final void load(final DataInputStream dataInputStream) throws IOException {
		super.load(dataInputStream);
		childCount = dataInputStream.readInt();
		// When the count is zero or negative, the array is not created or cleared, and every loop
		// below runs zero times.
		if (0 < childCount) {
			children = new OffsetWidget[childCount];
			for (int i = 0; i < childCount; i++) {
				children[i] = GameContext.readRecord(dataInputStream);
			}
		}
	}

	public final void render(final GraphicsWrapper graphics) {
		for (int n = 0; n < childCount; n++) {
			if (children[n] != null) {
				children[n].render(graphics);
			}
		}
	}

	public final void layout(final ItemSource boxWindow) {
		super.layout(boxWindow);
		for (int i = 0; i < childCount; i++) {
			if (children[i] != null) {
				// Each child's base is this group's base plus its offset, so offsets add up
				// through nested groups.
				children[i].baseX = baseX + offsetX;
				children[i].baseY = baseY + offsetY;
				children[i].layout(boxWindow);
			}
		}
	}

	public final void onEvent(final int v) {
		super.onEvent(v);
		for (int i = 0; i < childCount; i++) {
			if (children[i] != null) {
				children[i].baseX = baseX + offsetX;
				children[i].baseY = baseY + offsetY;
				children[i].onEvent(v);
			}
		}
	}
}
