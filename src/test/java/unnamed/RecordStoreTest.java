/*
 * Checks two behaviours of the game's named records on the record store that Phone.start opens.
 * Reading and creating records must leave no record listener on the store. Bytes written to an
 * entry whose store was closed beforehand must make the stream's close throw an IOException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's named records (RecordStorage, RecordWriter) on the started phone's record store. */
public class RecordStoreTest {
    @BeforeClass
    public static void startThePhone() throws Exception {
        Phone.start();
    }

    @Test
    public void lookupsLeaveNoListenerOnTheStore() throws Exception {
        RecordStorage storage = new RecordStorage("lookups");
        storage.getRecord("story");      // none yet
        storage.getOrCreateRecord("actor");      // made
        // recordListeners is private in MicroEmulator's RecordStoreImpl, so it is read by
        // reflection, and a null Vector counts as no listeners.
        java.lang.reflect.Field field = org.microemu.util.RecordStoreImpl.class.getDeclaredField("recordListeners");
        field.setAccessible(true);
        Vector listeners = (Vector) field.get(storage.store);
        assertEquals("listeners left on the store", 0, listeners == null ? 0 : listeners.size());
    }

    @Test
    public void aWriteTheStoreRefusesFailsTheClose() throws Exception {
        RecordStorage storage = new RecordStorage("writes");
        RecordEntry entry = storage.getOrCreateRecord("story");
        // The store is closed before the entry's stream is opened, so the writeInt and close below
        // run against a closed store, and only the close is expected to throw.
        storage.store.closeRecordStore();
        DataOutputStream out = entry.openOutputStream();
        out.writeInt(7);
        try {
            out.close();
            fail("the close reports the lost record");
        } catch (IOException expected) {
        }
    }
}
