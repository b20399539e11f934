/*
 * Runs the side-scrolling battle and the tile map for MainCanvas. It keeps the player Hero, four
 * enemy slots each paired with a MonsterBrain, and lists of room actors, bullets, effects and map
 * actors. Sprite sheets load on first use into seven caches indexed like PATH, and endTurn drops
 * them all. In a battle frame, tickBattle turns keys into states, the update methods advance
 * sprites and waves, cacheSprites orders them by depth, buildDrawList paints them, and endFrame
 * resets the per-frame lists. Sprite callbacks such as applyHit, onDead, pickUp and trigger come
 * back here, and strike checks an attack box against the body boxes of the other side.
 */
package unnamed;

import javax.microedition.lcdui.Image;

//------------------------------------------------------------------------------
//-- 精灵管理：创建、更新、绘制所有精灵，横版输入、敌人波次和命中判定
//------------------------------------------------------------------------------
public final class Effects {
	/**
	 * The canvas supplies worldScreen, gameView, hudScreen, the tick counter and the shared effect
	 * sheet arrays used by startEffect and drawEffect.
	 */
	public MainCanvas r;
	public Hero2 playerHero;//地图上的主角
	public Hero player;//横版主角
	/**
	 * startTurn hands this to r.gameView.target, and clearSprites points it back at the player.
	 */
	public Hero cameraTarget;
	/**
	 * The constructor fills this with the player alone.
	 */
	public Hero[] party;
	/**
	 * A null slot is free. The slot index matches brains, is the sprite id given to a spawned
	 * enemy, and is what strike writes into the attacker's spareN.
	 */
	public Hero[] enemies = new Hero[4];
	/**
	 * onDead adds each fallen enemy once, and updateEnemies removes it when it frees the slot.
	 */
	public ObjectList dead = new ObjectList();
	/**
	 * The constructor points this at the BUFF_DUR array itself, so writes through it change that
	 * shared table.
	 */
	public short[] buffDurations;
	public byte[][] spawnTable;
	public AnimatedSprite talkTarget;
	/**
	 * True once the room has no further wave. initWave sets it at once for rooms with no WAVES
	 * rows.
	 */
	public boolean roomCleared;
	/**
	 * Counted in updateEnemies when a dead enemy's slot is freed, not in onDead. clearSummary
	 * zeroes both totals.
	 */
	public int killCount;
	public int goldGained;
	/**
	 * Row index into WEAPONS, kept in range by setStep.
	 */
	public byte weapon;

	// 精灵表缓存
	public static final String[] PATH = {"/role/h0", "/role/e0", "/role/b0", "/role/n0", "/role/c0", "/role/m0", "/role/m1"};
	/**
	 * A non-null sRows[k] marks sheet k as loaded. The other six arrays at the same index are
	 * filled at the same time.
	 */
	private Image[][] sImg = new Image[7][];
	private short[][] sRects = new short[7][];
	private short[][] sAttackBoxes = new short[7][];
	private short[][] sBodyBoxes = new short[7][];
	private short[][][] sSeqs = new short[7][][];
	private byte[][][] sRows = new byte[7][][];
	/**
	 * Identity map 0..n-1 over the rows of r.effBytes, built once and shared by every spark.
	 */
	private byte[] effSeq;

	/**
	 * Parallel to enemies. Each is created with its enemy and cleared with it.
	 */
	private MonsterBrain[] brains = new MonsterBrain[4];
	/**
	 * One brain shared by all map actors in syncAll.
	 */
	private MonsterBrain mapBrain;
	/**
	 * Filled by stepMove, sorted by stepTurn and emptied by drawSprites. Sixteen entries hold the
	 * map hero plus at most fifteen actors.
	 */
	private AnimatedSprite[] mapOrder = new AnimatedSprite[16];
	private int mapCount;
	private ObjectList bullets = new ObjectList();//飞行道具
	private ObjectList effects = new ObjectList();//火花和掉落
	private ObjectList actors = new ObjectList();//横版的 Pickup 和 Character
	private ObjectList mapActors = new ObjectList();//地图上的 Enemy2
	/**
	 * Heroes reported by addActive during this frame. drawKey draws them after others on the same
	 * row, and endFrame clears the list.
	 */
	private ObjectList acting = new ObjectList();
	/**
	 * addDraw drops any sprite past 64 without error.
	 */
	private AnimatedSprite[] drawList = new AnimatedSprite[64];
	private int drawCount;
	/**
	 * Room id stored by setHero and read by the wave code. waveIndex is the wave now on screen.
	 */
	private byte waveRoom;
	private byte waveIndex;
	/**
	 * Frames left to chain the next basic attack. register sets it to 8, and updateHeroA counts it
	 * down.
	 */
	private byte comboWindow;
	/**
	 * 5, 7 or 9, buffered while the player is in state 5. findTarget reads it and clears it.
	 */
	private byte pendingKey;
	/**
	 * The direction and tick of the last horizontal press, used to detect a double tap.
	 */
	private byte lastTapDir;
	private int lastTapTick;
	/**
	 * Counts calls to initBattle: values 0 to 4 load a sheet, and later values build effSeq.
	 */
	private byte initStep;

	// 动作表在各精灵表中的行
	public static final byte[] FIGHTER_SEQ = {0, 1, 0, 2, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2};
	/**
	 * lastFrame looks up actionTable[actionSequence[actionIndex]], so every entry in these maps
	 * must name a row that exists in the sheet they are used with.
	 */
	public static final byte[] B_SEQ = {0, 1, 2};
	public static final byte[] PICK_SEQ = {0, 1};
	public static final byte[] CHAR_SEQ = {0, 0, 0, 0, 0, 0, 0, 1};
	public static final byte[] MAP_SEQ = {0, 1, 2, 3, 4, 5};

	//{maxHp, maxSp, atk, def, crit}
	public static final int[] P_STATS = {500, 100, 30, 10, 10};
	/**
	 * Both stat rows go to initStats: the player's in initTurn, and this one for each spawned
	 * enemy.
	 */
	public static final int[] E_STATS = {120, 0, 30, 4, 5};
	public static final byte[] P_ANI = {0, 0, 0, 6, 3, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * The same array object as P_ANI, not a copy.
	 */
	public static final byte[] E_ANI = P_ANI;
	/**
	 * The sp cost of a skill and of a costly follow-up. It is waived while buffFlags bit 256 is
	 * set.
	 */
	public static final int SKILL_SP = 20;
	/**
	 * The action group started by a double tap.
	 */
	public static final int P_DASH = 1;
	//{'7' 的动作组, '9' 的动作组, 武器附加属性}
	public static final byte[][] WEAPONS = {{3, 5, 1}};
	//{当前动作组, 按键, 追加动作组, 是否消耗内力}
	public static final byte[][] FOLLOW_UPS = {{1, 5, 2, 0}, {3, 7, 4, 1}};
	//buff 0-9 的持续时间
	public static final short[] BUFF_DUR = {50, 100, 40, 100, 100, 200, 200, 200, 200, 2250};
	//受击反应 {hSpd, hAcc, dSpd, dAcc, ySpd, yAcc}
	public static final byte[][] REACT = {{-4, -1, 0, 0, 0, 0}, {-4, 0, 10, -2, 0, 0}, {-4, 0, 10, -2, 0, 0}, {-4, 0, 10, -2, 0, 0}, {-4, 0, 10, -2, 0, 0}, {-4, 0, 10, -2, 0, 0}, {-4, 0, 10, -2, 0, 0}, {-4, 0, 10, -2, 0, 0}, {-4, 0, 10, -2, 0, 0}, {-4, 0, 10, -2, 0, 0}, {-4, 0, 10, -2, 0, 0}, {-4, 0, 10, -2, 0, 0}};

	/**
	 * Used as the closing row of several action groups.
	 */
	private static final byte[] END = {-1, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0};
	/**
	 * P_SETS[0] has three rows, so a chained basic attack may use spareG 1 or 2. Both register and
	 * tickBattle check spareG < P_SETS[0].length.
	 */
	public static final byte[][][] P_SETS = {
		{{0, 8, 2, -1, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 0, 1}, {0, 9, 2, -1, 0, 0, 0, 0, 0, 0, 0, 1, 10, 0, 0, 1}, {0, 10, 3, -1, 0, 0, 0, 0, 0, -1, -4, 4, 15, 1, 0, 1}},
		{{-1, 11, 10, -1, 0, 0, 0, 0, 0, -14, 0, 0, 8, 0, 0, 1}, END},
		{{0, 10, 4, -1, 0, 0, 0, 0, 0, -1, -4, 4, 15, 0, 0, 1}},
		{{3, 12, 0, 0, 0, 0, 0, 0, 0, -10, 0, 4, 20, 0, 1, 2}, END},
		{{2, 10, 3, -1, 0, 0, 0, 0, 0, 17, -4, 4, 20, 0, 0, 1}, END},
		{{-1, 13, 0, 0, 0, 0, 0, 0, 0, 26, 0, 0, 0, 0, 0, 0}, END}};
	/**
	 * When a row like this reaches applyHit or triggerEvent, index 4 becomes the depth reach (here
	 * 12) and a nonzero index 5 means pierce.
	 */
	private static final byte[][] T0 = {{0, 0, 1, 0, 12, 0, 0, 0, 0, 0, 0, 0}};
	/**
	 * When a row reaches applyBuffHit, index 1 is the buff and index 6 the percent chance. In the
	 * second group that is buff 2 at 100.
	 */
	public static final byte[][][] P_HITS = {T0, {{1, 2, 1, 0, 0, 0, 100, 0, 0, 0, 0, 1}}, {{0, 0, 1, 0, 16, 1, 0, 0, 0, 0, 0, 0}}, {{1, 5, 0, 0, 0, 0, 100, 0, 0, 0, 0, 0}, {0, 0, 1, 0, 16, 0, 0, 0, 0, 0, 0, 0}}};
	/**
	 * Rows built with step carry only an animation and a behaviour.
	 */
	public static final byte[][][] E_SETS = {
		{{0, 8, 1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 0, 1}, {0, 9, 1, -1, 0, 0, 0, 0, 0, -1, 0, 1, 10, 0, 0, 1}},
		{{-1, 13, 0, 0, 0, 0, 0, 0, 1, 26, 0, 0, 0, 0, 0, 0}, END},
		{{0, 8, 2, -1, 0, 0, 0, 0, 0, 33, -2, 0, 5, 0, 0, 1}, END, step(10, 36), step(10, 37), step(10, 34), {-1, 11, 0, 0, 8, -2, 0, 0, 0, 15, 0, 0, 0, 0, 0, 0}, step(10, 16), step(0, 39)},
		{step(0, 18), {-1, 1, 6, 0, 0, 0, 0, 0, 0, 23, 0, 0, 0, 0, 0, 0}, {0, 8, 2, -1, 0, 0, 0, 0, 0, 30, -6, 0, 5, 0, 0, 1}, step(10, 31), {0, 9, 2, -1, 0, 0, 0, 0, 0, 40, 0, 1, 12, 2, 0, 1}}};
	public static final byte[][][] E_HITS = {T0};
	public static final byte[][] E_FT = {{40, 20, 25, 10, 0, 40, 20, 20, 20, 0, 0, 50, 50}, {30, 0}, {30, 1}, {30, 2}, {30, 3}, {30, 0}, {30, 0}, {20}, {40, 30, 6}, {40, 30, 6}, {20}, {20}, {40}, {60, 40, 0, 0, 0, 0}};
	public static final short[][] E_FD = {{40, 12}, {20, 40, 6, 30}, {60, 120, 8, 60}, {16, 32, 6, 90}, {20, 60, 8, 120}, {20, 40, 6, 0}, {20, 40, 6, 0}};
	/**
	 * Copied into each new enemy's cooldowns array, which must hold at least six entries.
	 */
	public static final short[] E_CD = {0, 0, 0, 0, -1, -1};
	/**
	 * Indexed by the firing hero's spareH in trigger, together with B_TIMER and B_LIMIT. That
	 * makes 0 and 1 the only usable values.
	 */
	public static final byte[][][] B_SETS = {{{0, 0, 8, 0, 0, 0, 0, 0, 0, 14, 0, 0, 12, 0, 0, 1}}, {{-1, 1, 4, 0, 0, 0, 2, 0, 1, 16, 0, 1, 10, 2, 0, 1}}};
	public static final byte[][][] B_HOOKS = {{{0, 0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0}}};
	public static final byte[] B_TIMER = {30, 90};
	public static final byte[] B_LIMIT = {1, 3};

	/**
	 * Compared with the id passed to setHero and with worldScreen.currentRoom.
	 */
	public static final byte R_MAP = 0;
	public static final byte R_TOWN = 1;
	public static final byte R_FIGHT = 2;
	public static final byte R_ARENA = 90;
	//{房间, 种类(0 Pickup, 1 Character, 2 Enemy2), x, y, 参数...}
	public static final short[][] ROOM_ACTORS = {{R_FIGHT, 1, 200, 40, 0, 0}, {R_TOWN, 0, 160, 30, 0, 0, 2, 0, 1}, {R_MAP, 2, 10, 5, 0, 0, 1, 0, 2, 0, 16}};
	//{房间, 波次, 种类, 方向, dy, dx}
	public static final byte[][] WAVES = {{R_FIGHT, 0, 0, 1, 30, 40}, {R_FIGHT, 1, 0, -1, 20, 40}, {R_FIGHT, 1, 0, 1, 50, 40}, {R_ARENA, 0, 0, 1, 30, 40}};

	//只有动画和行为的动作行
	private static byte[] step(int anim, int behaviour) {
		// Only byte 0 (-1), the animation at index 1 and the behaviour at index 9 are set. The
		// rest stay zero.
		return new byte[]{-1, (byte) anim, 0, 0, 0, 0, 0, 0, 0, (byte) behaviour, 0, 0, 0, 0, 0, 0};
	}

	/**
	 * The constructor only creates the objects. None has sprite data until startTurn or
	 * setupMapHero loads a sheet.
	 */
	public Effects(MainCanvas r) {
		this.r = r;
		player = new Hero(r);
		playerHero = new Hero2(r);
		cameraTarget = player;
		party = new Hero[]{player};
		buffDurations = BUFF_DUR;
		spawnTable = REACT;
		mapBrain = new MonsterBrain(r);
	}

	//按需读取精灵表
	private void loadSheet(int k) {
		// Each index is read once. The GameUtil static results are copied right after loadDataFile
		// and before releaseData, so no other data load may come between them.
		if (sRows[k] == null) {
			GameUtil.loadDataFile(PATH[k] + ".data");
			sRects[k] = GameUtil.shortsA;
			sSeqs[k] = GameUtil.shortRows;
			short[] boxes = GameUtil.shortsB;
			// 8 shorts a frame set: the attack boxes, then the body boxes.
			if (boxes.length == sSeqs[k].length * 8) {
				int half = boxes.length / 2;
				sAttackBoxes[k] = new short[half];
				sBodyBoxes[k] = new short[half];
				System.arraycopy(boxes, 0, sAttackBoxes[k], 0, half);
				System.arraycopy(boxes, half, sBodyBoxes[k], 0, half);
			} else {
				sAttackBoxes[k] = boxes;
				sBodyBoxes[k] = boxes;
			}
			sRows[k] = GameUtil.byteRows;
			GameUtil.releaseData();
			sImg[k] = new Image[]{GameUtil.loadImage(PATH[k] + ".png")};
		}
	}

	//清空精灵表缓存
	public final void endTurn() {
		// The next loadSheet for each index reads its files again.
		for (int k = 0; k < sRows.length; k++) {
			sImg[k] = null;
			sRects[k] = null;
			sAttackBoxes[k] = null;
			sBodyBoxes[k] = null;
			sSeqs[k] = null;
			sRows[k] = null;
		}
	}

	//新游戏的默认属性
	public final void initTurn() {
		// Resets stats, weapon and buffs only. Sprite data comes later in startTurn.
		player.initStats(P_STATS);
		weapon = 0;
		player.clearBuffs();
	}

	public final void startTurn() {
		loadSheet(0);
		//主角的名字 -1：倒下时不算任务要打的敌人
		player.init((byte) 0, (byte) -1, 0, sImg[0], sRects[0], sAttackBoxes[0], sBodyBoxes[0], sSeqs[0], sRows[0], P_SETS, P_HITS, P_ANI);
		player.actionSequence = FIGHTER_SEQ;
		player.setDirection((byte) 0);
		player.setState((byte) 0, (byte) 0, (byte) 0, 0);
		r.gameView.target = cameraTarget;
		// Restarts the loading sequence of initBattle.
		initStep = 0;
		talkTarget = null;
	}

	//按房间建立横版的 NPC 和可破坏物体
	public final void setHero(byte id) {
		// waveRoom is set here and read by initWave, spawnWave and the wave checks, so setHero
		// must come before them. ROOM_ACTORS rows for this room are rebuilt into actors, dropping
		// the room id. Kind 2 rows match no case here, because loadSprites builds them.
		waveRoom = id;
		actors.clear();
		// bounds[0] gives the origin: index 0 is x, 1 is y, and 2 is the width that spawnWave adds
		// to reach the right edge.
		short[] b = r.worldScreen.bounds[0];
		for (int i = 0; i < ROOM_ACTORS.length; i++) {
			short[] a = ROOM_ACTORS[i];
			if (a[0] != id) {
				continue;
			}
			short[] p = new short[a.length - 1];
			System.arraycopy(a, 1, p, 0, p.length);
			switch (p[0]) {
			case 0:
				loadSheet(3);
				Pickup n = new Pickup(r);
				// Example: the town row {R_TOWN, 0, 160, 30, …} becomes p = {0, 160, 30, …}, a
				// Pickup placed at (b[0]+160, b[1]+30).
				n.initWithSprites((byte) 3, (byte) 0, i, sImg[3], sRects[3], sAttackBoxes[3], sBodyBoxes[3], sSeqs[3], sRows[3], null, null, p);
				n.actionSequence = PICK_SEQ;
				n.setMode(1);
				n.setPosition(b[0] + p[1], 0, b[1] + p[2]);
				actors.add(n);
				break;
			case 1:
				loadSheet(4);
				Character c = new Character(r);
				// A Character gets its kind, absolute x and y, and two parameters packed into a
				// new array, instead of the relative p.
				c.load((byte) 4, (byte) 0, i, sImg[4], sRects[4], sAttackBoxes[4], sBodyBoxes[4], sSeqs[4], sRows[4], null, null, new short[]{p[0], (short) (b[0] + p[1]), (short) (b[1] + p[2]), p[3], p[4]});
				c.actionSequence = CHAR_SEQ;
				c.setMode(1);
				actors.add(c);
				break;
			}
		}
	}

	private boolean hasWave(int room, int wave) {
		for (int i = 0; i < WAVES.length; i++) {
			if (WAVES[i][0] == room && WAVES[i][1] == wave) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Empties the slots without spawning anything, so spawnWave must follow to bring in wave 0.
	 */
	public final void initWave() {
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = null;
			brains[i] = null;
		}
		dead.clear();
		waveIndex = 0;
		// Example: R_TOWN has no WAVES rows, so the room counts as cleared at once.
		roomCleared = !isBlocked(waveRoom);
	}

	/**
	 * Each WAVES row for the current room and wave takes the first free slot, and a row is skipped
	 * if all four slots are full. Example: in R_FIGHT wave 1, the row {…, -1, 20, 40} spawns at
	 * (b[0]-40, b[1]+20) facing 1. The row {…, 1, 50, 40} spawns at (b[0]+b[2]+40, b[1]+50) facing
	 * -1.
	 */
	public final void spawnWave() {
		short[] b = r.worldScreen.bounds[0];
		for (int i = 0; i < WAVES.length; i++) {
			byte[] w = WAVES[i];
			if (w[0] != waveRoom || w[1] != waveIndex) {
				continue;
			}
			for (int slot = 0; slot < enemies.length; slot++) {
				if (enemies[slot] == null) {
					loadSheet(1);
					Hero e = new Hero(r);
					e.init((byte) 1, w[2], slot, sImg[1], sRects[1], sAttackBoxes[1], sBodyBoxes[1], sSeqs[1], sRows[1], E_SETS, E_HITS, E_ANI);
					e.actionSequence = FIGHTER_SEQ;
					e.setTables(E_FT, E_FD);
					e.initStats(E_STATS);
					System.arraycopy(E_CD, 0, e.cooldowns, 0, E_CD.length);
					e.setDirection((byte) 0);
					// Faces the enemy opposite to its spawn side, toward the screen.
					e.setX((byte) -w[3]);
					e.setPosition(w[3] == 1 ? b[0] + b[2] + w[5] : b[0] - w[5], 0, b[1] + w[4]);
					// Each enemy gets its own brain aimed at the player.
					brains[slot] = new MonsterBrain(r);
					brains[slot].target = player;
					enemies[slot] = e;
					break;
				}
			}
		}
	}

	//从场外走进来，进入地面前无敌
	public final void startWave() {
		// Only enemies still in state 0, the ones just spawned, are switched to state 7.
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null && enemies[i].actionState == 0) {
				enemies[i].setState((byte) 7, enemies[i].flipMode, (byte) 0, 0);
			}
		}
	}

	public final void initBattle() {
		// Called once per step, so six calls load sheets 0 to 4 and then build effSeq. Later calls
		// only rebuild effSeq, which is already there.
		if (initStep < 5) {
			loadSheet(initStep);
		} else {
			buildEffSeq();
		}
		initStep++;
	}

	private void buildEffSeq() {
		if (effSeq == null) {
			effSeq = new byte[r.effBytes.length];
			for (int i = 0; i < effSeq.length; i++) {
				effSeq[i] = (byte) i;
			}
		}
	}

	//选择武器
	public final void setStep(int n) {
		// WEAPONS has one row, so any n ends as 0. Example: setStep(3) gives WEAPONS.length-1 = 0.
		weapon = (byte) (n < 0 ? 0 : n >= WEAPONS.length ? WEAPONS.length - 1 : n);
	}

	public final void tickWave() {
		// Drops any pending chained attack.
		player.spareG = 0;
		comboWindow = 0;
	}

	public final void clearSprites() {
		dead.clear();
		drawCount = 0;
		cameraTarget = player;
		// A dead player keeps its current state.
		if (!player.isDead()) {
			player.setState((byte) 0, (byte) 0, (byte) 0, 0);
		}
	}

	public final void clearBullets() {
		bullets.clear();
		effects.clear();
	}

	public final void clearSummary() {
		killCount = 0;
		goldGained = 0;
	}

	public final void resetBattleState() {
		// Also clears any grab links to or from the player through release.
		player.resetFlags();
		player.extraFrames = 0;
		player.comboCount = 0;
		release(player);
		pendingKey = 0;
		comboWindow = 0;
	}

	//房间有敌人波次
	public final boolean isBlocked(byte room) {
		// True if the room has any wave row, whatever its index.
		for (int i = 0; i < WAVES.length; i++) {
			if (WAVES[i][0] == room) {
				return true;
			}
		}
		return false;
	}

	//离开地图
	public final void finishBattle() {
		// Leaves the map: idles the map hero and drops map actors.
		playerHero.changeState((byte) 0, (byte) 0, (byte) 0);
		mapActors.clear();
		talkTarget = null;
	}

	/**
	 * Clears more than initWave does: bullets, effects and room actors as well. mapActors is left
	 * alone.
	 */
	public final void resetBattle() {
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = null;
			brains[i] = null;
		}
		dead.clear();
		bullets.clear();
		effects.clear();
		actors.clear();
		talkTarget = null;
		release(player);
	}

	public final void resetEffects() {
		resetBattle();
		mapActors.clear();
		updatePopup();
	}

	/**
	 * Sets life to 0 on every popup of the player and of each occupied enemy slot.
	 */
	public final void updatePopup() {
		clearPopups(player);
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null) {
				clearPopups(enemies[i]);
			}
		}
	}

	private static void clearPopups(Hero h) {
		for (int i = 0; i < h.popups.length; i++) {
			h.popups[i].life = 0;
		}
	}

	public final void loadEffects() {
		loadSheet(5);
		loadSheet(6);
	}

	//地图的主角和 NPC
	public final void loadSprites() {
		// A null actionSequence means the map hero was never set up. Later calls keep its sheet
		// and only rebuild the actors.
		if (playerHero.actionSequence == null) {
			setupMapHero();
		}
		mapActors.clear();
		for (int i = 0; i < ROOM_ACTORS.length; i++) {
			short[] a = ROOM_ACTORS[i];
			if (a[0] != r.worldScreen.currentRoom || a[1] != 2) {
				continue;
			}
			// The shorts are narrowed to bytes, so tile positions and parameters must fit in
			// -128..127. Example: {R_MAP, 2, 10, 5, …} places an Enemy2 at (10*tileSize,
			// 5*tileSize).
			byte[] p = new byte[a.length - 1];
			for (int k = 0; k < p.length; k++) {
				p[k] = (byte) a[k + 1];
			}
			loadSheet(6);
			Enemy2 n = new Enemy2(r);
			n.initWithSprites((byte) 6, (byte) 1, i, sImg[6], sRects[6], sAttackBoxes[6], sBodyBoxes[6], sSeqs[6], sRows[6], p, (byte) 2, (byte) 2);
			n.actionSequence = MAP_SEQ;
			n.setMode(1);
			n.setPosition(p[1] * r.worldScreen.tileSize, 0, p[2] * r.worldScreen.tileSize);
			mapActors.add(n);
		}
	}

	private void setupMapHero() {
		loadSheet(5);
		playerHero.initWithSprites((byte) 6, (byte) 0, 0, sImg[5], sRects[5], sAttackBoxes[5], sBodyBoxes[5], sSeqs[5], sRows[5], (byte) 4, (byte) 4);
		playerHero.actionSequence = MAP_SEQ;
		playerHero.setMode(1);
	}

	//增益不带到地图上
	public final void loadBuffs() {
		// Buffs are cleared before showing the map.
		player.clearBuffs();
	}

	public final void loadHud() {
		clearPopups(player);
		talkTarget = null;
	}

	public final void spawnPlayer() {
		// Unlike loadSprites, this always sets the map hero up again.
		setupMapHero();
		playerHero.changeState((byte) 0, (byte) 0, (byte) 0);
	}

	public final void updateHeroA() {
		// Mode 0 means the player is inactive, so nothing advances.
		if (player.mode == 0) {
			return;
		}
		// When the chain timer runs out and the player is not attacking, the stored follow-up row
		// is dropped.
		if (comboWindow > 0 && --comboWindow == 0 && player.actionState != 5) {
			player.spareG = 0;
		}
		player.updateState();
		player.updateAttacking();
		player.updateBuffs();
		// Knockdown (state 3) wipes the chain and any buffered key. Any state other than attacking
		// drops the buffered key.
		if (player.actionState == 3) {
			player.spareG = 0;
			comboWindow = 0;
			pendingKey = 0;
		} else if (player.actionState != 5) {
			pendingKey = 0;
		}
		unstick(player);
	}

	public final void updateHeroB() {
		// Advances only state and buffs. Attack checks, the chain timer and unstick are skipped.
		player.updateState();
		player.updateBuffs();
	}

	public final void updateEnemies() {
		// Each slot runs its brain, updates, and is freed once its enemy is dead and inactive.
		for (int i = 0; i < enemies.length; i++) {
			Hero e = enemies[i];
			if (e == null) {
				continue;
			}
			// Freeing the slot here is what lets allSlotsFree, and with it the next wave, go
			// ahead.
			if (e.mode == 0 && e.isDead()) {
				killCount++;
				dead.remove(e);
				enemies[i] = null;
				brains[i] = null;
				continue;
			}
			if (!e.isDead()) {
				// Cooldowns tick even while the world is frozen, but steering waits until it
				// thaws.
				brains[i].tickCooldowns(e);
				if (!r.worldScreen.frozen) {
					brains[i].steer(e);
				}
			}
			// Saved so the change from knockdown to idle can be seen after updateState.
			byte before = e.actionState;
			e.updateState();
			e.updateAttacking();
			e.updateBuffs();
			// Getting up picks a counter.
			if (before == 3 && e.actionState == 0 && !e.isDead()) {
				brains[i].chooseState(e);
			}
			unstick(e);
		}
		// Walks backward so that removing an actor does not skip the next one.
		for (int i = actors.size - 1; i >= 0; i--) {
			AnimatedSprite a = (AnimatedSprite) actors.get(i);
			if (a instanceof Pickup) {
				((Pickup) a).updateState();
			} else {
				((Character) a).updateState();
			}
			if (a.mode == 0) {
				actors.remove(a);
			}
		}
		if (r.worldScreen.inBattle) {
			updateBullets();
		}
		// Example: in R_FIGHT, after wave 0's single enemy is freed, waveIndex becomes 1 and two
		// enemies spawn. When they are freed, wave 2 has no rows and roomCleared is set.
		if (!roomCleared && isBlocked(waveRoom) && liveEnemies() == 0 && allSlotsFree()) {
			waveIndex++;
			if (hasWave(waveRoom, waveIndex)) {
				spawnWave();
				startWave();
			} else {
				roomCleared = true;
			}
		}
	}

	private boolean allSlotsFree() {
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Dead bodies still holding a slot are not counted.
	 */
	private int liveEnemies() {
		int n = 0;
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null && !enemies[i].isDead()) {
				n++;
			}
		}
		return n;
	}

	public final void updateBullets() {
		// Goes backward for safe removal. act runs only if tick left the bullet alive.
		for (int i = bullets.size - 1; i >= 0; i--) {
			Enemy b = (Enemy) bullets.get(i);
			b.tick();
			if (b.mode != 0) {
				b.act();
			}
			if (b.mode == 0) {
				bullets.remove(b);
			}
		}
	}

	public final void updateEffects() {
		for (int i = effects.size - 1; i >= 0; i--) {
			Enemy e = (Enemy) effects.get(i);
			e.tick();
			// A coin (type 7) within 16 on x and 10 on y of a living player pays 10 gold and is
			// removed. Example: coin at (100, 40), player at (112, 45) is collected.
			if (e.spriteType == 7 && e.mode != 0 && !player.isDead() && Math.abs(e.posX - player.posX) <= 16 && Math.abs(e.posY - player.posY) <= 10) {
				r.hudScreen.addGold(10);
				goldGained += 10;
				e.setMode(0);
			}
			if (e.mode == 0) {
				effects.remove(e);
			}
		}
	}

	//抓住它的人已不在出招，解开
	private void unstick(Hero h) {
		// Releases a held hero (state 3 with spareO 8) once its holder is gone, inactive or no
		// longer attacking.
		if (h.actionState == 3 && h.spareO == 8 && (h.prevSprite == null || h.prevSprite.mode == 0 || h.prevSprite.actionState != 5)) {
			release(h);
		}
	}

	public final void syncPlayer() {
		playerHero.updateState();
	}

	public final void syncAll() {
		for (int i = 0; i < mapActors.size; i++) {
			Enemy2 e = (Enemy2) mapActors.get(i);
			// The shared brain drives only actors whose animLoops is not negative.
			if (e.animLoops >= 0) {
				mapBrain.animate(e);
			}
			e.updateState();
		}
	}

	//按住的方向键：-1、1 或 0
	private static byte axis(int minus, int plus) {
		// If both keys are tapped, the minus key wins.
		if (KeyState.isTapped(minus)) {
			return -1;
		}
		return (byte) (KeyState.isTapped(plus) ? 1 : 0);
	}

	//地图的按键：走一格，5键对话
	public final void tickFrame() {
		// Moves one axis per frame, and talks to the map actor in the tile ahead.
		if (r.worldScreen.frozen) {
			return;
		}
		// One axis at a time on the map, the horizontal one first.
		byte dx = axis(16400, 32832);
		byte dy = dx == 0 ? axis(4100, 8448) : 0;
		// Re-issues the walk only when the direction changes or the hero is not already walking,
		// so a held key does not restart the move.
		if ((dx != 0 || dy != 0) && (playerHero.actionState != 1 || playerHero.anchorX != dx || playerHero.anchorY != dy)) {
			playerHero.changeState((byte) 1, dx, dy);
		}
		if (KeyState.isPressed(327712)) {
			talkTarget = null;
			int size = r.worldScreen.tileSize;
			// The probe point is one tile from the hero: direction 2 is x-size, 3 is x+size, 0 is
			// y-size, and 1 is y+size. Example: tile size 16, hero at (32, 48) facing 3 probes
			// (48, 48).
			int x = playerHero.posX + (playerHero.direction == 2 ? -size : playerHero.direction == 3 ? size : 0);
			int y = playerHero.posY + (playerHero.direction == 0 ? -size : playerHero.direction == 1 ? size : 0);
			for (int i = 0; i < mapActors.size; i++) {
				AnimatedSprite e = (AnimatedSprite) mapActors.get(i);
				// If several actors match, the last one in the list wins.
				if (Math.abs(e.posX - x) < 22 && Math.abs(e.posY - y) < 22) {
					talkTarget = e;
				}
			}
		}
	}

	//横版的按键
	public final void tickBattle() {
		// Dead, frozen, or buffFlags bit 4 ignores all input. Outside a battle, only talking and
		// walking remain.
		if (r.worldScreen.frozen || player.isDead() || (player.buffFlags & 4) != 0) {
			return;
		}
		byte dx = axis(16400, 32832);
		byte dy = axis(4100, 8448);
		if (!r.worldScreen.inBattle) {
			if (KeyState.isPressed(327712)) {
				talk();
			}
		} else {
			// Bit 8 swaps both directions.
			if ((player.buffFlags & 8) != 0) {
				dx = (byte) -dx;
				dy = (byte) -dy;
			}
			// During an attack, presses are only buffered for findTarget.
			if (player.actionState == 5) {
				if (KeyState.isPressed(327712)) {
					pendingKey = 5;
				} else if (KeyState.isPressed(128)) {
					pendingKey = 7;
				} else if (KeyState.isPressed(512)) {
					pendingKey = 9;
				}
				return;
			}
			// New commands start only from idle (0) or walking (1).
			if (player.actionState != 0 && player.actionState != 1) {
				return;
			}
			// 双击方向键发动冲刺
			if (KeyState.isPressed(16400 | 32832)) {
				byte d = KeyState.isPressed(16400) ? (byte) -1 : (byte) 1;
				// Example: a press at tick 100 and the same direction at tick 105 dashes (5 ≤ 6),
				// but at tick 107 it does not. Clearing lastTapDir stops a third tap from dashing
				// again.
				if (lastTapDir == d && r.tickCount - lastTapTick <= 6) {
					player.setX(d);
					player.startAction(P_DASH, 0);
					lastTapDir = 0;
					return;
				}
				lastTapDir = d;
				lastTapTick = r.tickCount;
			}
			if (KeyState.isPressed(327712)) {
				// Inside the chain window after a basic-attack row, this continues group 0 at row
				// spareG. Otherwise it starts a fresh attack.
				if (comboWindow > 0 && player.spareF == 0 && player.spareG > 0 && player.spareG < P_SETS[0].length) {
					player.startAction(0, player.spareG);
					comboWindow = 0;
				} else {
					player.setState((byte) 5, (byte) 0, (byte) 0, 0);
				}
				return;
			}
			if (KeyState.isPressed(128) || KeyState.isPressed(512)) {
				// The first key picks weapon column 0 and the other picks column 1.
				byte set = WEAPONS[weapon][KeyState.isPressed(128) ? 0 : 1];
				player.setState((byte) 5, (byte) 0, (byte) 0, set);
				// sp is charged only if setState really entered state 5 with that group.
				if (player.actionState == 5 && player.spareF == set && (player.buffFlags & 256) == 0) {
					player.changeSp(-SKILL_SP);
				}
				return;
			}
		}
		// Walks when idle, or when already moving in another direction.
		if ((dx != 0 || dy != 0) && (player.actionState == 0 || player.anchorX != dx || player.anchorY != dy)) {
			player.setState((byte) 1, dx, dy, 0);
		}
	}

	//城镇里按5与面前的 NPC 对话
	private void talk() {
		// Only a Pickup on the facing side (ddx*flipMode ≥ 0), within 40 on x and 12 on y, is
		// used. The first match wins.
		for (int i = 0; i < actors.size; i++) {
			AnimatedSprite a = (AnimatedSprite) actors.get(i);
			int ddx = a.posX - player.posX;
			if (a instanceof Pickup && ddx * player.flipMode >= 0 && Math.abs(ddx) <= 40 && Math.abs(a.posY - player.posY) <= 12) {
				((Pickup) a).changeState((byte) 7, (byte) 0, (byte) 0);
				talkTarget = a;
				return;
			}
		}
	}

	//按y坐标排序，出招的人排在同一行的后面
	public final void cacheSprites() {
		// Insertion sort keeps equal keys in insert order: player, enemies, actors, bullets,
		// effects. Example: two sprites at posY 50, one of them acting, get keys 100 and 101, so
		// the acting one is drawn later.
		drawCount = 0;
		addDraw(player);
		for (int i = 0; i < enemies.length; i++) {
			addDraw(enemies[i]);
		}
		for (int i = 0; i < actors.size; i++) {
			addDraw((AnimatedSprite) actors.get(i));
		}
		for (int i = 0; i < bullets.size; i++) {
			addDraw((AnimatedSprite) bullets.get(i));
		}
		for (int i = 0; i < effects.size; i++) {
			addDraw((AnimatedSprite) effects.get(i));
		}
		for (int i = 1; i < drawCount; i++) {
			AnimatedSprite s = drawList[i];
			int j = i - 1;
			while (j >= 0 && drawKey(drawList[j]) > drawKey(s)) {
				drawList[j + 1] = drawList[j];
				j--;
			}
			drawList[j + 1] = s;
		}
	}

	private void addDraw(AnimatedSprite s) {
		// Empty enemy slots are skipped here.
		if (s != null && drawCount < drawList.length) {
			drawList[drawCount++] = s;
		}
	}

	private int drawKey(AnimatedSprite s) {
		// Doubling posY leaves room for the +1 given to acting sprites. addActive allows no
		// duplicates, so the key rises by at most one.
		int key = s.posY * 2;
		for (int i = 0; i < acting.size; i++) {
			if (acting.get(i) == s) {
				key++;
			}
		}
		return key;
	}

	public final void buildDrawList() {
		// Three passes: every shadow goes under every body, then bodies in depth order, then
		// popups and projectiles above. Shadows are drawn only for active sprites. Among Enemies,
		// only coins and bullets get one, so sparks have none.
		for (int i = 0; i < drawCount; i++) {
			AnimatedSprite s = drawList[i];
			if (!s.active) {
				continue;
			}
			if (s instanceof Hero) {
				((Hero) s).drawShadow();
			} else if (s instanceof Character) {
				((Character) s).drawShadow();
			} else if (s instanceof Pickup) {
				((Pickup) s).drawShadow();
			} else if (s.spriteType == 7 || isBullet(s)) {
				((Enemy) s).drawShadow();
			}
		}
		for (int i = 0; i < drawCount; i++) {
			AnimatedSprite s = drawList[i];
			if (s instanceof Hero) {
				((Hero) s).think();
			} else if (s instanceof Enemy) {
				((Enemy) s).paint();
			} else if (s instanceof Pickup) {
				((Pickup) s).drawFrame();
			} else {
				((Character) s).drawFrame();
			}
		}
		for (int i = 0; i < drawCount; i++) {
			if (drawList[i] instanceof Hero) {
				((Hero) drawList[i]).updatePopups();
				((Hero) drawList[i]).updateProjectile();
			}
		}
	}

	private boolean isBullet(AnimatedSprite s) {
		for (int i = 0; i < bullets.size; i++) {
			if (bullets.get(i) == s) {
				return true;
			}
		}
		return false;
	}

	public final void endFrame() {
		// Clears the frame state so acting marks do not carry into the next sort.
		drawCount = 0;
		acting.clear();
	}

	//白屏闪烁时只画剪影，不推进动画
	public final void drawBattleFrame() {
		player.draw();
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null && enemies[i].mode != 0) {
				enemies[i].draw();
			}
		}
	}

	//地图绘制：影子并移到格子中心
	public final void stepMove() {
		// Draws map shadows first and gathers the sprites to order.
		mapCount = 0;
		playerHero.drawShadow();
		mapOrder[mapCount++] = playerHero;
		for (int i = 0; i < mapActors.size && mapCount < mapOrder.length; i++) {
			Enemy2 e = (Enemy2) mapActors.get(i);
			e.drawShadow();
			mapOrder[mapCount++] = e;
		}
	}

	public final void stepTurn() {
		// An insertion sort by posY, so lower sprites are drawn over higher ones.
		for (int i = 1; i < mapCount; i++) {
			AnimatedSprite s = mapOrder[i];
			int j = i - 1;
			while (j >= 0 && mapOrder[j].posY > s.posY) {
				mapOrder[j + 1] = mapOrder[j];
				j--;
			}
			mapOrder[j + 1] = s;
		}
	}

	public final void setPhase(byte phase) {
	}

	public final void drawSprites() {
		for (int i = 0; i < mapCount; i++) {
			if (mapOrder[i] instanceof Hero2) {
				((Hero2) mapOrder[i]).restoreOffset();
			} else {
				((Enemy2) mapOrder[i]).restoreOffset();
			}
		}
		// Empties the order, so stepMove must run again before the next map draw.
		mapCount = 0;
	}

	public final void drawOverlay() {
		playerHero.animate();
		for (int i = 0; i < mapActors.size; i++) {
			((Enemy2) mapActors.get(i)).animate();
		}
	}

	//出招结束时按下的追加键
	public final int findTarget() {
		// Reads and clears the buffered key. It returns the follow-up group whose current group
		// and key match, or -1.
		byte k = pendingKey;
		pendingKey = 0;
		if (k == 0) {
			return -1;
		}
		for (int i = 0; i < FOLLOW_UPS.length; i++) {
			byte[] f = FOLLOW_UPS[i];
			if (f[0] == player.spareF && f[1] == k) {
				if (f[3] != 0) {
					// A costly follow-up is refused under bit 16 or when sp is short, and the key
					// is still consumed.
					if ((player.buffFlags & 16) != 0 || lacksEnergy(player)) {
						return -1;
					}
					if ((player.buffFlags & 256) == 0) {
						player.changeSp(-SKILL_SP);
					}
				}
				return f[2];
			}
		}
		return -1;
	}

	//命中判定：src 的攻击框与对方的身体框
	private void strike(AnimatedSprite src, boolean playerSide, int reach, boolean pierce) {
		// The attack box of frame rect 0 with zero width or height hits nothing. The player side
		// checks all four slots, and the enemy side checks only the player.
		short[] a = src.getFrameRect((byte) 0);
		if (a == null || a[2] == 0 || a[3] == 0) {
			return;
		}
		boolean rolled = false;
		for (int i = 0; i < (playerSide ? enemies.length : 1); i++) {
			Hero v = playerSide ? enemies[i] : player;
			// Skips targets that are dead, inactive, in state 4, still in a hit duration, or under
			// bit 512.
			if (v == null || v.isDead() || v.mode == 0 || v.actionState == 4 || v.duration > 0 || (v.buffFlags & 512) != 0) {
				continue;
			}
			short[] b = v.getFrameRect((byte) 1);
			// reach limits the depth gap between attacker and target on top of the box overlap.
			if (b == null || !overlaps(a, b) || Math.abs(v.posY - src.posY) > reach) {
				continue;
			}
			// A Hero asks canHitAgain and an Enemy asks addHit. Either refusal skips this target.
			if (src instanceof Hero ? !((Hero) src).canHitAgain(v) : !((Enemy) src).addHit(v)) {
				continue;
			}
			// The attacker's roll runs once per strike call, on the first target that connects.
			if (!rolled) {
				if (src instanceof Hero) {
					((Hero) src).prepareAttack();
				} else {
					((Enemy) src).chooseTarget();
				}
				rolled = true;
			}
			int[] at = hitPoint(a, b, v.posY);
			v.onHit(src, src.spareShortY, src.spareFlag, at, pierce);
			// The attacker records the slot of any result other than -3. Results 0 and -2 add a
			// combo and may apply the attacker's spareR buff, and -2 from a Hero starts a grab
			// link.
			if (v.hitResult != -3) {
				src.spareN = (byte) i;
			}
			if (v.hitResult == 0 || v.hitResult == -2) {
				v.addCombo();
				if (src.spareR >= 0 && v.isBuffFree(src.spareR)) {
					v.applyBuff(src.spareR);
				}
			}
			if (v.hitResult == -2 && src instanceof Hero) {
				link((Hero) src, v);
			}
		}
		if (playerSide) {
			// Room Characters are hit only from the player side, with no reach or repeat check.
			for (int i = 0; i < actors.size; i++) {
				if (actors.get(i) instanceof Character) {
					Character c = (Character) actors.get(i);
					short[] b = c.getFrameRect((byte) 1);
					if (c.actionState != 4 && b != null && overlaps(a, b)) {
						c.startHit(src, hitPoint(a, b, c.posY));
					}
				}
			}
		}
	}

	private static boolean overlaps(short[] a, short[] b) {
		// Boxes are {x, y, w, h}. Strict comparisons mean boxes that only touch do not overlap.
		// Example: {0,0,10,10} and {10,0,5,5} fail because 10 < 10 is false.
		return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
	}

	//两个框重叠部分的中心：{x, 离地高度, y}
	private static int[] hitPoint(short[] a, short[] b, int posY) {
		// Example: a = {0,0,10,10}, b = {5,2,10,10}, posY 40. That gives cx = (5+10)/2 = 7 and cy
		// = (2+10)/2 = 6, so the result is {7, 34, 40}.
		int cx = (Math.max(a[0], b[0]) + Math.min(a[0] + a[2], b[0] + b[2])) / 2;
		int cy = (Math.max(a[1], b[1]) + Math.min(a[1] + a[3], b[1] + b[3])) / 2;
		return new int[]{cx, posY - cy, posY};
	}

	public final void applyHit(Hero att, Hero self, byte[] row) {
		// An attacker of sprite type 0, as the player is created, strikes at the enemy slots. Any
		// other type strikes at the player.
		strike(self, att.spriteType == 0, row[4], row[5] != 0);
	}

	public final void applyBuffHit(Hero att, AnimatedSprite recv, byte[] row) {
		if (recv instanceof Hero && recv.mode != 0 && !((Hero) recv).isDead()) {
			Hero h = (Hero) recv;
			// Example: row[6] = 100 rolls the buff whenever random(100) gives less than 100.
			if (h.isBuffFree(row[1]) && GameUtil.random(100) < row[6]) {
				h.applyBuff(row[1]);
			}
		}
	}

	//0 无，1 武器附加属性，2 中毒
	public final byte lookupHits(byte key) {
		// Key 1 gives the extra property of the current weapon, key 2 gives 0, and anything else
		// gives -1.
		switch (key) {
		case 1:
			return WEAPONS[weapon][2];
		case 2:
			return 0;
		}
		return -1;
	}

	public final void applyHits(Enemy e) {
		// Only set 1 strikes here. The side comes from the owning hero kept in prevSprite, with a
		// fixed reach of 12.
		if (e.spareH == 1) {
			strike(e, ((Hero) e.prevSprite).spriteType == 0, 12, false);
		}
	}

	public final void triggerEvent(Enemy e, Enemy self, byte[] row) {
		// self.prevSprite must be the owning Hero, as trigger sets it, or the cast fails.
		strike(self, ((Hero) self.prevSprite).spriteType == 0, row[4], row[5] != 0);
	}

	//冲刺也可对目标造成伤害
	public final void onEnter(Hero h) {
		// A dash strikes with a fixed reach of 12 and no pierce.
		strike(h, h.spriteType == 0, 12, false);
	}

	public final void addActive(Hero h) {
		for (int i = 0; i < acting.size; i++) {
			if (acting.get(i) == h) {
				return;
			}
		}
		acting.add(h);
	}

	public final boolean lacksEnergy(Hero h) {
		// Bit 256 waives the sp check.
		return (h.buffFlags & 256) == 0 && h.sp[0] < SKILL_SP;
	}

	public final void register(Hero h) {
		if (h == player) {
			pendingKey = 0;
			lastTapDir = 0;
			// Example: after row 1 of group 0 (spareF 0, spareG 1), the chain window opens for 8
			// frames. After any other group it closes.
			comboWindow = (byte) (player.spareF == 0 && player.spareG > 0 && player.spareG < P_SETS[0].length ? 8 : 0);
		} else if ((h.buffFlags & 4) == 0) {
			// Enemies have their flags reset unless bit 4 is set.
			h.resetFlags();
		}
	}

	public final void register(Hero2 h) {
	}

	//敌人倒下；最后一波的最后一个敌人触发白屏
	public final void onDead(Hero h) {
		// Each enemy is recorded once. The canvas call fires when no enemy is left alive and the
		// room has no next wave.
		if (!h.isDead() || h == player) {
			return;
		}
		for (int i = 0; i < dead.size; i++) {
			if (dead.get(i) == h) {
				return;
			}
		}
		dead.add(h);
		if (liveEnemies() == 0 && !hasWave(waveRoom, waveIndex + 1)) {
			r.resetFrameBuffer();
		}
	}

	//掉落金币
	public final void pickUp(Hero h) {
		// The player drops nothing. A coin is made at the enemy's spot, raised 20, and lasts 100
		// ticks, and updateEffects collects it.
		if (h == player) {
			return;
		}
		loadSheet(2);
		Enemy d = new Enemy(r);
		d.spawn((byte) 7, (byte) 0, 0, sImg[2], sRects[2], sAttackBoxes[2], sBodyBoxes[2], sSeqs[2], sRows[2], null, null);
		d.actionSequence = B_SEQ;
		d.setState((byte) 0, 2);
		d.setPosition(h.posX, 20, h.posY);
		d.setBounds(0, 0, 6, -2, 4, -2);
		d.lifetime = 100;
		effects.add(d);
	}

	public final void registerHit(Character c) {
	}

	//火花
	public final void startEffect(int kind, byte flip, int x, int depth, int y) {
		// Uses the canvas effect sheets. effSeq makes kind k play row k.
		buildEffSeq();
		Enemy s = new Enemy(r);
		s.spawn((byte) 5, (byte) kind, 0, r.effImages, r.effData, r.effIndex, r.effIndex, r.effFrames, r.effBytes, null, null);
		s.actionSequence = effSeq;
		s.setX(flip);
		s.setState((byte) 0, kind);
		s.setPosition(x, depth, y);
		effects.add(s);
	}

	//发射飞行道具
	public final void trigger(Hero h) {
		loadSheet(2);
		// spareH must be 0 or 1 to index B_SETS, B_LIMIT and B_TIMER.
		int set = h.spareH;
		Enemy b = new Enemy(r);
		b.spawn((byte) 5, (byte) set, h.spriteId, sImg[2], sRects[2], sAttackBoxes[2], sBodyBoxes[2], sSeqs[2], sRows[2], B_SETS, B_HOOKS);
		b.actionSequence = B_SEQ;
		// Both links point to the owner, so applyHits and triggerEvent can find its side.
		b.prevSprite = h;
		b.nextSprite = h;
		b.setX(h.flipMode);
		b.setFlags(B_LIMIT[set], B_TIMER[set], (byte) 1, (byte) 1, (byte) 1);
		b.placeAt(new short[]{35, 30, 0});
		b.setState((byte) 5, set);
		bullets.add(b);
		h.startProjectile((byte) 6);
	}

	public final void onSpawn(Hero h) {
		// Places the hero 30 outside the view on the side it walks in from. Example: scrollX 100
		// and viewWidth 176 give x 70 for flipMode 1, and 306 otherwise.
		h.posX = (short) (h.flipMode == 1 ? r.gameView.scrollX - 30 : r.gameView.scrollX + r.gameView.viewWidth + 30);
	}

	public final void link(Hero h, AnimatedSprite t) {
		// The link goes both ways. finish and release undo it.
		t.prevSprite = h;
		h.nextSprite = t;
		takeFrom(h, t);
	}

	public final void grab(Hero h, AnimatedSprite t) {
		// Like takeFrom, but lifted 40 above the holder's depth.
		t.setPosition(h.posX + h.flipMode * 24, h.depthOffset + 40, h.posY);
		t.setX((byte) -h.flipMode);
	}

	public final void takeFrom(Hero h, AnimatedSprite t) {
		// Puts the target 24 in front of the holder on its row, facing the holder.
		t.setPosition(h.posX + h.flipMode * 24, h.depthOffset, h.posY);
		t.setX((byte) -h.flipMode);
	}

	public final boolean canGrab(Hero h, AnimatedSprite t) {
		return lastFrame(h) || gone(t);
	}

	private static boolean lastFrame(AnimatedSprite s) {
		// Frame rows take two entries per frame, so a row of length 8 ends at frameIndex 3.
		return s.frameIndex * 2 == s.actionTable[s.actionSequence[s.actionIndex]].length - 2;
	}

	private static boolean gone(AnimatedSprite t) {
		return t == null || t.mode == 0 || t instanceof Hero && ((Hero) t).isDead();
	}

	private static boolean held(Hero h) {
		// State 3 with spareO 8 marks a hero being held.
		return h.actionState == 3 && h.spareO == 8;
	}

	public static final boolean canHit(Hero self, AnimatedSprite t, AnimatedSprite holder) {
		return gone(t) || lastFrame(self) || holder != null && holder.mode == 0;
	}

	public static final boolean canAct(Hero self, Hero pl) {
		// The window is 60 on x and 12 on y, and a dead player never counts.
		return !pl.isDead() && Math.abs(self.posX - pl.posX) <= 60 && Math.abs(self.posY - pl.posY) <= 12;
	}

	public static final void finish(Hero h) {
		// Clears the target's back link only if it still points at h, so another holder's link
		// survives.
		if (h.nextSprite != null && h.nextSprite.prevSprite == h) {
			h.nextSprite.prevSprite = null;
			if (h.nextSprite instanceof Hero) {
				Hero t = (Hero) h.nextSprite;
				t.duration = 0;
				if (held(t)) {
					t.setState((byte) 0, (byte) 0, (byte) 0, 0);
				}
			}
		}
		h.nextSprite = null;
	}

	public final void release(AnimatedSprite s) {
		// Also drops every link from the player or an enemy that points at s.
		if (s instanceof Hero) {
			Hero h = (Hero) s;
			h.prevSprite = null;
			h.trappedTime = 0;
			h.duration = 0;
			if (held(h)) {
				h.setState((byte) 0, (byte) 0, (byte) 0, 0);
			}
		}
		if (player.nextSprite == s) {
			player.nextSprite = null;
		}
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null && enemies[i].nextSprite == s) {
				enemies[i].nextSprite = null;
			}
		}
	}

	//追踪：朝 (trackX, anchorZ) 移动
	public static final void track(Enemy e) {
		// Each axis stops inside its dead zone. Example: trackX 100, posX 90 and boundX 4 give ddx
		// = 10 and anchorX = 1.
		int ddx = e.trackX - e.posX;
		int ddy = e.anchorZ - e.posY;
		e.anchorX = (byte) (Math.abs(ddx) <= e.boundX ? 0 : ddx > 0 ? 1 : -1);
		e.anchorY = (byte) (Math.abs(ddy) <= e.boundLeft ? 0 : ddy > 0 ? 1 : -1);
		e.setX(e.anchorX);
	}

	public final boolean rollChance(int p) {
		return GameUtil.random(100) < p;
	}

	public final boolean rollSecondChance(int p) {
		return GameUtil.random(100) < p;
	}

	//无敌复活：原地满血满内力，3分钟无敌
	public final void grantBattleReward() {
		// Buffs are cleared before buff 9 is applied, so the new buff stays. setMode(1) makes a
		// fallen player active again.
		player.hp[0] = player.maxHp[0];
		player.sp[0] = player.maxSp[0];
		player.clearBuffs();
		player.setMode(1);
		release(player);
		player.setState((byte) 0, (byte) 0, (byte) 0, 0);
		player.applyBuff((byte) 9);
	}

	//地图主角不出界
	public final boolean canMove() {
		WorldScreen w = r.worldScreen;
		// The hero's top-left corner must stay one tile inside the world. Example: worldWidth 320
		// and tileSize 16 allow posX 0..304.
		return playerHero.posX >= 0 && playerHero.posY >= 0 && playerHero.posX <= w.worldWidth - w.tileSize && playerHero.posY <= w.worldHeight - w.tileSize;
	}

	//不与地图 NPC 重叠
	public final boolean isClear() {
		for (int i = 0; i < mapActors.size; i++) {
			AnimatedSprite e = (AnimatedSprite) mapActors.get(i);
			// Uses the same 22 window as talking on the map.
			if (Math.abs(e.posX - playerHero.posX) < 22 && Math.abs(e.posY - playerHero.posY) < 22) {
				return false;
			}
		}
		return true;
	}

	public final void drawEffect(byte type, byte frame, short x, short y) {
		// Each frame takes two bytes in the effBytes row, so the frame index is doubled.
		r.drawFrameSet(r.effImages, r.effData, r.effFrames, r.effBytes[type][frame * 2], x, y, 20);
	}
}
