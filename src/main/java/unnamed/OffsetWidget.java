/*
 * A widget placed at a base point plus a fixed offset: load reads its height and the offset, and
 * both layout and onEvent recompute x and y from them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class OffsetWidget extends Widget {

	public int offsetX, offsetY;
	public int baseX, baseY;
	
	public void load(DataInputStream in) throws IOException {
		height = in.readInt();
		offsetX = in.readInt();
		offsetY = in.readInt();
	}
	
	public void layout(ItemSource source) {
		// apply offset
		this.x = baseX + offsetX;
		this.y = baseY + offsetY;
	}

	public void onEvent(int time) {
		// apply offset
		this.x = baseX + offsetX;
		this.y = baseY + offsetY;
	}
}
