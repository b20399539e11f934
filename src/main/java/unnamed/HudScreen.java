package unnamed;

//------------------------------------------------------------------------------
//-- 界面：状态条、游戏菜单、窗口、背包、金钱、任务、存档和正版验证
//------------------------------------------------------------------------------
public final class HudScreen {
	public MainCanvas r;
	public boolean hudLocked;//提示框等待按键
	public byte actionResult;//-1 无动画
	public byte hudIndex;//菜单页：0主菜单 1道具 2武器 3任务 4音量 5帮助
	public byte popupState;//窗口：0无 1死亡
	public byte gridRow;
	public byte gridCol;
	public byte[][] itemGrid;//背包 [5][5]，-1 为空
	public byte[] itemTable;//每种道具的使用参数

	private byte[][] itemCount;
	private int gold;
	private byte[] weapons;
	private byte weaponCount;
	private byte equipped;
	private byte[] questState;
	private short[] questCount;
	private int shownHp;
	private int shownSp;
	private int deathTimer;
	private int bannerTimer;
	private byte lastQuest;
	private String bannerText;
	private String overlayText = "";
	private boolean clearShown;
	private byte hudView;//0 横版，1 地图
	private int hudTick;
	private int[] bannerRow = new int[240];
	private String[] itemNames;
	private String[][] itemTexts;
	private String[] weaponNames;

	public static final byte KIND_POTION = 0;
	public static final byte KIND_MATERIAL = 1;
	public static final byte KIND_TICKET = 2;
	private byte[] itemKind;
	private short[] itemPrice;
	public static final byte ITEM_COUNT = 33;
	public static final String PROMO_URL = "http://portal.example";
	public static final String[][] SHOUT = {{"看招！", "受死吧！"}, {"来人啊！", "小心！"}};

	public HudScreen(MainCanvas r) {
		this.r = r;
		itemGrid = new byte[5][5];
		itemCount = new byte[5][5];
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 5; j++) {
				itemGrid[i][j] = -1;
			}
		}
		actionResult = -1;
		lastQuest = -1;
	}

	//道具表：0 回复药、1 内力药、15~31 材料、32 武斗牌
	public final void initIcons() {
		itemTable = new byte[ITEM_COUNT];
		itemKind = new byte[ITEM_COUNT];
		itemPrice = new short[ITEM_COUNT];
		itemTable[0] = 20;
		itemTable[1] = 5;
		itemPrice[0] = 100;
		itemPrice[1] = 100;
		for (int i = 15; i <= 31; i++) {
			itemKind[i] = KIND_MATERIAL;
			itemPrice[i] = 500;
		}
		itemKind[32] = KIND_TICKET;
		itemTable[32] = 90;
	}

	public final void initBars() {
		shownHp = 0;
		shownSp = 0;
		deathTimer = 0;
		bannerTimer = 0;
	}

	public final void initText() {
		itemNames = new String[ITEM_COUNT];
		itemNames[0] = "回复药";
		itemNames[1] = "内力药";
		String[] materials = {"铜矿", "铁矿", "钢矿", "银矿", "金矿", "白金", "珍珠", "玉石", "水晶", "钻石", "陨星", "玄武护符", "白虎之怒", "青龙玉佩", "朱雀之羽", "狡诈之心", "霸王之血"};
		for (int i = 0; i < materials.length; i++) {
			itemNames[15 + i] = materials[i];
		}
		itemNames[32] = "武斗牌";
		itemTexts = new String[ITEM_COUNT][];
		for (int i = 0; i < ITEM_COUNT; i++) {
			if (itemNames[i] == null) {
				itemNames[i] = "";
			}
		}
		itemTexts[0] = r.wrapText("$7恢复200点生命。", 200, 0);
		itemTexts[1] = r.wrapText("$7恢复50点内力。", 200, 0);
		for (int i = 15; i <= 31; i++) {
			itemTexts[i] = r.wrapText("$7" + r.tipTexts[i], 200, 0);
		}
		itemTexts[32] = r.wrapText("$7" + r.tipTexts[12], 200, 0);
		weaponNames = new String[]{"铁剑"};
	}

	//新游戏的默认值
	public final void initLayout() {
		gridRow = 0;
		gridCol = 0;
		hudIndex = 0;
		popupState = 0;
		hudLocked = false;
		actionResult = -1;
		gold = 0;
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 5; j++) {
				itemGrid[i][j] = -1;
				itemCount[i][j] = 0;
			}
		}
		weapons = new byte[]{0};
		weaponCount = 1;
		equipped = 0;
		questState = new byte[0];
		questCount = new short[0];
	}

	//新游戏：恢复默认值并清除存档
	public final void initResult() {
		initLayout();
		r.saveStore.open();
		if (r.saveStore.getRecordCount() > 0) {
			r.clearSoundBuffers();
			for (int i = 1; i <= 9; i++) {
				r.writeSaveBytes(new byte[]{0}, i);
			}
		}
		r.saveStore.close();
	}

	//离开地图
	public final void initMenu() {
		hudLocked = false;
		popupState = 0;
		bannerTimer = 0;
	}

	public final void resetMenu() {
	}

	public final void initShop() {
	}

	//进入房间：状态条就位，显示房间名
	public final void startHudMode(int mode, byte sub, short id) {
		if (mode == 3) {
			hudView = sub;
			deathTimer = 0;
			clearShown = false;
			snapBars();
			bannerText = roomName(id);
			bannerTimer = bannerText.length() > 0 ? 56 : 0;
		}
	}

	private static String roomName(int id) {
		switch (id) {
		case 1:
			return "村庄";
		case 2:
			return "山道";
		case 90:
			return "比武场";
		}
		return "";
	}

	private void snapBars() {
		shownHp = r.battleScreen.player.hp[0];
		shownSp = r.battleScreen.player.sp[0];
	}

	public final int getSelectedIndex() {
		return equipped;
	}

	public final void resetHud() {
		// 正版验证：未开启英雄之路时不能进入地图
		if (r.screenState == 2 && !r.menuScreen.isBonusUnlocked()) {
			r.menuScreen.prepareExit(3);
			r.menuScreen.beginItem(3);
			return;
		}
		hudLocked = false;
		popupState = 0;
		snapBars();
		deathTimer = 0;
	}

	public final void tickLocked() {
	}

	//死亡窗口：复活或放弃
	public final void tickWindow() {
		if (KeyState.isPressed(327712)) {
			r.menuScreen.prepareExit(1);
			r.menuScreen.beginItem(2);
		} else if (KeyState.isPressed(131072)) {
			overlayText = "游戏结束";
			actionResult = 10;
			r.setScreen(11);
		}
	}

	public final void tickHud() {
	}

	public final void tickWait() {
		if (actionResult == -1 && KeyState.isPressed(327712 | 131072)) {
			r.startEffect(0, (byte) 3, 6);
		}
	}

	public final void tickEvent() {
	}

	public final void tickDialog() {
	}

	public final void tickStatus(Hero2 h) {
	}

	//推广页：左软键下载，右软键退出或返回
	public final void tickResult() {
		if (KeyState.isPressed(65536)) {
			r.openUrl(PROMO_URL);
		} else if (KeyState.isPressed(131072)) {
			MenuScreen t = r.titleScreen;
			if (t.menuItems[t.selectedIndex] == 8 && t.startRequested) {
				r.stopGame();
			} else {
				t.startRequested = false;
				r.setScreen(1);
			}
		}
	}

	public final void updateFadeIn() {
		if (bannerTimer > 0) {
			bannerTimer--;
		}
	}

	public final void updateOverlay() {
	}

	//横版和地图每帧：状态条、死亡、胜利提示
	public final void updateBars() {
		if (r.screenState != 2 && r.screenState != 3) {
			return;
		}
		Hero p = r.battleScreen.player;
		shownHp = approach(shownHp, p.hp[0]);
		shownSp = approach(shownSp, p.sp[0]);
		if (r.screenState == 3 && p.isDead() && ++deathTimer >= 20) {
			popupState = 1;
			r.setScreen(6);
			return;
		}
		if (r.worldScreen.inBattle && r.battleScreen.roomCleared && !clearShown) {
			clearShown = true;
			r.showList("战斗胜利：击败" + r.battleScreen.killCount + "人，获得" + r.battleScreen.goldGained + "元宝");
		}
	}

	private static int approach(int shown, int value) {
		int step = Math.max(1, Math.abs(value - shown) / 4);
		if (shown < value) {
			return Math.min(value, shown + step);
		}
		return Math.max(value, shown - step);
	}

	public final void updateHud() {
		hudTick++;
	}

	public final void updateWindow() {
		if (popupState == 0) {
			r.setScreen(r.previousScreen);
		}
	}

	public final void updateInfo() {
	}

	public final void updateHudFrame() {
	}

	public final void updateCursor() {
	}

	public final void updateTarget(Hero2 h) {
	}

	//房间名横幅
	public final void drawCrossfade() {
		boolean paused = r.screenState == 3 && r.worldScreen.inBattle || r.screenState == 2 && r.worldScreen.menuOpen;
		if (bannerTimer > 0 && !paused) {
			int alpha = Math.min(8, Math.min(56 - bannerTimer, bannerTimer)) * 0x11;
			for (int i = 0; i < bannerRow.length; i++) {
				bannerRow[i] = alpha << 24;
			}
			for (int y = 40; y < 64; y++) {
				r.graphics.drawRGB(bannerRow, 0, 240, 0, y, 240, 1, true);
			}
			r.drawOutlinedString(bannerText, 120, 44, 17, 0xFFFFFF, 0);
		}
	}

	public final void drawHudFrame() {
		r.drawPanelD();
		String[] lines = r.wrapText("是否无敌复活？", 200, 0);
		r.drawLines(lines, 120, 80, 17, 0, lines.length, 0);
		r.drawOutlinedString("复活", 18, 152, 36, 0xFFFFFF, 0);
		r.drawOutlinedString("放弃", 222, 152, 40, 0xFFFFFF, 0);
	}

	public final void drawBackground() {
	}

	public final void drawHud() {
		int base = r.screenState == 6 ? r.previousScreen : r.screenState == 13 ? 2 : r.screenState;
		Hero p = r.battleScreen.player;
		if (base == 3) {
			r.drawFrameSet(r.faceImages, r.faceData, r.faceFrames, 0, 4, 4, 20);
			drawBar(6, shownHp, p.maxHp[0], 0xE02020);
			drawBar(16, shownSp, p.maxSp[0], 0x2040E0);
			drawStatusIcons(p, 44, 26);
		} else if (base == 2) {
			r.drawOutlinedString("元宝", 4, 24, 20, 0xFFFFFF, 0);
			r.drawNumberCentered(0, gold, 32, 28, 20);
		}
	}

	private void drawBar(int y, int value, int max, int color) {
		r.fillRectColor(0x202020, 44, y, 100, 8);
		r.fillRectColor(color, 44, y, max > 0 ? 100 * value / max : 0, 8);
	}

	//最多3个状态图标
	private void drawStatusIcons(Hero h, int x, int y) {
		int n = 0;
		for (int i = 0; i < 10 && n < 3; i++) {
			if ((h.buffFlags & 1 << i) != 0) {
				byte[] row = r.debuffBytes[i];
				int k = hudTick / 2 % (row.length / 2);
				r.drawFrameSet(r.debuffImages, r.debuffData, r.debuffFrames, row[k * 2], x + n * 10, y, 20);
				n++;
			}
		}
	}

	//连击数
	public final void drawEffects() {
		Hero p = r.battleScreen.player;
		if (r.screenState != 3 || p.spareN < 0 || p.spareN >= r.battleScreen.enemies.length) {
			return;
		}
		Hero v = r.battleScreen.enemies[p.spareN];
		if (v != null && v.comboTimer > 0 && v.comboCount >= 2) {
			int x = 230;
			for (int n = v.comboCount; n > 0; n /= 10) {
				r.drawFrameSet(r.batteryImages, r.batteryData, r.batteryFrames, n % 10, x, 120, 20);
				x -= 12;
			}
		}
	}

	public final void drawWorldLayer() {
		if (r.screenState != 3) {
			return;
		}
		Hero[] enemies = r.battleScreen.enemies;
		for (int i = 0; i < enemies.length; i++) {
			Hero e = enemies[i];
			if (e != null && !e.isDead() && e.buffFlags != 0) {
				drawStatusIcons(e, e.posX, e.posY - e.depthOffset - e.headOffset - 24);
			}
		}
	}

	public final void drawBattleHud() {
	}

	//城镇里右上角的金钱
	public final void drawTarget(Hero h) {
		int left = r.drawNumberCentered(0, gold, 236, 14, 40);
		r.drawOutlinedString("元宝", left - 2, 16, 40, 0xFFFFFF, 0);
	}

	public final void drawMapLayer() {
	}

	public final void drawPlayerBox(Hero2 h) {
	}

	public final void paintOverlay() {
		r.fillRectColor(0, 0, 0, 240, 320);
		String[] lines = r.wrapText("$6" + overlayText, 220, 0);
		r.drawLines(lines, 120, 140, 17, 0, lines.length, 0);
		if (actionResult >= 0) {
			actionResult--;
		} else {
			r.drawOutlinedString("确定", 5, 318, 36, 0xFFFFFF, 0);
		}
	}

	public final void paintStatus() {
	}

	public final void paintShop() {
	}

	public final void startIntro() {
	}

	public final void startOutro() {
	}

	public final void startMenuAnim() {
	}

	public final void startSubmenu() {
	}

	public final void startItemPick() {
	}

	public final void showEffect(int kind, byte id, short count) {
	}

	//敌人的喊话
	public final void showPopup(Hero h, byte which) {
		h.showText(SHOUT[which][GameUtil.random(2)], 10);
	}

	public final void refresh() {
	}

	public final void addGold(int n) {
		gold = Math.min(gold + Math.max(n, 0), 99999999);
	}

	public final boolean canAfford(byte[] pairs) {
		return false;
	}

	public final void spend(byte[] pairs) {
	}
}
