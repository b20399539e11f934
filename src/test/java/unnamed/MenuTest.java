package unnamed;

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
		Game.press('1');
		assertEquals(7, c.screenState);
		assertEquals(3, hud.hudIndex);
		Game.press(Game.RSK);
		assertEquals(3, c.screenState);
		Game.press('3');
		assertEquals(2, hud.hudIndex);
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
		assertEquals(0, c.menuScreen.exitAction);
		assertEquals(17, c.screenState);
		Game.press(Game.RSK);
		assertEquals(7, c.screenState);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertTrue(hud.hudLocked);
		Game.press(Game.RSK);
		assertFalse(hud.hudLocked);
		Game.press(Game.FIRE);
		Game.confirmBox();
		Game.waitFor(() -> c.screenState == 1, 20000);
	}
}
