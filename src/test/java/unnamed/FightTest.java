/*
 * Drives the game with key helpers into the fight room and checks its rules end to end: enemies
 * that start in action state 7, jab damage, skill costs, the dash, exits that open after clearing,
 * coin drops, poison, and the lose menu. fightRoom walks right from the town until a transition
 * begins, then confirms the story page. fight, weaken, clearRoom and winLastWave are shared
 * helpers that steer the player by holding keys and poll state with time limits, failing when
 * those run out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The fight room: waves, MonsterBrain, the player's moves, hits, buffs, coins, the flash and the exits. */
public class FightTest {
	/** New game, then through the town's story trigger into the fight room. */
	static MainCanvas fightRoom() {
		// Holding right ends when the screen leaves 3 or an effect starts; settle(12) waits for
		// the story screen, and FIRE ends it.
		MainCanvas c = Game.newGame();
		Game.holdUntil(Game.RIGHT, () -> c.screenState != 3 || c.effectActive, 15000);
		Game.settle(12);
		Game.press(Game.FIRE);
		Game.settle(3);
		return c;
	}

	static Hero firstEnemy(MainCanvas c) {
		for (Hero e : c.battleScreen.enemies) {
			if (e != null && !e.isDead()) {
				return e;
			}
		}
		return null;
	}

	/** Walks up to the nearest live enemy and presses 5 until done. */
	static void fight(MainCanvas c, java.util.function.BooleanSupplier done, long millis) {
		// Each pass makes one move: line up within 6 px vertically, close to within 36 px, turn to
		// face the enemy, then jab. With no live enemy or a screen other than 3, it just waits a
		// frame.
		Hero p = c.battleScreen.player;
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			assertTrue("fight timed out", System.currentTimeMillis() < end);
			Hero e = firstEnemy(c);
			if (e == null || c.screenState != 3) {
				Game.frames(1);
				continue;
			}
			int dx = e.posX - p.posX;
			int dy = e.posY - p.posY;
			int toward = dx > 0 ? Game.RIGHT : Game.LEFT;
			// One long hold a move, so two moves seldom make the double tap of a dash.
			if (Math.abs(dy) > 6) {
				Game.holdAtMost(dy > 0 ? Game.DOWN : Game.UP, () -> Math.abs(e.posY - p.posY) <= 6 || done.getAsBoolean(), 30);
			} else if (Math.abs(dx) > 36) {
				Game.holdAtMost(toward, () -> Math.abs(e.posX - p.posX) <= 36 || done.getAsBoolean(), 30);
			} else if (p.flipMode != (dx > 0 ? 1 : -1)) {
				Game.hold(toward, 1);
			} else {
				Game.press(Game.FIRE);
			}
		}
	}

	/** Leaves every enemy of the room at 1 hp, so one hit ends it. */
	static void weaken(MainCanvas c) {
		for (Hero e : c.battleScreen.enemies) {
			if (e != null) {
				e.hp[0] = 1;
			}
		}
	}

	/** Both waves, each weakened to one hit, until the flash ends and the room is cleared. */
	static void clearRoom(MainCanvas c) {
		weaken(c);
		// enemies[1] being filled marks the arrival of the second wave.
		fight(c, () -> c.battleScreen.enemies[1] != null, 30000);
		// Both new enemies must leave state 7 before they can be fought.
		Game.waitFor(() -> c.battleScreen.enemies[0].actionState != 7 && c.battleScreen.enemies[1].actionState != 7, 8000);
		winLastWave(c);
	}

	/** The room's last wave, weakened to one hit, until the flash ends and the room is cleared. */
	static void winLastWave(MainCanvas c) {
		weaken(c);
		// Screen 16 follows the last kill; roomCleared is set once it ends.
		fight(c, () -> c.screenState == 16, 40000);
		Game.settle(3);
		Game.waitFor(() -> c.battleScreen.roomCleared, 10000);
	}

	@Test
	public void theFightRoomSendsTwoWavesThatMonsterBrainDrives() {
		MainCanvas c = fightRoom();
		assertEquals(2, c.worldScreen.currentRoom);
		assertTrue(c.worldScreen.inBattle);
		assertEquals(2, c.currentMusic);
		Hero e = firstEnemy(c);
		assertNotNull(e);
		assertEquals(7, e.actionState);
		// The first enemy starts beyond the right edge of the ground.
		assertTrue(e.posX > c.worldScreen.bounds[0][0] + c.worldScreen.bounds[0][2]);
		Game.waitFor(() -> e.actionState != 7, 5000);
		Game.waitFor(() -> e.ailment != 0, 5000);
		Game.waitFor(() -> e.popups[0].life > 0 || e.popups[1].life > 0, 10000);
		weaken(c);
		fight(c, () -> c.battleScreen.enemies[1] != null, 30000);
		assertEquals(1, c.battleScreen.killCount);
		assertNotNull(c.battleScreen.enemies[0]);
		assertNotNull(c.battleScreen.enemies[1]);
		assertEquals(7, c.battleScreen.enemies[0].actionState);
	}

	@Test
	public void aJabHitsForAttackLessDefenseAndTheComboGoesOn() {
		MainCanvas c = fightRoom();
		Hero e = firstEnemy(c);
		Game.waitFor(() -> e.actionState != 7, 5000);
		Hero p = c.battleScreen.player;
		fight(c, () -> e.hp[0] < 120, 20000);
		// The rolled attack less the enemy's defense of 4, half again on a critical.
		int hit = Math.max(1, p.spareShortY - 4);
		assertEquals(p.spareFlag ? Math.max(1, hit + hit * 50 / 100) : hit, 120 - e.hp[0]);
		assertTrue(e.comboCount >= 1);
		assertFalse(c.battleScreen.enemies[0].isDead());
	}

	@Test
	public void skillsCostInnerPowerAndRefuseWhenShort() {
		MainCanvas c = fightRoom();
		Hero p = c.battleScreen.player;
		Game.press('7');
		assertEquals(5, p.actionState);
		assertEquals(3, p.spareF);
		assertEquals(80, p.sp[0]);
		Game.waitFor(() -> (p.buffFlags & 32) != 0, 2000);
		Game.waitFor(() -> p.actionState == 0, 5000);
		Game.press('9');
		assertEquals(60, p.sp[0]);
		Game.waitFor(() -> p.bulletTicks > 0, 3000);
		Game.waitFor(() -> p.actionState == 0, 5000);
		// Leaves 10 sp, less than '9' took (80 to 60), so '7' is refused, shows 内力不足, and costs
		// nothing.
		p.changeSp(-50);
		Game.press('7');
		assertEquals(0, p.actionState);
		assertEquals(10, p.sp[0]);
		boolean shown = false;
		for (NumberDisplay n : p.popups) {
			shown |= n.life > 0 && "内力不足".equals(n.text);
		}
		assertTrue(shown);
	}

	@Test
	public void doubleTapDashes() {
		MainCanvas c = fightRoom();
		Hero p = c.battleScreen.player;
		// Two quick presses form the double tap that starts a dash.
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		assertEquals(5, p.actionState);
		assertEquals(Effects.P_DASH, p.spareF);
	}

	@Test
	public void theLastEnemyFlashesTheScreenAndOpensTheExits() {
		MainCanvas c = fightRoom();
		Hero p = c.battleScreen.player;
		Game.waitFor(() -> firstEnemy(c).actionState != 7, 5000);
		// Reaching the left edge before the room is cleared neither changes the screen nor starts
		// an effect.
		Game.holdUntil(Game.LEFT, () -> p.posX <= 20, 5000);
		assertEquals(3, c.screenState);
		assertEquals(2, c.worldScreen.currentRoom);
		assertFalse(c.effectActive);
		clearRoom(c);
		// One kill in the first wave and two in the second.
		assertEquals(3, c.battleScreen.killCount);
		Game.holdUntil(Game.LEFT, () -> c.screenState != 3 || c.effectActive, 15000);
		Game.settle(3);
		assertEquals(1, c.worldScreen.currentRoom);
		// Leaving left brings the hero to room 1, standing at x 680.
		assertEquals(680, Game.standing(p)[0]);
	}

	@Test
	public void deadEnemiesDropCoinsThatAddGold() {
		MainCanvas c = fightRoom();
		Hero p = c.battleScreen.player;
		Hero e = firstEnemy(c);
		Game.waitFor(() -> e.actionState != 7, 5000);
		weaken(c);
		fight(c, () -> e.isDead(), 20000);
		// The coin appears once the dead enemy reaches mode 0; walking onto it adds 10 gold.
		Game.waitFor(() -> e.mode == 0, 10000);
		short x = e.posX;
		Game.holdUntil(x > p.posX ? Game.RIGHT : Game.LEFT, () -> Math.abs(p.posX - x) <= 6 || c.battleScreen.goldGained > 0, 5000);
		Game.holdUntil(e.posY > p.posY ? Game.DOWN : Game.UP, () -> Math.abs(p.posY - e.posY) <= 3 || c.battleScreen.goldGained > 0, 5000);
		Game.waitFor(() -> c.battleScreen.goldGained == 10, 3000);
	}

	@Test
	public void poisonTicksTwentyFiveTimesThenEndsAndAPoisonDeathTakesBackTheSpeedBuff() {
		MainCanvas c = Game.newGame();
		Hero p = c.battleScreen.player;
		// Buff 0 sets bit 1 of buffFlags, and the bit clears when the poison ends.
		p.applyBuff((byte) 0);
		assertEquals(1, p.buffFlags & 1);
		Game.waitFor(() -> (p.buffFlags & 1) == 0, 10000);
		assertEquals(400, p.hp[0]);
		int walk = p.moveSpeed[0];
		// With buff 7 active, a poison death must restore the walking speed it had before.
		p.applyBuff((byte) 7);
		p.hp[0] = 20;
		p.applyBuff((byte) 0);
		Game.waitFor(() -> p.isDead() && p.buffFlags == 0, 5000);
		assertEquals(walk, p.moveSpeed[0]);
	}

	@Test
	public void losingOffersReviveAndGivingUpReturnsToTheTitle() {
		MainCanvas c = fightRoom();
		// The lose screen is 6: LSK opens 17 and RSK returns; a second RSK opens 11, which goes to
		// the title (1) and unloads the room.
		c.battleScreen.player.damage(-1000);
		Game.waitFor(() -> c.screenState == 6, 5000);
		assertEquals(1, c.hudScreen.popupState);
		Game.press(Game.LSK);
		assertEquals(17, c.screenState);
		Game.press(Game.RSK);
		assertEquals(6, c.screenState);
		Game.press(Game.RSK);
		assertEquals(11, c.screenState);
		Game.press(Game.FIRE);
		assertEquals(11, c.screenState);
		Game.waitFor(() -> c.hudScreen.actionResult == -1, 3000);
		Game.press(Game.FIRE);
		Game.waitFor(() -> c.screenState == 1, 15000);
		assertEquals(-1, c.worldScreen.currentRoom);
	}

	@Test
	public void theCrateBreaksAndTheRightExitReloadsTheRoomOnceCleared() {
		MainCanvas c = fightRoom();
		Hero p = c.battleScreen.player;
		// The crate stands near (190, 272); breaking it clears actorStatus[0].
		Game.holdUntil(Game.DOWN, () -> p.posY >= 272, 3000);
		Game.holdUntil(Game.RIGHT, () -> p.posX >= 190, 5000);
		Game.press(Game.FIRE);
		Game.waitFor(() -> c.worldScreen.actorStatus[0] == 0, 3000);
		clearRoom(c);
		Game.holdUntil(Game.RIGHT, () -> c.effectActive, 15000);
		// The right exit reloads room 2 with the hero at x 40, with fresh enemies and roomCleared
		// false.
		Game.waitFor(() -> p.posX == 40, 5000);
		Game.settle(3);
		assertEquals(2, c.worldScreen.currentRoom);
		assertFalse(c.battleScreen.roomCleared);
		assertNotNull(firstEnemy(c));
	}
}
