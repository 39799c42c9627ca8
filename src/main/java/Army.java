/**
 * Holds one nation's army: its slot, its leading Unit, and its food and gold, plus two target
 * fields. describe builds a label from the unit's name followed by the army suffix. load
 * overwrites the slot, food and gold and the unit's index from a packed table, and City.describe
 * reads the unit's name through an Army.
 */
public class Army {
	Unit unit;
	int slot;
	int food;
	int gold;
	/**
	 * Both target fields start at 0xff, the same value City.describe and Unit.reset use to mark no
	 * owner.
	 */
	int targetSlot = 0xff;
	int lastTarget = 0xff;

	public Army(int slot,Unit unit,int food,int gold){
		this.slot = slot;
		this.unit = unit;
		this.food = food;
		this.gold = gold;
	}
	public String describe(){
		StringBuffer sb = new StringBuffer();
		sb.append(unit.name);
		sb.append("军");
		return sb.toString();
	}
	/**
	 * Record index occupies 16 bytes holding four big-endian ints: slot, unit index, food and
	 * gold. unit must already be set.
	 */
	public void load(int index,byte[] data){
		// Each field is big-endian, so the bytes 00 00 01 2C give 300.
		this.slot = ((data[index*16+0] & 0xff)<<24) | 
					((data[index*16+1] & 0xff)<<16) |
					((data[index*16+2] & 0xff)<< 8) |
					((data[index*16+3] & 0xff)    );
		this.unit.index = ((data[index*16+4] & 0xff)<<24) | 
						 ((data[index*16+5] & 0xff)<<16) |
						 ((data[index*16+6] & 0xff)<< 8) |
						 ((data[index*16+7] & 0xff)    );
		this.food = ((data[index*16+8] & 0xff)<<24) | 
					    ((data[index*16+9] & 0xff)<<16) |
					    ((data[index*16+10] & 0xff)<<8) |
					    ((data[index*16+11] & 0xff)    );
		this.gold = ((data[index*16+12] & 0xff)<<24) | 
				     ((data[index*16+13] & 0xff)<<16) |
				     ((data[index*16+14] & 0xff)<<8) |
				     ((data[index*16+15] & 0xff)    );
	}
}
