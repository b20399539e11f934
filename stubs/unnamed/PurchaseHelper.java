package unnamed;

import src.GameMidlet;

/**
 * Stand-in for the billing SDK, which is outside code and is not rebuilt here. It charges
 * nothing and answers unpaid: purchase returns false. Only test code may set paid.
 */
public final class PurchaseHelper {
	public static boolean paid = false;

	public static final boolean purchase(GameMidlet midlet, MainCanvas canvas, String name, String code, String cost, String command, String type, int price) {
		return paid;
	}

	public static final void sendSmsCode(String command, int arg) {
	}
}
