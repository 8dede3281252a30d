/*
 * Reads and writes one record of a named RMS record store by id. Each call opens the store and
 * closes it in finally, so no store stays open between calls. A failure prints a trace and turns
 * into null on load or a skipped write on save.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SaveStore {

    /**
     * Returns the record's bytes, or null when the store or the record does not exist or the
     * record is empty.
     */
    public byte[] loadRecord(final String store, final int id) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(store, false);
            // Ids at or past getNextRecordID were never added, so they answer null without calling
            // getRecord.
            if (id >= recordStore.getNextRecordID()) {
                return null;
            }
            final byte[] record = recordStore.getRecord(id);
            if (record == null || record.length == 0) {
                return null;
            }
            return record;
        }
        catch (RecordStoreNotFoundException ex) {
            return null;
        }
        catch (RecordStoreException ex2) {
            ex2.printStackTrace();
            return null;
        }
        finally {
            this.close(recordStore);
        }
    }

    /**
     * Writes data as record id, first adding the lower ids that don't exist yet as empty records.
     */
    public void saveRecord(final String store, final int id, final byte[] data) {
        RecordStore recordStore = null;
        try {
            // true creates the store on the first save.
            recordStore = RecordStore.openRecordStore(store, true);
            // An id already handed out is overwritten in place.
            if (id < recordStore.getNextRecordID()) {
                recordStore.setRecord(id, data, 0, data.length);
                return;
            }
            // Ids are handed out in sequence, so empty filler records are added until the next id
            // is the wanted one: a new store whose next id is 1, saving id 3, adds records 1 and
            // 2, then writes 3. loadRecord reads those fillers as null.
            while (recordStore.getNextRecordID() < id) {
                recordStore.addRecord(null, 0, 0);
            }
            recordStore.addRecord(data, 0, data.length);
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        finally {
            this.close(recordStore);
        }
    }

    /**
     * Also runs after a failed open, when recordStore is still null and nothing is closed.
     */
    private void close(final RecordStore recordStore) {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
    }
}
