/*
 * Lets a screen advance one phase per call and re-show its overlay.
 */
package unnamed;

public abstract interface Updatable
{
  public abstract boolean tickPhase();

  public abstract void refreshOverlay();
}
