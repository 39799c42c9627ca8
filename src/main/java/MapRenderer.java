/*
 * Draws a 7×7-cell window of a 20-column tile map onto a 128×128 screen and turns cursor moves
 * into scrolling and army actions. The constructor loads the sprite sheets and the raw map bytes.
 * paint walks every map cell, and for each visible one draws the terrain, then a town or an army,
 * then the cursor; after that it draws an info bar for what is under the cursor and the edge
 * shading. cursorIndex and viewOffset are flat row-major indices shared by all methods, and
 * centerOn keeps them consistent. Attacks go through occupyTile, which changes game state held by
 * WarGame and reports messages, battles and state changes to the listener.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图渲染器
 */

public class MapRenderer {
	/**
	 * Row width of the flat map layout: toIndex, columnOf and rowOf multiply or divide by it, and
	 * moveRight and attackRight stop at column 19.
	 */
	private final int cellCols = 20; // 20列
	private final int cellRows = 20;
	private final int cellSize = 20; // 每个小单元象素
	/**
	 * The cursor and attacks can reach rows up to mapRows - 1, which is row 14.
	 */
	private final int mapRows = 15; // 地图有15排
	private final int originX = 0;
	private final int topOffset = 20; // 地图上方留出20象素
	private final int screenWidth = 128;
	private final int screenHeight = 128;
	private boolean drawn = false; // 判断地图底色是否已经绘画
	private Image terrainImage; // 地形图片
	private Image spareImage;
	private Image cityImage; // 城市图片
	private Image cursorImage; // 光标图片
	private Image armyImage;
	private Image maskImage;
	private Image barImage;

	private byte[] mapData; // 地图数据

	/**
	 * Holds one entry per visible cell in paint's scan order (row by row inside the view), with
	 * the tile last drawn there. Entries start at -1, so the first comparison differs from any
	 * non-negative tile.
	 */
	private byte[] shownTiles; // 显示地形数据

	/**
	 * Flat index (column + row * 20) of the cursor cell; centerOn sets it together with
	 * viewOffset.
	 */
	public int cursorIndex; // 光标所在指引号

	/**
	 * Flat index of the top-left cell of the visible window, in the same layout as cursorIndex.
	 */
	public int viewOffset; // 显示区域号

	private int viewWidth; // 显示宽度

	private int viewHeight; // 显示高度

	private BattleListener listener; // 监听实例

	/**
	 * Loads the fixed sprite sheets, then exactly size bytes of map data from the resource named
	 * by filename. Any failure is only printed, so construction continues with whatever was
	 * loaded.
	 */
	public MapRenderer(String path, String filename, int size) {
		try {
			this.terrainImage = Image.createImage("/map30.png");
			this.cityImage = Image.createImage("/city.png");
			this.cursorImage = Image.createImage("/cursor.png");
			this.armyImage = Image.createImage("/army.png");
			this.maskImage = Image.createImage("/mask.png");
			this.barImage = Image.createImage("/bar1.png");

			InputStream resourceAsStream = this.getClass().getResourceAsStream(filename);
			this.mapData = new byte[size];

			// readFully either fills all size bytes or throws, so a short resource ends up in the
			// catch block below.
			new DataInputStream(resourceAsStream).readFully(this.mapData, 0, size);
			resourceAsStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.viewWidth = 7; // 显示宽度7单元

		this.viewHeight = 7; // 显示高度是7单元

		this.shownTiles = new byte[this.viewWidth * this.viewHeight]; // 显示的地形数据

		for (int i = 0; i < this.shownTiles.length; i++)
			this.shownTiles[i] = -1;
	}

	/**
	 * 绘画地图
	 */
	public void paint(Graphics graphic) {
		int dx;
		int dy;
		City city;
		Unit troop;
		int tmp;
		// Every map cell is scanned, not just the view. j advances only for visible cells, so it
		// walks shownTiles in the same row-by-row order.
		for (int i = 0, j = 0; i < this.mapData.length; i++) {

			int startX = this.columnOf(this.viewOffset);
			int startY = this.rowOf(this.viewOffset);

			int mapX = this.columnOf(i);
			int mapY = this.rowOf(i);

			// Check, wether this cell is within the view bounds.
			boolean visible = mapX >= startX && mapX < startX + this.viewWidth && mapY >= startY && mapY < startY + this.viewHeight;

			// Example: viewOffset 43 gives startX 3 and startY 2. Cell 85 is column 5, row 4, so
			// it is visible and gets dx = 40, dy = 40.
			if (visible) {
				// The tile type
				byte tile = this.mapData[i];

				// Skip tiles that are unchanged since the last paint.
				boolean unchanged = this.drawn && tile == this.shownTiles[j];
				// This only takes effect once drawn is true. j must still advance so later cells
				// stay aligned with their shownTiles slots.
				if (unchanged) {
					j++;
					continue;
				}
				this.shownTiles[j++] = tile;

				// Compute the dx and dy position.

				// 计算偏移量
				dx = (mapX - startX) * this.cellSize + this.originX;
				dy = (mapY - startY) * this.cellSize;

				//切割画布
				graphic.setClip(this.originX + dx, this.topOffset + dy, this.cellSize, this.cellSize);

				// terrainImage is a sheet of 20-pixel tiles laid out in rows: ids 1–10 sit in row
				// 0, 11–20 in row 1 and ids above 20 in row 2, each at column (id - 1) mod 10. The
				// image is shifted left and up so the clip window shows that tile. For example,
				// tile 13 is drawn at dx - 40, dy, which exposes column 2 of row 1.
				if (tile <= 10) {
					graphic.drawImage(this.terrainImage, dx - tile * this.cellSize + this.originX + this.cellSize, dy + this.topOffset, Graphics.LEFT | Graphics.TOP);
				} else if (tile > 10 && tile <= 20) {
					graphic.drawImage(this.terrainImage, dx - (tile - 10) * this.cellSize + this.originX + this.cellSize, dy + this.topOffset - this.cellSize, Graphics.LEFT
							| Graphics.TOP);
				} else {
					graphic.drawImage(this.terrainImage, dx - (tile - 20) * this.cellSize + this.originX + this.cellSize, dy + this.topOffset - this.cellSize * 2,
							Graphics.LEFT | Graphics.TOP);
				}

				// 绘画城镇，如果此处有城镇
				city = WarGame.getInstance().findTown(mapX, mapY);

				if (city != null) {
					// owner 255 marks a town with no owner and picks frame 7 of the city sheet;
					// any other owner value is used directly as the frame column.
					tmp = city.owner == 255 ? 7 : city.owner;
					graphic.setClip(this.originX + dx, this.topOffset + dy, this.cellSize, this.cellSize);
					graphic.drawImage(this.cityImage, dx - tmp * this.cellSize + this.originX, dy + this.topOffset, Graphics.LEFT | Graphics.TOP);
				} else {
					// 绘画军队，如果此处有军队
					troop = WarGame.getInstance().findArmy(mapX, mapY);
					// Armies are only drawn on cells without a town, so an army standing in a town
					// does not appear here.
					if (troop != null) {
						graphic.drawImage(this.armyImage, dx - troop.owner * this.cellSize + this.originX, dy + this.topOffset, Graphics.LEFT | Graphics.TOP);
					}
				}

				// 绘画光标
				if (i == this.cursorIndex) {
					// The clip is widened to the whole map area so the cursor image is not cut to
					// the 20×20 cell.
					graphic.setClip(this.originX, this.topOffset, this.screenWidth, this.screenHeight);
					graphic.drawImage(this.cursorImage, this.originX + dx, this.topOffset + dy, Graphics.LEFT | Graphics.TOP);					
				}
			}
		}
		// After the grid, the info bar shows the town under the cursor, or the army there when
		// there is no town.
		city = this.cityAtCursor();
		troop = this.armyAtCursor();
		// 城镇信息
		if (city != null) {
			this.drawCityInfo(graphic, city);
		}else if(troop != null){
			this.drawArmyInfo(graphic, troop);
		}
		this.drawEdgeShade(graphic);
	}
	// 信息画背景
	private void drawCityInfo(Graphics g, City city) {
		// Builds the town name and a space plus the owning nation's describe() text, and draws it
		// over the bar image at the fixed row y = 105. When getNation returns null, only the name
		// and space are shown.
		int dy = 105;
		Army army = WarGame.getInstance().getNation(city.owner);
		StringBuffer sb = new StringBuffer();
		sb.append(city.name);
		sb.append(" ");
		if(army!=null){
			sb.append(army.describe());
		}
		g.setClip(this.originX + this.cellSize / 2, dy, 128, 128);
		g.setClip(this.originX + this.cellSize / 2 - 7, dy - 1, 128, 40);
		g.drawImage(barImage, this.originX + this.cellSize / 2 - 7, dy - 1, Graphics.LEFT | Graphics.TOP);
		g.setColor(0);
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
		g.drawString(sb.toString(), this.originX + this.cellSize / 2 + 2, dy + 2, Graphics.LEFT | Graphics.TOP);
	}
	// 信息画背景
		private void drawArmyInfo(Graphics g, Unit army) {
			int dy = 105;
			
			StringBuffer sb = new StringBuffer();
			sb.append(army.name);
			sb.append(" ");
			sb.append(army.soldiers);
			sb.append("人");
			// The rectangle uses whatever colour the Graphics currently holds, since no setColor
			// comes before it.
			g.fillRect(this.originX + this.cellSize / 2, dy, 70, 18);
			g.setClip(this.originX + this.cellSize / 2 - 7, dy - 1, 128, 40);
			g.drawImage(barImage, this.originX + this.cellSize / 2 - 7, dy - 1, Graphics.LEFT | Graphics.TOP);
			g.setColor(0);
			g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
			g.drawString(sb.toString(), this.originX + this.cellSize / 2 + 2, dy + 2, Graphics.LEFT | Graphics.TOP);
		}
	//显示区域到某个地点
	public void centerOn(int column, int row) {
		// Moves the cursor to (column, row) and places the view so that cell sits in the middle
		// column and row (offset 3) where the clamps allow.
		this.cursorIndex = this.toIndex(column, row);
		int x = 0;
		int y = 0;
		if (column > this.viewWidth / 2)
			x = column - this.viewWidth / 2;
		if (row > this.viewHeight / 2)
			y = row - this.viewHeight / 2;
		// The view origin is clamped to column 14 and row 10. Example: column 18, row 12 gives x =
		// 15 → 14 and y = 9, so viewOffset = 14 + 9 * 20 = 194. Column 2 keeps x = 0.
		int maxX = 14;
		int maxY = 10;
		if (x > maxX)
			x = maxX;
		if (y > maxY)
			y = maxY;
		this.viewOffset = this.toIndex(x, y);
	}
	//光标下移
	public void moveDown() {
		int moveX = this.columnOf(this.cursorIndex);
		int moveY = this.rowOf(this.cursorIndex);
		// The move bounds keep the cursor on rows 0–14 and columns 0–19, and each move re-centres
		// the view through centerOn.
		if (moveY < this.mapRows - 1)
			this.centerOn(moveX, moveY + 1);
	}
	//光标上移
	public void moveUp() {
		int moveX = this.columnOf(this.cursorIndex);
		int moveY = this.rowOf(this.cursorIndex);
		if (moveY > 0)
			this.centerOn(moveX, moveY - 1);
	}
	//光标左移
	public void moveLeft() {
		int moveX = this.columnOf(this.cursorIndex);
		int moveY = this.rowOf(this.cursorIndex);
		if (moveX > 0)
			this.centerOn(moveX - 1, moveY);
	}
	//光标右移
	public void moveRight() {
		int moveX = this.columnOf(this.cursorIndex);
		int moveY = this.rowOf(this.cursorIndex);
		if (moveX < this.cellCols - 1)
			this.centerOn(moveX + 1, moveY);
	}
	//攻击上部
	public void attackUp() {
		int attackX = this.columnOf(this.cursorIndex);
		int attackY = this.rowOf(this.cursorIndex);
		// Attacks target the neighbour of the cursor cell, not of the army's stored x and y, and
		// use the same map bounds as the moves.
		if (attackY > 0)
			this.occupyTile(attackX, attackY - 1);
	}
	//攻击下部
	public void attackDown() {
		int attackX = this.columnOf(this.cursorIndex);
		int attackY = this.rowOf(this.cursorIndex);
		if (attackY < this.mapRows - 1)
			this.occupyTile(attackX, attackY + 1);
	}
	//攻击左侧
	public void attackLeft() {
		int attackX = this.columnOf(this.cursorIndex);
		int attackY = this.rowOf(this.cursorIndex);
		if (attackX > 0)
			this.occupyTile(attackX - 1, attackY);
	}
	//攻击右方
	public void attackRight() {
		int attackX = this.columnOf(this.cursorIndex);
		int attackY = this.rowOf(this.cursorIndex);
		if (attackX < this.cellCols - 1)
			this.occupyTile(attackX + 1, attackY);
	}
	// 根据光标处的位置找城镇
	public City cityAtCursor() {
		// The WarGame lookups take a column and row, so the flat cursor index is split first.
		return WarGame.getInstance().findTown(this.columnOf(this.cursorIndex), this.rowOf(this.cursorIndex));
	}
	// 根据光标处的位置找军队
	public Unit armyAtCursor() {
		return WarGame.getInstance().findArmy(this.columnOf(this.cursorIndex), this.rowOf(this.cursorIndex));
	}

	private int toIndex(int x, int y) { //将一个二维坐标转成一维
		// Row-major layout: (3, 2) → 3 + 2 * 20 = 43. columnOf and rowOf reverse it: 43 → column
		// 3, row 2.
		return x + y * this.cellCols;
	}

	private int columnOf(int i) { //将一维坐标转成X
		return i % this.cellCols;
	}

	private int rowOf(int i) { //将一维坐标转成Y
		return i / this.cellCols;
	}
	//边缘阴影
	private void drawEdgeShade(Graphics g) {
		int maxX = 14;
		int maxY = 10;
		int x = this.viewOffset % this.cellCols;
		int y = this.viewOffset / this.cellCols;
		// Shading appears only when the view origin has reached the clamp limits used by centerOn.
		// Each strip is cellSize * 2 / 5 = 8 pixels: the right one spans x 120–127 from y 20 down,
		// and the bottom one spans y 120–127 across the screen.
		if (x >= maxX) {
			g.setColor(0, 0, 0);
			int shadeWidth = this.cellSize * 2 / 5;
			g.setClip(this.screenWidth - shadeWidth, this.cellSize, shadeWidth, this.screenHeight);
			g.fillRect(this.screenWidth - shadeWidth, this.cellSize, shadeWidth, this.screenHeight);
		}
		if (y >= maxY) {
			g.setColor(0, 0, 0);
			int shadeHeight = this.cellSize * 2 / 5;
			g.setClip(0, this.screenHeight - shadeHeight, this.screenWidth, shadeHeight);
			g.fillRect(0, this.screenHeight - shadeHeight, this.screenWidth, shadeHeight);
		}
	}

	//重新绘画地图
	public void drawMarchTargets(Graphics g) {
		this.paint(g);
		// Repaints the map, then overlays maskImage on each of the four neighbours of the cursor
		// that lies on the map and whose terrain is not 1. Terrain 1 is the one value occupyTile
		// refuses to enter. terrain is indexed [column][row].
		if (this.columnOf(this.cursorIndex) != this.cellCols - 1) { //如果此处没有到最右侧
			if (WarGame.getInstance().terrain[this.columnOf(this.cursorIndex) + 1][this.rowOf(this.cursorIndex)] != 1) 
			{
				// Screen position is the cell's offset from the view origin times 20, shifted one
				// cell right; the added cellSize on y equals topOffset (20). Example: cursor 45
				// with viewOffset 43 puts the right neighbour at x = 2*20 + 20 = 60, y = 0*20 + 20
				// = 20.
				g.setClip((this.columnOf(this.cursorIndex) - this.columnOf(this.viewOffset)) * this.cellSize + this.cellSize,
						(this.rowOf(this.cursorIndex) - this.rowOf(this.viewOffset)) * this.cellSize + this.cellSize, this.cellSize, this.cellSize);
				g.drawImage(this.maskImage, (this.columnOf(this.cursorIndex) - this.columnOf(this.viewOffset)) * this.cellSize + this.cellSize, (this.rowOf(this.cursorIndex) -
						this.rowOf(this.viewOffset)) * this.cellSize + this.cellSize, Graphics.LEFT | Graphics.TOP);
			}
		}
		if (this.columnOf(this.cursorIndex) != 0) {
			if (WarGame.getInstance().terrain[this.columnOf(this.cursorIndex) - 1][this.rowOf(this.cursorIndex)] != 1) {
				g.setClip((this.columnOf(this.cursorIndex) - this.columnOf(this.viewOffset)) * this.cellSize - this.cellSize,
						(this.rowOf(this.cursorIndex) - this.rowOf(this.viewOffset)) * this.cellSize + this.cellSize, this.cellSize, this.cellSize);
				g.drawImage(this.maskImage, (this.columnOf(this.cursorIndex) - this.columnOf(this.viewOffset)) * this.cellSize - this.cellSize, (this.rowOf(this.cursorIndex) -
						this.rowOf(this.viewOffset)) * this.cellSize + this.cellSize, Graphics.LEFT | Graphics.TOP);
			}
		}
		if (this.rowOf(this.cursorIndex) != this.mapRows - 1) {
			if (WarGame.getInstance().terrain[this.columnOf(this.cursorIndex)][this.rowOf(this.cursorIndex) + 1] != 1) {
				// For the cell below, y adds one cellSize for the top margin and one for the next
				// row.
				g.setClip((this.columnOf(this.cursorIndex) - this.columnOf(this.viewOffset)) * this.cellSize,
						(this.rowOf(this.cursorIndex) - this.rowOf(this.viewOffset)) * this.cellSize + this.cellSize + this.cellSize, this.cellSize, this.cellSize);
				g.drawImage(this.maskImage, (this.columnOf(this.cursorIndex) - this.columnOf(this.viewOffset)) * this.cellSize, (this.rowOf(this.cursorIndex) - this.rowOf(this.viewOffset)) * this.cellSize + this.cellSize + this.cellSize, Graphics.LEFT
						| Graphics.TOP);
			}
		}
		if (this.rowOf(this.cursorIndex) != 0) {
			if (WarGame.getInstance().terrain[this.columnOf(this.cursorIndex)][this.rowOf(this.cursorIndex) - 1] != 1) {
				// For the cell above, y subtracts one row and adds the top margin, so it equals
				// the cursor's row offset times 20.
				g.setClip((this.columnOf(this.cursorIndex) - this.columnOf(this.viewOffset)) * this.cellSize,
						(this.rowOf(this.cursorIndex) - this.rowOf(this.viewOffset)) * this.cellSize - this.cellSize + this.cellSize, this.cellSize, this.cellSize);
				g.drawImage(this.maskImage, (this.columnOf(this.cursorIndex) - this.columnOf(this.viewOffset)) * this.cellSize,
						(this.rowOf(this.cursorIndex) - this.rowOf(this.viewOffset)) * this.cellSize - this.cellSize + this.cellSize, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
	//占领地块
	private void occupyTile(int attackX, int attackY) {
		// 我军
		Unit ourArmy = WarGame.getInstance().getSelectedArmy();

		// 查看是否有城堡
		City townAtCursor = WarGame.getInstance().findTown(attackX, attackY);

		// A town on the target decides the outcome first; armies and terrain are checked only when
		// there is no town. Apart from re-entering the army's own cell in a friendly town, every
		// branch that moves the army or starts a battle spends one action first.
		if (townAtCursor != null) {
			// 是否无主城镇
			if (townAtCursor.owner == 255) {
				WarGame.getInstance().useAction();
				// 占领
				townAtCursor.owner = WarGame.getInstance().getCurrentNation().slot;
				listener.showMessage("我军占领了" + townAtCursor.name);
				this.moveArmy(ourArmy, attackX, attackY);
			} else if (townAtCursor.owner == WarGame.getInstance().getCurrentNation().slot) {
				// Re-entering the army's own cell, set in moveArmy, costs no action.
				if (attackX == ourArmy.x && attackY == ourArmy.y) {
					// 部队不动
				} else {
					WarGame.getInstance().useAction();
				}
				this.moveArmy(ourArmy, attackX, attackY);
			} else {
				// 查找城里最强班
				Unit enemy = WarGame.getInstance().findStrongestArmy(townAtCursor.index);
				// A defended town starts a battle and the army stays where it is; an undefended
				// enemy town is taken at once.
				if (enemy == null) {
					WarGame.getInstance().useAction();
					// 无兵无将
					townAtCursor.population /= 2;
					townAtCursor.wealth /= 2;
					townAtCursor.owner = WarGame.getInstance().getCurrentNation().slot;
					listener.showMessage("我军占领了" + townAtCursor.name);
					this.moveArmy(ourArmy, attackX, attackY);
				} else {
					WarGame.getInstance().useAction();
					listener.startBattle(ourArmy, enemy);
				}
			}
		} else {
			// 查找是否有军队驻扎
			Unit occupyingArmy = WarGame.getInstance().findArmy(attackX, attackY);

			if (occupyingArmy != null) {
				// owner is compared with the nation slot here and also used as the army's image
				// frame in paint. A friendly army blocks the move without costing an action.
				if (occupyingArmy.owner == WarGame.getInstance().getCurrentNation().slot) {
					return;
				}
				WarGame.getInstance().useAction();
				listener.startBattle(ourArmy, occupyingArmy);
			} else {
				// 查看是否合法地块
				if (WarGame.getInstance().terrain[attackX][attackY] != 1) {
					WarGame.getInstance().useAction();
					this.moveArmy(ourArmy, attackX, attackY);
				}
			}
		}
	}
	//移动军队到某个地点
	private void moveArmy(Unit ourArmy, int attackX, int attackY) {
		// centerOn runs first so the cursor and view follow the army; the listener then receives
		// state 1.
		this.centerOn(attackX, attackY);
		ourArmy.x = attackX;
		ourArmy.y = attackY;
		listener.setState(1);
	}

	/**
	 * Must be called before any attack, because occupyTile and moveArmy use listener without a
	 * null check.
	 */
	public void setListener(BattleListener listener) {
		this.listener = listener;
	}

}
