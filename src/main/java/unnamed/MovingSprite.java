/*
 * An animated sprite set up from one settings row; it picks its action and facing from a direction
 * code and draws itself shifted along that direction. setup must run before slideAndUpdate,
 * because it fills the tables, shows the sprite and chooses the action.
 */
package unnamed;

import javax.microedition.lcdui.Image;

//------------------------------------------------------------------------------
//-- 可延前进方向改变坐标的精灵类
//------------------------------------------------------------------------------
public final class MovingSprite extends AnimatedSprite {
	public short startValue;
	public short endValue;
	public short speed;
	public short direction;

	public MovingSprite(MainCanvas renderer) {
		super(renderer);
	}

	/**
	 * settings holds x at 1, y at 2, startValue at 3, endValue at 4, direction at 5 and speed at
	 * 6; index 0 is not read here.
	 */
	public final void setup(byte spriteType, byte spriteName, int spriteId, Image[] frames, short[] frameRects, short[] attackBoxes, short[] bodyBoxes, short[][] frameSequences, byte[][] actionTable, short[] settings) {
		setup(spriteType, spriteName, spriteId, frames, frameRects, attackBoxes, bodyBoxes, frameSequences, actionTable, (byte[][][]) null, (byte[][][]) null);
		setMode(1);
		setPosition(settings[1], 0, settings[2]);
		startValue = settings[3];
		endValue = settings[4];
		direction = settings[5];
		speed = settings[6];
		resetState((byte) 0);
	}

	//重置动作
	private void resetState(byte actionState) {
		switch (actionState) {
		case 0:

			this.actionState = 0;
			applyDirection();
		}
		frameIndex = 0;
		frameTimer = 0;
		finished = false;
	}

	private void applyDirection() {
		// Directions 0, 1 and 2 use actions 0, 1 and 2 with flip -1; direction 3 reuses action 2
		// with flip 1. Other values keep the current action and flip.
		switch (direction) {
		default:
			break;
		case 0:		// '\0'
			actionIndex = 0;
			setX((byte) -1);
			return;
		case 1:		// '\001'
			actionIndex = 1;
			setX((byte) -1);
			return;
		case 2:		// '\002'
			actionIndex = 2;
			setX((byte) -1);
			return;
		case 3:		// '\003'
			actionIndex = 2;
			setX((byte) 1);
			break;
		}
	}

	public final void slideAndUpdate() {
		short posX = this.posX;
		short posY = this.posY;
		// The shift is half the speed, rounded down: speed 6 draws 3 units ahead, along x for
		// directions 0 and 1 and along y for 2 and 3.
		switch (direction) {
		default:
			break;
		case 0: // '\0'
		case 1: // '\001'
			this.posX = (short) (this.posX + (speed >> 1));
			break;
		case 2: // '\002'
		case 3: // '\003'
			this.posY = (short) (this.posY + (speed >> 1));
			break;
		}
		update();
		// Restoring the saved position means the offset affects only this draw, never the stored
		// coordinates.
		this.posX = posX;
		this.posY = posY;
	}
}
