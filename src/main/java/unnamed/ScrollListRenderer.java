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

    // laidOutCount records how many children were laid out, and updateChildren loops over that many.
    laidOutCount = children.size();
    for (i = 0; i < laidOutCount; ++i) {
      SceneNode node;
      if ((node = (SceneNode) children.elementAt(i)) != null) {
        if (parent == null) {
          // Offsets are added to the node's own coordinates. With spacing 20, item 3 shifts right by
          // 60.
          node.x += i * spacing;
        } else {
          node.x += i * spacing + parent.x;
          node.y += parent.y;
        }
        node.layout(container);
      }
    }
  }

  public final void updateChildren(int time) {
    for (int i = 0; i < laidOutCount; ++i) {
      SceneNode node;
      if ((node = (SceneNode) children.elementAt(i)) != null) {
        node.updateChildren(time);
      }
    }
  }
}
