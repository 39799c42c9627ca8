/*
 * Runs and draws a battle between two units on a 128-by-128 canvas. setCombatants must come first,
 * because it picks attacker and defender and records their starting soldiers. drawMap must come
 * before drawRound, because drawRound draws through the Graphics that drawMap stores. Each
 * drawRound call restores unit positions, lets the side whose turn it is resolve one attack, then
 * draws the skill icon, the change in soldiers, the action text, unit sprites and both soldier
 * bars. checkBattleEnd then reports whether a side was wiped out or round 10 was passed, updating
 * owners and ranks through WarGame and Unit.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {
	private Graphics g;
	private Image mapImage;
	private Image armyImage;
	private Image bloodImage;
	private Image skillImage;
	private Unit attacker;
	private Unit defender;
	/**
	 * Each entry encodes column*100 + row*10 + pixel offset; 148 is column 1, row 4, offset 8,
	 * drawn at x 10, y 88.
	 */
	private int[] slots = {148,  120,
						   248,  220,
						   348,  320,
						   448,  420,
						   548,  520}; 	//攻防两方的当前位置
	private int[] startSlots = {148,  120,
			   248,  220,
			   348,  320,
			   448,  420,
			   548,  520}; 	//攻防两方的所有初始位置
	private final int mapWidth = 128;
	private final int mapHeight = 128;
	/**
	 * Map tiles and sprites are clipped to margin-square cells, and the text strip is margin
	 * pixels tall.
	 */
	private final int margin = 20;
	/**
	 * Captured in setCombatants; they scale the soldier bars and cap healing.
	 */
	private int attackerMax;
	private int defenderMax;
	private boolean turn = false;	//false:由攻击方(attacker)发起攻击,true:由防守方(defender)发起攻击
	private String actionName; //戦法名
	private String who;	//戦法発動者
	private int action; 
	/**
	 * Set to 1 once drawRound sees a round above 10; checkBattleEnd then returns true.
	 */
	private int timeUp = 0;
	public BattleScreen(){
		try{
			mapImage = Image.createImage("/map30.png");
			armyImage = Image.createImage("/army.png");
			bloodImage = Image.createImage("/blood.png");
			skillImage = Image.createImage("/skill.png");
		}catch(Exception e){
			
		}
	}
	public void drawMap(Graphics g){
		this.g = g;
		this.g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		// Rows start at margin because the top strip from 0 to 20 is the text bar that drawRound
		// paints; x runs 0 to 120, giving seven columns.
		for(int y = margin;y<=mapHeight;y+=margin){
			for(int x = 0;x<=mapWidth;x+=margin){
				// Top and bottom rows clip to the tile at (60,40) of map30.png, and middle rows
				// clip to its tile at (0,0).
				if(y == margin){		//上辺の背景
					g.setClip(x,y,margin,margin);
					g.drawImage(mapImage,x-3*margin,y-2*margin,Graphics.TOP|Graphics.LEFT);
				}else if(y>=mapHeight-margin){					//下辺の背景
					g.setClip(x,mapHeight-margin,1*margin,margin);
					g.drawImage(mapImage,x-3*margin,mapHeight-2*margin-margin,Graphics.TOP|Graphics.LEFT);
				}else{				//中間部の背景
					g.setClip(x,y,1*margin,margin);
					g.drawImage(mapImage,x,y,Graphics.TOP|Graphics.LEFT);
				}
			}
		}
	}
	/**
	 * Slots are restored from startSlots on every call, so each round shows only one unit moved by 4
	 * pixels. Rounds above 10 set timeUp, which ends the battle.
	 */
	public void drawRound(int round){
		for(int i = 0;i<slots.length;i++){
			slots[i] = startSlots[i];
		}
		if(round>10){
			this.timeUp = 1;
		}
		if(round==0){	//初期配置のみ描画
		}else if(round>0&&round<=10&&attacker.soldiers!=0&&defender.soldiers!=0){
			int[] status = new int[2];
			// turn starts false and flips on each attacking round, so round 1 is the attacker's
			// and even rounds the defender's, matching the round%2 branch below, as long as rounds
			// are drawn in order.
			if(!turn){
				status = resolveAttack(attacker,defender);
	    		who = attacker.name;
			}else{
				who = defender.name;
	    		status = resolveAttack(defender,attacker);
			}
			turn = !turn;
			int skillX = 0;
			int skillY = 0;
			int damageX = 0;
			int damageY = 0;
			// Round r moves entry r-1, so rounds 1 to 10 step through the ten entries.
			int slotIndex = round-1;
	    	int sx = slots[slotIndex]/100;	//直排
	    	int sy = slots[slotIndex]%100/10;	//縦三角の列
	    	int sz = slots[slotIndex]%100%10;
	    	// Column c maps to pixel x = c/2*4 - 10 + 20c; column 1 gives 10, column 5 gives 98.
	    	skillX = sx/2 * 4-10+sx*(margin);		//直排
	    	if(round%2==0){						//防御側が前進して攻撃
	    		// Round 2 moves entry 1 from 120 to 124, placing the icon at y 64 and the number
	    		// at y 78 below it.
	    		slots[slotIndex] += 4;
	    		sx = slots[slotIndex]/100;
	    		sy = slots[slotIndex]%100/10;	//縦三角の列
	    		sz = slots[slotIndex]%100%10;
		    	skillX = sx/2 * 4-10+sx*(margin);		//直排
	    		damageX = skillX-3;
	    		skillY = sy*(margin)+sz+margin;
	    		damageY = skillY+14;
	    	}else{	//攻撃側が前進して攻撃
	    		// Round 1 moves entry 0 from 148 to 144, placing the icon at y 70 and the number
	    		// at y 56 above it.
	    		slots[slotIndex] -= 4;
	    		sx = slots[slotIndex]/100;
	    		sy = slots[slotIndex]%100/10;	//縦三角の列
	    		sz = slots[slotIndex]%100%10;
		    	skillX = sx/2 * 4-10+sx*(margin);		//直排
	    		skillY = sy*(margin)+sz-14;
	    		damageX = skillX-3;
	    		damageY = skillY-14;
	    	}
	    	g.setColor(0xff,0x00,0x05); //ダメージ色
			g.setClip(skillX,skillY,14,14);
			// skill.png holds one 14-pixel frame per attack type, and type t shows the frame at x
			// offset (t-1)*14.
			g.drawImage(skillImage,skillX-(status[0]-1)*14,skillY,Graphics.TOP|Graphics.LEFT);
			g.setClip(damageX,damageY,40,15);
			// Shows a loss as a negative number such as -800, or 1000 for a heal even when the cap
			// cut it short.
			g.drawString(Integer.toString(status[1]),damageX,damageY,Graphics.TOP|Graphics.LEFT);
	    	g.setClip(0,0,mapWidth ,margin); //文字表示欄
	    	g.setColor(0xffffff); //表示欄色
	    	// The clip limits this fill to the top strip, clearing it before the skill user and
	    	// action are printed.
	    	g.fillRect(0, 0, mapWidth, mapHeight);
	    	g.setColor(0);
			g.drawString(who+" "+actionName,30,5,Graphics.TOP|Graphics.LEFT);
		}else{	//战斗结束
	    	g.setClip(0,0,mapWidth,margin);
	    	g.setColor(0xffffff);
	    	g.fillRect(0, 0, mapWidth, mapHeight);
	    	g.setColor(0);
			g.drawString("战斗结束",30,5,Graphics.TOP|Graphics.LEFT);
		}
		for(int i = 0;i<slots.length;i++){		//部隊位置表示
	    	int idx = 0;
	    	int x = slots[i]/100;	//直排
	    	int y = slots[i]%100/10;	//縦三角の列
	    	int z = slots[i]%100%10;
	    	// Row 4 or higher uses the attacker's frame from army.png, one per owner.
	    	if(slots[i]%100>=40){				//攻防(上辺下辺)
				idx = attacker.owner;
			}else{
				idx = defender.owner;
			}
	    	x  = x/2 * 4-10+x*(margin);		//直排
			y  = y*(margin)+z;
			g.setClip(x,y,margin,margin);
			g.drawImage(armyImage,x-idx*(margin),y,Graphics.TOP|Graphics.LEFT);
		}
    	g.setColor(0x00,0xeb,0x05); //HP色
		g.setClip(39,121,88,7);		//攻撃側の兵数表示
		g.drawImage(bloodImage,127,128,Graphics.RIGHT|Graphics.BOTTOM);
		// The filled width is 78 minus the lost share, so with 2500 of 5000 left, 39 pixels are
		// filled; this bar keeps its right end fixed, and the defender's below keeps its left end
		// fixed.
		g.fillRect(39+5+barWidth(attacker.soldiers,this.attackerMax), 121, 78-barWidth(attacker.soldiers,attackerMax), 7);
		g.setClip(0,20,88,7);
		g.drawImage(bloodImage,0,20,Graphics.TOP|Graphics.LEFT);
		g.fillRect(5, 20, 78-barWidth(defender.soldiers,defenderMax), 7);
	}
	/*
	 * 攻撃部隊を上辺or下辺へ割り当て
	 * */
	public void setCombatants(Unit u1,Unit u2){
		// The unit whose owner equals currentNation attacks. Starting soldier counts are kept for
		// the bars and the heal cap.
		if(u1.owner == WarGame.getInstance().currentNation){
			attacker = u1;
			defender = u2;
		}else{
			attacker = u2;
			defender = u1;
		}
		attackerMax = attacker.soldiers;
		defenderMax = defender.soldiers;
	}
	/**
	 * Returns the lost share of a 78-pixel bar, 78*(c-v)/c, so 3000 left of 4000 gives 19; a zero
	 * capacity gives 0 instead of dividing by zero.
	 */
	private int barWidth(int v,int c){
		int m = c-v;
		if(c==0){
			return 0;
		}else{
			return 78*m/c;
		}
	}
//---------------------------------[攻撃结算]-------------------------------------
	public int[] resolveAttack(Unit attacker,Unit target){
		int type = rollAttackType(attacker);
		int ori = target.soldiers;
		switch(type){
		case 1:	//charge -800
			target.soldiers=target.soldiers>=800?target.soldiers-800:0;
			ori = - (ori-target.soldiers);
			this.actionName = "步兵突击";
			action = 1;
			break;
		case 2:	//cavalry -1000
			target.soldiers=target.soldiers>=1000?target.soldiers-1000:0;
			ori = - (ori-target.soldiers);
			this.actionName = "骑兵突击";
			action = 2;
			break;
		case 3:	//archers -800
			target.soldiers=target.soldiers>=800?target.soldiers-800:0;
			ori = - (ori-target.soldiers);
			this.actionName = "弓兵连射";
			action = 3;
			break;
		case 4:	//rebellion -500, attacker gains the lost soldiers up to its capacity
			target.soldiers=target.soldiers>=500?target.soldiers-500:0;
			ori = - (ori-target.soldiers);
			// ori is minus the loss, so subtracting it adds the loss: an attacker with 4900 that
			// takes 300 reaches 5200, and rank 0 caps it at 5000.
			attacker.soldiers=attacker.soldiers-ori>attacker.troopCapacity()?attacker.troopCapacity():attacker.soldiers-ori;
			this.actionName = "使用反叛技";
			action = 4;
			break;
		case 5:		//heal +1000
			// The parameter hides the field, so comparing with this.attacker picks whose starting
			// count caps the heal.
			int maxSoldier = attacker == this.attacker ? attackerMax : defenderMax;
			attacker.soldiers=attacker.soldiers+1000>maxSoldier?maxSoldier:attacker.soldiers+1000;
			ori = 1000;
			this.actionName = "使用医疗技";
			action = 5;
			break;
		case 6:	//firedragon -1500
			target.soldiers=target.soldiers>=1500?target.soldiers-1500:0;
			ori = - (ori-target.soldiers);
			this.actionName = "使用火龙阵";
			action = 6;
			break;
		case 7:	//normal -(attacker.soldiers*(10+atker.bonus)/10)/r
			//生存下减少兵数的1/r
			int r = ByteUtils.randomInt(10)+20;
			int npow = attacker.soldiers*(10+attacker.bonus)/10;
			int reduce = npow/r;
			target.soldiers=target.soldiers>=reduce?target.soldiers-reduce:0;
			ori = - (ori-target.soldiers);
			this.actionName = "普通攻击";
			action = 7;
			break;
		}
		return new int[]{type,ori};
	}
	//判断発動戦法
	private int rollAttackType(Unit unit){
		// Checks run in fixed order and the first hit wins; since randomInt returns 1 to n, each
		// check passes about one time in ten.
		if(unit.hasCharge == 1&&ByteUtils.randomInt(100)<=10){
			return 1;
		}else if(unit.hasCavalry == 1&&ByteUtils.randomInt(10)<=1){
			return 2;
		}else if(unit.hasArchers == 1&&ByteUtils.randomInt(20)<=2){
			return 3;
		}else if(unit.hasCounter == 1&&ByteUtils.randomInt(30)<=3){
			return 4;
		}else if(unit.hasHeal == 1&&ByteUtils.randomInt(40)<=4){
			return 5;
		}else if(unit.hasFireDragon == 1&&ByteUtils.randomInt(50)<=5){
			return 6;
		}else{
			return 7;
		}
	}
	/**
	 * handleDefeat runs before reset clears owner, x and y. promote runs before
	 * updateResultText, which compares against previousRank.
	 */
	public boolean checkBattleEnd(){
		if(defender.soldiers<=0){
			WarGame.getInstance().handleDefeat(defender);
			defender.reset();
			attacker.promote();
			updateResultText(attacker);
			return true;
		}else if(attacker.soldiers<=0){
			attacker.reset();
			defender.promote();
			return true;
		}
		if(timeUp==1){
			return true;
		}
		return false;
	}
	private String resultText = null;
	/**
	 * Only a rank increase sets resultText; otherwise it keeps its last value, which is null until
	 * first set.
	 */
	private void updateResultText(Unit unit){
		if(unit.hasRankedUp()){
			StringBuffer sb = new StringBuffer();
			sb.append(unit.name);
			sb.append("晋升为");
			sb.append(unit.rankName());
			sb.append(",可统辖军队");
			sb.append(unit.troopCapacity());
			sb.append("人");
			this.resultText = sb.toString();
		}
	}
	public String getResultText(){
		return this.resultText;
	}
}
