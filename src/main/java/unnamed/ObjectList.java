/*
 * Growable object list with Vector-style operations by element and by index.
 */
package unnamed;

public interface ObjectList {
   void addElement(Object element);

   boolean contains(Object element);

   Object elementAt(int index);

   void removeAllElements();

   boolean removeElement(Object element);

   void removeElementAt(int index);

   int size();
}
