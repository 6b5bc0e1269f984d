/*
 * Looks up graphics sinks by string key and releases what it holds.
 */
package unnamed;

public abstract interface ResourceProvider
{
  public abstract GraphicsSink findResource(String paramString);

  public abstract void release();
}
