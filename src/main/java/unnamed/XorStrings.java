/*
 * XORs each character of string with key, cycling through the key, and appends each result below
 * 1000 as four zero-padded decimal digits. With A (65) and key B (66) the value 3 becomes 0003.
 */
package unnamed;

public final class XorStrings {
	public static String xorEncode(String string, String key) {
		String result = "";
		String temp = "";
		int[] hold = new int[string.length()];
		for (int i = 0, j = 0; i < string.length(); i++, j++) {
			if (j == key.length()) {
				j = 0;
			}
			hold[i] = ((int) string.charAt(i)) ^ (int) key.charAt(j);
		}
		for (int i = 0; i < string.length(); i++) {
			if (hold[i] < 10) {
				temp = new StringBuffer("000").append(hold[i]).toString();
			} else if (hold[i] < 100) {
				temp = new StringBuffer("00").append(hold[i]).toString();
			} else if (hold[i] < 1000) {
				temp = new StringBuffer("0").append(hold[i]).toString();
			}
			result = new StringBuffer(String.valueOf(result)).append(temp).toString();
		}
		return result;
	}

}
