package unnamed;

public final class ScrollListRenderer extends ItemList {

  public final void layout(Container container) {
    int i;
    if (child != null) {
      if (parent != null) {
        child.baseX = parent.x + x;
        child.baseY = parent.y + y;
      } else {
        child.baseX = x;
        child.baseY = y;
      }
      child.layout(container);
    }

    // extra records how many children were painted, and updateChildren loops over that many.
    extra = children.size();
    for (i = 0; i < extra; ++i) {
      SceneNode node;
      if ((node = (SceneNode) children.elementAt(i)) != null) {
        if (parent == null) {
          // Offsets are added to the node's own coordinates. With count 20, item 3 shifts right by
          // 60.
          node.x += i * count;
        } else {
          node.x += i * count + parent.x;
          node.y += parent.y;
        }
        node.layout(container);
      }
    }
  }

  public final void updateChildren(int i) {
    for (int j = 0; j < extra; ++j) {
      SceneNode node;
      if ((node = (SceneNode) children.elementAt(j)) != null) {
        node.updateChildren(i);
      }
    }
  }
}
