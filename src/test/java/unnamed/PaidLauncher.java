package unnamed;

import org.microemu.MIDletBridge;

/**
 * Test code only: starts the game in MicroEmulator's window and sets the billing stand-in to paid,
 * to look at what lies behind the paid shop. mvn -B -q test-compile exec:java
 * -Dexec.classpathScope=test -Dexec.mainClass=unnamed.PaidLauncher
 */
public final class PaidLauncher {
	public static void main(String[] args) throws Exception {
		org.microemu.app.Main.main(new String[]{"--resizableDevice", "240", "320", "--rms", "file", "--appclassloader", "system", "src.GameMidlet"});
		while (MIDletBridge.getCurrentMIDlet() == null) {
			Thread.sleep(100);
		}
		// The MIDlet's own copy of the stand-in, which may come from another class loader.
		MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("unnamed.PurchaseHelper").getField("paid").setBoolean(null, true);
	}
}
