package unnamed;

/**
 * A node with indexed Resolver items, a parent, a state value, an index and focus.
 */
public interface Widget2 {

  int getCount();

  Resolver getItem(int index);

  Widget2 getParent();

  int getState();

  void setState(int state);

  void setIndex(int index);

  void setFocus(int focus);

  void activate();
}
