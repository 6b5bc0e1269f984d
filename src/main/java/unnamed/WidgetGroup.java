package unnamed;

/**
 * Lays children out vertically: child i is shifted down by i * spacing.
 */
public final class WidgetGroup extends ItemList {


	/**
	 * 根据xy偏移绘制背景
	 * 所有children循环绘制
	 */
	public void layout(Container d) {
		if (child != null) {
			if (parent != null) {
				child.baseX = parent.x + x;
				child.baseY = parent.y + y;
			} else {
				child.baseX = x;
				child.baseY = y;
			}
			child.layout(d);
		}

		// draw children

		laidOutCount = children.size();
		for (int i = 0; i < laidOutCount; i++) {
			SceneNode item = (SceneNode) children.elementAt(i);
			if (item != null) {
				if (parent == null) {
					item.y += i * spacing;
				} else {
					item.x += parent.x;
					item.y += parent.y + i * spacing;
				}
				item.layout(d);
			}
		}
		
	}
	/**
	 * Updates only the first laidOutCount children, so layout must have run at least once.
	 */
	public void updateChildren(int time) {
		for (int i = 0; i < laidOutCount; i++) {
			SceneNode item = (SceneNode) children.elementAt(i);
			if (item != null) {
				item.updateChildren(time);
			}
		}
	}
}
