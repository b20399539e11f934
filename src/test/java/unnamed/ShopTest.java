/*
 * Tests the paid shop, reached from the in-game menu in town and from the death screen. It covers
 * unpaid purchases failing, the spend total that gifts wait on, refusal with a full bag, the
 * total's cap and its record, revive, and the licence kept over a restart. The shop's answer comes
 * from PurchaseHelper.purchase, which returns the static paid flag. So tests set paid before
 * pressing confirm, and unpaid clears it after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The paid shop: its list and pages, the gifts, revive, the licence gate and the spent total. */
public class ShopTest {
	@After
	public void unpaid() {
		PurchaseHelper.paid = false;
	}

	/** The shop's list from the in-game menu in town. */
	static MainCanvas shop() {
		MainCanvas c = Game.newGame();
		Game.menu(5);
		assertEquals(17, c.screenState);
		return c;
	}

	@Test
	public void unpaidPurchasesFailAndBackLeavesTheShop() {
		MainCanvas c = shop();
		ShopScreen s = c.menuScreen;
		assertEquals(5, s.menuItems.length);
		assertEquals(0, s.totalSpent);
		// LSK opens the item page for the cursor's entry, list cursor 0 being item 1. The second
		// LSK tries to buy it and, unpaid, ends in phase 3 with the failure message.
		Game.press(Game.LSK);
		assertEquals(1, s.state);
		assertEquals(1, s.selectedItem);
		Game.press(Game.LSK);
		assertEquals(3, s.phase);
		assertEquals("$0发送失败。", s.messageLines[0]);
		Game.press(Game.RSK);
		assertFalse(s.busy);
		// Each RSK steps back: from the message, then the item page (state 0), then out of the
		// shop to the menu, state 7. Nothing is spent or gained.
		Game.press(Game.RSK);
		assertEquals(0, s.state);
		Game.press(Game.RSK);
		assertEquals(7, c.screenState);
		assertEquals(0, s.totalSpent);
		assertEquals(0, MenuTest.gold(c));
	}

	@Test
	public void giftsWaitForTheirSpendThresholdAndAreClaimedOnce() {
		MainCanvas c = shop();
		ShopScreen s = c.menuScreen;
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.LSK);
		assertEquals(4, s.selectedItem);
		// Item 4 is a gift. With nothing spent it stops at phase 6 instead of giving.
		Game.press(Game.LSK);
		assertEquals(6, s.phase);
		Game.press(Game.RSK);
		Game.press(Game.RSK);
		PurchaseHelper.paid = true;
		// UP moves to list cursor 1, item 0, which is bought three times at 4 each: 3 × 4 = 12.
		Game.press(Game.UP);
		for (int i = 0; i < 3; i++) {
			Game.press(Game.LSK);
			Game.press(Game.LSK);
			assertEquals(2, s.phase);
			Game.press(Game.RSK);
			Game.press(Game.RSK);
		}
		assertEquals(12, s.totalSpent);
		// Three big packs: 100000 gold and the items each, 32 stacking to 99 before a new cell.
		assertEquals(300000, MenuTest.gold(c));
		// Item 32 comes 40 to a pack, 120 in all, split 99 + 21 across [0][0] and [1][2]. Item 29
		// comes 2 to a pack, 6 in [1][1].
		assertEquals(32, HudTest.bag(c)[0][0]);
		assertEquals(99, HudTest.count(c, 0, 0));
		assertEquals(29, HudTest.bag(c)[1][1]);
		assertEquals(6, HudTest.count(c, 1, 1));
		assertEquals(32, HudTest.bag(c)[1][2]);
		assertEquals(21, HudTest.count(c, 1, 2));
		Game.press(Game.DOWN);
		Game.press(Game.LSK);
		Game.press(Game.LSK);
		// With 12 spent the gift gives (phase 5) and marks giftSlotA. Asking again only shows the
		// already-claimed message and adds nothing to the total.
		assertEquals(5, s.phase);
		assertEquals(1, s.giftSlotA);
		Game.press(Game.RSK);
		Game.press(Game.LSK);
		assertTrue(s.rewardShown);
		assertEquals("$0已领取该礼包。", s.messageLines[0]);
		assertEquals(12, s.totalSpent);
	}

	@Test
	public void aFullBagIsRefusedBeforeAnyCharge() {
		MainCanvas c = shop();
		ShopScreen s = c.menuScreen;
		// Ids 1 to 25 take all 25 cells of the five-by-five bag, so item 0's goods cannot fit.
		for (int id = 1; id <= 25; id++) {
			c.hudScreen.spend(new byte[]{(byte) id, 1});
		}
		PurchaseHelper.paid = true;
		Game.press(Game.DOWN);
		Game.press(Game.LSK);
		assertEquals(0, s.selectedItem);
		Game.press(Game.LSK);
		// Phase 4 is the refusal. Nothing is counted, added to the total or paid out, even with
		// paid true.
		assertEquals(4, s.phase);
		assertEquals(0, s.totalSpent);
		assertEquals(0, s.purchaseCounts[0]);
		assertEquals(0, MenuTest.gold(c));
	}

	@Test
	public void theSpentTotalStopsAt101AndPersists() {
		MainCanvas c = shop();
		ShopScreen s = c.menuScreen;
		// Starting from 99, item 1's purchase leaves the total at 101 rather than past it, and its
		// gold is still given.
		s.totalSpent = 99;
		PurchaseHelper.paid = true;
		Game.press(Game.LSK);
		Game.press(Game.LSK);
		assertEquals(101, s.totalSpent);
		assertEquals(50000, MenuTest.gold(c));
		// The total is kept in record 1 of the SMS store, 9 bytes long, with the total at index 1.
		c.smsStore.open();
		byte[] record = c.readSmsBytes(1);
		c.smsStore.close();
		assertEquals(9, record.length);
		assertEquals(0, record[0]);
		assertEquals(101, record[1]);
		assertEquals(0, record[3]);
	}

	@Test
	public void reviveUnpaidReturnsToTheWindowAndPaidRevivesInPlace() {
		MainCanvas c = FightTest.fightRoom();
		Hero p = c.battleScreen.player;
		short x = p.posX;
		// damage(-1000) empties hp and opens the revive screen, state 6, whose offer is item 2.
		p.damage(-1000);
		Game.waitFor(() -> c.screenState == 6, 5000);
		Game.press(Game.LSK);
		assertEquals(2, c.menuScreen.selectedItem);
		Game.press(Game.LSK);
		assertEquals(3, c.menuScreen.phase);
		Game.press(Game.RSK);
		Game.press(Game.RSK);
		// An unpaid revive returns to the same screen, so it can be tried again.
		assertEquals(6, c.screenState);
		PurchaseHelper.paid = true;
		Game.press(Game.LSK);
		Game.press(Game.LSK);
		assertEquals(2, c.menuScreen.phase);
		Game.press(Game.RSK);
		Game.waitFor(() -> c.screenState == 3, 2000);
		// Paid, he comes back at 500 hp and 100 sp, with bit 9 (512) of buffFlags set and
		// buffTimers[9] near 2249. The delta of 5 leaves room for frames run before the check, and
		// the unchanged posX shows he revived where he fell.
		assertEquals(500, p.hp[0]);
		assertEquals(100, p.sp[0]);
		assertEquals(512, p.buffFlags & 512);
		assertEquals(2249, p.buffTimers[9], 5);
		assertEquals(x, p.posX);
	}

	@Test
	public void theLicenceSurvivesARestart() {
		MainCanvas c = MapTest.toMap(true);
		assertEquals(2, c.screenState);
		// paid is cleared before the restart, so only the stored licence can open the gate.
		PurchaseHelper.paid = false;
		c = Game.start(true);
		// d is an effectively final copy for the lambdas, since c is reassigned.
		MainCanvas d = c;
		Game.waitFor(() -> d.screenState == 9, 10000);
		assertTrue(d.menuScreen.isBonusUnlocked());
		Game.press(Game.RSK);
		Game.settle(1);
		Game.press(Game.FIRE);
		// This starts a new game over the earlier save, confirmed with FIRE. Leaving town then
		// reaches the map, room 0, with no purchase made.
		Game.choose(1);
		Game.press(Game.FIRE);
		Game.settle(3);
		Game.holdUntil(Game.LEFT, () -> d.effectActive || d.screenState != 3, 5000);
		Game.settle(2);
		assertEquals(0, d.worldScreen.currentRoom);
	}
}
