/*
 * A character sprite placed from a spawn record given in tile units, with a shadow pass that
 * shifts its position into drawing coordinates. drawShadow must be paired with a later
 * restoreOffset, which runs the inherited update while the shift is still applied and then removes
 * it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class PlayerSprite extends AnimatedSprite {
   public byte spawnDirection;
   public short offsetX;
   public short offsetY;
   public byte lives;

   public PlayerSprite(MainCanvas game) {
      super(game);
   }

   public final void init(byte spriteType, byte spriteName, int spriteId, Image[] images, short[] frameRects, short[] attackBoxes, short[] bodyBoxes, short[][] frameSequences, byte[][] actionTable, byte[] spawnInfo) {
      super.setup(spriteType, spriteName, spriteId, images, frameRects, attackBoxes, bodyBoxes, frameSequences, actionTable, null, null);
      // Tile column and row from spawnInfo[1] and [2] are multiplied by tileSize; spawnInfo[3] and
      // [4] give the direction and lives, and spawnInfo[0] is not read.
      super.setPosition(spawnInfo[1] * this.renderer.worldScreen.tileSize, 0, spawnInfo[2] * this.renderer.worldScreen.tileSize);
      this.spawnDirection = spawnInfo[3];
      this.lives = spawnInfo[4];
      super.setMode(1);
   }

   public final void setState(byte state) {
      // Only states 8 and 9 change the action, mapping to action indices 0 and 1; any state value
      // still restarts the animation from frame 0.
      switch(state) {
      case 8:
         super.actionState = 8;
         this.actionIndex = 0;
         super.setX((byte)-1);
         break;
      case 9:
         super.actionState = 9;
         this.actionIndex = 1;
         super.setX((byte)-1);
      }

      super.frameIndex = 0;
      super.frameTimer = 0;
      super.finished = false;
   }

   public final void drawShadow() {
      // Shifts the sprite into drawing coordinates. restoreOffset() must follow to undo the shift, or
      // the position drifts every frame.
      this.posX += this.renderer.worldScreen.tileInset;
      this.posY += this.renderer.worldScreen.tileSize;
      // Shadow ellipse under the sprite
      this.renderer.fillArcColor(4013373, this.posX - 12, this.posY - 20, 24, 16, 0, 360);
   }

   public final void restoreOffset() {
      // update() runs before the shift is removed, so it sees the drawing coordinates.
      super.update();
      this.posX -= this.renderer.worldScreen.tileInset;
      this.posY -= this.renderer.worldScreen.tileSize;
   }

   public final void setOffset(byte dx, byte dy) {
      this.offsetX = dx;
      this.offsetY = dy;
   }

   public final short[] getPosition() {
      // Returns a new array on each call, in the order x, y, offsetX, offsetY.
      return new short[]{this.posX, this.posY, this.offsetX, this.offsetY};
   }
}
