/*
 * Tests a new game in town, room 1 outside battle. It checks where the hero starts, how far he can
 * walk and how the camera follows, the NPC's talk, the warp and the type-one effect, and the story
 * trigger that leads into the fight room. Movement is driven by holding a key until a position is
 * reached, followed by asserts on the hero's position.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game lands in the town: walking, the camera, the NPC's story and the town's triggers. */
public class TownTest {
	@Test
	public void newGameStandsAtTheEntryAndWalksInsideTheGround() {
		MainCanvas c = Game.newGame();
		Hero p = c.battleScreen.player;
		assertEquals(1, c.worldScreen.currentRoom);
		assertFalse(c.worldScreen.inBattle);
		assertEquals(5, c.currentMusic);
		assertEquals(40, p.posX);
		assertEquals(276, p.posY);
		assertEquals(500, p.hp[0]);
		// Holding RIGHT scrolls the camera. DOWN and UP stop at the ground's edges, y 320 and 232,
		// with him left standing (actionState 0).
		Game.hold(Game.RIGHT, 40);
		assertTrue(p.posX > 200);
		assertTrue(c.gameView.scrollX > 0);
		Game.hold(Game.DOWN, 30);
		assertEquals(320, p.posY);
		Game.hold(Game.UP, 40);
		assertEquals(232, p.posY);
		assertEquals(0, p.actionState);
	}

	@Test
	public void talkingToTheNpcShowsItsStoryAndReturnsToTheSameSpot() {
		MainCanvas c = Game.newGame();
		Hero p = c.battleScreen.player;
		Game.holdUntil(Game.RIGHT, () -> p.posX >= 140, 5000);
		Game.hold(Game.UP, 2);
		int[] at = Game.standing(p);
		Game.press(Game.FIRE);
		Game.settle(12);
		Game.press(Game.FIRE);
		// The talk runs through state 12 and ends in state 8 or 3, back in room 1 at the same
		// spot.
		assertEquals(12, c.screenState);
		Game.press(Game.FIRE);
		Game.waitFor(() -> c.screenState == 8 || c.screenState == 3, 20000);
		Game.settle(3);
		assertEquals(1, c.worldScreen.currentRoom);
		assertArrayEquals(at, Game.standing(p));
	}

	@Test
	public void theWarpAndTheTypeOneEffectMoveTheHeroToTheirEntries() {
		MainCanvas c = Game.newGame();
		Hero p = c.battleScreen.player;
		Game.holdUntil(Game.DOWN, () -> p.posY >= 310, 5000);
		Game.holdUntil(Game.RIGHT, () -> p.posX >= 365, 8000);
		// The warp puts him at (120, 300). Heading up and right from there runs into the type-one
		// effect, which places him at (520, 244).
		Game.waitFor(() -> p.posX == 120 && p.posY == 300, 5000);
		Game.settle(3);
		Game.holdUntil(Game.UP, () -> p.posY <= 236, 5000);
		Game.holdUntil(Game.RIGHT, () -> p.posX >= 204 || p.posX == 520, 5000);
		Game.waitFor(() -> p.posX == 520 && p.posY == 244, 5000);
	}

	@Test
	public void theStoryTriggerLeadsThroughTheStillToTheFightOnce() {
		MainCanvas c = Game.newGame();
		Hero p = c.battleScreen.player;
		Game.holdUntil(Game.RIGHT, () -> c.screenState != 3 || c.effectActive, 15000);
		Game.settle(12);
		Game.press(Game.FIRE);
		Game.waitFor(() -> c.screenState == 8, 20000);
		Game.settle(3);
		assertEquals(2, c.worldScreen.currentRoom);
		assertTrue(c.worldScreen.inBattle);
		// The fight is room 2, in battle mode. actorStatus[9] is 0 once the trigger has run, and
		// he enters at x 40.
		assertEquals(0, c.worldScreen.actorStatus[9]);
		assertEquals(40, p.posX);
	}
}
