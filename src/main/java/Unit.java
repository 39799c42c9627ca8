public class Unit {
	int index;
	String name;
	int x;
	int y;
	int owner;
	int morale;
	int rank;		//0-9
	int bonus;		//0-15
	int kills;
	int soldiers;
	int hasCharge;	//突击
	int hasCavalry;	//骑兵
	int hasArchers;	//弓兵
	int hasCounter;	//反叛
	int hasHeal;	//医疗
	int hasFireDragon;	//火龙阵
	int previousRank; // rank before the last promote()
	/**
	 * The 16-byte record holds index, a 6-byte name, x, y, owner, morale, rank and bonus
	 * nibbles, skill bits 7 down to 2, kills and big-endian soldiers.
	 */
	public Unit(byte[] data){
		try{
		this.index = data[0];
		byte[] nbyte = new byte[6];
		System.arraycopy(data, 1, nbyte, 0, 6);
		this.name = ByteUtils.bytesToString(nbyte);
		this.x = data[7] & 0xff;
		this.y = data[8] & 0xff;
		this.owner = data[9] & 0xff;
		this.morale = data[10] & 0xff;
		this.rank = (data[11] & 0xff)>>4;
		this.bonus = data[11] & 0xf; // 普通攻击力 = 兵数*(10+bonus)/10
		this.hasCharge = ((data[12] & 0xff)>>7) & 0x1;
		this.hasCavalry = ((data[12] & 0xff)>>6) & 0x1;
		this.hasArchers = ((data[12] & 0xff)>>5) & 0x1;
		this.hasCounter = ((data[12] & 0xff)>>4) & 0x1;
		this.hasHeal = ((data[12] & 0xff)>>3) & 0x1;
		this.hasFireDragon = ((data[12] & 0xff)>>2) & 0x1;
		this.kills = data[13] & 0xff;
		this.soldiers = ((data[14] & 0xff)<<8) | (data[15] & 0xff);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void setSlots(int owner,int x,int y,int soldiers){
		this.owner = owner;
		this.x = x;
		this.y = y;
		this.soldiers = soldiers;
	}
	public int maxSoldiers(){
		// For example, rank 3, bonus 2 and two skills give 500+30+200+400 = 1130.
		return 500+rank*10+bonus*100+hasCharge*200+hasCavalry*200+hasArchers*200+hasCounter*200+hasHeal*200+hasFireDragon*200;
	}
	public int troopCapacity(){
		// Rank 9 allows 9500.
		return 5000+rank*500;
	}
	public String rankName(){
		return WarGame.rankNames[this.rank];
	}
	/**
	 * previousRank is saved first so hasRankedUp can compare. Kill thresholds 1, 3, 5, 7, 9, 15,
	 * 20 and 30 set ranks 2 to 9; a unit already at rank 9 is left untouched, and no rank is lowered.
	 */
	public void promote(){
		previousRank = rank;
		kills++;
		if(kills>=30&&this.rank<9){
			this.rank = 9; 
		}else if(kills>=20&&this.rank<9){
			this.rank = 8;
		}else if(kills>=15&&this.rank<9){
			this.rank = 7;
		}else if(kills>=9&&this.rank<9){
			this.rank = 6;
		}else if(kills>=7&&this.rank<9){
			this.rank = 5;
		}else if(kills>=5&&this.rank<9){
			this.rank = 4;
		}else if(kills>=3&&this.rank<9){
			this.rank = 3;
		}else if(kills>=1&&this.rank<9){
			this.rank = 2;
		}
		if(this.rank<previousRank){
			this.rank = previousRank;
		}
	}
	public void reset(){	//reset owner , slots of the unit after a battle
		owner = 0xff;
		x = 0xff;
		y = 0xff;
	}
	/**
	 * Adds up to 1000, capped at troopCapacity. Returns the change, which is negative if soldiers
	 * already exceeded the cap.
	 */
	public int regenerate(){
		int old = soldiers;
		soldiers = soldiers+1000>troopCapacity()?troopCapacity():soldiers+1000;
		return soldiers-old;
	}
	/**
	 * Same layout as the constructor, read at slot*16.
	 */
	public void load(int slot,byte[] data){
		this.index = data[slot*16+0];
		byte[] nbyte = new byte[6];
		System.arraycopy(data, slot*16+1, nbyte, 0, 6);
		this.name = ByteUtils.bytesToString(nbyte);
		this.x = data[slot*16+7] & 0xff;
		this.y = data[slot*16+8] & 0xff;
		this.owner = data[slot*16+9] & 0xff;
		this.morale = data[slot*16+10] & 0xff;
		this.rank = (data[slot*16+11] & 0xff)>>4;
		this.bonus = data[slot*16+11] & 0xf;
		this.hasCharge = ((data[slot*16+12] & 0xff)>>7) & 0x1;
		this.hasCavalry = ((data[slot*16+12] & 0xff)>>6) & 0x1;
		this.hasArchers = ((data[slot*16+12] & 0xff)>>5) & 0x1;
		this.hasCounter = ((data[slot*16+12] & 0xff)>>4) & 0x1;
		this.hasHeal = ((data[slot*16+12] & 0xff)>>3) & 0x1;
		this.hasFireDragon = ((data[slot*16+12] & 0xff)>>2) & 0x1;
		this.kills = data[slot*16+13] & 0xff;
		this.soldiers = ((data[slot*16+14] & 0xff)<<8) | (data[slot*16+15] & 0xff);
	}
	public boolean hasRankedUp(){
		if(this.rank>this.previousRank){
			return true;
		}
		return false;
	}
}
