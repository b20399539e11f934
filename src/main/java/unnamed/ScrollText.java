/*
 * Draws word-wrapped text clipped to a box. In scroll mode 1 it shifts the text by scrollSpeed on
 * each draw and jumps back to startY once lineIndex passes the last line. setup must run before
 * draw, and clear makes draw do nothing.
 */
package unnamed;

public final class ScrollText {
   public short x;
   public short y;
   public short startY;
   public short clipX;
   public short clipY;
   public short width;
   public short height;
   public byte lineIndex;
   public byte visibleLines;
   public byte scrollMode;
   public byte scrollSpeed;
   public MainCanvas game;
   public String[] lines;
   public int color;

   public ScrollText(MainCanvas game) {
      this.game = game;
   }

   public final void setup(String text, int clipX, int clipY, int x, int y, int width, int height, int scrollSpeed, int scrollMode, int color) {
      this.lines = this.game.wrapText(text, width, 0);
      this.clipX = (short)clipX;
      this.clipY = (short)clipY;
      this.x = (short)x;
      this.y = (short)y;
      this.startY = this.y;
      this.width = (short)width;
      this.height = (short)height;
      this.scrollSpeed = (byte)scrollSpeed;
      this.scrollMode = (byte)scrollMode;
      // Lines are 22 pixels high
      this.lineIndex = (byte)((this.clipY - this.y) / 22);
      // lineIndex counts the whole lines above the clip top. For example, clipY 100 and y 56 give
      // 2, while text starting below the clip gives a negative quotient, clamped to 0.
      this.lineIndex = (byte)(this.lineIndex < 0 ? 0 : this.lineIndex);
      this.visibleLines = (byte)(this.height / 22);
      // No scrolling needed when all lines fit
      if (this.scrollMode == 1 && this.lines.length <= this.visibleLines) {
         this.scrollMode = 0;
         // With scrolling turned off, the text is pinned to the top of the clip box.
         this.y = this.clipY;
      }

      this.color = color;
   }

   public final void clear() {
      this.lines = null;
   }

   public final void draw() {
      if (this.lines != null) {
         this.game.graphics.setClip(this.clipX, this.clipY, this.width, this.height);
         this.game.drawLines(this.lines, this.x, this.y, this.color, 0, this.lines.length, 0);
         // Restores the full 240x320 screen clip so later drawing is not confined to the box.
         this.game.graphics.setClip(0, 0, 240, 320);
         // Scrolling after drawing means the new position shows on the next frame.
         this.scroll();
      }
   }

   private void scroll() {
      switch(this.scrollMode) {
      case 1:
         // Upward scrolling needs a negative speed. For example, with clipY 100, a start y of 100
         // and speed -2, y is 78 after 11 draws and lineIndex is 1; with 5 lines, the text resets
         // once lineIndex reaches 5.
         if (this.lineIndex > this.lines.length - 1) {
            this.lineIndex = 0;
            this.y = this.startY;
         } else {
            this.y += this.scrollSpeed;
            this.lineIndex = (byte)((this.clipY - this.y) / 22);
         }
      // Any mode other than 1 leaves the text where it is.
      default:
      }
   }
}
