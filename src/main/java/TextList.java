/*
 * Loads text lines from a stream: a line count, one length byte per line, then all the lines
 * joined as UTF-8, which is split into the lines by running offsets. wrapText splits a string into
 * line lengths that fit a pixel width in the small font.
 */
import java.io.DataInputStream;

public final class TextList
{
	public int lineCount;
	private String[] lines;
	private static String punctuation = ".,;\u3002\uff0c\uff1b\uff1f\uff01?!\u3001)]}>\uff09'`\u201d";

	public TextList(DataInputStream stream)
		throws Exception
	{
		int[] starts;
		String text;
		int length;
		this.lineCount = stream.readUnsignedShort();
		starts = new int[this.lineCount + 1];
		for (int i = 1; i <= this.lineCount; i++)
		{
			// starts[0] is 0, and each line is at most 255 characters of the decoded string.
			starts[i] = stream.readUnsignedByte() + starts[i - 1];
		}
		byte[] bytes = new byte[length = stream.readInt()];
		stream.readFully(bytes, 0, length);
		text = new String(bytes, 0, length, "UTF-8");
		this.lines = new String[this.lineCount];
		for (int i = 0; i < this.lineCount; i++)
		{
			this.lines[i] = text.substring(starts[i], starts[i + 1]);
		}
		System.gc();
	}

	/**
	 * An out-of-range index gives an empty string.
	 */
	public final String getLine(int index)
	{
		if (index >= 0 && index < this.lineCount)
		{
			return this.lines[index];
		}
		return "";
	}

	// Returns line lengths; element 0 holds the number of lines
	public static byte[] wrapText(String text, int maxWidth, int step)
	{
		int length, start, chunk, count;
		length = text.length();
		chunk = step;
		start = 0;
		count = 0;
		// Every line but the last holds at least step characters, so length/step+2 slots hold all
		// the lengths plus the count.
		byte[] breaks = new byte[length / step + 2];
		while (true)
		{
			if (length <= start + chunk)
			{
				if (length - start != 0)
				{
					count++;
					breaks[count] = (byte) (length - start);
				}
				breaks[0] = (byte) count;
				return breaks;
			}
			// Measures one character beyond the chunk to check whether adding it would exceed
			// maxWidth.
			if (GameCanvas.smallFont.substringWidth(text, start,
				chunk + 1) > maxWidth)
			{
				// Keep trailing punctuation on the current line
				if (start + chunk < length && punctuation.indexOf(text
					.charAt(start + chunk)) >= 0)
				{
					chunk++;
				}
				count++;
				breaks[count] = (byte) chunk;
				start += chunk;
				chunk = step;
			}
			else
			{
				chunk++;
			}
		}
	}
}
