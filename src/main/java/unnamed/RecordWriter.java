package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Output stream that collects data in memory, starting with the record's
 * name, and writes it into its record of the record store on close.
 */
public final class RecordWriter extends DataOutputStream
{
    private RecordEntry recordRef;

    /**
     * The record begins with its name in modified UTF-8. A write error is only printed.
     */
    public RecordWriter(final RecordEntry recordRef)
    {
        super(new ByteArrayOutputStream());
        this.recordRef = recordRef;
        try
        {
            this.writeUTF(recordRef.name);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    public final void close()
    {
        try
        {
            final RecordStore rs = this.recordRef.store.store;
            // With no open store the collected bytes are discarded.
            if (rs == null)
            {
                super.close();
            }
            else
            {
                final ByteArrayOutputStream outputStream = (ByteArrayOutputStream)this.out;
                // The bytes are taken before closing, then replace the whole record.
                final byte[] byteArray = outputStream.toByteArray();
                super.close();
                try
                {
                    // The RecordStoreException catch must stay last, because the others are its
                    // subclasses. A refused write fails the close, so the caller sees the data lost.
                    rs.setRecord(this.recordRef.recordId, byteArray, 0, byteArray.length);
                }
                catch(RecordStoreNotOpenException e1)
                {
                    throw new IOException(e1.toString());
                }
                catch(InvalidRecordIDException e2)
                {
                    throw new IOException(e2.toString());
                }
                catch(RecordStoreFullException e3)
                {
                    throw new IOException(e3.toString());
                }
                catch(RecordStoreException e4)
                {
                    throw new IOException(e4.toString());
                }
            }
        }
        catch(Throwable undeclared)
        {
            // close() declares no IOException, so it is passed on unchecked
            throw rethrow(undeclared);
        }
    }

    /**
     * The cast to T is erased, so checked throwables pass through unwrapped. The return type only
     * lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
    {
        throw (T)thrown;
    }
}
