/*
 * Runs the player's in-game interface: HP/SP bars, a room-name banner, a typed message box with an
 * optional yes/no action, the pause menu with its bag, weapon and quest pages, the quest board,
 * the merchant shop, the arena ticket picker, the death and game-over screens, and saving and
 * loading. Its tick, update, draw and paint methods are entered from r; many of them test
 * r.screenState and change screens through r.setScreen. The shop, quest rewards, pickups and save
 * records all read and change the same state: the 5x5 bag (itemGrid plus the parallel itemCount),
 * gold, the weapons list and the per-quest state and counter arrays. While hudLocked is set,
 * updateBars ignores menu keys and drawHud draws the message box.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

//------------------------------------------------------------------------------
//-- 界面：状态条、游戏菜单、窗口、背包、金钱、任务、存档和正版验证
//------------------------------------------------------------------------------
public final class HudScreen {
	public MainCanvas r;
	public boolean hudLocked;//提示框等待按键
	/**
	 * A frame countdown for the game-over overlay. paintOverlay lowers it on each paint and shows
	 * the label only once it drops below zero, and tickWait accepts keys only at -1.
	 */
	public byte actionResult;//-1 无动画
	public byte hudIndex;//菜单页：0主菜单 1道具 2武器 3任务 4音量 5帮助
	public byte popupState;//窗口：0无 1死亡
	public byte gridRow;
	public byte gridCol;
	public byte[][] itemGrid;//背包 [5][5]，-1 为空
	/**
	 * The use value per item id. A potion restores itemTable[id]*10 points.
	 */
	public byte[] itemTable;//每种道具的使用参数

	/**
	 * The stack size for each bag cell, from 1 to 99. It is 0 whenever itemGrid holds -1.
	 */
	private byte[][] itemCount;
	private int gold;
	private byte[] weapons;
	private byte equipped;
	/**
	 * One state per quest: 0 open, 1 accepted, 2 goal reached, 3 rewarded. questCount adds up
	 * target kills while the state is 1.
	 */
	private byte[] questState;
	private short[] questCount;
	/**
	 * Displayed bar values, moved toward the real HP and SP a step per frame by approach.
	 */
	private int shownHp;
	private int shownSp;
	private int deathTimer;
	private int bannerTimer;
	private byte lastQuest;
	private String bannerText;
	private String overlayText = "";
	private boolean clearShown;
	private int hudTick;
	/**
	 * A single 240-pixel ARGB row, reused for every line of the banner's translucent band.
	 */
	private int[] bannerRow = new int[240];
	private String[] itemNames;
	private String[][] itemTexts;
	private String[] weaponNames;
	private String[] msgLines;//提示框
	private int msgTyped;
	private boolean msgYesNo;
	/**
	 * The ACTION_* code that runs only when a yes/no box is confirmed.
	 */
	private byte msgAction;
	/**
	 * The screen to go back to when the menu closes. When quickOpen is set, closing a page returns
	 * straight there instead of to the main page.
	 */
	private byte menuReturn;
	private boolean quickOpen;
	private byte menuCursor;
	private byte weaponCursor;
	private byte boardCursor;
	/**
	 * How far down the quest board is drawn while it slides in.
	 */
	private int panelOffset;
	private String boardPrompt;
	private byte shopCursor;
	private byte shopTop;
	private byte shopPrompt;//0 无，1 元宝不足，2 包满，3 购买成功
	private String pickPrompt = "";
	private boolean ticketPending;
	/**
	 * The tickCount of the last updateBars call, used to spot the first frame after another
	 * screen.
	 */
	private int barsTick = -1;

	public static final byte ACTION_TITLE = 1;
	public static final byte ACTION_DISCARD = 2;
	public static final String[] MENU = {"返回游戏", "道具", "武器", "任务", "存档", "高级商城", "音量设置", "游戏帮助", "返回主菜单"};
	public static final String[] PAGE_TITLES = {"", "道具", "武器", "任务"};
	//神秘商人：药品和材料
	public static final byte[] SHOP_STOCK = {0, 1, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31};
	//任务：地图、叹号位置、目标敌人、数量、金钱奖励、道具奖励、名称、说明
	public static final byte[] Q_ROOM = {0};
	/**
	 * These arrays are parallel and indexed by quest. Quest 0 is in room 0 with its marker at (84,
	 * 32); it needs 2 kills of target 0 and pays 500 gold plus the {id, count} pairs in Q_ITEMS,
	 * here 3 of item 0.
	 */
	public static final short[] Q_X = {84};
	public static final short[] Q_Y = {32};
	public static final byte[] Q_TARGET = {0};
	public static final short[] Q_GOAL = {2};
	public static final int[] Q_GOLD = {500};
	public static final byte[][] Q_ITEMS = {{0, 3}};
	public static final String[] Q_NAME = {"山道除害"};
	public static final String[] Q_TEXT = {"$7山道上的山贼扰民，击败其中2人后回来领赏。"};

	public static final byte KIND_POTION = 0;
	public static final byte KIND_MATERIAL = 1;
	public static final byte KIND_TICKET = 2;
	private byte[] itemKind;
	private short[] itemPrice;
	public static final byte ITEM_COUNT = 33;
	public static final String PROMO_URL = "http://portal.example";
	public static final String[][] SHOUT = {{"看招！", "受死吧！"}, {"来人啊！", "小心！"}};

	/**
	 * Every bag cell starts empty (-1), with counts of 0.
	 */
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
		// Potions cost 100 and each material 500. Ids given no kind stay at 0, which is
		// KIND_POTION.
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
		// Unnamed ids get "" so that drawing and message text never meet null.
		for (int i = 0; i < ITEM_COUNT; i++) {
			if (itemNames[i] == null) {
				itemNames[i] = "";
			}
		}
		itemTexts[0] = r.wrapText("$7恢复200点生命。", 200, 0);
		itemTexts[1] = r.wrapText("$7恢复50点内力。", 200, 0);
		for (int i = 15; i <= 31; i++) {
			// Each material takes its description from r.tipTexts at the same index, and the
			// ticket takes entry 12.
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
		equipped = 0;
		questState = new byte[Q_ROOM.length];
		questCount = new short[Q_ROOM.length];
		lastQuest = -1;
	}

	//新游戏：恢复默认值并清除存档
	public final void initResult() {
		initLayout();
		r.saveStore.open();
		// Records 1 to 9 are overwritten with a single zero byte, but only when the store already
		// holds records.
		if (r.saveStore.getRecordCount() > 0) {
			r.prepareSaveRecords();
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
		shopCursor = 0;
		shopTop = 0;
		shopPrompt = 0;
		pickPrompt = "";
		boardPrompt = null;
	}

	//继续游戏：读取存档
	public final void initShop() {
		loadGame();
	}

	//进入房间：状态条就位，显示房间名
	public final void startHudMode(int mode, byte sub, short id) {
		// Only mode 3 acts. The bars snap to the current values so they don't climb up from 0. The
		// banner runs 56 updates, or not at all for a room without a name.
		if (mode == 3) {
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
		// The arena took its ticket: one fewer in the picked cell.
		if (ticketPending && r.screenState == 3) {
			// gridRow and gridCol still point at the cell chosen in tickStatus.
			takeItem(gridRow, gridCol);
			ticketPending = false;
		}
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

	//提示框：确定先显示全部文字，再关闭并执行是/否的动作
	public final void tickLocked() {
		if (KeyState.isPressed(327712)) {
			if (msgTyped < totalChars()) {
				msgTyped = totalChars();
				return;
			}
			hudLocked = false;
			// Only a confirmed yes/no box runs msgAction; key 131072 closes the box without
			// running it.
			if (msgYesNo) {
				switch (msgAction) {
				case ACTION_TITLE:
					r.startEffect(0, (byte) 3, 6);
					break;
				case ACTION_DISCARD:
					itemGrid[gridRow][gridCol] = -1;
					itemCount[gridRow][gridCol] = 0;
					break;
				}
			}
		} else if (KeyState.isPressed(131072)) {
			hudLocked = false;
		}
	}

	private void openMessage(String text, boolean yesNo, byte action) {
		// Text is wrapped to 184 pixels, and drawHud shows three lines of it.
		msgLines = r.wrapText(text, 184, 0);
		msgTyped = 0;
		msgYesNo = yesNo;
		msgAction = action;
		hudLocked = true;
	}

	private int totalChars() {
		int n = 0;
		for (int i = 0; msgLines != null && i < msgLines.length; i++) {
			n += MainCanvas.countVisibleChars(msgLines[i]);
		}
		// The cap of 127 keeps msgTyped within the byte it is cast to in drawHud.
		return Math.min(n, 127);
	}

	//死亡窗口：复活或放弃
	public final void tickWindow() {
		if (KeyState.isPressed(327712)) {
			r.menuScreen.prepareExit(1);
			// Key 131072 instead shows the game-over overlay, which ignores keys until
			// actionResult has counted down from 10 past 0.
			r.menuScreen.beginItem(2);
		} else if (KeyState.isPressed(131072)) {
			overlayText = "游戏结束";
			actionResult = 10;
			r.setScreen(11);
		}
	}

	//游戏菜单
	public final void tickHud() {
		switch (hudIndex) {
		case 0:
			tickMain();
			break;
		case 1:
			// A cursor move uses up the frame, so confirm is tested only when no arrow key was
			// pressed.
			if (!moveGrid() && KeyState.isPressed(327712)) {
				useCell();
			} else if (KeyState.isPressed(131072)) {
				closePage();
			}
			break;
		case 2:
			if (KeyState.isPressed(4100) || KeyState.isPressed(8448)) {
				weaponCursor = (byte) wrap(weaponCursor + (KeyState.isPressed(4100) ? -1 : 1), weapons.length);
			} else if (KeyState.isPressed(327712)) {
				// equipped holds the weapon id, not the cursor position, and that id is passed to
				// battleScreen.
				equipped = weapons[weaponCursor];
				r.battleScreen.setStep(equipped);
				r.battleScreen.tickWave();
			} else if (KeyState.isPressed(131072)) {
				closePage();
			}
			break;
		case 3:
			if (KeyState.isPressed(131072)) {
				closePage();
			}
			break;
		case 4:
			r.handleMenuKeys();
			break;
		case 5:
			r.handleHelpKeys();
			break;
		}
	}

	private void tickMain() {
		if (KeyState.isPressed(4100) || KeyState.isPressed(8448)) {
			menuCursor = (byte) wrap(menuCursor + (KeyState.isPressed(4100) ? -1 : 1), MENU.length);
		} else if (KeyState.isPressed(131072)) {
			r.setScreen(menuReturn);
		} else if (KeyState.isPressed(327712)) {
			switch (menuCursor) {
			case 0:
				r.setScreen(menuReturn);
				break;
			case 1:
			case 2:
			case 3:
				hudIndex = menuCursor;
				break;
			case 4:
				// Saving is refused during a battle on screen 3. Otherwise saveGame stores
				// menuReturn as the state that loadGame later branches on.
				if (menuReturn == 3 && r.worldScreen.inBattle) {
					openMessage("战斗中无法存档", false, (byte) 0);
				} else {
					saveGame(menuReturn);
					openMessage("存档成功", false, (byte) 0);
				}
				break;
			case 5:
				r.menuScreen.prepareExit(0);
				break;
			case 6:
				hudIndex = 4;
				break;
			case 7:
				r.resetHelp();
				hudIndex = 5;
				break;
			case 8:
				openMessage("未保存的进度将丢失，确定返回？", true, ACTION_TITLE);
				break;
			}
		}
	}

	private void closePage() {
		if (quickOpen) {
			r.setScreen(menuReturn);
		} else {
			hudIndex = 0;
		}
	}

	private static int wrap(int i, int n) {
		// Only steps of one are folded: -1 becomes n-1, and n becomes 0.
		return i < 0 ? n - 1 : i >= n ? 0 : i;
	}

	//背包光标，返回是否移动了
	private boolean moveGrid() {
		if (KeyState.isPressed(4100)) {
			gridRow = (byte) wrap(gridRow - 1, 5);
		} else if (KeyState.isPressed(8448)) {
			gridRow = (byte) wrap(gridRow + 1, 5);
		} else if (KeyState.isPressed(16400)) {
			gridCol = (byte) wrap(gridCol - 1, 5);
		} else if (KeyState.isPressed(32832)) {
			gridCol = (byte) wrap(gridCol + 1, 5);
		} else {
			return false;
		}
		return true;
	}

	private void useCell() {
		byte id = itemGrid[gridRow][gridCol];
		if (id < 0) {
			return;
		}
		// Potions are used at once and tickets are refused here. Any other kind asks for a
		// discard, which ACTION_DISCARD carries out in tickLocked.
		switch (itemKind[id]) {
		case KIND_POTION:
			openMessage(usePotion(id), false, (byte) 0);
			break;
		case KIND_TICKET:
			openMessage("请在比武场入口使用", false, (byte) 0);
			break;
		default:
			openMessage("丢弃" + itemNames[id] + "？", true, ACTION_DISCARD);
			break;
		}
	}

	//回复药：人活着、包里有、属性未满
	private String usePotion(int id) {
		Hero p = r.battleScreen.player;
		// This takes the first cell holding the id in row order, which may not be the selected
		// cell. updateBars also calls it with id 0 or 1. For example, row 7 is cell (1, 2).
		int row = findItem(id);
		if (p.isDead() || row < 0) {
			return "没有" + itemNames[id];
		}
		// Refused when the stat is already at its maximum.
		if (id == 0 ? p.hp[0] >= p.maxHp[0] : p.sp[0] >= p.maxSp[0]) {
			return id == 0 ? "生命已满" : "内力已满";
		}
		if (id == 0) {
			// Passes 20*10 = 200 for id 0, or 5*10 = 50 for id 1.
			p.damage(itemTable[0] * 10);
		} else {
			p.changeSp(itemTable[1] * 10);
		}
		takeItem(row / 5, row % 5);
		return "使用" + itemNames[id];
	}

	private int findItem(int id) {
		for (int i = 0; i < 25; i++) {
			if (itemGrid[i / 5][i % 5] == id) {
				return i;
			}
		}
		return -1;
	}

	private void takeItem(int row, int col) {
		// Taking the last unit sets the cell back to -1, so it can hold another item.
		if (--itemCount[row][col] <= 0) {
			itemCount[row][col] = 0;
			itemGrid[row][col] = -1;
		}
	}

	public final void tickWait() {
		// Works only after paintOverlay's countdown has reached -1.
		if (actionResult == -1 && KeyState.isPressed(327712 | 131072)) {
			r.startEffect(0, (byte) 3, 6);
		}
	}

	//任务榜
	public final void tickEvent() {
		// Input is ignored until the board has finished sliding in.
		if (panelOffset > 0) {
			return;
		}
		int[] list = boardQuests();
		if (KeyState.isPressed(4100) || KeyState.isPressed(8448)) {
			// max(1, …) keeps wrap defined when the list is empty.
			boardCursor = (byte) wrap(boardCursor + (KeyState.isPressed(4100) ? -1 : 1), Math.max(1, list.length));
			boardPrompt = null;
		} else if (KeyState.isPressed(327712) && list.length > 0) {
			// The clamp covers a cursor left past the end after the list shrinks.
			int q = list[Math.min(boardCursor, list.length - 1)];
			if (questState[q] == 0) {
				questState[q] = 1;
				questCount[q] = 0;
				lastQuest = (byte) q;
				r.startEffect(0, (byte) 2, 6);
			} else if (questState[q] == 2) {
				// The reward needs bag room for Q_ITEMS. Without it the quest stays at state 2 and
				// the prompt shows.
				if (canAfford(Q_ITEMS[q])) {
					addGold(Q_GOLD[q]);
					spend(Q_ITEMS[q]);
					questState[q] = 3;
					lastQuest = (byte) q;
					r.startEffect(0, (byte) 2, 8);
				} else {
					boardPrompt = "道具包位不足";
				}
			}
		} else if (KeyState.isPressed(131072)) {
			r.startEffect(0, (byte) 2, 7);
		}
	}

	//本地图上未完成的任务
	private int[] boardQuests() {
		int n = 0;
		// Collects quests in the current room that are not yet rewarded, in index order.
		int[] list = new int[Q_ROOM.length];
		for (int q = 0; q < Q_ROOM.length; q++) {
			if (Q_ROOM[q] == r.worldScreen.currentRoom && questState[q] != 3) {
				list[n++] = q;
			}
		}
		int[] result = new int[n];
		System.arraycopy(list, 0, result, 0, n);
		return result;
	}

	//神秘商人
	public final void tickDialog() {
		if (KeyState.isPressed(4100) || KeyState.isPressed(8448)) {
			shopCursor = (byte) wrap(shopCursor + (KeyState.isPressed(4100) ? -1 : 1), SHOP_STOCK.length);
			// Keeps a 5-row window around the cursor. Cursor 6 with top 0 gives max(0, 2) = 2;
			// wrapping back to cursor 0 gives max(0, -4) = 0.
			shopTop = (byte) Math.max(Math.min(shopTop, shopCursor), shopCursor - 4);
			shopPrompt = 0;
		} else if (KeyState.isPressed(327712)) {
			byte id = SHOP_STOCK[shopCursor];
			// A confirm while the not-enough-gold prompt is showing goes to menuScreen (exit 4,
			// item 1) instead of buying.
			if (shopPrompt == 1) {
				shopPrompt = 0;
				r.menuScreen.prepareExit(4);
				r.menuScreen.beginItem(1);
			} else if (gold < itemPrice[id]) {
				shopPrompt = 1;
			} else if (!canAfford(new byte[]{id, 1})) {
				shopPrompt = 2;
			} else {
				gold -= itemPrice[id];
				spend(new byte[]{id, 1});
				shopPrompt = 3;
			}
		} else if (KeyState.isPressed(131072)) {
			// Back first dismisses a prompt. Only a second back leaves the shop.
			if (shopPrompt != 0) {
				shopPrompt = 0;
			} else {
				r.startEffect(0, (byte) 2, 7);
			}
		}
	}

	//比武场入口：选武斗牌
	public final void tickStatus(Hero2 h) {
		if (moveGrid()) {
			pickPrompt = "";
		} else if (KeyState.isPressed(327712)) {
			byte id = itemGrid[gridRow][gridCol];
			// ticketPending tells resetHud to take one ticket from this cell once the arena battle
			// screen is running.
			if (id >= 0 && itemKind[id] == KIND_TICKET) {
				ticketPending = true;
				r.startBattle(3, 13);
			} else {
				pickPrompt = "请选择武斗牌";
			}
		} else if (KeyState.isPressed(131072)) {
			r.startEffect(0, (byte) 2, 7);
		}
	}

	//推广页：左软键下载，右软键退出或返回
	public final void tickResult() {
		if (KeyState.isPressed(65536)) {
			r.openUrl(PROMO_URL);
		} else if (KeyState.isPressed(131072)) {
			MenuScreen t = r.titleScreen;
			// Stops the game only when the selected title entry is 8 and a start was requested.
			// Otherwise it clears the request and returns to screen 1.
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

	//提示框的打字效果
	public final void updateOverlay() {
		if (hudLocked) {
			// Types two characters per frame, up to the total.
			msgTyped = Math.min(msgTyped + 2, totalChars());
		}
	}

	//横版和地图每帧：状态条、死亡、胜利提示
	public final void updateBars() {
		if (r.screenState != 2 && r.screenState != 3) {
			return;
		}
		Hero p = r.battleScreen.player;
		shownHp = approach(shownHp, p.hp[0]);
		shownSp = approach(shownSp, p.sp[0]);
		// On screen 3, a dead player waits 20 frames before the death window opens.
		if (r.screenState == 3 && p.isDead() && ++deathTimer >= 20) {
			popupState = 1;
			r.setScreen(6);
			return;
		}
		// startHudMode resets clearShown, so the victory line shows once per room entry.
		if (r.worldScreen.inBattle && r.battleScreen.roomCleared && !clearShown) {
			clearShown = true;
			r.showStatusLine("战斗胜利：击败" + r.battleScreen.killCount + "人，获得" + r.battleScreen.goldGained + "元宝");
		}
		// The key that closed another screen in this frame must not open the menu again.
		boolean back = barsTick != r.tickCount - 1;
		barsTick = r.tickCount;
		// Menu keys are also ignored during an effect, an open message box, a frozen world or an
		// open world menu on screen 2.
		if (back || r.effectActive || hudLocked || r.worldScreen.frozen || r.screenState == 2 && r.worldScreen.menuOpen) {
			return;
		}
		if (KeyState.isPressed(131072)) {
			openMenu(0, false);
		} else if (KeyState.isPressed(2)) {
			openMenu(3, true);
		} else if (KeyState.isPressed(8)) {
			openMenu(2, true);
		} else if (r.screenState == 3 && (KeyState.isPressed(2048) || KeyState.isPressed(1024))) {
			r.showStatusLine(usePotion(KeyState.isPressed(2048) ? 0 : 1));
		}
	}

	private void openMenu(int page, boolean quick) {
		// The return screen is recorded before the switch to screen 7.
		menuReturn = r.screenState;
		hudIndex = (byte) page;
		quickOpen = quick;
		menuCursor = 0;
		weaponCursor = 0;
		r.setScreen(7);
	}

	private static int approach(int shown, int value) {
		// Each step is a quarter of the gap, and at least 1. From 0 toward 100 this gives 25, 43,
		// 57 and so on, and it never overshoots.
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
			// The window screen falls back to the previous screen once popupState is 0.
			r.setScreen(r.previousScreen);
		}
	}

	//任务榜滑入
	public final void updateInfo() {
		panelOffset = Math.max(0, panelOffset - 20);
	}

	public final void updateHudFrame() {
		updateOverlay();
	}

	public final void updateCursor() {
	}

	public final void updateTarget(Hero2 h) {
	}

	//房间名横幅
	public final void drawCrossfade() {
		// This only hides the banner. updateFadeIn keeps lowering bannerTimer meanwhile.
		boolean paused = r.screenState == 3 && r.worldScreen.inBattle || r.screenState == 2 && r.worldScreen.menuOpen;
		if (bannerTimer > 0 && !paused) {
			// Alpha ramps up over 8 ticks, holds, then ramps down. Timer 52 gives 4*0x11 = 0x44,
			// timer 28 gives 0x88, and timer 3 gives 0x33.
			int alpha = Math.min(8, Math.min(56 - bannerTimer, bannerTimer)) * 0x11;
			for (int i = 0; i < bannerRow.length; i++) {
				bannerRow[i] = alpha << 24;
			}
			// The band covers rows 40 to 63, each drawn from the same row buffer.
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

	//游戏菜单的页面
	public final void drawBackground() {
		// The volume and help pages are drawn entirely by r.
		switch (hudIndex) {
		case 4:
			r.paintMenu();
			return;
		case 5:
			r.paintHelp();
			return;
		}
		r.drawPanelA();
		r.drawOutlinedString(hudIndex == 0 ? "游戏菜单" : PAGE_TITLES[hudIndex], 120, 5, 17, 0xFFFFFF, 0);
		switch (hudIndex) {
		case 0:
			r.drawSpriteFrame(31, 120, 50 + menuCursor * 22, 20);
			for (int i = 0; i < MENU.length; i++) {
				r.drawOutlinedString(MENU[i], 120, 50 + i * 22, 17, 0xFFFFFF, 0);
			}
			break;
		case 1:
			drawBagGrid();
			break;
		case 2:
			r.drawSpriteFrame(31, 120, 50 + weaponCursor * 22, 20);
			for (int i = 0; i < weapons.length; i++) {
				r.drawOutlinedString(weaponNames[weapons[i]] + (weapons[i] == equipped ? "（装备中）" : ""), 120, 50 + i * 22, 17, 0xFFFFFF, 0);
			}
			break;
		case 3:
			drawQuestList(false, 50);
			break;
		}
		//是/否提示框画自己的按键文字
		if (!hudLocked || !msgYesNo) {
			drawLabels(true);
		}
	}

	private void drawLabels(boolean ok) {
		if (ok) {
			r.drawOutlinedString("确定", 5, 318, 36, 0xFFFFFF, 0);
		}
		r.drawOutlinedString("返回", 235, 318, 40, 0xFFFFFF, 0);
	}

	//背包格子、数量、光标和说明
	private void drawBagGrid() {
		r.drawPanelH();
		for (int i = 0; i < 25; i++) {
			int x = 20 + i % 5 * 40;
			int y = 60 + i / 5 * 40;
			byte id = itemGrid[i / 5][i % 5];
			if (id >= 0) {
				drawIcon(id, x + 8, y + 8);
				r.drawNumberCentered(0, itemCount[i / 5][i % 5], x + 38, y + 38, 40);
			}
		}
		// The cursor blinks, on for 4 ticks and off for 4.
		if (hudTick / 4 % 2 == 0) {
			r.drawRectColor(0xFFFF00, 20 + gridCol * 40, 60 + gridRow * 40, 39, 39);
		}
		r.drawPanelG();
		byte id = itemGrid[gridRow][gridCol];
		if (id >= 0) {
			r.drawOutlinedString(itemNames[id], 120, 236, 17, 0xFFFFFF, 0);
			r.drawLines(itemTexts[id], 24, 258, 20, 0, 1, 0);
		}
	}

	private void drawIcon(int id, int x, int y) {
		// itemIndex maps an id to its frame, and ids past its end are used as the frame directly.
		r.drawFrameSet(r.itemIcons, r.itemData, r.itemFrames, r.itemIndex.length > id ? r.itemIndex[id] : id, x, y, 20);
	}

	//任务列表：榜上的（未完成）或日志里的（已接）
	private void drawQuestList(boolean board, int y) {
		int n = 0;
		for (int q = 0; q < Q_ROOM.length; q++) {
			// Board mode lists unrewarded quests in the current room. Log mode lists every quest
			// that has been accepted or gone further.
			boolean shown = board ? Q_ROOM[q] == r.worldScreen.currentRoom && questState[q] != 3 : questState[q] >= 1;
			if (shown) {
				r.drawFrameSet(r.missionIcons, r.missionData, r.missionFrames, questState[q], 30, y + n * 22, 20);
				r.drawOutlinedString(Q_NAME[q], 50, y + n * 22, 20, 0xFFFFFF, 0);
				// Progress shown is clamped to the goal.
				r.drawNumberPair(1, Math.min(questCount[q], Q_GOAL[q]), Q_GOAL[q], 210, y + n * 22 + 4, 17);
				n++;
			}
		}
		if (n == 0) {
			r.drawOutlinedString("暂无任务", 120, y, 17, 0xFFFFFF, 0);
		}
	}

	public final void drawHud() {
		// The death window (6) draws the previous screen's HUD, and screen 13 uses the layout of
		// screen 2.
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
		if (hudLocked) {
			r.drawPanelF();
			// msgTyped limits how many characters are drawn, which gives the typing effect.
			r.drawLinesLimited(msgLines, 28, 214, 20, 0, 3, 0, (byte) msgTyped);
			if (msgYesNo) {
				r.drawOutlinedString("是", 5, 318, 36, 0xFFFFFF, 0);
				r.drawOutlinedString("否", 235, 318, 40, 0xFFFFFF, 0);
			}
		}
	}

	private void drawBar(int y, int value, int max, int color) {
		r.fillRectColor(0x202020, 44, y, 100, 8);
		// Width is proportional: 150 of 300 gives 50 pixels. A max of 0 draws nothing.
		r.fillRectColor(color, 44, y, max > 0 ? 100 * value / max : 0, 8);
	}

	//最多3个状态图标
	private void drawStatusIcons(Hero h, int x, int y) {
		int n = 0;
		// Checks flag bits 0 to 9 and draws at most the first three that are set.
		for (int i = 0; i < 10 && n < 3; i++) {
			if ((h.buffFlags & 1 << i) != 0) {
				byte[] row = r.debuffBytes[i];
				// The row holds pairs, and only even entries are frames. For a 6-byte row, k
				// cycles 0, 1, 2, changing every 2 ticks.
				int k = hudTick / 2 % (row.length / 2);
				r.drawFrameSet(r.debuffImages, r.debuffData, r.debuffFrames, row[k * 2], x + n * 10, y, 20);
				n++;
			}
		}
	}

	//连击数
	public final void drawEffects() {
		Hero p = r.battleScreen.player;
		// spareN picks the enemy whose combo is shown and is range-checked against enemies.
		if (r.screenState != 3 || p.spareN < 0 || p.spareN >= r.battleScreen.enemies.length) {
			return;
		}
		Hero v = r.battleScreen.enemies[p.spareN];
		if (v != null && v.comboTimer > 0 && v.comboCount >= 2) {
			int x = 230;
			// Digits are drawn from the right. For 23, the 3 goes at x 230 and the 2 at 218.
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
				// Icons sit 24 pixels above the head position, after the depth and head offsets.
				drawStatusIcons(e, e.posX, e.posY - e.depthOffset - e.headOffset - 24);
			}
		}
	}

	//地图上可接或可交的任务的叹号
	public final void drawBattleHud() {
		for (int q = 0; q < Q_ROOM.length; q++) {
			// Markers appear only for open quests (0) and quests ready to hand in (2).
			if (Q_ROOM[q] == r.worldScreen.currentRoom && (questState[q] == 0 || questState[q] == 2)) {
				r.drawFrameSet(r.missionIcons, r.missionData, r.missionFrames, questState[q], Q_X[q], Q_Y[q] - 24, 20);
			}
		}
	}

	//城镇里右上角的金钱
	public final void drawTarget(Hero h) {
		int left = r.drawNumberCentered(0, gold, 236, 14, 40);
		// The label goes 2 pixels left of the value returned when the number is drawn.
		r.drawOutlinedString("元宝", left - 2, 16, 40, 0xFFFFFF, 0);
	}

	public final void drawMapLayer() {
	}

	public final void drawPlayerBox(Hero2 h) {
		drawBagGrid();
		r.drawOutlinedString("比武场：请选择武斗牌", 120, 30, 17, 0xFFFFFF, 0);
		r.drawOutlinedString(pickPrompt, 120, 286, 17, 0xFFFF00, 0);
		drawLabels(true);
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

	//任务榜
	public final void paintStatus() {
		// The whole board is shifted down by panelOffset. The labels use 318 - panelOffset to
		// cancel this, so they stay at the bottom edge; the last translate undoes the shift.
		r.graphics.translate(0, panelOffset);
		r.drawPanelC();
		r.drawOutlinedString("任务榜", 120, 70, 17, 0xFFFFFF, 0);
		int[] list = boardQuests();
		drawQuestList(true, 96);
		if (list.length > 0) {
			int q = list[Math.min(boardCursor, list.length - 1)];
			r.drawRectColor(0xFFFF00, 24, 94 + boardCursor * 22, 192, 20);
			// A pending prompt takes the place of the quest description and reward.
			String[] text = r.wrapText(boardPrompt != null ? "$5" + boardPrompt : Q_TEXT[q] + "|奖励：" + Q_GOLD[q] + "元宝", 200, 0);
			r.drawLines(text, 20, 130, 20, 0, 3, 0);
			r.drawNumberPair(1, Math.min(questCount[q], Q_GOAL[q]), Q_GOAL[q], 120, 190, 33);
			r.drawOutlinedString(questState[q] == 0 ? "接受" : questState[q] == 2 ? "完成" : "", 5, 318 - panelOffset, 36, 0xFFFFFF, 0);
		}
		r.drawOutlinedString("返回", 235, 318 - panelOffset, 40, 0xFFFFFF, 0);
		r.graphics.translate(0, -panelOffset);
	}

	//神秘商人
	public final void paintShop() {
		r.drawFrame();
		byte id = SHOP_STOCK[shopCursor];
		drawIcon(id, 24, 56);
		r.drawOutlinedString(itemNames[id], 60, 50, 20, 0xFFFFFF, 0);
		r.drawOutlinedString("价格：" + itemPrice[id] + "  拥有：" + owned(id), 60, 74, 20, 0xFFFFFF, 0);
		r.drawOutlinedString("元宝：" + gold, 60, 98, 20, 0xFFFFFF, 0);
		// The pointer row is placed relative to the top of the visible window.
		r.drawSpriteFrame(31, 120, 160 + (shopCursor - shopTop) * 22, 20);
		for (int i = 0; i < 5 && shopTop + i < SHOP_STOCK.length; i++) {
			r.drawOutlinedString(itemNames[SHOP_STOCK[shopTop + i]], 120, 160 + i * 22, 17, 0xFFFFFF, 0);
		}
		if (shopPrompt != 0) {
			r.drawPanelD();
			String[] text = r.wrapText(shopPrompt == 1 ? "元宝不足，是否购买元宝？" : shopPrompt == 2 ? "道具包位不足" : "购买成功", 200, 0);
			r.drawLines(text, 120, 100, 17, 0, text.length, 0);
		}
		drawLabels(true);
	}

	private int owned(int id) {
		// Adds up every stack of the id, not just the first one.
		int n = 0;
		for (int i = 0; i < 25; i++) {
			if (itemGrid[i / 5][i % 5] == id) {
				n += itemCount[i / 5][i % 5];
			}
		}
		return n;
	}

	public final void startIntro() {
		showBanner("接受任务：");
	}

	public final void startOutro() {
		showBanner("完成任务：");
	}

	private void showBanner(String head) {
		// Does nothing until a quest has been accepted or rewarded.
		if (lastQuest >= 0) {
			bannerText = head + Q_NAME[lastQuest];
			bannerTimer = 56;
		}
	}

	public final void startMenuAnim() {
		// The board starts 160 pixels down, and updateInfo brings it to 0 in 8 updates.
		panelOffset = 160;
		boardCursor = 0;
		boardPrompt = null;
		hudLocked = false;
	}

	public final void startSubmenu() {
		shopCursor = 0;
		shopTop = 0;
		shopPrompt = 0;
	}

	//光标放到第一张武斗牌上
	public final void startItemPick() {
		// Scanning backwards leaves the cursor on the lowest-index ticket. With no ticket, the
		// cursor stays where it was.
		for (int i = 24; i >= 0; i--) {
			byte id = itemGrid[i / 5][i % 5];
			if (id >= 0 && itemKind[id] == KIND_TICKET) {
				gridRow = (byte) (i / 5);
				gridCol = (byte) (i % 5);
			}
		}
		pickPrompt = "";
	}

	//0 获得道具，1 击败敌人（任务计数）
	public final void showEffect(int kind, byte id, short count) {
		if (kind == 0) {
			// count is narrowed to a byte, and addItems reads it back as 0 to 255.
			byte[] pair = {id, (byte) count};
			if (canAfford(pair)) {
				spend(pair);
				r.showStatusLine("获得" + itemNames[id] + "x" + count);
			} else {
				r.showStatusLine("道具包位不足");
			}
			return;
		}
		for (int q = 0; q < Q_ROOM.length; q++) {
			if (questState[q] == 1 && Q_TARGET[q] == id) {
				// Each kill of the target adds to accepted quests. Reaching the goal moves the
				// quest to state 2, after which it no longer counts.
				questCount[q] += count;
				if (questCount[q] >= Q_GOAL[q]) {
					questState[q] = 2;
					r.showStatusLine("任务完成：" + Q_NAME[q]);
				}
			}
		}
	}

	//敌人的喊话
	public final void showPopup(Hero h, byte which) {
		h.showText(SHOUT[which][GameUtil.random(2)], 10);
	}

	//金钱不超过上限
	public final void refresh() {
		gold = Math.min(Math.max(gold, 0), 99999999);
	}

	public final void addGold(int n) {
		// Negative amounts are ignored, and the total is capped at 99999999.
		gold = Math.min(gold + Math.max(n, 0), 99999999);
	}

	//包里放得下这些 {id, 数量, ...} 吗（只试放，不改变背包）
	public final boolean canAfford(byte[] pairs) {
		return addItems(pairs, false);
	}

	//把道具放进背包；调用者已检查过空位
	public final void spend(byte[] pairs) {
		addItems(pairs, true);
		refresh();
	}

	//先补满已有的堆（99），再按行放入空格
	private boolean addItems(byte[] pairs, boolean apply) {
		byte[][] grid = itemGrid;
		byte[][] count = itemCount;
		if (!apply) {
			// A trial run works on copies, so canAfford leaves the bag as it is.
			grid = new byte[5][5];
			count = new byte[5][5];
			for (int i = 0; i < 5; i++) {
				System.arraycopy(itemGrid[i], 0, grid[i], 0, 5);
				System.arraycopy(itemCount[i], 0, count[i], 0, 5);
			}
		}
		boolean fits = true;
		for (int k = 0; k + 1 < pairs.length; k += 2) {
			// The mask reads the count as 0 to 255 instead of a negative byte.
			int left = pairs[k + 1] & 0xFF;
			for (int i = 0; i < 25 && left > 0; i++) {
				if (grid[i / 5][i % 5] == pairs[k]) {
					int add = Math.min(left, 99 - count[i / 5][i % 5]);
					count[i / 5][i % 5] += add;
					left -= add;
				}
			}
			for (int i = 0; i < 25 && left > 0; i++) {
				if (grid[i / 5][i % 5] < 0) {
					grid[i / 5][i % 5] = pairs[k];
					count[i / 5][i % 5] = (byte) Math.min(left, 99);
					left -= count[i / 5][i % 5];
				}
			}
			// Any pair that doesn't fit makes the result false. With apply, earlier pairs are
			// already placed, which is why spend follows canAfford. For example, 150 of id 15 with
			// one stack of 80: the stack fills to 99 leaving 131, then the first empty cell takes
			// 99 and the next takes 32.
			fits &= left == 0;
		}
		return fits;
	}

	//存档：记录1~5、7、9和赠品标记，最后写记录6
	private void saveGame(int state) {
		Hero p = r.battleScreen.player;
		Hero2 h = r.battleScreen.playerHero;
		WorldScreen w = r.worldScreen;
		r.saveStore.open();
		r.prepareSaveRecords();
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bo);
			// Writes only slot [0] of each of the 10 stats. loadGame rebuilds slot [1].
			int[][] stats = {p.maxHp, p.hp, p.maxSp, p.sp, p.baseDefense, p.defense, p.baseAttack, p.attack, p.baseCritical, p.critical};
			for (int i = 0; i < stats.length; i++) {
				out.writeInt(stats[i][0]);
			}
			// record() flushes and empties the buffer, so each record holds only the bytes written
			// since the last one.
			r.writeSaveBytes(record(bo, out), 1);
			out.writeInt(gold);
			r.writeSaveBytes(record(bo, out), 2);
			for (int i = 0; i < 25; i++) {
				out.writeByte(itemGrid[i / 5][i % 5]);
				out.writeByte(itemCount[i / 5][i % 5]);
			}
			r.writeSaveBytes(record(bo, out), 3);
			out.writeByte(questState.length);
			for (int q = 0; q < questState.length; q++) {
				out.writeByte(questState[q]);
				out.writeShort(questCount[q]);
			}
			r.writeSaveBytes(record(bo, out), 4);
			out.writeByte(w.currentRoom);
			out.writeByte(w.mapPhase);
			out.writeShort(h.posX);
			out.writeShort(h.posY);
			out.writeByte(h.direction);
			r.writeSaveBytes(record(bo, out), 5);
			out.writeByte(equipped);
			out.writeByte(weapons.length);
			out.write(weapons);
			r.writeSaveBytes(record(bo, out), 7);
			r.writeSaveBytes(w.actorStatus, 9);
			r.menuScreen.writeState();
			// Record 6 is written after every other record and holds the screen state that was
			// passed in.
			r.writeSaveBytes(new byte[]{(byte) state}, 6);
		} catch (Exception e) {
			e.printStackTrace();
		}
		r.saveStore.close();
	}

	private static byte[] record(ByteArrayOutputStream bo, DataOutputStream out) throws Exception {
		out.flush();
		byte[] data = bo.toByteArray();
		bo.reset();
		return data;
	}

	//读档（继续游戏的步骤98）；短记录保留默认值
	private void loadGame() {
		Hero p = r.battleScreen.player;
		Hero2 h = r.battleScreen.playerHero;
		WorldScreen w = r.worldScreen;
		r.saveStore.open();
		r.prepareSaveRecords();
		// The state is read first because it decides below whether the exact position is restored.
		byte state = r.readSaveBytes(6)[0];
		try {
			DataInputStream in = input(1);
			int[][] stats = {p.maxHp, p.hp, p.maxSp, p.sp, p.baseDefense, p.defense, p.baseAttack, p.attack, p.baseCritical, p.critical};
			for (int i = 0; i < stats.length; i++) {
				stats[i][0] = in.readInt();
				// max and base stats mirror [0] in [1]; the others start with no bonus.
				stats[i][1] = i == 0 || i == 2 || i == 4 || i == 6 || i == 8 ? stats[i][0] : 0;
			}
		} catch (Exception e) {
		}
		try {
			gold = input(2).readInt();
		} catch (Exception e) {
		}
		try {
			DataInputStream in = input(3);
			for (int i = 0; i < 25; i++) {
				itemGrid[i / 5][i % 5] = in.readByte();
				itemCount[i / 5][i % 5] = in.readByte();
			}
		} catch (Exception e) {
		}
		try {
			DataInputStream in = input(4);
			int n = in.readByte();
			// Reads no more quests than were stored or than the current array holds.
			for (int q = 0; q < n && q < questState.length; q++) {
				questState[q] = in.readByte();
				questCount[q] = in.readShort();
			}
		} catch (Exception e) {
		}
		try {
			DataInputStream in = input(7);
			equipped = in.readByte();
			// The stored length byte sizes the weapon list.
			byte[] list = new byte[in.readByte()];
			in.readFully(list);
			weapons = list;
		} catch (Exception e) {
		}
		byte[] status = r.readSaveBytes(9);
		// actorStatus is copied only when the stored length matches.
		if (status != null && status.length == w.actorStatus.length) {
			System.arraycopy(status, 0, w.actorStatus, 0, status.length);
		}
		try {
			DataInputStream in = input(5);
			w.roomId = in.readByte();
			byte entry = in.readByte();
			short x = in.readShort();
			short y = in.readShort();
			byte direction = in.readByte();
			// State 2 restores the exact position and direction with mapPhase -1. Any other state
			// puts the saved entry phase in mapPhase.
			if (state == 2) {
				w.mapPhase = -1;
				h.posX = x;
				h.posY = y;
				h.direction = direction;
			} else {
				w.mapPhase = entry;
			}
		} catch (Exception e) {
		}
		r.menuScreen.readState();
		r.saveStore.close();
	}

	private DataInputStream input(int record) {
		return new DataInputStream(new ByteArrayInputStream(r.readSaveBytes(record)));
	}
}
