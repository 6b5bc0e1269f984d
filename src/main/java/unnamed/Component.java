/*
 * LinkedPanel subclass whose onResume is final and only calls the base.
 */
package unnamed;

public class Component extends LinkedPanel {
   @Override
   public final void onResume() {
      super.onResume();
   }
}
