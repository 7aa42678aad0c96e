/*
 * Keeps the saved game as one record in the "save" record store and mirrors it in saveData, one
 * char per byte; save writes the record and then reloads it, so saveData and bytes() always match
 * what is stored.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/** The record store that holds the saved game: one record, kept in saveData one char a byte. */
public class Storage {
	public static String saveData = "";

	public static void load() {
		saveData = "";
		try {
			RecordStore store = RecordStore.openRecordStore("save", true);
			if (store.getNumRecords() > 0) {
				byte[] data = store.getRecord(1);
				StringBuffer chars = new StringBuffer();
				for (int i = 0; data != null && i < data.length; ++i) {
					// Masking maps a negative byte such as -1 to char 255, which bytes() casts
					// back to -1.
					chars.append((char) (data[i] & 0xFF));
				}
				saveData = chars.toString();
			}
			store.closeRecordStore();
		} catch (Exception e) {
			saveData = "";
		}
	}

	public static void save(byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore("save", true);
		try {
			if (store.getNumRecords() > 0) {
				// The single record has id 1, the first id a record store assigns.
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
		}
		load();
	}

	public static byte[] bytes() {
		byte[] data = new byte[saveData.length()];
		for (int i = 0; i < data.length; ++i) {
			data[i] = (byte) saveData.charAt(i);
		}
		return data;
	}
}
