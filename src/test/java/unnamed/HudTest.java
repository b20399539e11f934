/*
 * Drives a new game through HudScreen's item bag, the gold shop on the map's board, the quest
 * board and the arena, asserting on item ids, stack counts, gold and quest state. The helpers
 * chain together: MapTest.toMap reaches the map with the licence bought, toBoardTile walks from
 * there to one board tile, and buyInShop buys from the paid shop's list, so each map test starts
 * from the same entry tile. PurchaseHelper.paid is static and shared by every test in the run, so
 * unpaid clears it after each one.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The gold shop, the bag, the quest board and the arena, and the rules they rest on. */
public class HudTest {
	@After
	public void unpaid() {
		PurchaseHelper.paid = false;
	}

	/**
	 * Holds the item id of each bag cell. -1 marks a cell whose last item was used, and 0 is a
	 * real item id.
	 */
	static byte[][] bag(MainCanvas c) {
		return c.hudScreen.itemGrid;
	}

	/**
	 * Returns the stack size of the same cell, read from the hudScreen's itemCount field by name
	 * through Game.field.
	 */
	static byte count(MainCanvas c, int row, int col) {
		return ((byte[][]) Game.field(c.hudScreen, "itemCount"))[row][col];
	}

	/** On the map, from the entry up column 2 to row 2, along it to col, then up onto row 1. */
	static void toBoardTile(MainCanvas c, int col) {
		Hero2 h = c.battleScreen.playerHero;
		MapTest.walk(c, Game.UP, () -> MapTest.row(h), 2);
		MapTest.walk(c, Game.RIGHT, () -> MapTest.col(h), col);
		MapTest.walk(c, Game.UP, () -> MapTest.row(h), 1);
	}

	/** The shop's item page: confirm sends the purchase, then back twice and out of the shop's menu. */
	static void buyInShop(MainCanvas c, int cursor) {
		for (int i = 0; i < cursor; i++) {
			Game.press(Game.DOWN);
		}
		// The first LSK opens the cursor's item and the second confirms it. Phase 2 is the page a
		// paid purchase reaches, while an unpaid one stops on phase 3 (see ShopTest), so a failed
		// buy stops the test here instead of pressing back through screens in an unknown state.
		Game.press(Game.LSK);
		Game.press(Game.LSK);
		assertEquals(2, c.menuScreen.phase);
		Game.press(Game.RSK);
		Game.press(Game.RSK);
		Game.press(Game.RSK);
		Game.press(Game.RSK);
	}

	@Test
	public void theGoldShopSellsForGoldAndOffersGoldWhenShort() {
		MainCanvas c = MapTest.toMap(true);
		toBoardTile(c, 5);
		Game.settle(14);
		Game.press(Game.FIRE);
		// The hero holds no gold at this point, so the tile first raises shopPrompt and the second
		// FIRE opens the paid shop with exitAction 4. That is the same state 17 that ShopTest.shop
		// reaches.
		assertEquals((byte) 1, Game.field(c.hudScreen, "shopPrompt"));
		Game.press(Game.FIRE);
		assertEquals(17, c.screenState);
		assertEquals(4, c.menuScreen.exitAction);
		Game.press(Game.LSK);
		Game.press(Game.RSK);
		assertEquals(14, c.screenState);
		// The pack bought there gives 50000 gold. The shop's first item then costs 100 (49900),
		// and the one two rows down costs 500 (50000 - 100 - 500 = 49400).
		assertEquals(50000, MenuTest.gold(c));
		Game.press(Game.FIRE);
		assertEquals(49900, MenuTest.gold(c));
		assertEquals(0, bag(c)[0][0]);
		Game.press(Game.RSK);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(15, bag(c)[0][1]);
		assertEquals(49400, MenuTest.gold(c));
		Game.press(Game.RSK);
		Game.press(Game.RSK);
		Game.settle(2);

		// The bag: a potion at full hp is refused, then heals; a material is discarded after asking.
		Hero p = c.battleScreen.player;
		Game.menu(1);
		Game.press(Game.FIRE);
		assertEquals("$0生命已满", ((String[]) Game.field(c.hudScreen, "msgLines"))[0]);
		Game.confirmBox();
		// A negative damage lowers hp, so 500 - 300 = 200, and the potion's 200 brings it back to
		// 400. Using the only potion empties its cell to -1.
		p.damage(-300);
		Game.press(Game.FIRE);
		Game.confirmBox();
		assertEquals(400, p.hp[0]);
		assertEquals(-1, bag(c)[0][0]);
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		// RSK answers the discard question with no, so the material stays. The next FIRE and
		// confirmBox discard it.
		Game.press(Game.RSK);
		assertEquals(15, bag(c)[0][1]);
		Game.press(Game.FIRE);
		Game.confirmBox();
		assertEquals(-1, bag(c)[0][1]);
	}

	@Test
	public void potionHotkeysWorkInTheSideView() {
		MainCanvas c = Game.newGame();
		Hero p = c.battleScreen.player;
		// spend takes pairs of id and count and puts them in the bag: 2 of item 0 and 1 of item 1.
		// '*' uses item 0 and '#' uses item 1, and at full hp '*' uses nothing.
		c.hudScreen.spend(new byte[]{0, 2, 1, 1});
		Game.press('*');
		assertEquals(2, count(c, 0, 0));
		p.damage(-250);
		p.changeSp(-60);
		// Each hotkey uses one item: 250 + 200 = 450 hp, and 100 - 60 + 50 = 90 sp.
		Game.press('*');
		Game.press('#');
		assertEquals(450, p.hp[0]);
		assertEquals(90, p.sp[0]);
		assertEquals(1, count(c, 0, 0));
		assertEquals(-1, bag(c)[0][1]);
	}

	@Test
	public void aQuestIsTakenCountedAndHandedIn() {
		MainCanvas c = MapTest.toMap(true);
		Hero2 h = c.battleScreen.playerHero;
		toBoardTile(c, 3);
		Game.settle(13);
		// FIRE is pressed only once panelOffset has reached 0. The banner that follows shows the
		// quest was taken.
		Game.waitFor(() -> (Integer) Game.field(c.hudScreen, "panelOffset") == 0, 3000);
		Game.press(Game.FIRE);
		Game.settle(2);
		assertEquals("接受任务：山道除害", Game.field(c.hudScreen, "bannerText"));
		Game.press('1');
		// '1' jumps to hudIndex 3, as it does from play in MenuTest, and RSK leaves that page
		// before the walk.
		assertEquals(3, c.hudScreen.hudIndex);
		Game.press(Game.RSK);
		// The hero goes off the board to column 1, row 12. RIGHT is then held until the screen
		// state leaves 3 or an effect starts, and settle with FIRE gets through that effect before
		// the room is cleared.
		MapTest.walk(c, Game.LEFT, () -> MapTest.col(h), 2);
		MapTest.walk(c, Game.DOWN, () -> MapTest.row(h), 12);
		MapTest.walk(c, Game.LEFT, () -> MapTest.col(h), 1);
		Game.settle(3);
		Game.holdUntil(Game.RIGHT, () -> c.screenState != 3 || c.effectActive, 15000);
		Game.settle(12);
		Game.press(Game.FIRE);
		Game.settle(3);
		FightTest.clearRoom(c);
		// Clearing the room moves quest 0 from 1 to 2, the same state that
		// onlyTakenQuestsCountTheirTarget reaches by counting kills.
		assertEquals(2, ((byte[]) Game.field(c.hudScreen, "questState"))[0]);
		// Two LEFT holds walk back out, the second with a longer limit, before the board is
		// reached again.
		Game.holdUntil(Game.LEFT, () -> c.screenState != 3 || c.effectActive, 15000);
		Game.settle(3);
		Game.holdUntil(Game.LEFT, () -> c.screenState != 3 || c.effectActive, 30000);
		Game.settle(2);
		toBoardTile(c, 3);
		Game.settle(13);
		Game.waitFor(() -> (Integer) Game.field(c.hudScreen, "panelOffset") == 0, 3000);
		int gold = MenuTest.gold(c);
		Game.press(Game.FIRE);
		Game.settle(2);
		assertEquals(3, ((byte[]) Game.field(c.hudScreen, "questState"))[0]);
		// Handing in sets state 3 and pays 500 gold, and cell [0][0] then holds 3 of item 0.
		assertEquals(gold + 500, MenuTest.gold(c));
		assertEquals(0, bag(c)[0][0]);
		assertEquals(3, count(c, 0, 0));
		assertEquals("完成任务：山道除害", Game.field(c.hudScreen, "bannerText"));
	}

	@Test
	public void theArenaTakesATicketAndItsExitReturnsToTheMap() {
		MainCanvas c = MapTest.toMap(true);
		Game.menu(5);
		buyInShop(c, 1);
		Game.settle(2);
		// Cursor 1 is the pack that gives 40 of item 32, the tickets the arena takes.
		assertEquals(32, bag(c)[0][0]);
		assertEquals(40, count(c, 0, 0));
		toBoardTile(c, 9);
		Game.settle(15);
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		// The arena asks for a card through pickPrompt. LEFT picks one and FIRE enters room 90,
		// using one ticket: 40 - 1 = 39.
		assertEquals("请选择武斗牌", Game.field(c.hudScreen, "pickPrompt"));
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		Game.settle(3);
		assertEquals(90, c.worldScreen.currentRoom);
		assertEquals(39, count(c, 0, 0));
		assertFalse(c.battleScreen.roomCleared);
		FightTest.winLastWave(c);
		assertEquals(1, c.battleScreen.killCount);
		Game.holdUntil(Game.LEFT, () -> c.screenState != 3 || c.effectActive, 15000);
		Game.settle(2);
		assertArrayEquals(new int[]{216, 48}, Game.standing(c.battleScreen.playerHero));
	}

	@Test
	public void stacksFillTo99BeforeTakingCellsAndAFullBagRefuses() {
		MainCanvas c = Game.newGame();
		HudScreen hud = c.hudScreen;
		hud.spend(new byte[]{0, 98});
		hud.spend(new byte[]{0, 3});
		// 98 + 3 fills cell [0][0] to the cap of 99 and starts [0][1] with the 2 left over.
		assertEquals(99, count(c, 0, 0));
		assertEquals(2, count(c, 0, 1));
		for (int id = 1; id <= 23; id++) {
			hud.spend(new byte[]{(byte) id, 1});
		}
		// Cells 0 and 1 hold item 0, and ids 1 to 23 take cells 2 to 24. So id 23 landing at
		// [4][4] makes the bag five cells wide, and it is full at 25 cells.
		assertEquals(23, bag(c)[4][4]);
		// With no cell free, canAfford allows only what fits into existing stacks. Id 24 needs a
		// new cell, so it is refused. Id 1 holds 1, and 1 + 98 = 99 fits. Item 0's second cell
		// holds 2, so 2 + 97 = 99 fits but 2 + 98 = 100 does not.
		assertFalse(hud.canAfford(new byte[]{24, 1}));
		assertTrue(hud.canAfford(new byte[]{1, 98}));
		assertTrue(hud.canAfford(new byte[]{0, 97}));
		assertFalse(hud.canAfford(new byte[]{0, 98}));
	}

	@Test
	public void onlyTakenQuestsCountTheirTarget() {
		MainCanvas c = FightTest.fightRoom();
		HudScreen hud = c.hudScreen;
		byte[] state = (byte[]) Game.field(hud, "questState");
		short[] kills = (short[]) Game.field(hud, "questCount");
		// A kill counts toward quest 0 only while questState[0] is 1 and the type passed is 0.
		// Untaken, nothing counts, and type 5 does not count either.
		hud.showEffect(1, (byte) 0, (short) 1);
		assertEquals(0, kills[0]);
		state[0] = 1;
		hud.showEffect(1, (byte) 5, (short) 1);
		assertEquals(0, kills[0]);
		// The hero falls to an enemy's hit: his own death is no kill.
		Hero p = c.battleScreen.player;
		p.hp[0] = 1;
		// With hp at 1, the next enemy hit fells him, and actionState 4 is that fall. One more
		// frame lets any count it would trigger happen before the check.
		Game.waitFor(() -> p.actionState == 4, 60000);
		Game.frames(1);
		assertEquals(0, kills[0]);
		// Two counted kills take quest 0 from 1 to 2, and it is still 1 after the first.
		hud.showEffect(1, (byte) 0, (short) 1);
		assertEquals(1, state[0]);
		hud.showEffect(1, (byte) 0, (short) 1);
		assertEquals(2, state[0]);
	}
}
