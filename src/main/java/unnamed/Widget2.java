package unnamed;

/**
 * A model with indexed Resolver items, a parent, a start clip, blend modes and render flags.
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
