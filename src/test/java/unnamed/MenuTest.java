/*
 * Drives the in-game menu from play: its pages and their way back, the weapon switch, help, the
 * shop entry and quitting. It then tests saving in town, the refusal to save in a fight, and
 * saving on the map. Saves are checked two ways: by reading the save store's records through
 * record, and by continuing from the title and comparing room, position, hp and gold.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The in-game menu, the bag, weapons, saving and continuing. */
public class MenuTest {
	@After
	public void unpaid() {
		PurchaseHelper.paid = false;
	}

	@Test
	public void theMenuOpensFromPlayAndItsPagesReturn() {
		MainCanvas c = Game.newGame();
		HudScreen hud = c.hudScreen;
		Game.menu(0);
		assertEquals(3, c.screenState);
		// A page opened by hotkey from play goes back to play (state 3) on RSK. One opened from
		// the menu list goes back to the list, hudIndex 0.
		Game.press('1');
		assertEquals(7, c.screenState);
		assertEquals(3, hud.hudIndex);
		Game.press(Game.RSK);
		assertEquals(3, c.screenState);
		Game.press('3');
		assertEquals(2, hud.hudIndex);
		// On the weapon page, FIRE switches weapon 1 back to 0.
		c.battleScreen.weapon = 1;
		Game.press(Game.FIRE);
		assertEquals(0, c.battleScreen.weapon);
		Game.press(Game.RSK);
		Game.menu(6);
		assertEquals(4, hud.hudIndex);
		Game.press(Game.RSK);
		assertEquals(0, hud.hudIndex);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(5, hud.hudIndex);
		Game.press(Game.RIGHT);
		assertEquals(1, c.helpPageIndex);
		Game.press(Game.RSK);
		assertEquals(0, hud.hudIndex);
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		// The list's top entry opens the shop with exitAction 0, and the shop's back key returns
		// to the menu, state 7.
		assertEquals(0, c.menuScreen.exitAction);
		assertEquals(17, c.screenState);
		Game.press(Game.RSK);
		assertEquals(7, c.screenState);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		// The entry three further down locks the hud for a confirm box. RSK declines it, and
		// confirming goes to the title.
		assertTrue(hud.hudLocked);
		Game.press(Game.RSK);
		assertFalse(hud.hudLocked);
		Game.press(Game.FIRE);
		Game.confirmBox();
		Game.waitFor(() -> c.screenState == 1, 20000);
	}

	static int gold(MainCanvas c) {
		return (Integer) Game.field(c.hudScreen, "gold");
	}

	/**
	 * Each read opens the save store and closes it again around itself.
	 */
	static byte[] record(MainCanvas c, int id) {
		c.saveStore.open();
		byte[] data = c.readSaveBytes(id);
		c.saveStore.close();
		return data;
	}

	@Test
	public void savingInTownContinuesThereWithStatsAndGold() throws Exception {
		MainCanvas c = Game.newGame();
		// hp of 500 - 100 = 400 and 300 gold are the values the continued game must bring back.
		c.battleScreen.player.damage(-100);
		c.hudScreen.addGold(300);
		Game.menu(4);
		assertTrue(c.hudScreen.hudLocked);
		Game.confirmBox();
		// Record 6 starts with 3 here and with 2 after a save on the map. Record 2 starts with the
		// gold as a big-endian int, as DataInputStream reads it, and record 3 is 50 bytes long.
		assertEquals(3, record(c, 6)[0]);
		assertEquals(300, new java.io.DataInputStream(new java.io.ByteArrayInputStream(record(c, 2))).readInt());
		assertEquals(50, record(c, 3).length);
		// Four steps down is the entry that quits to the title, after a confirm box.
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.confirmBox();
		Game.settle(1);
		Game.press(Game.FIRE);
		// Once a save exists, the title's first entry reads 0 (see TitleTest), and FIRE on it
		// continues the game.
		assertEquals(0, c.titleScreen.menuItems[0]);
		Game.press(Game.FIRE);
		Game.settle(3);
		assertEquals(1, c.worldScreen.currentRoom);
		assertEquals(400, c.battleScreen.player.hp[0]);
		assertEquals(300, gold(c));
		Game.menu(8);
		Game.confirmBox();
		Game.settle(1);
		Game.press(Game.FIRE);
		// A new game over a save asks first. FIRE confirms it, record 6 is rewritten starting with
		// 0, and hp and gold start fresh.
		Game.choose(1);
		Game.press(Game.FIRE);
		Game.settle(3);
		assertEquals(0, record(c, 6)[0]);
		assertEquals(500, c.battleScreen.player.hp[0]);
		assertEquals(0, gold(c));
	}

	@Test
	public void savingIsRefusedDuringAFight() {
		MainCanvas c = FightTest.fightRoom();
		Game.menu(4);
		// In a fight, the save entry shows a refusal and writes no record.
		assertTrue(c.hudScreen.hudLocked);
		assertEquals("$0战斗中无法存档", ((String[]) Game.field(c.hudScreen, "msgLines"))[0]);
		c.saveStore.open();
		assertEquals(0, c.saveStore.getRecordCount());
		c.saveStore.close();
	}

	@Test
	public void savingOnTheMapContinuesThereBehindTheGate() {
		MainCanvas c = MapTest.toMap(true);
		Hero2 h = c.battleScreen.playerHero;
		Game.hold(Game.UP, 4);
		int[] at = Game.standing(h);
		Game.menu(4);
		Game.confirmBox();
		// Continuing puts him back on the map, room 0, at the spot where he saved.
		assertEquals(2, record(c, 6)[0]);
		Game.press(Game.RSK);
		Game.menu(8);
		Game.confirmBox();
		Game.settle(1);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.settle(2);
		assertEquals(0, c.worldScreen.currentRoom);
		assertArrayEquals(at, Game.standing(c.battleScreen.playerHero));
	}
}
