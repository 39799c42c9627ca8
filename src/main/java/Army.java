public class Army {
	Unit unit;
	int slot;
	int position;
	int count;
	int targetSlot = 0xff;
	int lastTarget = 0xff;

	/**
	 * The side argument is stored as slot.
	 */
	public Army(int side,Unit unit,int position,int count){
		this.slot = side;
		this.unit = unit;
		this.position = position;
		this.count = count;
	}
	public String describe(){
		StringBuffer sb = new StringBuffer();
		sb.append(unit.name);
		sb.append("军");
		return sb.toString();
	}
	/**
	 * Record index occupies 16 bytes holding four big-endian ints: slot, unit kind, position and
	 * count. unit must already be set.
	 */
	public void load(int index,byte[] data){
		this.slot = ((data[index*16+0] & 0xff)<<24) | 
					((data[index*16+1] & 0xff)<<16) |
					((data[index*16+2] & 0xff)<< 8) |
					((data[index*16+3] & 0xff)    );
		this.unit.kind = ((data[index*16+4] & 0xff)<<24) | 
						 ((data[index*16+5] & 0xff)<<16) |
						 ((data[index*16+6] & 0xff)<< 8) |
						 ((data[index*16+7] & 0xff)    );
		this.position = ((data[index*16+8] & 0xff)<<24) | 
					    ((data[index*16+9] & 0xff)<<16) |
					    ((data[index*16+10] & 0xff)<<8) |
					    ((data[index*16+11] & 0xff)    );
		this.count = ((data[index*16+12] & 0xff)<<24) | 
				     ((data[index*16+13] & 0xff)<<16) |
				     ((data[index*16+14] & 0xff)<<8) |
				     ((data[index*16+15] & 0xff)    );
	}
}
