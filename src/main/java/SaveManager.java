import javax.microedition.rms.RecordStore;

/**
 * 游戏记录管理器
 */

public class SaveManager {

	private byte timeStamp[];
	private byte rollCount[];
	private byte turnCount[];
	private byte stepCount[];
	private byte flagCount[];
	private byte mapCells[];
	private byte unitData[];
	private byte cityData[];
	private byte fogData[];
	private byte stateData[];
	private byte savedRecord[];
	private String storeName;
	RecordStore recordStore = null;

	public SaveManager() {
		this.storeName = "store";
	}

	/**
	 * The store holds one record. The first save adds it as record 1, and later saves overwrite
	 * record 1. Any exception returns the failure text instead of throwing.
	 */
	public String save(byte[] record) {
		try {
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
			try { this.recordStore.closeRecordStore(); } catch (Exception notOpen) { }
			return "保存失败";
		}
	}

	/**
	 * Returns false when the store or record 1 is absent, because opening with create false
	 * throws.
	 */
	public boolean load() {

		try {
			this.recordStore = RecordStore.openRecordStore(this.storeName, false);
			this.savedRecord = this.recordStore.getRecord(1);
			RecordStore.listRecordStores();
			this.recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			try { this.recordStore.closeRecordStore(); } catch (Exception notOpen) { }
			return false;
		}
		this.timeStamp = new byte[4];
		this.rollCount = new byte[4];
		this.turnCount = new byte[4];
		this.stepCount = new byte[4];
		this.flagCount = new byte[4];
		// 20 * 16 * 4 = 1280 bytes, the same length copied below.
		this.mapCells = new byte[20 * 16 * 4];
		this.unitData = new byte[320];
		this.cityData = new byte[112];
		this.fogData = new byte[21];
		this.stateData = new byte[14];
		// Layout: 0 time, 4 turn, 8 roll, 12 step, 16 flag, 20 city (112), 132 unit (320), 452 map
		// (1280), 1732 fog (21), 1753 state (14). The record needs at least 1767 bytes, and a
		// shorter one makes arraycopy throw outside the try.
		System.arraycopy(this.savedRecord, 0, this.timeStamp, 0, 4);
		// Turn count comes before roll count in the record, unlike the field order.
		System.arraycopy(this.savedRecord, 4, this.turnCount, 0, 4);
		System.arraycopy(this.savedRecord, 8, this.rollCount, 0, 4);
		System.arraycopy(this.savedRecord, 12, this.stepCount, 0, 4);
		System.arraycopy(this.savedRecord, 16, this.flagCount, 0, 4);
		System.arraycopy(this.savedRecord, 16 + 4, this.cityData, 0, 112);
		System.arraycopy(this.savedRecord, 16 + 4 + 112, this.unitData, 0, 320);
		System.arraycopy(this.savedRecord, 16 + 4 + 112 + 320, this.mapCells, 0, 1280);
		System.arraycopy(this.savedRecord, 16 + 4 + 112 + 320 + 1280, this.fogData, 0, 21);
		System.arraycopy(this.savedRecord, 16 + 4 + 112 + 320 + 1280 + 21, this.stateData, 0, 14);
		// The raw record is released once it is split into the field arrays.
		this.savedRecord = null;
		return true;
	}

	public int getTimeStamp() {
		return ByteUtils.bytesToInt(this.timeStamp);
	}

	public int getTurnCount() {
		return ByteUtils.bytesToInt(this.turnCount);
	}

	public int getRollCount() {
		return ByteUtils.bytesToInt(this.rollCount);
	}

	public int getStepCount() {
		return ByteUtils.bytesToInt(this.stepCount);
	}

	public int getFlagCount() {
		return ByteUtils.bytesToInt(this.flagCount);
	}

	public byte[] getMapCells() {
		return this.mapCells;
	}

	public byte[] getUnitData() {
		return this.unitData;
	}

	public byte[] getCityData() {
		return this.cityData;
	}

	public byte[] getFogData() {
		return this.fogData;
	}

	public byte[] getStateData() {
		return this.stateData;
	}
}
