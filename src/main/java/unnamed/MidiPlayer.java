/*
 * Plays a MIDI resource through the MIDP media API. play() closes any current player, builds a new
 * one from a classpath resource, realizes and prefetches it, then applies the volume. loop()
 * starts that player looping only once it is prefetched and the volume is above zero. The volume
 * field is shared: applyVolume scales it onto the player and loop reads it as an on/off switch.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
   /**
    * Multiplied by 25 in applyVolume, so 4 gives level 100; zero or below makes loop() stop
    * playback instead of starting it.
    */
   public int volume;
   public Player player;
   public VolumeControl volumeControl;

   public MidiPlayer() {
      this.player = null;
      this.volumeControl = null;
   }

   public final void play(String path) {
      // The previous player is closed before a new one replaces it, so two players are never left
      // open.
      this.stop();

      try {
         this.player = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
         // Realizing and prefetching moves the player to PREFETCHED, the only state in which
         // loop() will start it.
         if (this.player != null && this.player.getState() != Player.CLOSED) {
            this.player.realize();
            this.player.prefetch();
         }

         // If creation, realize or prefetch throws, this step is skipped and the exception is only
         // printed.
         this.applyVolume();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void applyVolume() {
      if (this.player != null) {
         this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
         this.volumeControl.setLevel(this.volume * 25);
      }

   }

   public final void loop() {
      if (this.volume <= 0) {
         this.stop();
      } else {
         try {
            if (this.player != null && this.player.getState() == Player.PREFETCHED) {
               // A loop count of -1 repeats the tune indefinitely, until stop() closes the player.
               this.player.setLoopCount(-1);
               this.player.start();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   public final void stop() {
      if (this.player != null) {
         this.player.close();
         // Clearing the field turns later stop, applyVolume and loop calls into no-ops until
         // play() runs again.
         this.player = null;
      }

   }
}
