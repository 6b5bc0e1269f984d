/*
 * Keeps named records in an MIDP record store, where each record begins with its name written as a
 * UTF string. Lookups first scan an in-memory list of RecordEntry objects for this instance, then
 * enumerate the store with this object as the RecordFilter. The static currentFilterName carries
 * the searched name into matches, so it must be set before each enumerateRecords call. openStores
 * lets the platform hand out one instance per store name.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStorage implements ResourceLoader, RecordFilter {
    private Vector records;
    public RecordStore store;
    /**
     * This field is static, so the name being searched is shared by every instance.
     */
    private static String currentFilterName;
    /**
     * Only the named constructor adds to this table.
     */
    public static Hashtable openStores = new Hashtable();
    private String name;

    public RecordStorage() {
        // The no-argument form opens the store named "filesystem" and does not register it in
        // openStores.
        openStore("filesystem");
    }

    public RecordStorage(String name) {
        // The instance is registered before opening, so it stays in openStores even if the open
        // fails.
        openStores.put(name, this);
        openStore(name);
    }

    private void openStore(String name) {
        this.name = name;
        if (store == null && this.name != null) {
            try {
                // The second argument true creates a missing store. If this fails, the exception
                // is printed and store stays null, which makes the other methods return early or
                // return null.
                store = RecordStore.openRecordStore(this.name, true);
                if (store != null) {
                    records = new Vector();
                }
            } catch (RecordStoreException exception) {
                exception.printStackTrace();
            }
        }
    }

    public static final boolean exists(String storeName) {
        // listRecordStores returns null when this MIDlet suite has no stores.
        String[] stores = RecordStore.listRecordStores();
        if (stores == null) {
            return false;
        }
        for (int i = 0; i < stores.length; i++) {
            if (stores[i].equals(storeName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A miss in the cached list falls through to a filtered enumeration, and the first matching
     * record is cached. With create set, a miss adds a new record holding only the name. Store
     * errors are printed and give null.
     */
    private RecordEntry findRecord(String name, boolean create) {
        if (store == null) {
            return null;
        }
        int size = records.size();
        if (records != null) {
            for (int i = 0; i < size; i++) {
                RecordEntry entry = (RecordEntry) records.elementAt(i);
                if (entry.name.equals(name)) {
                    return entry;
                }
            }
        }
        RecordEntry entry = null;
        // This must be set before enumerating because matches reads it for each record.
        currentFilterName = name;
        RecordEnumeration enumeration = null;
        try {
            // Only the first record whose leading name matches is used; any duplicates are
            // ignored. It is read at once, so it is not kept updated: no listener stays on the store.
            enumeration = store.enumerateRecords(this, null, false);
            if (enumeration == null || enumeration.numRecords() <= 0) {
                if (create) {
                    return createRecord(name);
                }
                return null;
            }
            int recordId = enumeration.nextRecordId();
            entry = new RecordEntry(this, name, recordId);
            if (records != null) {
                records.addElement(entry);
            }
        } catch (RecordStoreNotOpenException exception) {
            exception.printStackTrace();
        } catch (InvalidRecordIDException exception) {
            exception.printStackTrace();
        } finally {
            if (enumeration != null) {
                // destroy releases the enumeration on every path, including the early returns
                // above.
                enumeration.destroy();
            }
        }
        return entry;
    }

    /**
     * The new record's bytes are only the writeUTF form of the name, which is exactly what matches
     * reads back. Any store error leaves entry null and caches nothing.
     */
    private RecordEntry createRecord(String resourceName) {
        if (store == null) {
            return null;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        RecordEntry entry = null;
        try {
            out.writeUTF(resourceName);
            byte[] data = buffer.toByteArray();
            int recordId = store.addRecord(data, 0, data.length);
            entry = new RecordEntry(this, resourceName, recordId);
            records.addElement(entry);
        } catch (IOException exception) {
            exception.printStackTrace();
        } catch (RecordStoreNotOpenException exception) {
            exception.printStackTrace();
        } catch (RecordStoreFullException exception) {
            exception.printStackTrace();
        } catch (RecordStoreException exception) {
            exception.printStackTrace();
        }
        return entry;
    }

    /**
     * Reads the leading UTF string of a record and compares it with currentFilterName. Null data,
     * a null filter name, or a record too short to hold a string do not match.
     */
    public final boolean matches(byte[] data) {
        if (currentFilterName != null && data != null) {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(byteStream);
            String name = null;
            try {
                name = stream.readUTF();
            } catch (EOFException eofException) {
                eofException.printStackTrace();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
            try {
                stream.close();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
            if (name == null) {
                return false;
            } else {
                return currentFilterName.equals(name);
            }
        } else {
            return false;
        }
    }

    /**
     * This gives null only when the store is not open or adding the record fails.
     */
    public final RecordEntry getOrCreateRecord(String name) {
        return findRecord(name, true);
    }

    /**
     * This returns null when no record has that name.
     */
    public final RecordEntry getRecord(String name) {
        return findRecord(name, false);
    }

    /**
     * Deletes at most one record per call. The first cached entry with that name is removed and
     * its id deleted. If no entry is cached, the first stored record whose name matches is deleted
     * instead, so duplicates need repeated calls.
     */
    public final void deleteRecord(String resourceName) {
        if (store != null) {
            // It is set here because the fallback enumeration below filters on it.
            currentFilterName = resourceName;
            if (records != null) {
                int size = records.size();
                for (int i = 0; i < size; i++) {
                    RecordEntry entry = (RecordEntry) records.elementAt(i);
                    if (entry.name.equals(resourceName)) {
                        // The method returns right after removing, so the shrinking vector never
                        // disturbs the loop index.
                        records.removeElementAt(i);
                        try {
                            store.deleteRecord(entry.recordId);
                            return;
                        } catch (RecordStoreNotOpenException exception) {
                            exception.printStackTrace();
                            return;
                        } catch (InvalidRecordIDException exception) {
                            exception.printStackTrace();
                            return;
                        } catch (RecordStoreException exception) {
                            exception.printStackTrace();
                            return;
                        }
                    }
                }
            }
            RecordEnumeration enumeration = null;
            try {
                enumeration = store.enumerateRecords(this, null, false);
                // If nothing matches, there is nothing to delete.
                if (enumeration == null || enumeration.numRecords() <= 0) {
                    return;
                }
                int recordId = enumeration.nextRecordId();
                store.deleteRecord(recordId);
            } catch (RecordStoreNotOpenException exception) {
                exception.printStackTrace();
            } catch (InvalidRecordIDException exception) {
                exception.printStackTrace();
            } catch (RecordStoreException exception) {
                exception.printStackTrace();
            } finally {
                if (enumeration != null) {
                    enumeration.destroy();
                }
            }
        }
    }
}
