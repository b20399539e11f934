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

	public final void initResult() {
	}

	public final void initMenu() {
	}

	public final void resetMenu() {
	}

	public final void initShop() {
	}

	public final void startHudMode(int mode, byte sub, short id) {
	}

	public final int getSelectedIndex() {
		return equipped;
	}

	public final void resetHud() {
	}

	public final void tickLocked() {
	}

	public final void tickWindow() {
	}

	public final void tickHud() {
	}

	public final void tickWait() {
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
	}

	public final void updateOverlay() {
	}

	public final void updateBars() {
	}

	public final void updateHud() {
	}

	public final void updateWindow() {
	}

	public final void updateInfo() {
	}

	public final void updateHudFrame() {
	}

	public final void updateCursor() {
	}

	public final void updateTarget(Hero2 h) {
	}

	public final void drawCrossfade() {
	}

	public final void drawHudFrame() {
	}

	public final void drawBackground() {
	}

	public final void drawHud() {
	}

	public final void drawEffects() {
	}

	public final void drawWorldLayer() {
	}

	public final void drawBattleHud() {
	}

	public final void drawTarget(Hero h) {
	}

	public final void drawMapLayer() {
	}

	public final void drawPlayerBox(Hero2 h) {
	}

	public final void paintOverlay() {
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

	public final void showPopup(Hero h, byte which) {
	}

	public final void refresh() {
	}

	public final void addGold(int n) {
	}

	public final boolean canAfford(byte[] pairs) {
		return false;
	}

	public final void spend(byte[] pairs) {
	}
}
