package unnamed;

//------------------------------------------------------------------------------
//-- 场景：房间、图块、碰撞、出口触发和剧情页
//------------------------------------------------------------------------------
public final class WorldScreen {
	public MainCanvas main;
	public byte roomId;//下一个要读取的房间
	public byte currentRoom;//已读取的房间
	public byte mapPhase;//入口索引，-1 保持原位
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
	public short spareSpan;
	public short[][] bounds;//[0] 可行走的地面 {x,y,w,h}
	public short tileSize = 24;
	public short tileInset = 12;

	public WorldScreen(MainCanvas main) {
		this.main = main;
		bounds = new short[1][4];
		roomFlags = new byte[91];
		for (int i = 0; i < roomFlags.length; i++) {
			roomFlags[i] = 5;
		}
		roomFlags[0] = 3;
		roomId = 1;
		mapPhase = 0;
		currentRoom = -1;
	}

	public final void resetWorld() {
	}

	public final void initWorld() {
	}

	public final void setupRoom(int id) {
	}

	public final void loadRoomTiles(byte id) {
	}

	public final void placeHeroes() {
	}

	public final void placeEnemies() {
	}

	public final void buildWorld() {
	}

	public final void loadScene() {
	}

	public final void drawRoom(byte id) {
	}

	public final void loadRoomObjects(byte id) {
	}

	public final void placeObjects() {
	}

	public final void prepareRoom() {
	}

	public final void placeHero(Hero2 h) {
	}

	public final void drawLayerAt(Hero h, int mode) {
	}

	public final void followHero(Hero2 h) {
	}

	public final void placeHero(Hero h) {
	}

	public final void finishFrame() {
	}

	public final void tickIdle() {
	}

	public final void tickMenu() {
	}

	public final void startStory() {
	}

	public final void endStory() {
	}

	public final void setActorStatus(byte id, byte status) {
	}

	public final boolean isBlocked(int x, int y, byte flag) {
		return false;
	}

	public final void clearLayers() {
	}

	public final void setLayerMode(int n) {
	}

	public final void drawLayerAt(int layer, Hero h) {
	}

	public final void drawLayers() {
	}

	public final void drawOverlay() {
	}

	public final void drawRoom(Hero h) {
	}
}
