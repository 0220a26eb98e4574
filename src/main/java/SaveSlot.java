/*
 * Persists byte arrays in a named MIDP record store, one record per numbered slot. Each method
 * opens the store, does one read or write, closes it again, and reports the outcome through its
 * return value rather than an exception.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 记录游戏数据.
 */
public final class SaveSlot {

	/**
	 * 数据库的名称
	 */
	public String recordName;

	/**
	 * 建立数据库的指针对象
	 */
	private RecordStore store;

	/**
	 * 构造函数
	 */
	public SaveSlot(String recordName) {
		this.recordName = recordName;
	}

	/**
	 * 写游戏数据到数据库, 序号超出记录数时追加到最后
	 */
	public final boolean writeRecord(int record, byte[] datas) {

		try {
			// Create is true here, so the first write makes an empty store and the append branch
			// below runs.
			store = RecordStore.openRecordStore(recordName, true);
		} catch (RecordStoreException e) {
			store = null;
		}

		if (store == null)
			return false;

		boolean saved = true;
		try {
			// Any index above the current count appends, and the store assigns the new record's
			// ID, so it need not equal record.
			if (record > store.getNumRecords()) {
				store.addRecord(datas, 0, datas.length);
			} else {

				for (int i = 1; i <= store.getNumRecords(); i++) {
					if (i == record) {
						store.setRecord(i, datas, 0, datas.length);
					}
				}
			}
		} catch (RecordStoreException e) {
			saved = false;
		}

		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		return saved;

	}

	/**
	 * 读取指定序号的记录, 找不到时返回null
	 */
	public final byte[] readRecord(int record) {
		byte datas[] = null;
		boolean isFind = false;
		try {
			// Create is false here, so a store that was never written fails to open and the method
			// returns null.
			store = RecordStore.openRecordStore(recordName, false);
		} catch (RecordStoreException e) {
			store = null;
		}

		if (store == null) {
			return null;
		}

		try {
			// An index outside 1 to the record count matches nothing, and a read error leaves
			// isFind false; both cases end in null.
			for (int i = 1; i <= store.getNumRecords(); i++) {
				if (i == record) {
					datas = store.getRecord(i);
					isFind = true;
				}
			}
		} catch (RecordStoreException e) {
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		if (isFind) {
			return datas;
		}
		return null;

	}
}
