/**
 * Built from a 16-byte record: index, a 6-byte name, x, y, owner, then big-endian 16-bit
 * population and wealth. Bytes 14 and 15 are not read.
 */
public class City {
	int index;
	String name;
	int population;
	int wealth;
	int x;
	int y;
	int owner;
	int spare;
	public City(byte[] data){
		// index is read as a signed byte, while the other single bytes are masked to 0 to 255.
		this.index = data[0];
		byte[] nbyte = new byte[6];
		System.arraycopy(data, 1, nbyte, 0, 6);
		this.name = ByteUtils.bytesToString(nbyte);
		this.x = data[7] & 0xff;
		this.y = data[8] & 0xff;
		this.owner = data[9] & 0xff;
		// Population and wealth are 16-bit big-endian, so the bytes 01 F4 give 500.
		this.population = ((data[10] & 0xff)<<8) | (data[11] & 0xff);
		this.wealth = ((data[12] & 0xff)<<8) | (data[13] & 0xff);
	}
	public void setOwner(int id){
		this.owner = id;
	}
	/*
	 * 人口增长：随机增加31~60
	 * */
	public int growPopulation(){
		int growth = 30 + ByteUtils.randomInt(30);
		this.population += growth;
		return growth;
	}
	/*
	 * 国库增长：随机增加21~30
	 * */
	public int growWealth(){
		int growth = 20+ByteUtils.randomInt(10);
		this.wealth += growth; 
		return growth;
	}
	public String describe(WarGame game){
		StringBuffer sb = new StringBuffer(name);
		sb.append("城");
		// 0xff marks an unowned city; for an owned one, owner is passed to getNation and that
		// army's unit name is appended.
		if(owner!=0xff){
			Army army = game.getNation(owner);
			sb.append("×");
			sb.append(army.unit.name);
			sb.append("军");
		}
		return sb.toString();
	}
	/**
	 * Reads the same layout as the constructor, from the record at offset index*16 of a shared
	 * table.
	 */
	public void load(int index,byte[] data){
		this.index = data[index*16+0];
		byte[] nbyte = new byte[6];
		System.arraycopy(data, index*16+1, nbyte, 0, 6);
		this.name = ByteUtils.bytesToString(nbyte);
		this.x = data[index*16+7] & 0xff;
		this.y = data[index*16+8] & 0xff;
		this.owner = data[index*16+9] & 0xff;
		this.population = ((data[index*16+10] & 0xff)<<8) | (data[index*16+11] & 0xff);
		this.wealth = ((data[index*16+12] & 0xff)<<8) | (data[index*16+13] & 0xff);
	}
}
