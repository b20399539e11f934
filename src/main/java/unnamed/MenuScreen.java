/*
 * Runs the main menu: it loads sprite data, images and the save count, plays an intro animation,
 * then draws the menu and turns key presses into screen changes, battle starts or sub-screens.
 * loadResources must run first, because it fills the sprite tables, particles and menu items that
 * render and handleInput read. menuState picks the branch in both handleInput and render, and
 * render also advances the intro and ends it by setting menuState to 0. slideOffset links the
 * intro to the background particles: it is added to each particle's y, so they slide up with the
 * intro.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
/**
 * 游戏主程序
 */
public MainCanvas game;
/**
 * 菜单精灵素材
 */
public Image[] menuImages;

/**
 * Filled from GameUtil by loadResources and passed to every sprite draw call, as are frameSets and
 * animRows.
 */
public short[] frameData;

public short[][] frameSets;

public byte[][] animRows;

/**
 * 菜单的各种状态：0 主菜单，1~3 子界面，4 初始动画
 */
public int menuState;

/**
 * Index into menuItems; up and down keys wrap it around optionCount.
 */
public int selectedIndex;

public int optionCount;

/**
 * Item codes, not sprite indexes: handleInput switches on the code, and render draws sprite code +
 * 13 for the selected item.
 */
public byte[] menuItems;

/**
 * Starts at 160 and drops by 10 on each of the first 16 intro steps, so 160 - 16 * 10 reaches 0 as
 * the slide ends; skipping the intro sets it to 0 at once.
 */
public short slideOffset = 160;
/**
 * 初始动画的阶段
 */
public byte animStep;
/**
 * 存档状态
 */
public byte saveState;
/**
 * 存档记录数
 */
public int saveSlots;

public String[] dialogOptions;

public boolean dialogOpen;
/**
 * 切换到界面18之前设置的标记
 */
public boolean startRequested;

/**
 * Read when confirming an open dialog: 0 starts a new battle, 1 stops the game, 2 closes the
 * dialog.
 */
public byte dialogSelection;

public short[] titleChars = {24,80,115,111,115,111,115,113};

public short[] creditChars = {185,194,191,194,193,194};

public short[][] particles;

/**
 * 菜单绘制类
 * @param game 游戏对象
 */
public MenuScreen(MainCanvas game)
{
	this.game = game;
}

public final void loadResources()
{
	// 读取菜单素材
	GameUtil.loadDataFile("/data/menu.data");
	// The references are copied out before releaseData, which is the point after which GameUtil's
	// shared arrays are no longer used here.
	frameData = GameUtil.shortsA;
	frameSets = GameUtil.shortRows;
	animRows = GameUtil.byteRows;
	GameUtil.releaseData();
	// 读取图片
	int i;
	menuImages = new Image[3];
	for (i = 0; i < menuImages.length; i++)
	{
		menuImages[i] = GameUtil.loadImage("/ui/menu" + i + ".png");
	}
	// 初始化背景粒子
	initParticles();
	// The store is opened only to count records and read the save state, then closed below. With
	// no records the list has no item 0, so there is nothing to continue.
	game.saveStore.open();
	saveSlots = game.saveStore.getRecordCount();
	// 主菜单选项
	if (saveSlots==0)
	{
		menuItems = new byte[]{1,5,6,7,9,8};
	}
	else
	{
		// Only the first byte returned by readSaveBytes(6) is kept; handleInput's continue branch
		// acts on 2 or 3.
		saveState = game.readSaveBytes(6)[0];
		menuItems = new byte[]{0,1,5,6,7,9,8};
	}
	game.saveStore.close();
	// optionCount is 6 or 7 depending on whether a save exists; the intro (state 4) always runs
	// first.
	optionCount = menuItems.length;
	animStep = 0;
	menuState = 4;
}

public final void updateBackground()
{
	moveParticles();
}
/**
 * 按键回调
 */
public final void handleInput()
{
	// Skipping the intro puts slideOffset at its resting value of 0, so particles and the sliding
	// sheet draw where they would have ended; animStep is left as it is.
	if (menuState == 4&&KeyState.isPressed(-1))
	{
		menuState=0;
		slideOffset=0;
		return;
	}
	switch (menuState)
	{
	default:
		break;
	case 0:
		if (KeyState.isPressed(327712))
		{
			// While the restart dialog is open, the confirm key acts on dialogSelection instead of
			// the highlighted menu item.
			if (dialogOpen)
			{
				switch (dialogSelection)
				{
				case 0:
				{
					game.startBattle(3, 1);
					return;
				}
				case 1:
				{
					game.stopGame();
					return;
				}
				case 2:
				{
					dialogOpen = false;
					return;
				}
				default:
					return;
				}
			}
			switch (menuItems[selectedIndex])
			{
			case 1:
				// A new game starts straight away when nothing is saved; otherwise the player must
				// confirm, because restarting erases the save. The text is wrapped to 220 pixels.
				if (saveSlots == 0)
				{
					game.startBattle(3, 1);
					return;
				}
				dialogOpen = true;
				dialogSelection = 0;
				dialogOptions = game.wrapText("\u91CD\u65B0\u5F00\u59CB\u6E38\u620F\u4F1A\u6E05\u9664\u5B58\u6863\uFF0C\u662F\u5426\u91CD\u65B0\u5F00\u59CB\u6E38\u620F\uFF1F", 220, 0);
				break;
			case 0:
			{
				// Continue resumes a different battle for save state 2 or 3; any other state makes
				// confirm do nothing.
				switch (saveState)
				{
				case 2:
					game.startBattle(2, 11);
					break;
				case 3:
					game.startBattle(3, 10);
					break;
				default:
					break;
				}
				return;
			}
			case 5:
				menuState=1;
				break;
			case 6:
				menuState=2;
				game.resetHelp();
				break;
			case 7:
				menuState=3;
				game.resetAbout();
				break;
			case 9:
				try {
					game.midlet.platformRequest("http://portal.example");
				} catch (Exception e) {
					e.printStackTrace();
				}
				game.stopGame();
				return;
			case 8:
				// startRequested tells screen 18 that it was reached by the confirm key; the back
				// key below sets it to false before the same switch.
				startRequested=true;
				game.setScreen(18);
				return;
			}
			return;
		}
		else
		{
			if (KeyState.isPressed(4100))
			{
				if (!dialogOpen)
				{
					// Wraps upward, e.g. with 7 items, pressing up at 0 gives 6.
					selectedIndex = --selectedIndex < 0 ? (optionCount - 1) : selectedIndex;
					return;
				}
			}
			else if (KeyState.isPressed(8448))
			{
				if (!dialogOpen)
				{
					// Wraps downward, e.g. with 7 items, pressing down at 6 gives 0.
					selectedIndex = ++selectedIndex > optionCount - 1 ? 0 : selectedIndex;
					return;
				}
			}
			else if (KeyState.isPressed(131072))
			{
				if (dialogOpen)
				{
					dialogOpen = false;
					return;
				}
				startRequested=false;
				game.setScreen(18);
				return;
			}
			// This break leaves the outer switch, so a frame with no handled key never reaches the
			// sub-screen handlers.
			break;
		}
	case 1:
		game.handleMenuKeys();
		return;
	case 2:
		game.handleHelpKeys();
		return;
	case 3:
		// States 2 and 3 share the help key handler.
		game.handleHelpKeys();
		return;
	}
}

private void initParticles()
{
	// Each particle is {x, y, speed, type}. y is drawn with slideOffset added, and its range here
	// is 150 + slideOffset, which is 310 during load, when slideOffset is still 160.
	particles=new short[15][4];
	int i;
	for (i = 0; i < particles.length; i++) {
		// x
		particles[i][0]=(short)GameUtil.random(240);
		// y
		particles[i][1]=(short)GameUtil.random(150+slideOffset);
		// type
		particles[i][3]=(short)GameUtil.random(4);
		// speed
		particles[i][2]=(short)(4-particles[i][3]);
	}
}
private void moveParticles()
{
	int i;
	for (i = 0; i < particles.length; i++) {
		// update x
		particles[i][0]-=particles[i][2];
		// reset x and type,y,speed
		if (particles[i][0]<-60) {
			particles[i][0]=(short) (GameUtil.random(100)+240+30);
			particles[i][1]=(short)GameUtil.random(150+slideOffset);
			particles[i][3]=(short)GameUtil.random(4);
			particles[i][2]=(short)(4-particles[i][3]);
		}
	}
}
/**
 * 绘制
 */
public final void render()
{
	// Clears the full 240 x 320 screen each frame before the particles are drawn over it.
	game.fillRectColor(11923447, 0, 0, 240, 320);
	renderParticles();
	switch (menuState)
	{
	case 0:
		// 绘制封面
		game.drawSpriteFromTable(menuImages, frameData, 12, 0, 0, Graphics.BOTTOM|Graphics.HCENTER, 6, 120, titleChars[titleChars.length-1]);
		// animRows[0] is read in pairs and only the even entries are used. With 8 entries, tick
		// % 4 picks indexes 0, 2, 4 and 6.
		game.drawFrameSet(menuImages, frameData, frameSets, animRows[0][(game.tickCount % (animRows[0].length >> 1)) << 1], 120, 320, 20);
		// Frame set 5 is the resting image at this spot; the intro plays animRows[1] here just
		// before it.
		game.drawFrameSet(menuImages, frameData, frameSets, 5, 72, 185, 20);
		// 绘制选项
		game.drawSpriteFromTable(menuImages, frameData, menuItems[selectedIndex]+13, 0, 0, Graphics.BOTTOM|Graphics.HCENTER, 0, 78, creditChars[creditChars.length-1]);	
		// 绘制按钮图标
		game.drawIconButton(0, 78, 162, Graphics.BOTTOM | Graphics.HCENTER);
		game.drawIconButton(1, 78, 202, Graphics.TOP | Graphics.HCENTER);
		// 打开二选一的对话框时
		if (dialogOpen)
		{
			// 绘制对话框背景
			game.drawPanelD();
			// When the dialog text wraps to more than one line, it starts 22 pixels higher so the
			// block stays above the yes/no labels.
			int optionsY = 0;
			if (dialogOptions.length > 1)
			{
				optionsY = 22;
			}
			game.drawLines(dialogOptions, 120, 102 - optionsY, Graphics.TOP | Graphics.HCENTER, 0, dialogOptions.length, 0);
			switch(dialogSelection)
			{
			case 0:
			case 1:
				game.drawOutlinedString("\u662F", 18, 152, Graphics.BOTTOM | Graphics.LEFT, 16777215, 0);
				game.drawOutlinedString("\u5426", 222, 152, Graphics.BOTTOM | Graphics.RIGHT, 16777215, 0);
				break;
			default:
			}
		}
		// Switches between two images on alternate ticks.
		game.graphics.drawImage(game.qq_zqImages[game.tickCount%2==0?0:1], 240, 320, Graphics.RIGHT|Graphics.BOTTOM);
		return;
	case 1:
		game.paintMenu();
		return;
	case 2:
		game.paintHelp();
		return;
	case 3:
		game.paintAbout();
		break;
	case 4:
		// 初始化动画状态
		if (animStep<16)
		{
			// 滑幕
			game.drawFrameSet(menuImages, frameData, frameSets, animRows[0][(game.tickCount % (animRows[0].length >> 1)) << 1], 120, 320+slideOffset, 20);
			// 16 steps of 10 bring slideOffset from 160 down to 0.
			slideOffset-=10;
		}
		else if (animStep-16<titleChars.length)
		{
			// 绘制封面
			game.drawSpriteFromTable(menuImages, frameData, 12, 0, 0, Graphics.BOTTOM|Graphics.HCENTER, 6, 120, titleChars[animStep-16]);
			game.drawFrameSet(menuImages, frameData, frameSets, animRows[0][(game.tickCount % (animRows[0].length >> 1)) << 1], 120, 320, 20);
		}
		else if (animStep-16-titleChars.length<2)
		{
			game.drawSpriteFromTable(menuImages, frameData, 12, 0, 0, Graphics.BOTTOM|Graphics.HCENTER, 6, 120, titleChars[titleChars.length-1]);
			game.drawFrameSet(menuImages, frameData, frameSets, animRows[0][(game.tickCount % (animRows[0].length >> 1)) << 1], 120, 320, 20);	
			game.drawFrameSet(menuImages, frameData, frameSets, animRows[1][2*(animStep-16-titleChars.length)], 72, 185, 20);
		}
		else if (animStep-16-titleChars.length-2<creditChars.length)
		{
			game.drawSpriteFromTable(menuImages, frameData, 12, 0, 0, Graphics.BOTTOM|Graphics.HCENTER, 6, 120, titleChars[titleChars.length-1]);
			game.drawFrameSet(menuImages, frameData, frameSets, animRows[0][(game.tickCount % (animRows[0].length >> 1)) << 1], 120, 320, 20);
			game.drawFrameSet(menuImages, frameData, frameSets, 5, 72, 185, 20);
			game.drawSpriteFromTable(menuImages, frameData, menuItems[selectedIndex]+13, 0, 0, Graphics.BOTTOM|Graphics.HCENTER, 0, 78, creditChars[animStep-16-titleChars.length-2]);
		}
		animStep++;
		// Ends the intro on the step after the last drawn phase, i.e. 16 + 8 + 2 + 6 = 32.
		if (animStep==16+titleChars.length+2+creditChars.length)
		{
			menuState=0;
			return;
		}
		break;
	}
}

private void renderParticles()
{
	int i;
	for (i = 0; i < particles.length; i++) {
		// Sprite 1 + type, with slideOffset added to y so particles move with the intro slide.
		game.drawSpriteFromTable(menuImages, frameData, 1+particles[i][3], 0, 0, Graphics.VCENTER|Graphics.HCENTER, 0, particles[i][0], particles[i][1]+slideOffset);
	}
}
}
