/*
 * Runs a paid shop screen: a menu of buyable items and free gift packs, a paged description view,
 * and a purchase flow that asks the game for billing, then grants rewards and saves counters.
 * update() reads keys and moves between state 0 (menu) and state 1 (description), where busy and
 * phase pick which prompt is active; render() and drawButtons() draw from those same fields.
 * grantReward() is the only place that adds to totalSpent, bumps purchaseCounts and hands out
 * rewards. Billing counters are stored through loadState/saveState, while the gift-claimed flags
 * go into the regular save through writeState/readState.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// 高级商城（短信计费）
public final class ShopScreen {
	public MainCanvas game;
	public byte state;//0菜单，1商品说明
	public byte cursor;//菜单光标
	public byte selectedItem;//选中商品索引
	public byte phase;//购买阶段：0确认，1发送中，2购买成功，3发送失败，4道具包位不足，5领取成功，6未达到消费金额
	public byte exitAction;//退出动作
	public boolean busy;//处理中
	public boolean rewardShown;//已领取提示
	public byte bonusFlag;//英雄之路已开启
	/**
	 * Capped at 101 by grantReward so the byte stays small; render prints "已消费>100元" for any value
	 * above 100.
	 */
	public byte totalSpent;//累计消费，超过100记为101
	public byte giftSlotA;//赠品A
	public byte giftSlotB;//赠品B
	public byte giftSlotC;//赠品C
	/**
	 * Indexed by item id 0..6, the same index used by itemNames, purchaseLimits, costPerPurchase,
	 * pageTexts and itemRequirements; a count is reset to 0 once its limit is reached.
	 */
	public byte[] purchaseCounts = new byte[]{0, 0, 0, 0, 0, 0, 0};//每项购买次数
	public String[] itemNames = new String[]
	{"超值大礼包", "购买元宝", "无敌复活", "开启英雄之路", "免费领取 超值赠品", "免费领取 精美赠品", "免费领取 超级赠品"};
	//每项所需购买次数（达到次数后发放奖励）
	public byte[] purchaseLimits;
	//每次购买的金额（元，用于计算累计消费）
	public byte[] costPerPurchase;
	//按宽度拆分的商品说明文本
	public String[][] pageTexts;
	//菜单可出现的商品
	public final byte[] menuItems = new byte[]{1, 0, 4, 5, 6};
	//各商品对应的道具数据
	public final byte[][] itemRequirements = new byte[][]{{32, 40, 20, 20, 25, 20, 26, 2, 28, 2, 27, 2, 29, 2}, {}, {}, {}, {19, 20, 22, 20, 26, 2, 28, 2, 27, 2, 29, 2}, {20, 20, 24, 20, 26, 5, 28, 5, 27, 5, 29, 5, 30, 5}, {20, 20, 25, 20, 26, 10, 28, 10, 27, 10, 29, 10, 30, 10, 31, 10}};
	//短信发送器
	public SmsSender smsSender = null;
	public byte savedScreen;//返回屏幕
	public byte pageOffset;//说明页偏移
	public byte pageSize;//每页行数
	public String[] messageLines;//提示文本
	/**
	 * Only rows 0..3 exist, and sendSms indexes this table and prices by item id, so only items
	 * 0..3 can be billed; gift items 4..6 are granted without billing.
	 */
	public String[][] smsItemInfo;//短信计费参数，索引0~3
	public int[] prices = {40, 20, 20, 20};//计费参数
	/**
	 * Holds the result of the most recent sendSms call.
	 */
	public boolean purchasing = false;

	public ShopScreen(MainCanvas g) {
		this.game = g;
		this.smsItemInfo = new String[][]{
			{"超值大礼包,仅需4元。", "79", "161", "01", "01"},
			{"购买元宝，仅需2元。", "79", "161", "02", "01"},
			{"原地复活，仅需2元。", "79", "161", "03", "01"},
			{"正版验证，仅需2元。", "79", "161", "04", "01"},
		};
		new ScrollText(g);
		// If SmsSender cannot be created, the constructor returns here, before purchaseLimits,
		// costPerPurchase and pageTexts are assigned.
		try {
			smsSender = new SmsSender(this);
			smsSender.prefix = "sms://";
		} catch (ClassNotFoundException e1) {
			return;
		}
		// A limit of 1 means one message per grant. A limit of 0 makes grantReward's check ++count
		// >= 0 pass at once, so gifts are granted on the first confirm; their cost of 0 leaves
		// totalSpent unchanged.
		purchaseLimits = new byte[]{1, 1, 1, 1, 0, 0, 0};
		costPerPurchase = new byte[]{4, 2, 2, 2, 0, 0, 0};
		String[] texts = new String[]{
//商品说明文本
				"$7立即获得武斗牌40枚，|白金、陨星各20个，|玄武护符2个，青龙玉佩2个，|白虎之怒2个，朱雀之羽2个，|并额外赠您10万元宝。|共需4元。",
				"$7立即获得5万元宝，道具材料任你买。|共需2元",
				"$7英雄岂能就此倒下？立即原地满血满蓝复活吧！额外赠您3分钟无敌时间对敌人不再畏惧。|共需2元",
				"$7无双即将踏上征程，传家兵器谱等待您的补充，数十种武器等待您的锻造，与林冲、鲁智深一起冒险。神秘的美女究竟是谁？请开始英雄之旅吧！|共需2元",
				"$7感谢您对本游戏的支持，只要消费12元就可免费获得：|金x20、玉石x20、|玄武护符x2、青龙玉佩x2、|白虎之怒x2、朱雀之羽x2，|祝您游戏愉快。|$5只能领取一次。",
				"$7感谢您对本游戏的支持，只要消费22元就可免费获得：|白金x20、钻石x20、|玄武护符x5、青龙玉佩x5、|白虎之怒x5、朱雀之羽x5、|狡诈之心x5，|祝您游戏愉快。|$5只能领取一次。",
				"$7感谢您对本游戏的支持，只要消费30元就可免费获得：|白金x20、陨星x20、|玄武护符x10、青龙玉佩x10、|白虎之怒x10、朱雀之羽x10、|狡诈之心x10、霸王之血x10，|祝您游戏愉快。|$5只能领取一次。"};
		// Each description is wrapped to 220 px into lines; the view shows pageSize of them
		// starting at pageOffset.
		pageTexts = new String[texts.length][];
		for (int i = 0; i < texts.length; i++) {
			pageTexts[i] = g.wrapText(texts[i], 220, 0);
		}
	}

	//清除赠品领取标记
	public final void clearGiftFlags() {
		giftSlotA = 0;
		giftSlotB = 0;
		giftSlotC = 0;
	}

	/**
	 * Remembers the current screen so the shop can return to it, switches the game to screen 17,
	 * and stores the action that handleBack and handleExit later use to decide where to go.
	 */
	public final void prepareExit(int action) {
		state = 0;
		savedScreen = game.screenState;
		game.screenState = 17;
		exitAction = (byte) action;
	}

	/**
	 * Opens an item's description directly without the menu, which also reaches items such as 2
	 * and 3 that menuItems does not list.
	 */
	public final void beginItem(int item) {
		selectedItem = (byte) item;
		phase = 0;
		state = 1;
		resetPage();
	}

	//逻辑更新
	public final void update() {
		if (KeyState.isPressed(65536)) {
			switch (state) {
				case 0://商店菜单
					// While the "already claimed" note is shown, the first press only dismisses
					// it.
					if (rewardShown) {
						rewardShown = false;
					} else {
						selectedItem = menuItems[cursor];
						switch (selectedItem) {
							case 4:
								// A flag of 1 means the gift was claimed, so a note is shown
								// instead of opening the description.
								if (giftSlotA == 1) {
									rewardShown = true;
									showMessage("已领取该礼包。");
								}
								break;
							case 5:
								if (giftSlotB == 1) {
									rewardShown = true;
									showMessage("已领取该礼包。");
								}
								break;
							case 6:
								if (giftSlotC == 1) {
									rewardShown = true;
									showMessage("已领取该礼包。");
								}
								break;
						}
						if (!rewardShown) {
							phase = 0;
							state = 1;
							resetPage();
						}
					}
					break;
				case 1://商品说明/购买流程
					// In a busy prompt, phase 0 is the "send another message?" confirmation; phase
					// is set to 1 before sending so the sending text is used if nothing else
					// replaces it.
					if (busy) {
						byte target;
						switch (phase) {
							case 0:
								phase = 1;
								target = selectedItem;
								purchasing = sendSms(target);
								if (purchasing) {
									grantReward();
								} else {
									phase = 3;
								}
								break;
						}
						buildMessage();
					} else {
						// The last page starts at length - pageSize, clamped at 0: 14 lines with
						// pageSize 10 give 4, and 6 lines give -4, which becomes 0.
						byte maxoffset = (byte) (pageTexts[selectedItem].length - pageSize);
						if (maxoffset < 0) {
							maxoffset = 0;
						}
						// A press on the last page starts the purchase; on any other page it
						// advances one page.
						if (pageOffset == maxoffset) {
							busy = true;
							// An item with no messages sent yet goes straight to sending (phase
							// 1); one partly paid asks for confirmation first (phase 0).
							if (purchaseCounts[selectedItem] == 0) {
								phase = 1;
							} else {
								phase = 0;
							}
							switch (selectedItem) {
								case 0:
									// If canAfford fails for the item list, phase 4 is shown, and
									// because phase is no longer 1, no billing is requested.
									if (!game.hudScreen.canAfford(itemRequirements[selectedItem])) {
										//道具包位不足
										phase = 4;
									}
									break;
								case 4:
									// Gifts 4, 5 and 6 need 12, 22 and 30 yuan of total spending
									// respectively.
									if (totalSpent < 12) {
										//未达到消费金额
										phase = 6;
										break;
									}
									if (!game.hudScreen.canAfford(itemRequirements[selectedItem])) {
										//道具包位不足
										phase = 4;
									} else {
										// grantReward sets phase 5 here, so the phase == 1 check
										// below does not send a message for a gift.
										grantReward();
									}
									break;
								case 5:
									if (totalSpent < 22) {
										//未达到消费金额
										phase = 6;
										break;
									}
									if (!game.hudScreen.canAfford(itemRequirements[selectedItem])) {
										//道具包位不足
										phase = 4;
									} else {
										grantReward();
									}
									break;
								case 6:
									if (totalSpent < 30) {
										//未达到消费金额
										phase = 6;
										break;
									}
									if (!game.hudScreen.canAfford(itemRequirements[selectedItem])) {
										//道具包位不足
										phase = 4;
									} else {
										grantReward();
									}
									break;
							}
							// Only phase 1 reaches billing; a true result grants at once, a false
							// one shows the failure prompt.
							if (phase == 1) {
								purchasing = sendSms(selectedItem);
								if (purchasing) {
									grantReward();
								} else {
									phase = 3;
								}
							}
						} else {
							// Pages forward by pageSize, clamped to the last page start.
							pageOffset += pageSize;
							if (pageOffset > maxoffset) {
								pageOffset = maxoffset;
							}
						}
						buildMessage();
					}
					break;
			}
		} else if (KeyState.isPressed(4100) || KeyState.repeatFired(4100, 10)) {
			switch (state) {
				case 0://商店菜单
					if (cursor > 0) {
						cursor--;
					} else {
						// The cursor wraps from the first row to the last; the down branch wraps
						// the other way.
						cursor = (byte) (menuItems.length - 1);
					}
					break;
				case 1://商品说明/购买流程
					if (!busy) {
						// Pages back by pageSize and clamps at 0; paging is ignored while a prompt
						// is open.
						pageOffset -= pageSize;
						if (pageOffset < 0) {
							pageOffset = 0;
						}
					}
					break;
			}
		} else if (KeyState.isPressed(8448) || KeyState.repeatFired(8448, 10)) {
			switch (state) {
				case 0://商店菜单
					if (cursor < menuItems.length - 1) {
						cursor++;
					} else {
						cursor = 0;
					}
					break;
				case 1://商品说明/购买流程
					if (!busy) {
						byte maxoffset = (byte) (pageTexts[selectedItem].length - pageSize);
						if (maxoffset < 0) {
							maxoffset = 0;
						}
						pageOffset += pageSize;
						if (pageOffset > maxoffset) {
							pageOffset = maxoffset;
						}
					}
					break;
			}
		} else if (KeyState.isPressed(131072)) {
			switch (state) {
				case 0://商店菜单
					if (rewardShown) {
						rewardShown = false;
					} else {
						game.screenState = savedScreen;
					}
					break;
				case 1://商品说明/购买流程
					// Closing a prompt clears busy and returns to the description, except that
					// phase 1 (sending) ignores this key, phase 5 returns to the menu and phase 2
					// leaves through handleExit.
					if (busy) {
						switch (phase) {
							case 0://确认中
								busy = false;
							case 4://道具包位不足提示
							case 3://发送失败提示
								busy = false;
								break;
							case 1://发送中
								break;
							case 6://未达到消费金额提示
								busy = false;
								break;
							case 5://领取成功提示
								busy = false;
								state = 0;
								break;
							case 2://购买成功
								busy = false;
								handleExit();
								break;
						}
					} else {
						// With no prompt open, this key leaves the description according to
						// exitAction.
						handleBack();
					}
					break;
			}
		}
	}

	//复位翻页
	private void resetPage() {
		// Every description opens at its first page with 10 lines per page.
		pageOffset = 0;
		pageSize = 10;
	}

	//根据阶段生成提示文本
	private void buildMessage() {
		// Phase 0 text exists only when some messages were already sent: count 1 of limit 3 gives
		// "您已成功发送1条短信，还需要发送2条短信"; with count 0 the text is empty.
		messageLines = null;
		StringBuffer sb = new StringBuffer("");
		switch (phase) {
			case 0:
				if (purchaseCounts[selectedItem] != 0) {
					sb.append("您已成功发送").append(purchaseCounts[selectedItem]).append("条短信，还需要发送").append(purchaseLimits[selectedItem] - purchaseCounts[selectedItem]).append("条短信，确定发送吗？");
				}
				break;
			case 2:
				if (selectedItem == 3) {
					sb.append("购买成功，重新开始游戏，此功能不再要求付费。");
				} else {
					sb.append("购买成功，请及时保存，以免购买内容丢失。");
				}
				break;
			case 3:
				sb.append("发送失败。");
				break;
			case 1:
				sb.append("发送中……");
				break;
			case 4:
				sb.append("道具包位不足。");
				break;
			case 6:
				sb.append("未达到消费金额，不能领取。");
				break;
			case 5:
				sb.append("领取成功。");
				break;
		}
		messageLines = game.wrapText(sb.toString(), 220, 0);
	}

	//单条文本提示
	private void showMessage(String text) {
		messageLines = game.wrapText(text, 220, 0);
	}

	//绘制背景
	private void drawFrame() {
		// Fills the 240x320 screen with the background color, then draws 30 px bars at the top and
		// bottom.
		game.fillRectColor(0xDECE8C, 0, 0, 240, 320);
		game.fillRectColor(0x65483A, 0, 0, 240, 30);
		game.fillRectColor(0x65483A, 0, 290, 240, 30);
	}

	//绘制当前画面
	public final void render() {
		drawFrame();
		game.hudScreen.refresh();
		switch (state) {
			case 0://商店菜单
				game.drawOutlinedString("高级商城", 120, 2, 17, 0xFFFFFF, 0);
				game.drawOutlinedString("确定", 5, 318, 36, 0xFFFFFF, 0);
				game.drawOutlinedString("返回", 235, 318, 40, 0xFFFFFF, 0);
				// The highlight is drawn at y = 50 + cursor * 22, the same spacing as the item
				// rows below.
				game.drawSpriteFrame(31, 120, 50 + cursor * 22, 20);
				for (int i = 0; i < menuItems.length; i++) {
					game.drawOutlinedString(itemNames[menuItems[i]], 120, 50 + i * 22, 17, 0xFFFFFF, 0);
				}
				if (totalSpent > 100) {
					game.drawColoredString("已消费>100元", 120, 288, 33, 0);
				} else {
					game.drawColoredString("已消费" + totalSpent + "元", 120, 288, 33, 0);
				}
				if (rewardShown) {
					game.drawPanelC();
					if (messageLines != null) {
						game.drawLines(messageLines, 120, 80, 17, 0, messageLines.length, 0);
					}
				}
				break;
			case 1://商品说明/购买流程
				game.drawOutlinedString(itemNames[selectedItem], 120, 2, 17, 0xFFFFFF, 0);
				// Up and down arrows appear only when lines exist above or below the visible page.
				game.drawLines(pageTexts[selectedItem], 10, 45, 20, pageOffset, pageSize, 0);
				if (pageOffset != 0) {
					game.drawIconButton(0, 120, 40, 33);
				}
				if (pageOffset < pageTexts[selectedItem].length - pageSize) {
					game.drawIconButton(1, 120, 280, 17);
				}
				drawButtons();
				break;
		}
	}

	//绘制底部按钮与文本行
	private void drawButtons() {
		// In a prompt, only phase 0 offers both confirm and back, phase 1 shows no soft keys, and
		// the result phases offer back only.
		if (busy) {
			game.drawPanelC();
			switch (phase) {
				case 0://确认中
					if (messageLines != null) {
						game.drawLines(messageLines, 120, 80, 17, 0, messageLines.length, 0);
					}
					game.drawOutlinedString("确定", 5, 318, 36, 0xFFFFFF, 0);
					game.drawOutlinedString("返回", 235, 318, 40, 0xFFFFFF, 0);
					break;
				case 4://道具包位不足提示
				case 3://发送失败提示
				case 6://未达到消费金额提示
				case 5://领取成功提示
				case 2://购买成功
					if (messageLines != null) {
						game.drawLines(messageLines, 120, 80, 17, 0, messageLines.length, 0);
					}
					game.drawOutlinedString("返回", 235, 318, 40, 0xFFFFFF, 0);
					break;
				case 1://发送中
					if (messageLines != null) {
						game.drawLines(messageLines, 120, 80, 17, 0, messageLines.length, 0);
					}
					break;
			}
		} else {
			// The left label reads "确定" on the last page and "下一页" elsewhere, matching what update
			// does with the same key.
			byte maxoffset = (byte) (pageTexts[selectedItem].length - pageSize);
			if (maxoffset < 0) {
				maxoffset = 0;
			}
			if (pageOffset == maxoffset) {
				game.drawOutlinedString("确定", 5, 318, 36, 0xFFFFFF, 0);
			} else {
				game.drawOutlinedString("下一页", 5, 318, 36, 0xFFFFFF, 0);
			}
			game.drawOutlinedString("返回", 235, 318, 40, 0xFFFFFF, 0);
		}
	}

	//扣费成功后计费并处理赠品奖励
	private void grantReward() {
		// Example: 98 + 4 = 102, which the next line turns into 101.
		totalSpent += costPerPurchase[selectedItem];
		totalSpent = totalSpent > 100 ? (byte) 101 : totalSpent;
		// When the count reaches the limit it resets to 0 and the reward is handed out; otherwise
		// phase 0 asks for the next message.
		if (++purchaseCounts[selectedItem] >= purchaseLimits[selectedItem]) {
			phase = 2;
			purchaseCounts[selectedItem] = 0;
			switch (selectedItem) {
				case 0:
					// Item 0 adds 100000 gold and also passes its itemRequirements list to
					// hudScreen.spend.
					game.hudScreen.addGold(100000);
					game.hudScreen.spend(itemRequirements[selectedItem]);
					break;
				case 1:
					game.hudScreen.addGold(50000);
					break;
				case 2:
					game.battleScreen.grantBattleReward();
					break;
				case 3:
					// bonusFlag is saved with the billing record and read back through
					// isBonusUnlocked.
					bonusFlag = 1;
					break;
				case 4:
					game.hudScreen.spend(itemRequirements[selectedItem]);
					giftSlotA = 1;
					phase = 5;
					break;
				case 5:
					game.hudScreen.spend(itemRequirements[selectedItem]);
					giftSlotB = 1;
					phase = 5;
					break;
				case 6:
					game.hudScreen.spend(itemRequirements[selectedItem]);
					giftSlotC = 1;
					phase = 5;
					break;
			}
			// Both branches save the counters, totalSpent and bonusFlag; the gift flags set above
			// go through writeState instead.
			saveState();
		} else {
			phase = 0;
			saveState();
		}
	}

	//按结果返回对应屏幕
	private void handleExit() {
		// Runs after a successful purchase: action 0 stays in the shop, action 1 also clears the
		// HUD popup before falling into the return to savedScreen.
		switch (exitAction) {
			case 0:
				break;
			case 1:
				game.hudScreen.popupState = 0;
			case 5:
				game.screenState = savedScreen;
				break;
			case 3:
				game.screenState = savedScreen;
				break;
			case 4:
				game.screenState = savedScreen;
				break;
		}
	}

	//按退出标记返回
	private void handleBack() {
		// Action 0 goes back to the shop menu; the others restore savedScreen, with action 5 also
		// changing the world camera and action 3 starting an effect.
		switch (exitAction) {
			case 0:
				state = 0;
				break;
			case 1:
				game.screenState = savedScreen;
				break;
			case 5:
				game.screenState = savedScreen;
				game.worldScreen.cameraMode = 1;
				game.worldScreen.scrollLimit = 10;
				break;
			case 3:
				game.screenState = savedScreen;
				game.startEffect(0, (byte) 3, 6);
				break;
			case 4:
				game.screenState = savedScreen;
				break;
		}
	}

	//加载或初始化计费记录
	public final void loadState() {
		// On first run the store is empty, so a one-byte record is added and the current fields
		// are written over it; otherwise the saved fields are read back.
		game.smsStore.open();
		if (game.smsStore.getRecordCount() == 0) {
			byte[] temp = new byte[]{0};
			game.smsStore.addRecord(temp);
			saveGiftState();
		} else {
			loadGiftState();
		}
		game.smsStore.close();
	}

	//保存计费记录
	private void saveState() {
		game.smsStore.open();
		saveGiftState();
		game.smsStore.close();
	}

	//写入计费数据
	private void saveGiftState() {
		try {
			ByteArrayOutputStream bi = new ByteArrayOutputStream();
			DataOutputStream di = new DataOutputStream(bi);
			// Layout is bonusFlag, totalSpent, then the 7 purchase counts, 9 bytes in all;
			// loadGiftState reads them in the same order.
			di.writeByte(bonusFlag);
			di.writeByte(totalSpent);
			for (int i = 0; i < purchaseCounts.length; i++) {
				di.writeByte(purchaseCounts[i]);
			}
			game.writeSmsBytes(bi.toByteArray(), 1);
			di.close();
			bi.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//读取计费数据
	private void loadGiftState() {
		// If the record is too short, readByte throws and is caught, keeping the values already
		// read and leaving the rest unchanged.
		byte[] data = game.readSmsBytes(1);
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		DataInputStream din = new DataInputStream(bin);

		try {
			bonusFlag = din.readByte();
			totalSpent = din.readByte();
			for (int i = 0; i < purchaseCounts.length; i++) {
				purchaseCounts[i] = din.readByte();
			}
			din.close();
			bin.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	//持久化赠送的标志位
	public final void writeState() {
		try {
			ByteArrayOutputStream bi = new ByteArrayOutputStream();
			DataOutputStream di = new DataOutputStream(bi);
			// Three bytes in this order are written to save slot 8; readState reads them back in
			// the same order.
			di.writeByte(giftSlotA);
			di.writeByte(giftSlotB);
			di.writeByte(giftSlotC);
			game.writeSaveBytes(bi.toByteArray(), 8);
			di.close();
			bi.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//读取赠送的标志位
	public final void readState() {
		byte[] data = game.readSaveBytes(8);
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		DataInputStream din = new DataInputStream(bin);

		try {
			giftSlotA = din.readByte();
			giftSlotB = din.readByte();
			giftSlotC = din.readByte();
			din.close();
			bin.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	// ----- 计费结果回调（计费成功则发奖并进入成功提示，失败则进入失败提示）-----
	public final void onPurchaseResult(boolean ok) {
		// Applies a billing result the same way as the direct path in update, then rebuilds the
		// prompt text.
		if (ok) {
			grantReward();
		} else {
			phase = 3;
		}
		buildMessage();
	}

	public final boolean isBonusUnlocked() {
		if (bonusFlag == 1) {
			return true;
		}
		return false;
	}

	//触发商品的计费请求，参数从 smsItemInfo 表读取
	private boolean sendSms(int indexCodePoint) {
		boolean result;
		return result = game.requestPurchase(smsItemInfo[indexCodePoint][0], smsItemInfo[indexCodePoint][1],
			smsItemInfo[indexCodePoint][2], smsItemInfo[indexCodePoint][3], smsItemInfo[indexCodePoint][4],
			prices[indexCodePoint], indexCodePoint);
	}
}
