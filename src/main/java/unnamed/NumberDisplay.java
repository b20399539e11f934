/*
 * Shows one floating popup, either outlined text or a number of up to five digits built from popup
 * sprites. Each paint draws it, lowers life by one and moves it by stepX and stepY. setText or
 * setNumber reuses the same object for a new popup.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class NumberDisplay {
/**
 * 所属画布
 */
public MainCanvas canvas;

public byte mode;

public String text;

public short x;

public short y;

public byte life;

public byte stepX;

public byte stepY;

public byte[] digits;

public byte digitCount;

public boolean flashing;

public byte frame;

public int digitIndex;
/**
 * 创建
 * @param canvas
 */
public NumberDisplay(MainCanvas canvas) {
	digits=new byte[5];
	this.canvas=canvas;
}

public final void setText(String str,int life,int stepX,int stepY,int x,int y)
{
	text=str;
	mode=0;
	setPosition((byte)life, (byte)stepX, (byte)stepY, x, y);
}

/**
 * Keeps the five digits least-significant first and counts the digits to draw, ignoring leading
 * zeros.
 */
public final void setNumber(int number,int life,int stepX,int stepY,int x,int y,boolean flashing)
{
	text=null;
	this.flashing=flashing;
	digitCount = 1;
	// Values above 99999 become 99999, e.g. 123456 shows as 99999.
	number=number>99999?99999:number;
	number %= 100000;
	digits[4] = (byte)(number / 10000);
	digits[3] = (byte)(number % 10000 / 1000);
	digits[2] = (byte)(number % 1000 / 100);
	digits[1] = (byte)(number % 100 / 10);
	digits[0] = (byte)(number % 10);
	byte i;
	// digitCount becomes one plus the index of the highest nonzero digit, so 305 gives 3 and 0
	// keeps 1.
	for (i = 0; i < digits.length; i++) {
		if(digits[i]>0)
		{
		digitCount = (byte)(i + 1);
		}
	}
	setPosition((byte)life, (byte)stepX, (byte)stepY, x, y);
	// Resetting frame makes a flashing number show its first-paint sprites again.
	mode=1;
	frame=0;
}
private void setPosition(byte life,byte stepX,byte stepY,int x,int y)
{
	this.x=(short)x;
	this.y=(short)y;
	this.stepX=stepX;
	this.stepY=stepY;
	this.life=life;
}
public final void paint()
{
	switch (mode) {
	case 0:
		canvas.drawOutlinedString(text,x,y,Graphics.BOTTOM|Graphics.HCENTER, 16732240, 16777215);
		break;
	case 1:
		if (flashing)
		{
			// Flashing numbers use sprites 20 to 29 on the first paint, then sprites 10 to 19
			// afterwards. Each popData entry is 5 values.
			if (frame<1)
			{
				byte i;
				for (i = 0; i < digitCount; i++)
				{
					digitIndex = (20 + digits[i]) * 5;
					// Digits are centered on x with the least significant on the right: for 3
					// digits 10 wide, digit 0 is at x + 10, digit 1 at x and digit 2 at x - 10.
					canvas.drawSpriteIndexed(canvas.popImages, x + (digitCount - 1) * (canvas.popData[digitIndex + 3] >> 1) - i * canvas.popData[digitIndex + 3], y, Graphics.BOTTOM | Graphics.HCENTER, 0, canvas.popData[digitIndex], canvas.popData[digitIndex + 1], canvas.popData[digitIndex + 2], canvas.popData[digitIndex + 3], canvas.popData[digitIndex + 4]);
				}
			}
			else
			{
				byte i;
				for (i = 0; i < digitCount; i++)
				{
					digitIndex = (10 + digits[i]) * 5;
					canvas.drawSpriteIndexed(canvas.popImages, x + (digitCount - 1) * (canvas.popData[digitIndex + 3] >> 1) - i * canvas.popData[digitIndex + 3], y, Graphics.BOTTOM | Graphics.HCENTER, 0, canvas.popData[digitIndex], canvas.popData[digitIndex + 1], canvas.popData[digitIndex + 2], canvas.popData[digitIndex + 3], canvas.popData[digitIndex + 4]);
				}
			}
			frame++;
			break;
		}
		byte i;
		for (i = 0; i < digitCount; i++)
		{
			// Non-flashing digits use sprites 0 to 9.
			digitIndex = digits[i] * 5;
			canvas.drawSpriteIndexed(canvas.popImages, x + (digitCount - 1) * (canvas.popData[digitIndex + 3] >> 1) - i * canvas.popData[digitIndex + 3], y, Graphics.BOTTOM | Graphics.HCENTER, 0, canvas.popData[digitIndex], canvas.popData[digitIndex + 1], canvas.popData[digitIndex + 2], canvas.popData[digitIndex + 3], canvas.popData[digitIndex + 4]);
		}
		break;
	}
	
	// Life drops and the position moves after drawing, in both modes.
	life--;
	x+=stepX;
	y+=stepY;
}
}
