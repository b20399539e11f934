/*
 * Tests the licence gate that the town's map exit leads to, and the tile map behind it: walking,
 * walls, the camera, the NPC, warps and the one-time story. toMap is the shared way in for these
 * and for other test classes. col and row turn the hero's pixel position into tile indices, and
 * walk uses them to move along one axis, so tests chain walk calls into L-shaped paths.
 * PurchaseHelper.paid is static, so unpaid clears it after each test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The licence gate in front of the world map, and the map behind it. */
public class MapTest {
	@After
	public void unpaid() {
		PurchaseHelper.paid = false;
	}

	/** New game, then out of the town by its map exit; with paid, item 3 is bought as a player would. */
	static MainCanvas toMap(boolean paid) {
		PurchaseHelper.paid = paid;
		MainCanvas c = Game.newGame();
		Game.holdUntil(Game.LEFT, () -> c.effectActive || c.screenState != 3, 5000);
		Game.settle(17);
		if (paid) {
			// With paid true, LSK buys the gate's item, which unlocks the bonus, and RSK then
			// leaves to the map.
			Game.press(Game.LSK);
			assertTrue(c.menuScreen.isBonusUnlocked());
			Game.press(Game.RSK);
			Game.settle(2);
		}
		return c;
	}

	static int col(Hero2 h) {
		// Rounds to the nearest 24-pixel tile: x 48 gives 60 / 24 = 2, x 59 still gives 2, and x
		// 60 gives 3.
		return Game.between(() -> (h.posX + 12) / 24);
	}

	static int row(Hero2 h) {
		return Game.between(() -> (h.posY + 12) / 24);
	}

	/**
	 * Walks along one axis until the hero's centre is on the tile, or something else happens; a
	 * key let go late can carry him one tile too far, so he turns back then.
	 */
	static void walk(MainCanvas c, int key, java.util.function.IntSupplier at, int target) {
		// Holds the opposite of key, used once the hero has passed the target.
		int back = key == Game.UP ? Game.DOWN : key == Game.DOWN ? Game.UP : key == Game.LEFT ? Game.RIGHT : Game.LEFT;
		int from = at.getAsInt();
		// The loop makes at most four holds, and none once an effect starts or the screen leaves
		// state 2 (the map). A warp or a dialogue therefore ends the walk instead of having keys
		// pushed into it.
		for (int i = 0; i < 4 && at.getAsInt() != target && !c.effectActive && c.screenState == 2; i++) {
			// The sign tells which side of the target he is on. Walking from 5 toward 9, at 7 it
			// is (2)(4) > 0, so he goes forward; at 10 it is (-1)(4) < 0, so he turns back.
			boolean forward = (target - at.getAsInt()) * (target - from) > 0;
			Game.holdUntil(forward ? key : back, () -> at.getAsInt() == target || c.effectActive || c.screenState != 2, 15000);
		}
	}

	@Test
	public void theGateOpensThePaidShopAndARefusalReturnsToTheTitle() {
		MainCanvas c = toMap(false);
		ShopScreen shop = c.menuScreen;
		// Unpaid, toMap stops at the gate with item 3 selected. The failed purchase then leaves
		// through exitAction 3, back to the title.
		assertEquals(3, shop.selectedItem);
		assertEquals(3, shop.exitAction);
		Game.press(Game.LSK);
		assertEquals(3, shop.phase);
		assertEquals("$0发送失败。", shop.messageLines[0]);
		Game.press(Game.RSK);
		Game.press(Game.RSK);
		Game.waitFor(() -> c.screenState == 1, 20000);
		assertFalse(shop.isBonusUnlocked());
	}

	@Test
	public void behindTheGateTheHeroWalksTileByTileAndWallsStopHim() {
		MainCanvas c = toMap(true);
		Hero2 h = c.battleScreen.playerHero;
		assertEquals(0, c.worldScreen.currentRoom);
		assertEquals(3, c.currentMusic);
		assertArrayEquals(new int[]{48, 288}, Game.standing(h));
		assertTrue(c.gameView.scrollY > 0);
		Game.hold(Game.UP, 3);
		// Holding UP for 3 moves him 12 pixels, from 288 to 276.
		assertEquals(276, Game.standing(h)[1]);
		walk(c, Game.UP, () -> row(h), 1);
		// Past row 1 the wall holds him at y 24 however long UP is held, and by then the camera
		// has scrolled to the top.
		Game.hold(Game.UP, 10);
		assertEquals(24, Game.standing(h)[1]);
		assertEquals(0, Game.between(() -> c.gameView.scrollY));
		// The same x is blocked at y 30 and open at y 10. A point with negative x is reported as
		// not blocked.
		assertTrue(c.worldScreen.isBlocked(30, 30, (byte) 8));
		assertFalse(c.worldScreen.isBlocked(30, 10, (byte) 8));
		assertFalse(c.worldScreen.isBlocked(-5, 30, (byte) 8));
		// '0' opens the map menu and a second '0' closes it.
		Game.press('0');
		assertTrue(c.worldScreen.menuOpen);
		Game.press('0');
		assertFalse(c.worldScreen.menuOpen);
	}

	@Test
	public void theNpcWalksItsRouteAndTalksWhenFaced() {
		MainCanvas c = toMap(true);
		Hero2 h = c.battleScreen.playerHero;
		walk(c, Game.UP, () -> row(h), 9);
		walk(c, Game.RIGHT, () -> col(h), 9);
		int[] at = Game.standing(h);
		// The NPC walks column 10 between rows 5 and 13: 5 talks once it passes beside the hero.
		long end = System.currentTimeMillis() + 30000;
		while (!c.effectActive) {
			// The assert inside the loop bounds the wait at 30 seconds while FIRE is pressed until
			// the talk starts.
			assertTrue(System.currentTimeMillis() < end);
			Game.press(Game.FIRE);
		}
		Game.settle(12);
		Game.press(Game.FIRE);
		Game.settle(2);
		// Talking leaves the hero where he stood.
		assertArrayEquals(at, Game.standing(h));
	}

	@Test
	public void mapTriggersWarpLeadToTheMapEntryAndBackToTown() {
		MainCanvas c = toMap(true);
		Hero2 h = c.battleScreen.playerHero;
		walk(c, Game.DOWN, () -> row(h), 14);
		walk(c, Game.RIGHT, () -> col(h), 5);
		// The warp on row 14, column 5 puts him at x 240, y 72. Column 11 on row 7 then starts the
		// sequence that screen state 5 shows.
		Game.waitFor(() -> h.posX == 240 && h.posY == 72, 5000);
		Game.settle(2);
		walk(c, Game.DOWN, () -> row(h), 7);
		walk(c, Game.RIGHT, () -> col(h), 11);
		Game.waitFor(() -> c.screenState == 5, 5000);
		Game.settle(2);
		assertArrayEquals(new int[]{24, 168}, Game.standing(h));
		// Walking down to row 12 returns to town, room 1, at its entry x of 40.
		walk(c, Game.DOWN, () -> row(h), 12);
		Game.waitFor(() -> c.screenState == 3, 20000);
		Game.settle(3);
		assertEquals(1, c.worldScreen.currentRoom);
		assertEquals(40, c.battleScreen.player.posX);
	}

	@Test
	public void theMapStoryRunsOnce() {
		MainCanvas c = toMap(true);
		Hero2 h = c.battleScreen.playerHero;
		walk(c, Game.UP, () -> row(h), 8);
		walk(c, Game.RIGHT, () -> col(h), 6);
		Game.settle(12);
		Game.press(Game.FIRE);
		Game.settle(2);
		// Once the story has run, actorStatus[8] is 0, and stepping back onto the trigger tile
		// does not start it again.
		assertEquals(0, c.worldScreen.actorStatus[8]);
		assertArrayEquals(new int[]{144, 240}, Game.standing(h));
		walk(c, Game.UP, () -> row(h), 8);
		Game.frames(10);
		assertEquals(2, c.screenState);
		assertFalse(c.effectActive);
	}
}
