/*
 * Persists the game as a single record in the record store named "store" and splits a loaded
 * record into fixed-size slices. save writes whatever byte array it is given as record 1, creating
 * that record on the first save. load reads the record back, copies each section into its own
 * array and drops the raw record. The getters decode the 4-byte header fields with ByteUtils and
 * return the section arrays themselves, so they are meaningful only after load has returned true.
 */
import javax.microedition.rms.RecordStore;

/**
 * 游戏记录管理器
 */

public class SaveManager {

	private byte turn[];
	private byte actions[];
	private byte nation[];
	private byte cursorIndex[];
	private byte viewOffset[];
	private byte armyData[];
	private byte townData[];
	private byte nationData[];
	private byte warTimerData[];
	private byte planData[];
	private byte savedRecord[];
	private String storeName;
	RecordStore recordStore = null;

	public SaveManager() {
		this.storeName = "store";
	}

	public String save(byte[] record) {
		try {
			// true creates the store if it is absent. An empty store gets its first record through
			// addRecord, which in RMS receives ID 1, so later saves overwrite that same record.
			this.recordStore = RecordStore.openRecordStore(this.storeName, true);
			if (this.recordStore.getNumRecords() == 0) // 第一次存储
			{
				this.recordStore.addRecord(record, 0, record.length);
			} else {
				this.recordStore.setRecord(1, record, 0, record.length);
			}
			this.recordStore.closeRecordStore();
			return "保存完毕";
		} catch (Exception e) {
			// On failure, closing is attempted again and its own error ignored; the caller gets a
			// status message rather than an exception.
			try { this.recordStore.closeRecordStore(); } catch (Exception notOpen) { }
			return "保存失败";
		}
	}

	public boolean load() {

		try {
			// With false, a store that was never saved makes openRecordStore throw, and load
			// returns false.
			this.recordStore = RecordStore.openRecordStore(this.storeName, false);
			this.savedRecord = this.recordStore.getRecord(1);
			RecordStore.listRecordStores();
			this.recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			try { this.recordStore.closeRecordStore(); } catch (Exception notOpen) { }
			return false;
		}
		this.turn = new byte[4];
		this.actions = new byte[4];
		this.nation = new byte[4];
		this.cursorIndex = new byte[4];
		this.viewOffset = new byte[4];
		// 20 * 16 * 4 = 1280 bytes, the army slice length copied below.
		this.armyData = new byte[20 * 16 * 4];
		this.townData = new byte[320];
		this.nationData = new byte[112];
		this.warTimerData = new byte[21];
		this.planData = new byte[14];
		// Layout: 0 turn, 4 nation, 8 actions, 12 cursor, 16 view, 20 nations (112), 132 towns
		// (320), 452 armies (1280), 1732 war timers (21), 1753 plans (14). The record needs at
		// least 1767 bytes, and a shorter one makes arraycopy throw outside the try.
		System.arraycopy(this.savedRecord, 0, this.turn, 0, 4);
		// The nation comes before the actions in the record, unlike the field order.
		System.arraycopy(this.savedRecord, 4, this.nation, 0, 4);
		System.arraycopy(this.savedRecord, 8, this.actions, 0, 4);
		System.arraycopy(this.savedRecord, 12, this.cursorIndex, 0, 4);
		System.arraycopy(this.savedRecord, 16, this.viewOffset, 0, 4);
		System.arraycopy(this.savedRecord, 16 + 4, this.nationData, 0, 112);
		System.arraycopy(this.savedRecord, 16 + 4 + 112, this.townData, 0, 320);
		System.arraycopy(this.savedRecord, 16 + 4 + 112 + 320, this.armyData, 0, 1280);
		System.arraycopy(this.savedRecord, 16 + 4 + 112 + 320 + 1280, this.warTimerData, 0, 21);
		System.arraycopy(this.savedRecord, 16 + 4 + 112 + 320 + 1280 + 21, this.planData, 0, 14);
		this.savedRecord = null;
		return true;
	}

	public int getTurn() {
		return ByteUtils.bytesToInt(this.turn);
	}

	public int getNation() {
		return ByteUtils.bytesToInt(this.nation);
	}

	public int getActions() {
		return ByteUtils.bytesToInt(this.actions);
	}

	public int getCursorIndex() {
		return ByteUtils.bytesToInt(this.cursorIndex);
	}

	public int getViewOffset() {
		return ByteUtils.bytesToInt(this.viewOffset);
	}

	public byte[] getArmyData() {
		return this.armyData;
	}

	public byte[] getTownData() {
		return this.townData;
	}

	public byte[] getNationData() {
		return this.nationData;
	}

	public byte[] getWarTimerData() {
		return this.warTimerData;
	}

	public byte[] getPlanData() {
		return this.planData;
	}
}
