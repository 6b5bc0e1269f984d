/*
 * Describes one partition file of a map: its name and the objects loaded from it. The constructor
 * reads the name and keeps its hashCode. load then fills items. forEach hands each item to a Route
 * such as EntityManager.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Partition {
  public int nameHash;
  public String fileName;
  public ObjectList items;

  public Partition(GroupEntry map, DataInputStream stream)
  {
    try
    {
      // If the read fails, fileName stays null and nameHash stays 0, so load only prints a message
      // and returns.
      this.fileName = stream.readUTF();
      if (this.fileName != null)
        this.nameHash = this.fileName.hashCode();
    }
    catch (IOException e) {
    }
    this.items = GameContext.platform.createObjectList();
  }

  public final void load()
  {
    if (this.fileName == null)
    {
      System.out.println(new StringBuffer().append("partition file  is null ").append(this.fileName).toString());
      return;
    }
    DataInputStream in;
    if ((in = GameContext.platform.openStream(this.fileName)) == null)
    {
      System.out.println(new StringBuffer().append("partition file not exist ").append(this.fileName).toString());
      return;
    }
    try
    {
      // The file is a short count followed by that many entries, each a class name and then that
      // object's own data.
      short count = in.readShort();
      for (short i = 0; i < count; i = (short)(i + 1))
      {
        String clsName;
        SceneObject obj;
        if ((clsName = in.readUTF()) != null) {
          obj = (SceneObject)GameContext.createInstance(clsName);
        }
        else
          obj = null;
        if (obj != null) {
          // loadInto reads the object's data from the same stream, so entries must be read in file
          // order.
          SceneObject.loadInto(in, obj);

          this.items.addElement(obj);
        }
      }
      // On IOException items read before the failure stay in the list.
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        // The stream is closed whether reading succeeded or failed, and errors on close are
        // ignored.
        in.close();
      } catch (IOException e) {
      }
    }
  }

  public final void forEach(Route consumer)
  {
    int count = this.items.size();
    for (int i = 0; i < count; i++)
      consumer.addEntity((SceneObject)this.items.elementAt(i));
  }
}
