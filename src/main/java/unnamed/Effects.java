package unnamed;

import javax.microedition.lcdui.Image;

//------------------------------------------------------------------------------
//-- 精灵管理：创建、更新、绘制所有精灵，横版输入、敌人波次和命中判定
//------------------------------------------------------------------------------
public final class Effects {
	public MainCanvas r;
	public Hero2 playerHero;//地图上的主角
	public Hero player;//横版主角
	public Hero cameraTarget;
	public Hero[] party;
	public Hero[] enemies = new Hero[4];
	public ObjectList dead = new ObjectList();
	public short[] buffDurations;
	public byte[][] spawnTable;
	public AnimatedSprite talkTarget;
	public boolean roomCleared;
	public int killCount;
	public int goldGained;
	public byte weapon;

	// 精灵表缓存
	public static final String[] PATH = {"/role/h0", "/role/e0", "/role/b0", "/role/n0", "/role/c0", "/role/m0", "/role/m1"};
	private Image[][] sImg = new Image[7][];
	private short[][] sRects = new short[7][];
	private short[][] sBoxA = new short[7][];
	private short[][] sBoxB = new short[7][];
	private short[][][] sSeqs = new short[7][][];
	private byte[][][] sRows = new byte[7][][];

	//{maxHp, maxSp, atk, def, crit}
	public static final int[] P_STATS = {500, 100, 30, 10, 10};
	//buff 0-9 的持续时间
	public static final short[] BUFF_DUR = {50, 100, 40, 100, 100, 200, 200, 200, 200, 2250};
	//受击反应 {hSpd, hAcc, dSpd, dAcc, ySpd, yAcc}
	public static final byte[][] REACT = {{-4, -1, 0, 0, 0, 0}, {-4, 0, 10, -2, 0, 0}, {-4, 0, 10, -2, 0, 0}, {-4, 0, 10, -2, 0, 0}, {-4, 0, 10, -2, 0, 0}, {-4, 0, 10, -2, 0, 0}, {-4, 0, 10, -2, 0, 0}, {-4, 0, 10, -2, 0, 0}, {-4, 0, 10, -2, 0, 0}, {-4, 0, 10, -2, 0, 0}, {-4, 0, 10, -2, 0, 0}, {-4, 0, 10, -2, 0, 0}};

	public Effects(MainCanvas r) {
		this.r = r;
		player = new Hero(r);
		playerHero = new Hero2(r);
		cameraTarget = player;
		party = new Hero[]{player};
		buffDurations = BUFF_DUR;
		spawnTable = REACT;
	}

	//清空精灵表缓存
	public final void endTurn() {
		for (int k = 0; k < sRows.length; k++) {
			sImg[k] = null;
			sRects[k] = null;
			sBoxA[k] = null;
			sBoxB[k] = null;
			sSeqs[k] = null;
			sRows[k] = null;
		}
	}

	//新游戏的默认属性
	public final void initTurn() {
		player.initStats(P_STATS);
		weapon = 0;
		player.clearBuffs();
	}

	public final void startTurn() {
	}

	public final void setHero(byte id) {
	}

	public final void initWave() {
	}

	public final void spawnWave() {
	}

	public final void startWave() {
	}

	public final void initBattle() {
	}

	public final void setStep(int n) {
	}

	public final void tickWave() {
	}

	public final void clearSprites() {
	}

	public final void clearBullets() {
	}

	public final void clearSummary() {
	}

	public final void resetBattleState() {
	}

	public final boolean isBlocked(byte room) {
		return false;
	}

	public final void finishBattle() {
	}

	public final void resetBattle() {
	}

	public final void resetEffects() {
	}

	public final void updatePopup() {
	}

	public final void loadEffects() {
	}

	public final void loadSprites() {
	}

	public final void loadBuffs() {
	}

	public final void loadHud() {
	}

	public final void spawnPlayer() {
	}

	public final void updateHeroA() {
	}

	public final void updateHeroB() {
	}

	public final void updateEnemies() {
	}

	public final void updateBullets() {
	}

	public final void updateEffects() {
	}

	public final void syncPlayer() {
	}

	public final void syncAll() {
	}

	public final void tickFrame() {
	}

	public final void tickBattle() {
	}

	public final void cacheSprites() {
	}

	public final void buildDrawList() {
	}

	public final void endFrame() {
	}

	public final void drawBattleFrame() {
	}

	public final void stepMove() {
	}

	public final void stepTurn() {
	}

	public final void setPhase(byte phase) {
	}

	public final void drawSprites() {
	}

	public final void drawOverlay() {
	}

	public final int findTarget() {
		return -1;
	}

	public final void applyHit(Hero att, Hero self, byte[] row) {
	}

	public final void applyBuffHit(Hero att, AnimatedSprite recv, byte[] row) {
	}

	public final byte lookupHits(byte key) {
		return -1;
	}

	public final void applyHits(Enemy e) {
	}

	public final void triggerEvent(Enemy e, Enemy self, byte[] row) {
	}

	public final void onEnter(Hero h) {
	}

	public final void addActive(Hero h) {
	}

	public final boolean lacksEnergy(Hero h) {
		return false;
	}

	public final void register(Hero h) {
	}

	public final void register(Hero2 h) {
	}

	public final void onDead(Hero h) {
	}

	public final void pickUp(Hero h) {
	}

	public final void registerHit(Character c) {
	}

	public final void startEffect(int kind, byte flip, int x, int depth, int y) {
	}

	public final void trigger(Hero h) {
	}

	public final void onSpawn(Hero h) {
	}

	public final void link(Hero h, AnimatedSprite t) {
	}

	public final void grab(Hero h, AnimatedSprite t) {
	}

	public final void takeFrom(Hero h, AnimatedSprite t) {
	}

	public final boolean canGrab(Hero h, AnimatedSprite t) {
		return false;
	}

	public static final boolean canHit(Hero self, AnimatedSprite t, AnimatedSprite holder) {
		return true;
	}

	public static final boolean canAct(Hero self, Hero pl) {
		return false;
	}

	public static final void finish(Hero h) {
	}

	public final void release(AnimatedSprite s) {
	}

	public static final void track(Enemy e) {
	}

	public final boolean rollChance(int p) {
		return false;
	}

	public final boolean rollSecondChance(int p) {
		return false;
	}

	public final void grantBattleReward() {
	}

	public final boolean canMove() {
		return false;
	}

	public final boolean isClear() {
		return false;
	}

	public final void drawEffect(byte type, byte frame, short x, short y) {
	}
}
