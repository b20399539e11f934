/*
 * Shows two logo images for 40 ticks, then drops them and hands control to screen 9; tick()
 * advances the counter and paint() picks the image from it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

// 启动画面（显示LOGO）
public final class SplashScreen {
	public MainCanvas game;
	public Image[] logoImages;//启动Logo图片
	public byte frameCounter;//帧索引，达到40帧后切换屏幕

	public SplashScreen(MainCanvas g) {
		this.game = g;
		this.logoImages = new Image[2];
		this.logoImages[0] = GameUtil.loadImage("/ui/logo0.png");
		this.logoImages[1] = GameUtil.loadImage("/ui/logo1.png");
		this.frameCounter = 0;
	}

	//逻辑更新
	public final void tick() {
		frameCounter++;
		// The images are released once the screen switches.
		if (frameCounter == 40) {
			logoImages = null;
			game.setScreen(9);
		}
	}

	//绘制当前画面
	public final void paint() {
		// Ticks 0 to 19 show logo 1 on orange, ticks 20 to 39 show logo 0 on black, and nothing is
		// drawn at 40 or later.
		if (frameCounter < 20) {
			game.graphics.setColor(0xFF9000);
			game.graphics.fillRect(0, 0, 240, 320);
			game.drawImageRegion(logoImages[1], 120, 160, 3, 0);
		} else if (frameCounter < 40) {
			game.graphics.setColor(0);
			game.graphics.fillRect(0, 0, 240, 320);
			game.drawImageRegion(logoImages[0], 120, 160, 3, 0);
		}
	}
}
