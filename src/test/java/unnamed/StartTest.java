/*
 * Follows a cold start: the splash (state 0), the sound prompt (9), then the title, which enters
 * at menuState 4 and settles on its list at entry 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashThenSoundPromptThenTitleMenu() {
		MainCanvas c = Game.start();
		assertEquals(0, c.screenState);
		Game.waitFor(() -> c.screenState == 9, 10000);
		Game.press(Game.LSK);
		Game.waitFor(() -> c.screenState == 1, 10000);
		assertEquals(4, c.titleScreen.menuState);
		Game.waitFor(() -> c.titleScreen.menuState == 0, 10000);
		assertEquals(0, c.titleScreen.selectedIndex);
	}
}
