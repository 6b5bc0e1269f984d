/*
 * Names one record in an RMS RecordStore held by a RecordStorage. openStream reads the whole
 * record into memory and returns a DataInputStream placed just after the stored name.
 * openOutputStream returns a RecordWriter for this entry.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordEntry
{
  public String name;
  public int recordId;
  public RecordStorage store;

  public DataInputStream openStream()
  {
    RecordStore rs;
    // Returns null when the storage has no open store.
    if ((rs = this.store.store) == null) {
      return null;
    }
    DataInputStream dis = null;
    try {
      byte[] temp = rs.getRecord(this.recordId);
      ByteArrayInputStream bis = new ByteArrayInputStream(temp);
      dis = new DataInputStream(bis);
      // skip the stored entry name
      dis.readUTF();
    } catch (RecordStoreNotOpenException e) {
      e.printStackTrace();
    } catch (InvalidRecordIDException e) {
      e.printStackTrace();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // If getRecord fails, null is returned. If only the name read fails, the stream is returned as
    // it stands.
    return dis;
  }

  public DataOutputStream openOutputStream()
  {
    return new RecordWriter(this);
  }

  public RecordEntry(RecordStorage owner, String name, int recordId)
  {
    this.name = name;
    this.recordId = recordId;
    this.store = owner;
  }
}
