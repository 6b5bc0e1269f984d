package unnamed;

public final class ScrollListRenderer extends ItemList {

  public final void paintTo(Container container) {
    int i;
    if (background != null) {
      if (parent != null) {
        background.x = parent.x + x;
        background.y = parent.y + y;
      } else {
        background.x = x;
        background.y = y;
      }
      background.paintTo(container);
    }

    // extra records how many items were painted, and updateChildren loops over that many.
    extra = items.size();
    for (i = 0; i < extra; ++i) {
      SceneNode node;
      if ((node = (SceneNode) items.elementAt(i)) != null) {
        if (parent == null) {
          // Offsets are added to the node's own coordinates. With count 20, item 3 shifts right by
          // 60.
          node.x += i * count;
        } else {
          node.x += i * count + parent.x;
          node.y += parent.y;
        }
        node.paintTo(container);
      }
    }
  }

  public final void updateChildren(int i) {
    for (int j = 0; j < extra; ++j) {
      SceneNode node;
      if ((node = (SceneNode) items.elementAt(j)) != null) {
        node.updateChildren(i);
      }
    }
  }
}
