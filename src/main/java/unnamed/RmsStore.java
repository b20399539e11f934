/*
 * Wraps one named MIDP RecordStore. open() must run first, then the count, add, set and read
 * calls, then close(). Each method catches any exception and prints it, so callers see 0 or null
 * rather than an exception.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RmsStore {
   public RecordStore store;
   public String recordName;

   public RmsStore(String recordName) {
      this.recordName = recordName;
   }

   public final int getRecordCount() {
      int count = 0;

      try {
         // If open() failed or was never called, the exception is caught here and 0 is returned.
         count = this.store.getNumRecords();
      } catch (Exception e) {
         System.out.println("totalNumRMS ERROR");
         e.printStackTrace();
      }

      return count;
   }

   public final void addRecord(byte[] data) {
      try {
         // The store assigns the new record the next id; RMS ids start at 1.
         this.store.addRecord(data, 0, data.length);
      } catch (Exception e) {
         System.out.println("addRMS ERROR");
         e.printStackTrace();
      }
   }

   public final void setRecord(int recordId, byte[] data) {
      try {
         // Replaces the entire contents of an existing record with data.
         this.store.setRecord(recordId, data, 0, data.length);
      } catch (Exception e) {
         System.out.println("setRMS ERROR");
         e.printStackTrace();
      }
   }

   public final byte[] readRecord(int recordId) {
      byte[] data = null;

      try {
         data = this.store.getRecord(recordId);
      } catch (Exception e) {
         System.out.println("readRMS ERROR");
         e.printStackTrace();
      }

      // Null when the read fails, so callers must check before use.
      return data;
   }

   public final void open() {
      try {
         // Passing true creates the store if it does not exist yet.
         this.store = RecordStore.openRecordStore(this.recordName, true);
      } catch (Exception e) {
         System.out.println("addRMS ERROR");
         e.printStackTrace();
      }

   }

   public final void close() {
      try {
         this.store.closeRecordStore();
      } catch (Exception e) {
         System.out.println("addRMS ERROR");
         e.printStackTrace();
      }

   }
}
