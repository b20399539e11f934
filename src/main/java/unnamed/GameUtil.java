/*
 * Loads a line-based text data file into four shared static tables: two flat short arrays, a table
 * of short rows and a table of byte rows. It also loads single images or numbered image sets and
 * draws bounded random integers from one shared generator. loadDataFile fills the tables in one
 * pass through readText, parseValues and joinRows, and releaseData drops them again. The image and
 * data loaders print an error and carry on instead of throwing.
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

//------------------------------------------------------------------------------
//-- 数据与图片读取、随机数工具
//------------------------------------------------------------------------------
public final class GameUtil {
	public static short[] shortsA;//帧矩形 [图片,x,y,宽,高,...]
	public static short[] shortsB;//第二张表
	public static short[][] shortRows;//帧集
	public static byte[][] byteRows;//动作行
	public static Random rand = new Random();

	/**
	 * Reads a text data file, one record a line: "A v v ..." appends to shortsA, "B v v ..." to
	 * shortsB, "S v v ..." is one row of shortRows and "Y v v ..." one row of byteRows. Blank lines
	 * and lines starting with '#' are skipped. An output with no line is an empty array.
	 */
	public static final void loadDataFile(String path) {
		// One list per record letter. A and B rows are later joined into one flat array each,
		// while S and Y rows stay separate.
		ObjectList a = new ObjectList();
		ObjectList b = new ObjectList();
		ObjectList s = new ObjectList();
		ObjectList y = new ObjectList();
		String text = readText(path);
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			// The last line may have no newline. The trim below also drops a trailing carriage
			// return.
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			// The first character is the record letter. A line with any other letter is still
			// parsed, but the switch ignores it.
			short[] values = parseValues(line.substring(1));
			switch (line.charAt(0)) {
			case 'A':
				a.add(values);
				break;
			case 'B':
				b.add(values);
				break;
			case 'S':
				s.add(values);
				break;
			case 'Y':
				byte[] row = new byte[values.length];
				for (int i = 0; i < row.length; i++) {
					// Each value is narrowed to a byte, so 200 becomes -56.
					row[i] = (byte) values[i];
				}
				y.add(row);
				break;
			}
		}
		// The tables are replaced only after the whole file has been read.
		shortsA = joinRows(a);
		shortsB = joinRows(b);
		shortRows = new short[s.size][];
		for (int i = 0; i < s.size; i++) {
			shortRows[i] = (short[]) s.get(i);
		}
		byteRows = new byte[y.size][];
		for (int i = 0; i < y.size; i++) {
			byteRows[i] = (byte[]) y.get(i);
		}
	}

	public static final void releaseData() {
		shortsA = null;
		shortsB = null;
		shortRows = null;
		byteRows = null;
	}

	private static String readText(String path) {
		StringBuffer sb = new StringBuffer();
		try {
			InputStream in = GameUtil.class.getResourceAsStream(path);
			int c;
			// Each byte becomes one char; no charset decoding is done.
			while ((c = in.read()) != -1) {
				sb.append((char) c);
			}
			in.close();
		} catch (Exception e) {
			System.out.println("loadDataFile ERROR " + path);
		}
		return sb.toString();
	}

	//按空白拆分的有符号十进制数
	private static short[] parseValues(String text) {
		ObjectList values = new ObjectList();
		int i = 0;
		while (i < text.length()) {
			while (i < text.length() && text.charAt(i) <= ' ') {
				i++;
			}
			int j = i;
			while (j < text.length() && text.charAt(j) > ' ') {
				j++;
			}
			if (j > i) {
				values.add(text.substring(i, j));
			}
			i = j;
		}
		short[] result = new short[values.size];
		for (int k = 0; k < result.length; k++) {
			// Any character above space is part of a token, so a non-numeric token throws
			// NumberFormatException out of loadDataFile. Each value is cut to 16 bits.
			result[k] = (short) Integer.parseInt((String) values.get(k));
		}
		return result;
	}

	private static short[] joinRows(ObjectList rows) {
		// The first pass sizes the result and the second copies the rows in order, so rows [1,2]
		// and [3] give [1,2,3].
		int n = 0;
		for (int i = 0; i < rows.size; i++) {
			n += ((short[]) rows.get(i)).length;
		}
		short[] result = new short[n];
		n = 0;
		for (int i = 0; i < rows.size; i++) {
			short[] row = (short[]) rows.get(i);
			System.arraycopy(row, 0, result, n, row.length);
			n += row.length;
		}
		return result;
	}

	public static final Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println("loadImage ERROR " + path);
		}
		return null;
	}

	public static final Image[] loadImages(String dir, int n) {
		Image[] images = new Image[n];
		for (int i = 0; i < n; i++) {
			// Files are named dir/0.png up to dir/(n-1).png. A file that fails to load leaves a
			// null slot.
			images[i] = loadImage(dir + "/" + i + ".png");
		}
		return images;
	}

	//0..n-1
	public static final int random(int n) {
		// n must be positive; zero throws ArithmeticException. The remainder lies in -(n-1)..n-1
		// and abs folds it into 0..n-1, so 0 comes up about half as often as each other value.
		return Math.abs(rand.nextInt() % n);
	}

	//-n..n
	public static final int randomSpread(int n) {
		// With n = 3 this draws random(7), giving 0..6, and shifts it to -3..3.
		return random(n * 2 + 1) - n;
	}

	//min..max-1
	public static final int randomRange(int min, int max) {
		// max must be greater than min. For example, min 5 and max 8 give 5..7.
		return min + random(max - min);
	}
}
