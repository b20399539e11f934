/*
 * Checks three library helpers against fixed inputs: loading a data file into GameUtil's static
 * arrays and releasing it, the MD5 hex digest, and the XOR string encoding.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LibraryTest {
	@Test
	public void dataFileFillsTheFourArrays() {
		GameUtil.loadDataFile("/data/test.data");
		assertArrayEquals(new short[]{1, -2, 3, 4}, GameUtil.shortsA);
		assertArrayEquals(new short[]{7, 8}, GameUtil.shortsB);
		assertEquals(2, GameUtil.shortRows.length);
		assertArrayEquals(new short[]{0, 1, 2, 3}, GameUtil.shortRows[0]);
		assertEquals(0, GameUtil.shortRows[1].length);
		assertEquals(1, GameUtil.byteRows.length);
		assertArrayEquals(new byte[]{5, -6}, GameUtil.byteRows[0]);
		GameUtil.releaseData();
		assertEquals(null, GameUtil.shortsA);
	}

	@Test
	public void md5OfAKnownString() throws Exception {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Digest.hash("abc"));
		// A string beyond ASCII is hashed by all of its bytes.
		byte[] d = java.security.MessageDigest.getInstance("MD5").digest("武斗牌".getBytes());
		// getBytes uses the platform's default charset, so the expected value is the digest of
		// those same bytes. It is written as 32 lowercase hex digits with leading zeros kept.
		assertEquals(String.format("%032x", new java.math.BigInteger(1, d)), Md5Digest.hash("武斗牌"));
	}

	@Test
	public void xorEncodeWritesFourDigitsACharacter() {
		// 'A' xor 'B' is 65 ^ 66 = 3, written as 0003. The one-character key repeats, so "AA"
		// gives two such blocks.
		assertEquals("0003", XorStrings.xorEncode("A", "B"));
		assertEquals("00030003", XorStrings.xorEncode("AA", "B"));
	}
}
