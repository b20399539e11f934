/*
 * Plays keyframe animations for one sprite: setup hands in the image, rectangle, frame-set and
 * action tables, and actionSequence with actionIndex picks the action row that draw and
 * advanceFrame both read. Each update draws the current frame through MainCanvas and then steps
 * the frame timer, so a frame is shown before its time is counted. getFrameRect reads the attack
 * or body box for the same frame set, and computeRect moves it to the sprite's position and
 * facing. The depth given to setPosition is subtracted from posY both when drawing and when
 * computing boxes.
 */
package unnamed;

import javax.microedition.lcdui.Image;

//------------------------------------------------------------------------------
//-- 可改变坐标，方向，动作的精灵类
//------------------------------------------------------------------------------
public class AnimatedSprite {
	public byte mode;
	public byte flagB;
	public boolean active;
	public byte actionState;
	public byte actionIndex;
	public byte frameIndex;
	public byte frameTimer;
	public byte flipMode;
	public byte spriteType;
	public byte spriteId;
	public byte spriteName;
	public byte currentFrameSet;//当前动作在形象关键帧中的索引
	/**
	 * Added to the current frame's duration in advanceFrame and reset to 0 when that frame ends,
	 * so it lengthens one frame only.
	 */
	public byte extraFrames;
	public byte[] actionSequence;//所有动作在动作表中的索引
	public short depthOffset;//绘制时从y坐标中减去
	public short posX;
	public short posY;
	public short boundX;
	public short boundY;
	public short boundWidth;
	public short boundHeight;
	public short boundLeft;
	public short boundRight;
	public short[] frameRects;//[id,x,y,w,h,...]
	public short[] attackBoxes;
	public short[] bodyBoxes;
	public short[][] frameSequences;//每4个一组:[帧矩形索引,绘制参数,x,y]
	public byte[][][] spriteTables;
	public byte spareM;
	public short spareShortX;
	public short spareShortY;
	public boolean spareFlag;
	public byte spareN;
	public byte anchorX;
	public byte anchorY;
	public byte spareO;
	public byte spareP;
	public byte spareR;
	public Image[] frames;
	public byte[][] actionTable;//[[动作所在帧集索引,时间,,...],...]
	public byte[][][] actionSets;
	public AnimatedSprite prevSprite;
	public AnimatedSprite nextSprite;
	public byte spareL;
	public boolean finished;
	public byte spareF;
	public byte spareG;
	public byte spareH;
	public byte spareI;
	public byte spareJ;
	public byte spareK;
	public MainCanvas renderer;
	/**
	 * Scratch value for draw: the start of the current rectangle's five entries in frameRects.
	 */
	public int quadBase;

	public AnimatedSprite(MainCanvas renderer) {
		this.renderer = renderer;
	}

	public final void setup(byte spriteType, byte spriteName, int spriteId, Image[] frames, short[] frameRects, short[] attackBoxes, short[] bodyBoxes, short[][] frameSequences, byte[][] actionTable, byte[][][] actionSets, byte[][][] spriteTables) {
		this.spriteType = spriteType;
		this.spriteName = spriteName;
		this.spriteId = (byte) spriteId;
		this.frames = frames;
		this.frameRects = frameRects;
		this.attackBoxes = attackBoxes;
		this.bodyBoxes = bodyBoxes;
		this.frameSequences = frameSequences;
		this.actionTable = actionTable;
		this.actionSets = actionSets;
		this.spriteTables = spriteTables;
	}

	public final void clearLinks() {
		prevSprite = null;
		nextSprite = null;
	}

	public final void update() {
		draw();
		advanceFrame();
	}

	//绘制图像
	public final void draw() {
		if (active) {
			// Action rows hold [frame set, duration] pairs, so frame n's set is at 2n and its
			// duration at 2n+1.
			currentFrameSet = actionTable[actionSequence[actionIndex]][frameIndex * 2];
			for (int i = 0; i < frameSequences[currentFrameSet].length; i += 4) {
				// Each rectangle takes five shorts, so rectangle 3 starts at 15; its first entry
				// picks the image from frames.
				quadBase = frameSequences[currentFrameSet][i] * 5;
				renderer.drawSpriteCulled(frames[frameRects[quadBase]], frameSequences[currentFrameSet][i + 2], frameSequences[currentFrameSet][i + 3], 20, frameSequences[currentFrameSet][i + 1], posX, posY - depthOffset, flipMode, frameRects[quadBase], frameRects[quadBase + 1], frameRects[quadBase + 2], frameRects[quadBase + 3], frameRects[quadBase + 4]);
			}
		}
	}

	//获取下一帧
	public final void advanceFrame() {
		frameTimer++;
		// Example: row [3,2,5,4] shows set 3 for 2 ticks and set 5 for 4 ticks; after the sixth
		// tick frameIndex wraps to 0.
		if (frameTimer == actionTable[actionSequence[actionIndex]][frameIndex * 2 + 1] + extraFrames) {
			frameTimer = 0;
			extraFrames = 0;
			frameIndex++;
			if (frameIndex * 2 == actionTable[actionSequence[actionIndex]].length) {
				frameIndex = 0;
				// This class never clears finished after the wrap; MovingSprite.resetState does.
				finished = true;
			}
		}
	}

	//设置坐标
	public final void setPosition(int x, int depth, int y) {
		posX = (short) x;
		depthOffset = (short) depth;
		posY = (short) y;
	}

	//设置方向
	public final void setX(byte flip) {
		// A flip of 0 keeps the previous facing.
		if (flip != 0) {
			flipMode = flip;
		}
	}

	//设置模式(0不显示,1显示)
	public final void setMode(int iMode) {
		mode = (byte) iMode;
		// Values other than 0 and 1 are stored in mode but leave active unchanged.
		switch (mode) {
		case 0:
			active = false;
			break;
		case 1:
			active = true;
			return;
		}
	}


	public final void setBounds(int x, int y, int w, int h, int minX, int maxX) {
		boundX = (short) x;
		boundY = (short) y;
		boundWidth = (short) w;
		boundHeight = (short) h;
		boundLeft = (short) minX;
		boundRight = (short) maxX;
	}


	public final void setAnchor(byte x, byte y) {
		anchorX = x;
		anchorY = y;
	}

	//按当前帧取出矩形并换算到当前坐标和方向
	//参数是0使用attackBoxes，参数是1使用bodyBoxes
	//返回的数组：[x,y,宽,高,posY]
	public final short[] getFrameRect(byte kind) {
		try {
			short[] frameRect = null;
			// Any kind other than 0 or 1 leaves frameRect null, so the lookup below throws, the
			// state is printed in the catch and null is returned.
			switch (kind) {
			case 0:
				frameRect = attackBoxes;
				break;

			case 1:
				frameRect = bodyBoxes;
				break;
			}
			// attackBoxes and bodyBoxes hold 4 shorts [left, top, right, bottom] per frame set,
			// indexed by the same frame set as frameSequences.
			int j = actionTable[actionSequence[actionIndex]][frameIndex * 2] * 4;
			return computeRect( frameRect[j], frameRect[j + 1], frameRect[j + 2], frameRect[j + 3], flipMode, posX, depthOffset, posY);
		} catch (Exception e) {
			System.out.println("spritetype = " + spriteType);
			System.out.println("spritename = " + spriteName);
			System.out.println("actionIndex = " + actionIndex);
			System.out.println("actionsequnce.length = " + actionSequence.length);
			System.out.println("actionsequnce[actionIndex] = "
					+ actionSequence[actionIndex]);
			System.out.println("actionstate = " + actionState);
			System.out.println("actionFrameindex = " + frameIndex);
			e.printStackTrace();
		}
		return null;
	}

	public static short[] computeRect(short left, short top, short right, short bottom, byte flipMode, short posX, short depthOffset, short posY) {
		short[] frameRect = {left, top, right, bottom, posY};
		// Right and bottom become width and height. Example: box (2,-10,8,0) with flipMode 1, posX
		// 100, depthOffset 4, posY 50 gives width 6, height 10, x = -2-6+100 = 92, y = -10+50-4 =
		// 36, result [92,36,6,10,50]; with flipMode 0, x is 102.
		frameRect[2] = (short) (frameRect[2] - frameRect[0]);
		frameRect[3] = (short) (frameRect[3] - frameRect[1]);
		if (flipMode == 1) {
			frameRect[0] = (short) -frameRect[0];
			// Mirroring around posX puts the box's left edge at minus its original right edge.
			frameRect[0] = (short) (frameRect[0] - frameRect[2]);
			frameRect[1] = frameRect[1];
		}
		frameRect[0] = (short) (frameRect[0] + posX);
		frameRect[1] = (short) (frameRect[1] + (frameRect[4] - depthOffset));
		return frameRect;
	}
}
