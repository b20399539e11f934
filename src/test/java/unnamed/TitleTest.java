/*
 * Tests the screens before play through Game.title, which starts the game and answers the sound
 * prompt with the given key, and Game.choose, which is given a title entry number. Each test
 * asserts the screen state, the menuState and the MainCanvas fields that the chosen entry changes,
 * including volume, help pages, the promo page and stopping the game loop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sound prompt, the title menu and its entries, the promo page, pause and music. */
public class TitleTest {
	@Test
	public void soundPromptYesGivesVolumeTwoAndNoGivesZero() {
		MainCanvas c = Game.title(Game.LSK);
		// Yes to sound sets volume 2 and starts music 4. No sets volume 0 and still reaches the
		// title.
		assertEquals(2, c.soundPlayer.volume);
		assertEquals(4, c.currentMusic);
		c = Game.title(Game.RSK);
		assertEquals(0, c.soundPlayer.volume);
		assertEquals(1, c.screenState);
	}

	@Test
	public void menuWrapsBothWaysAndIgnoresAKeyWithNoMeaning() {
		MainCanvas c = Game.title(Game.RSK);
		MenuScreen t = c.titleScreen;
		assertEquals(6, t.optionCount);
		// The six options wrap: UP from 0 gives 5, and DOWN from 5 gives 0. '#' changes nothing.
		Game.press(Game.UP);
		assertEquals(5, t.selectedIndex);
		Game.press(Game.DOWN);
		assertEquals(0, t.selectedIndex);
		Game.press('#');
		assertEquals(0, t.selectedIndex);
		assertEquals(0, t.menuState);
		assertEquals(1, c.screenState);
	}

	@Test
	public void newGameWithoutSaveStartsLoadingRowOne() {
		MainCanvas c = Game.title(Game.RSK);
		Game.choose(1);
		assertEquals(1, c.sequenceId);
		// Either the loading screen (state 5) is up or state 3 is pending when this runs, so both
		// are accepted.
		assertTrue(c.screenState == 5 || c.pendingScreen == 3);
	}

	@Test
	public void newGameWithSaveAsksFirst() {
		MainCanvas c = Game.start();
		Game.waitFor(() -> c.screenState == 9, 10000);
		c.saveStore.open();
		// The save records are written between opening and closing the store, so the title finds a
		// save.
		c.prepareSaveRecords();
		c.saveStore.close();
		Game.press(Game.RSK);
		Game.waitFor(() -> c.screenState == 1, 10000);
		Game.press(Game.FIRE);
		MenuScreen t = c.titleScreen;
		assertEquals(0, t.menuItems[0]);
		Game.choose(1);
		// With a save, new game asks first. RSK closes the dialog without starting, FIRE reopens
		// it, and a second FIRE starts sequence 1.
		assertTrue(t.dialogOpen);
		assertEquals(1, c.screenState);
		Game.press(Game.RSK);
		assertFalse(t.dialogOpen);
		Game.press(Game.FIRE);
		assertTrue(t.dialogOpen);
		Game.press(Game.FIRE);
		assertEquals(1, c.sequenceId);
		assertEquals(3, c.pendingScreen);
	}

	@Test
	public void volumeSettingsStayWithinZeroToFour() {
		MainCanvas c = Game.title(Game.LSK);
		Game.choose(5);
		assertEquals(1, c.titleScreen.menuState);
		// Four RIGHT presses from 2 stop at 4 rather than 6, and five LEFT presses from 4 stop at
		// 0 rather than -1.
		for (int i = 0; i < 4; i++) {
			Game.press(Game.RIGHT);
		}
		assertEquals(4, c.soundPlayer.volume);
		for (int i = 0; i < 5; i++) {
			Game.press(Game.LEFT);
		}
		assertEquals(0, c.soundPlayer.volume);
		Game.press(Game.RSK);
		assertEquals(0, c.titleScreen.menuState);
	}

	@Test
	public void helpPagesWrapAndScroll() {
		MainCanvas c = Game.title(Game.RSK);
		Game.choose(6);
		assertEquals(2, c.titleScreen.menuState);
		// The four help pages wrap: LEFT from 0 gives 3, and two RIGHT presses give 0, then 1.
		// Scrolling up stops at 0.
		assertEquals(4, c.helpPages.length);
		Game.press(Game.LEFT);
		assertEquals(3, c.helpPageIndex);
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		assertEquals(1, c.helpPageIndex);
		Game.press(Game.UP);
		assertEquals(0, c.helpScroll);
		Game.press(Game.DOWN);
		assertEquals(1, c.helpScroll);
		Game.press(Game.RSK);
		assertEquals(0, c.titleScreen.menuState);
	}

	@Test
	public void aboutHasOnePageAndBackReturns() {
		MainCanvas c = Game.title(Game.RSK);
		Game.choose(7);
		assertEquals(3, c.titleScreen.menuState);
		// About reuses helpPages with a single page.
		assertEquals(1, c.helpPages.length);
		Game.press(Game.RSK);
		assertEquals(0, c.titleScreen.menuState);
	}

	@Test
	public void moreGamesStopsTheGame() {
		MainCanvas c = Game.title(Game.RSK);
		Game.choose(9);
		// Entry 9 ends the game loop, seen as running turning false.
		Game.waitFor(() -> !c.running, 2000);
	}

	@Test
	public void promoPageReturnsFromTheBackKeyAndExitsFromItsEntry() {
		MainCanvas c = Game.title(Game.RSK);
		// RSK on the title opens the promo page, state 18, and RSK there returns. When the page is
		// opened from entry 8, RSK ends the game instead.
		Game.press(Game.RSK);
		assertEquals(18, c.screenState);
		Game.press(Game.RSK);
		assertEquals(1, c.screenState);
		Game.choose(8);
		assertEquals(18, c.screenState);
		Game.press(Game.RSK);
		Game.waitFor(() -> !c.running, 2000);
	}

	@Test
	public void promoDownloadOpensTheUrlAndStops() {
		MainCanvas c = Game.title(Game.RSK);
		Game.press(Game.RSK);
		// LSK on the promo page is the download, and it also ends the game loop.
		Game.press(Game.LSK);
		Game.waitFor(() -> !c.running, 2000);
	}

	@Test
	public void hiddenCanvasPausesAndBackResumes() {
		MainCanvas c = Game.title(Game.LSK);
		// Hiding the canvas pauses within two frames: state 10, with the sound player's player
		// null. FIRE does nothing there, and RSK resumes the title and its music.
		c.hideNotify();
		Game.frames(2);
		assertEquals(10, c.screenState);
		assertNull(c.soundPlayer.player);
		Game.press(Game.FIRE);
		assertEquals(10, c.screenState);
		Game.press(Game.RSK);
		assertEquals(1, c.screenState);
		assertEquals(4, c.currentMusic);
	}

	@Test
	public void missingMusicDoesNotStopTheGame() {
		MainCanvas c = Game.title(Game.LSK);
		// A play call on a missing file leaves the game still taking input.
		c.soundPlayer.play("/data/none.m");
		Game.press(Game.DOWN);
		assertEquals(1, c.titleScreen.selectedIndex);
	}
}
