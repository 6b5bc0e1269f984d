package unnamed;

/**
 * A node with indexed Resolver items, a parent, a state value, an index and focus.
 */
public interface Widget2 {

  int getCount();

  Resolver getItem(int index);

  Widget2 getParent();

  int getStartClip();

  void setBlendMode(int mode);

  void setTextureBlendMode(int function);

  void setRenderFlags(int flags);

  void release();
}
