/*
 * Holds the current room and runs it in two modes: a tile map (kind 0) walked by a Hero2, and a
 * side-view room walked by a Hero, where kind 2 marks a battle. loadRoom reads a room file through
 * GameUtil and splits its tagged records into entries, triggers and doors. setupRoom or
 * drawRoom(byte) then fixes the walkable bounds and resolves the entry point, and the place
 * methods put the hero there. Each frame, followHero or placeHero(Hero) checks triggers, and fire
 * sets roomId, mapPhase, stepIndex or storyId before asking MainCanvas for an effect or a battle.
 * Story pages run through startStory, tickMenu and endStory, and endTarget picks where play
 * resumes.
 */
package unnamed;

import javax.microedition.lcdui.Image;

//------------------------------------------------------------------------------
//-- 场景：房间、图块、碰撞、出口触发和剧情页
//------------------------------------------------------------------------------
public final class WorldScreen {
	public MainCanvas main;
	public byte roomId;//下一个要读取的房间
	public byte currentRoom;//已读取的房间
	/**
	 * resolveEntry uses it as an index into entries, clamped to the last one; a negative value
	 * leaves the entry point unchanged, and placeHero and drawLayerAt set it back to 0 once the
	 * room is in place.
	 */
	public byte mapPhase;//入口索引，-1 保持原位
	/**
	 * The constructor fills all 91 slots with 5, except room 0, which gets 3.
	 */
	public byte[] roomFlags;//每个房间的音乐
	public short worldWidth;
	public short worldHeight;
	public byte stepIndex;
	public boolean inBattle;
	public boolean menuOpen;//迷你地图
	public boolean followEnabled;
	public boolean frozen;
	public short mapOffset = 12;
	public byte cameraMode;
	public short scrollLimit;
	/**
	 * Side-view rooms take it from header[5..8]; map rooms cover the whole world; resolveEntry
	 * clamps side-view entries into it.
	 */
	public short[][] bounds;//[0] 可行走的地面 {x,y,w,h}
	/**
	 * tileInset is half of tileSize, so tileAt rounds a pixel to the nearest tile: x 35 gives
	 * (35+12)/24 = 1.
	 */
	public short tileSize = 24;
	public short tileInset = 12;
	public short entryX;
	public short entryY;
	public byte entryFacing;
	/**
	 * Every slot starts at 1; fire clears the slot named in a trigger's t[11], and setActorStatus
	 * ignores ids outside 0..15.
	 */
	public byte[] actorStatus;//0~7 可破坏物体，8~15 一次性触发

	private short kind;//0 地图，1 城镇，2 战斗
	private short cols;
	private short rows;
	private short layers;
	private short tilesetId;
	private short[] header;
	private short[] tileData;
	/**
	 * Every row of the room file; column 0 is a tag that pick uses to split the rows.
	 */
	private short[][] records;
	private byte[][] passRows;
	private short[] tiles;
	private byte[] pass;
	private short[][] entries;
	private short[][] triggers;
	private short[][] doors;
	/**
	 * Per door, the index of its current {frame, duration} pair and the frames spent on it;
	 * loadRoom sizes both to doors, and finishFrame advances them.
	 */
	private byte[] doorFrame;
	private byte[] doorTimer;
	private Image tileImage;
	/**
	 * -1 never equals a tileset id read from a header, so the first loadRoomTiles always loads an
	 * image.
	 */
	private short loadedTileset = -1;
	/**
	 * -1 means no tile or zone, so the next check treats wherever the hero stands as new.
	 */
	private short lastTile;
	private short lastZone;
	/**
	 * Set by fire for a jump inside the same room; the next per-frame call places the hero at the
	 * entry and clears it.
	 */
	private boolean pendingWarp;
	private boolean heroPlaced;
	/**
	 * -1 means no story; startStory falls back to story 0.
	 */
	private byte storyId = -1;
	private byte storyPage;
	private byte storyFrom;
	private byte storyRoom;
	private String[] storyLines;
	private byte idleTimer;

	//剧情页，每页以 $7 开头
	public static final String[][] STORY = {
		{"$7这里是地图上的剧情。|按5键继续。"},
		{"$7村民：|最近山道上不太平，出村时多带些药品。", "$7村民：|双击方向键可以冲刺。"},
		{"$7路人：|比武场就在北边。"},
		{"$7山道上传来打斗声，快去看看！"}};
	//剧情结束后去哪里 {动作, 房间, 入口}，动作 0 回到原处
	public static final byte[][] STORY_NEXT = {{2, 0, 3}, {0, 0, 0}, {0, 0, 0}, {3, 2, 0}};

	/**
	 * currentRoom -1 marks that no room has been read yet; play begins with room 1 at entry 0.
	 */
	public WorldScreen(MainCanvas main) {
		this.main = main;
		bounds = new short[1][4];
		roomFlags = new byte[91];
		for (int i = 0; i < roomFlags.length; i++) {
			roomFlags[i] = 5;
		}
		roomFlags[0] = 3;
		actorStatus = new byte[16];
		for (int i = 0; i < actorStatus.length; i++) {
			actorStatus[i] = 1;
		}
		roomId = 1;
		mapPhase = 0;
		currentRoom = -1;
		lastTile = -1;
		lastZone = -1;
	}

	//离开横版房间
	public final void resetWorld() {
		// The per-frame loops test triggers and doors for null, so clearing them disables exits
		// and door drawing until the next load.
		tiles = null;
		entries = null;
		triggers = null;
		doors = null;
		inBattle = false;
		pendingWarp = false;
		lastZone = -1;
	}

	//离开地图
	public final void initWorld() {
		// With pass null, isBlocked returns false everywhere and the minimap draws nothing.
		tiles = null;
		pass = null;
		entries = null;
		triggers = null;
		menuOpen = false;
		pendingWarp = false;
		lastTile = -1;
	}

	//读取房间文件：头、图块、记录、通行表
	private void loadRoom(int id) {
		currentRoom = (byte) id;
		// The parsed arrays come back through GameUtil's static fields, so they are taken before
		// releaseData.
		GameUtil.loadDataFile("/data/room" + id + ".data");
		header = GameUtil.shortsA;
		tileData = GameUtil.shortsB;
		records = GameUtil.shortRows;
		passRows = GameUtil.byteRows;
		GameUtil.releaseData();
		// Header layout: kind, cols, rows, layers, tileset, then the side-view ground rectangle at
		// 5..8.
		kind = header[0];
		cols = header[1];
		rows = header[2];
		layers = header[3];
		tilesetId = header[4];
		// World size in pixels; for example, 40 columns of 24 px give 960.
		worldWidth = (short) (cols * tileSize);
		worldHeight = (short) (rows * tileSize);
		// Tags 10, 11 and 12 select entries, triggers and doors.
		entries = pick(10);
		triggers = pick(11);
		doors = pick(12);
		doorFrame = new byte[doors.length];
		doorTimer = new byte[doors.length];
		followEnabled = true;
		frozen = false;
		menuOpen = false;
		pendingWarp = false;
	}

	/**
	 * Two passes: the first counts rows with the tag, the second fills an exact-size array with
	 * those same row arrays; no match gives an empty array, not null.
	 */
	private short[][] pick(int tag) {
		int n = 0;
		for (int i = 0; i < records.length; i++) {
			if (records[i][0] == tag) {
				n++;
			}
		}
		short[][] result = new short[n][];
		n = 0;
		for (int i = 0; i < records.length; i++) {
			if (records[i][0] == tag) {
				result[n++] = records[i];
			}
		}
		return result;
	}

	public final void setupRoom(int id) {
		loadRoom(id);
		// In a battle room, placeHero(Hero) keeps exits shut until the battle screen reports
		// roomCleared.
		inBattle = kind == 2;
		bounds[0][0] = header[5];
		bounds[0][1] = header[6];
		bounds[0][2] = header[7];
		bounds[0][3] = header[8];
		lastZone = -1;
		heroPlaced = false;
		// Must run after bounds is set, since side-view entries are clamped into it.
		resolveEntry();
	}

	//入口 mapPhase 的位置：地图按格子，横版按像素夹在地面内
	private void resolveEntry() {
		// A negative mapPhase or a room with no entries keeps the previous entry point, so the
		// hero stays where it stood.
		if (mapPhase >= 0 && entries.length > 0) {
			// A phase past the end uses the last entry: with 3 entries, phase 5 picks entries[2].
			short[] e = entries[Math.min(mapPhase, entries.length - 1)];
			if (kind == 0) {
				// Map entries are in tiles: column 4 becomes x 96.
				entryX = (short) (e[1] * tileSize);
				entryY = (short) (e[2] * tileSize);
				entryFacing = (byte) e[3];
				return;
			}
			// Side-view entries are pixels clamped to the ground: x 500 with ground x 20 and width
			// 300 becomes 320.
			entryX = (short) Math.max(bounds[0][0], Math.min(e[1], bounds[0][0] + bounds[0][2]));
			entryY = (short) Math.max(bounds[0][1], Math.min(e[2], bounds[0][1] + bounds[0][3]));
			entryFacing = (byte) e[3];
		}
	}

	public final void loadRoomTiles(byte id) {
		// The tile data arrived with the room; only the image is reloaded, and only when the
		// tileset changes.
		tiles = tileData;
		if (tilesetId != loadedTileset) {
			tileImage = GameUtil.loadImage("/map/tile" + tilesetId + ".png");
			loadedTileset = tilesetId;
		}
	}

	public final void placeHeroes() {
		// heroPlaced is set even when mapPhase is negative, so drawLayerAt will not move the hero
		// afterwards.
		if (mapPhase >= 0) {
			placeAtEntry(main.battleScreen.cameraTarget);
		}
		heroPlaced = true;
	}

	private void placeAtEntry(Hero p) {
		p.setPosition(entryX, 0, entryY);
		p.setX(entryFacing);
		p.setState((byte) 0, (byte) 0, (byte) 0, 0);
	}

	public final void placeEnemies() {
	}

	public final void buildWorld() {
		lastZone = -1;
		pendingWarp = false;
	}

	public final void loadScene() {
		// Restarts every door's animation at its first pair.
		for (int i = 0; doors != null && i < doors.length; i++) {
			doorFrame[i] = 0;
			doorTimer[i] = 0;
		}
	}

	//读取地图房间（读取步骤，不绘制）
	public final void drawRoom(byte id) {
		loadRoom(id);
		// A map room's bounds are the whole world, and its first pass row is the table that
		// isBlocked and the minimap read.
		bounds[0][0] = 0;
		bounds[0][1] = 0;
		bounds[0][2] = worldWidth;
		bounds[0][3] = worldHeight;
		inBattle = false;
		pass = passRows[0];
		resolveEntry();
	}

	public final void loadRoomObjects(byte id) {
		loadRoomTiles(id);
	}

	public final void placeObjects() {
		if (mapPhase >= 0) {
			placeOnMap(main.battleScreen.playerHero);
		}
	}

	private void placeOnMap(Hero2 h) {
		h.posX = entryX;
		h.posY = entryY;
		h.lastStepX = 0;
		h.lastStepY = 0;
		h.direction = entryFacing;
		h.changeState((byte) 0, (byte) 0, (byte) 0);
	}

	public final void prepareRoom() {
		lastTile = -1;
		pendingWarp = false;
		menuOpen = false;
	}

	//地图读取结束：记下所在的格子
	public final void placeHero(Hero2 h) {
		// Recording the current tile keeps the trigger under the entry point from firing until the
		// hero steps off and back on.
		lastTile = tileAt(h);
		frozen = false;
		// A mapPhase of -1, left by a story that returns to its starting spot, lasts only for this
		// one load.
		if (mapPhase < 0) {
			mapPhase = 0;
		}
	}

	private short tileAt(Hero2 h) {
		// Index is row*cols+col after rounding by tileInset: with cols 20 at (35, 50), row is
		// 62/24 = 2 and col is 47/24 = 1, giving 41.
		return (short) ((h.posY + tileInset) / tileSize * cols + (h.posX + tileInset) / tileSize);
	}

	//横版读取结束：必要时放好主角，记下所在区域
	public final void drawLayerAt(Hero h, int mode) {
		// Places the hero only if placeHeroes did not, then snaps the camera to its target.
		if (!heroPlaced && mapPhase >= 0) {
			placeAtEntry(h);
			main.gameView.snapToTarget();
		}
		heroPlaced = true;
		// Records the zone the hero starts in, so it does not fire straight away.
		lastZone = zoneAt(h);
		frozen = false;
		if (mapPhase < 0) {
			mapPhase = 0;
		}
	}

	//地图每帧：瞬移、对话、迷你地图和触发
	public final void followHero(Hero2 h) {
		// A warp uses the whole frame; triggers are checked again from the next frame on.
		if (pendingWarp) {
			placeOnMap(h);
			lastTile = tileAt(h);
			pendingWarp = false;
			return;
		}
		if (frozen || talk()) {
			return;
		}
		if (KeyState.isPressed(1) && !main.hudScreen.hudLocked) {
			menuOpen = !menuOpen;
		}
		short tile = tileAt(h);
		// Triggers are checked only when the hero enters a new tile, and only the first matching
		// rectangle fires.
		if (tile != lastTile) {
			lastTile = tile;
			int col = tile % cols;
			int row = tile / cols;
			for (int i = 0; triggers != null && i < triggers.length; i++) {
				short[] t = triggers[i];
				// Map trigger rectangles are in tiles: origin t[1], t[2], width t[3], height t[4].
				if (col >= t[1] && col < t[1] + t[3] && row >= t[2] && row < t[2] + t[4]) {
					fire(t);
					return;
				}
			}
		}
	}

	//横版每帧：瞬移、对话和出口
	public final void placeHero(Hero h) {
		if (h == null) {
			return;
		}
		if (pendingWarp) {
			placeAtEntry(h);
			main.gameView.snapToTarget();
			lastZone = zoneAt(h);
			pendingWarp = false;
			return;
		}
		if (frozen) {
			return;
		}
		if (talk()) {
			return;
		}
		short zone = zoneAt(h);
		// Leaving every zone resets lastZone, so walking back into the same zone fires it again.
		if (zone < 0) {
			lastZone = -1;
		} else if (zone != lastZone && (!inBattle || main.battleScreen.roomCleared)) {
			lastZone = zone;
			fire(triggers[zone]);
		}
	}

	private boolean talk() {
		// The battle screen's talk target is cleared so it is handled once; its spareP picks the
		// story, and the frame ends there.
		AnimatedSprite t = main.battleScreen.talkTarget;
		if (t == null) {
			return false;
		}
		main.battleScreen.talkTarget = null;
		startTalk(t.spareP);
		return true;
	}

	private short zoneAt(Hero h) {
		for (int i = 0; triggers != null && i < triggers.length; i++) {
			short[] t = triggers[i];
			// Side-view trigger rectangles are in pixels; the first match wins, and its index is
			// the zone.
			if (h.posX >= t[1] && h.posX < t[1] + t[3] && h.posY >= t[2] && h.posY < t[2] + t[4]) {
				return (short) i;
			}
		}
		return -1;
	}

	//触发 {11,x,y,w,h,类型,参数,参数2,房间,入口,步骤,一次性}
	private void fire(short[] t) {
		// A non-negative t[11] names an actorStatus slot: if the slot is already 0 the trigger
		// does nothing, otherwise it is cleared, so the trigger works only once.
		if (t[11] >= 0) {
			if (actorStatus[t[11]] == 0) {
				return;
			}
			actorStatus[t[11]] = 0;
		}
		menuOpen = false;
		// 12 is the value startTalk passes to startEffect for a story, so t[10] then picks the
		// story; otherwise t[10] sets stepIndex.
		if (t[6] == 12) {
			storyId = (byte) t[10];
		} else {
			stepIndex = (byte) t[10];
		}
		// A target room freezes this room until the new load; a target entry alone warps the hero
		// within this room on the next frame.
		if (t[8] >= 0) {
			roomId = (byte) t[8];
			mapPhase = (byte) t[9];
			frozen = true;
		} else if (t[9] >= 0) {
			mapPhase = (byte) t[9];
			pendingWarp = true;
			resolveEntry();
		}
		// Type 0 starts an effect with t[6] and t[7], type 1 an effect with fixed arguments, and
		// type 2 a battle; other types only set the state above.
		switch (t[5]) {
		case 0:
			main.startEffect(0, (byte) t[6], t[7]);
			break;
		case 1:
			main.startEffect(1, (byte) 0, 0);
			break;
		case 2:
			main.startBattle(t[6], t[7]);
			break;
		}
	}

	private void startTalk(int id) {
		// Out-of-range ids are ignored; the screen and room are saved for endTarget.
		if (id < 0 || id >= STORY.length) {
			return;
		}
		storyId = (byte) id;
		storyFrom = main.screenState;
		storyRoom = currentRoom;
		main.startEffect(0, (byte) 12, 0);
	}

	//剧情结束：回到原处，或去下一个房间
	private byte endTarget() {
		// Action 0 goes back to the saved room with mapPhase -1, so the hero keeps its place; any
		// other action is the screen to open. For example, {2, 0, 3} returns screen 2 with room 0
		// and entry 3.
		byte[] next = STORY_NEXT[storyId];
		if (next[0] == 0) {
			roomId = storyRoom;
			mapPhase = -1;
			return storyFrom;
		}
		roomId = next[1];
		mapPhase = next[2];
		return next[0];
	}

	//门的动画
	public final void finishFrame() {
		for (int i = 0; doors != null && i < doors.length; i++) {
			// Each door type's row holds {frame, duration} pairs: a 6-byte row has 3 pairs, and
			// the index wraps from 2 back to 0.
			byte[] row = main.doorBytes[doors[i][3]];
			if (++doorTimer[i] >= row[doorFrame[i] * 2 + 1]) {
				doorTimer[i] = 0;
				doorFrame[i] = (byte) ((doorFrame[i] + 1) % (row.length / 2));
			}
		}
	}

	//房间静止画面，20帧或按确定后开始
	public final void tickIdle() {
		// After 20 ticks, or the confirm key, the room starts on screen 3.
		if (++idleTimer >= 20 || KeyState.isPressed(327712)) {
			idleTimer = 0;
			main.setScreen(3);
		}
	}

	public final void tickMenu() {
		boolean back = KeyState.isPressed(131072);
		// Each confirm shows the next page wrapped to 220 px; after the last page, or on the back
		// key, endTarget chooses where to go.
		if (KeyState.isPressed(327712) && !back) {
			storyPage++;
			if (storyPage < STORY[storyId].length) {
				storyLines = main.wrapText(STORY[storyId][storyPage], 220, 0);
				return;
			}
			back = true;
		}
		if (back) {
			main.startEffect(0, endTarget(), 2);
		}
	}

	public final void startStory() {
		if (storyId < 0) {
			storyId = 0;
		}
		storyPage = 0;
		storyLines = main.wrapText(STORY[storyId][0], 220, 0);
	}

	public final void endStory() {
		storyLines = null;
		storyId = -1;
		storyPage = 0;
	}

	public final void setActorStatus(byte id, byte status) {
		if (id >= 0 && id < actorStatus.length) {
			actorStatus[id] = status;
		}
	}

	//true 表示可以走进这一格
	public final boolean isBlocked(int x, int y, byte flag) {
		// Outside the world, or with no pass table, the result is false; otherwise the tile's pass
		// byte is masked with flag. For example, (50, 30) with cols 20 reads pass[1*20+2].
		if (pass == null || x < 0 || y < 0 || x >= worldWidth || y >= worldHeight) {
			return false;
		}
		return (pass[(y / tileSize) * cols + x / tileSize] & flag) != 0;
	}

	public final void clearLayers() {
	}

	//画第 n 层图块，只画镜头内的
	public final void setLayerMode(int n) {
		// Layers past the count, or drawn before the tiles and image are loaded, are skipped.
		if (n >= layers || tiles == null || tileImage == null) {
			return;
		}
		// Tile t sits at column t%perRow, row t/perRow of the tileset image.
		int perRow = tileImage.getWidth() / tileSize;
		// Only tiles inside the 240x320 view from drawX and drawY are drawn, clamped to the map.
		int c0 = Math.max(0, main.gameView.drawX / tileSize);
		int r0 = Math.max(0, main.gameView.drawY / tileSize);
		int c1 = Math.min(cols - 1, (main.gameView.drawX + 239) / tileSize);
		int r1 = Math.min(rows - 1, (main.gameView.drawY + 319) / tileSize);
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				// Layers are stored one after another, each rows*cols long; negative entries are
				// empty.
				int t = tiles[(n * rows + r) * cols + c];
				if (t >= 0) {
					main.graphics.drawRegion(tileImage, (t % perRow) * tileSize, (t / perRow) * tileSize, tileSize, tileSize, 0, c * tileSize, r * tileSize, 20);
				}
			}
		}
	}

	//门：第0层画在主角身后的，第1层画其余的
	public final void drawLayerAt(int layer, Hero h) {
		for (int i = 0; doors != null && i < doors.length; i++) {
			short[] d = doors[i];
			// A door is behind the hero when its y is at or above the hero's; with no hero, every
			// door is drawn on layer 0.
			boolean behind = h == null || d[2] <= h.posY;
			if (behind == (layer == 0)) {
				main.drawFrameSet(main.doorImages, main.doorData, main.doorFrames, main.doorBytes[d[3]][doorFrame[i] * 2], d[1], d[2], 20);
			}
		}
	}

	//迷你地图
	public final void drawLayers() {
		// Drawn only on map rooms with the menu open; each tile is 4x4 px, right-aligned to x 236,
		// so 20 columns start at x 156.
		if (!menuOpen || kind != 0 || pass == null) {
			return;
		}
		int x0 = 236 - cols * 4;
		main.drawRectColor(0xFFFFFF, x0 - 1, 3, cols * 4 + 1, rows * 4 + 1);
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				main.fillRectColor(pass[r * cols + c] != 0 ? 0x8C7A5A : 0x3D2B1F, x0 + c * 4, 4 + r * 4, 4, 4);
			}
		}
		// Triggers are shown in gold and the hero's tile in red, rounded the same way as tileAt.
		for (int i = 0; i < triggers.length; i++) {
			main.fillRectColor(0xFFD700, x0 + triggers[i][1] * 4, 4 + triggers[i][2] * 4, triggers[i][3] * 4, triggers[i][4] * 4);
		}
		Hero2 h = main.battleScreen.playerHero;
		main.fillRectColor(0xFF0000, x0 + (h.posX + tileInset) / tileSize * 4, 4 + (h.posY + tileInset) / tileSize * 4, 4, 4);
	}

	public final void drawOverlay() {
		main.drawPanelA();
		main.drawLines(storyLines, 10, 40, 20, 0, storyLines.length, 0);
		main.drawIconButton(1, 120, 290, 17);
	}

	//屏幕8：刚读取的房间的静止画面
	public final void drawRoom(Hero h) {
		Camera gv = main.gameView;
		int x = gv.drawX;
		int y = gv.drawY;
		// Layer 0 is drawn at half the camera offset, so it scrolls at half speed; the real offset
		// is restored for the layers above it.
		gv.drawX = x / 2;
		gv.drawY = y / 2;
		main.graphics.translate(-gv.drawX, -gv.drawY);
		setLayerMode(0);
		main.graphics.translate(gv.drawX, gv.drawY);
		gv.drawX = x;
		gv.drawY = y;
		main.graphics.translate(-x, -y);
		// Drawing order: layer 1, doors behind, hero, doors in front, then layer 2.
		setLayerMode(1);
		drawLayerAt(0, h);
		h.draw();
		drawLayerAt(1, h);
		setLayerMode(2);
		main.graphics.translate(x, y);
	}
}
