/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters. computeHex
 * resets the state and sends the string's bytes, in the platform default encoding, through update,
 * which buffers input into 64-byte blocks and runs transform on each full one. It then adds
 * padding and the 64-bit message length. The four state words are written out little-endian and
 * turned into hex. The 32-bit words are stored in longs, and only their low 32 bits count, because
 * rotations work on int and encodeWords keeps only the low bytes. Instances hold state between
 * calls, and hash uses a fresh one each time.
 */
package unnamed;

public final class Md5Digest {

	private long[] state;

	/**
	 * Message length in bits, as a low word and a high word.
	 */
	private long[] count;

	private byte[] buffer;

	private String hexResult;

	private byte[] digestBytes;

	private static char[] digits;

	private static byte[] PADDING;

	static {
		digits = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		PADDING = new byte[64];
		// The pad starts with a single 1 bit (0x80) followed by zeros.
		PADDING[0] = -128;
	}

	public final String computeHex(final String s) {
		reset();
		final byte[] bytes = s.getBytes();
		update(bytes, bytes.length);
		final byte[] bits = new byte[8];
		// The bit length is captured before padding, because update on the padding adds to count
		// as well.
		encodeWords(bits, count, 8);
		final int index = (int) (count[0] >>> 3 & 0x3FL);
		// Pads to 56 bytes mod 64 so the 8 length bytes finish a block. For example, 10 bytes
		// gives 46 pad bytes, for 64 in total, and 60 bytes gives 60 pad bytes, for 128 in total.
		update(Md5Digest.PADDING, (index < 56) ? (56 - index) : (120 - index));
		update(bits, 8);
		encodeWords(digestBytes, state, 16);
		hexResult = "";
		for (int i = 0; i < 16; ++i) {
			final byte b = digestBytes[i];
			hexResult = hexResult + digits[b >>> 4 & 0xF] + digits[b & 0xF];
		}
		return hexResult;
	}

	public Md5Digest() {
		state = new long[4];
		count = new long[2];
		buffer = new byte[64];
		digestBytes = new byte[16];
		reset();
	}

	private void reset() {
		count[0] = 0L;
		count[1] = 0L;
		// The standard MD5 starting words. Every digest begins from them.
		state[0] = 1732584193L;
		state[1] = 4023233417L;
		state[2] = 2562383102L;
		state[3] = 271733878L;
	}

	private static long roundF(final long a, final long b, final long c,
			final long d, final long x, final long s, final long t) {
		// Adds the mixing function, message word and constant to a, rotates the low 32 bits left
		// by s, then adds b.
		final long sum = a + ((b & c) | (~b & d)) + x + t;
		return ((int) sum << (int) s | (int) sum >>> (int) (32L - s)) + b;
	}

	private static long roundG(final long a, final long b, final long c,
			final long d, final long x, final long s, final long t) {
		final long sum = a + ((b & d) | (c & ~d)) + x + t;
		return ((int) sum << (int) s | (int) sum >>> (int) (32L - s)) + b;
	}

	private static long roundH(final long a, final long b, final long c,
			final long d, final long x, final long s, final long t) {
		final long sum = a + (b ^ c ^ d) + x + t;
		return ((int) sum << (int) s | (int) sum >>> (int) (32L - s)) + b;
	}

	private static long roundI(final long a, final long b, final long c,
			final long d, final long x, final long s, final long t) {
		final long sum = a + (c ^ (b | ~d)) + x + t;
		return ((int) sum << (int) s | (int) sum >>> (int) (32L - s)) + b;
	}

	private void update(final byte[] src, final int length) {
		final byte[] block = new byte[64];
		// Bytes already buffered from earlier calls, taken as the bit count divided by 8, mod 64.
		int index = (int) (count[0] >>> 3) & 0x3F;
		count[0] += length << 3;
		// If the new low count is smaller than the amount added, the addition wrapped, so a carry
		// goes into the high word.
		if (count[0] < length << 3) {
			count[1] += 1L;
		}
		count[1] += length >>> 29;
		int i = 0;
		final int partLen = 64 - index;
		// Fills the partial buffer to 64 bytes and hashes it, then hashes whole blocks straight
		// from src. The remainder is kept in buffer for the next call.
		if (length >= partLen) {
			copyBytes(buffer, src, index, 0, partLen);
			transform(buffer);
			for (i = partLen; i + 63 < length; i += 64) {
				copyBytes(block, src, 0, i, 64);
				transform(block);
			}
			index = 0;
		}
		copyBytes(buffer, src, index, i, length - i);
	}

	private static void copyBytes(final byte[] dst, final byte[] src,
			final int dstPos, final int srcPos, final int length) {
		for (int k = 0; k < length; ++k) {
			dst[dstPos + k] = src[srcPos + k];
		}
	}

	private void transform(final byte[] block) {
		final long[] state = this.state;
		long a = state[0];
		long b = state[1];
		long c = state[2];
		long d = state[3];
		final long[] x = new long[16];
		int k = 0;
		// Reads the 64-byte block as 16 little-endian words, using unsigned bytes so that negative
		// values do not spread their sign bits.
		for (int i = 0; i < 64; i += 4) {
			x[k] = (unsignedByte(block[i]) | unsignedByte(block[i + 1]) << 8 | unsignedByte(block[i + 2]) << 16 | unsignedByte(block[i + 3]) << 24);
			++k;
		}
		a = roundF(a, b, c, d, x[0], 7L, 3614090360L);
		d = roundF(d, a, b, c, x[1], 12L, 3905402710L);
		c = roundF(c, d, a, b, x[2], 17L, 606105819L);
		b = roundF(b, c, d, a, x[3], 22L, 3250441966L);
		a = roundF(a, b, c, d, x[4], 7L, 4118548399L);
		d = roundF(d, a, b, c, x[5], 12L, 1200080426L);
		c = roundF(c, d, a, b, x[6], 17L, 2821735955L);
		b = roundF(b, c, d, a, x[7], 22L, 4249261313L);
		a = roundF(a, b, c, d, x[8], 7L, 1770035416L);
		d = roundF(d, a, b, c, x[9], 12L, 2336552879L);
		c = roundF(c, d, a, b, x[10], 17L, 4294925233L);
		b = roundF(b, c, d, a, x[11], 22L, 2304563134L);
		a = roundF(a, b, c, d, x[12], 7L, 1804603682L);
		d = roundF(d, a, b, c, x[13], 12L, 4254626195L);
		c = roundF(c, d, a, b, x[14], 17L, 2792965006L);
		b = roundF(b, c, d, a, x[15], 22L, 1236535329L);
		a = roundG(a, b, c, d, x[1], 5L, 4129170786L);
		d = roundG(d, a, b, c, x[6], 9L, 3225465664L);
		c = roundG(c, d, a, b, x[11], 14L, 643717713L);
		b = roundG(b, c, d, a, x[0], 20L, 3921069994L);
		a = roundG(a, b, c, d, x[5], 5L, 3593408605L);
		d = roundG(d, a, b, c, x[10], 9L, 38016083L);
		c = roundG(c, d, a, b, x[15], 14L, 3634488961L);
		b = roundG(b, c, d, a, x[4], 20L, 3889429448L);
		a = roundG(a, b, c, d, x[9], 5L, 568446438L);
		d = roundG(d, a, b, c, x[14], 9L, 3275163606L);
		c = roundG(c, d, a, b, x[3], 14L, 4107603335L);
		b = roundG(b, c, d, a, x[8], 20L, 1163531501L);
		a = roundG(a, b, c, d, x[13], 5L, 2850285829L);
		d = roundG(d, a, b, c, x[2], 9L, 4243563512L);
		c = roundG(c, d, a, b, x[7], 14L, 1735328473L);
		b = roundG(b, c, d, a, x[12], 20L, 2368359562L);
		a = roundH(a, b, c, d, x[5], 4L, 4294588738L);
		d = roundH(d, a, b, c, x[8], 11L, 2272392833L);
		c = roundH(c, d, a, b, x[11], 16L, 1839030562L);
		b = roundH(b, c, d, a, x[14], 23L, 4259657740L);
		a = roundH(a, b, c, d, x[1], 4L, 2763975236L);
		d = roundH(d, a, b, c, x[4], 11L, 1272893353L);
		c = roundH(c, d, a, b, x[7], 16L, 4139469664L);
		b = roundH(b, c, d, a, x[10], 23L, 3200236656L);
		a = roundH(a, b, c, d, x[13], 4L, 681279174L);
		d = roundH(d, a, b, c, x[0], 11L, 3936430074L);
		c = roundH(c, d, a, b, x[3], 16L, 3572445317L);
		b = roundH(b, c, d, a, x[6], 23L, 76029189L);
		a = roundH(a, b, c, d, x[9], 4L, 3654602809L);
		d = roundH(d, a, b, c, x[12], 11L, 3873151461L);
		c = roundH(c, d, a, b, x[15], 16L, 530742520L);
		b = roundH(b, c, d, a, x[2], 23L, 3299628645L);
		a = roundI(a, b, c, d, x[0], 6L, 4096336452L);
		d = roundI(d, a, b, c, x[7], 10L, 1126891415L);
		c = roundI(c, d, a, b, x[14], 15L, 2878612391L);
		b = roundI(b, c, d, a, x[5], 21L, 4237533241L);
		a = roundI(a, b, c, d, x[12], 6L, 1700485571L);
		d = roundI(d, a, b, c, x[3], 10L, 2399980690L);
		c = roundI(c, d, a, b, x[10], 15L, 4293915773L);
		b = roundI(b, c, d, a, x[1], 21L, 2240044497L);
		a = roundI(a, b, c, d, x[8], 6L, 1873313359L);
		d = roundI(d, a, b, c, x[15], 10L, 4264355552L);
		c = roundI(c, d, a, b, x[6], 15L, 2734768916L);
		b = roundI(b, c, d, a, x[13], 21L, 1309151649L);
		a = roundI(a, b, c, d, x[4], 6L, 4149444226L);
		d = roundI(d, a, b, c, x[11], 10L, 3174756917L);
		c = roundI(c, d, a, b, x[2], 15L, 718787259L);
		b = roundI(b, c, d, a, x[9], 21L, 3951481745L);
		// Adds the round results into the running state, so each block builds on the last.
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
	}

	/**
	 * length is in bytes, and 4 bytes are written per word, low byte first. For example, 8 writes
	 * both count words.
	 */
	private static void encodeWords(final byte[] output, final long[] words,
			final int length) {
		int pos = 0;
		int k = 0;
		while (true) {
			final int current = pos;
			pos += 4;
			if (current >= length) {
				break;
			}
			output[pos - 4] = (byte) (words[k] & 0xFFL);
			output[pos - 3] = (byte) (words[k] >>> 8 & 0xFFL);
			output[pos - 2] = (byte) (words[k] >>> 16 & 0xFFL);
			output[pos - 1] = (byte) (words[k] >>> 24 & 0xFFL);
			++k;
		}
	}

	private static long unsignedByte(final byte b) {
		if (b >= 0) {
			return (int) b;
		}
		return 255 & b;
	}

	public static String hash(final String s) {
		return new Md5Digest().computeHex(s);
	}
}
