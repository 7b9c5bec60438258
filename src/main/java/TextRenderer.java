/*
 * Draws and measures text on a MIDP Graphics with bitmap fonts. charIndex routes each character:
 * printable ASCII takes its glyph from the English pak, characters listed in the lazily loaded
 * index take a two-bytes-per-row glyph from the Chinese pak, and any other character is drawn in
 * the current system font with an outline. drawBytesImpl decodes the UTF-8 text, places lines by
 * Graphics anchor, narrows the clip, skips lines scrolled off the top and packs height, width and
 * status bits into one int. layoutText first writes '\r' soft breaks into the same bytes. The
 * name.bin and name0.png font supplies maxHeight, padding and the widthTable used for aligned
 * lines, while the static pak tables are loaded once and shared by every instance.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TextRenderer
{
	private Image fontImage;
	private byte[] glyphOffsets;
	private byte[] lineHeights;
	private byte[] lineBreaks;
	private int baseIndex;
	private int auxCount;
	private int totalCount;
	private byte[] advances;
	private byte[] widthTable;
	private char[] kerningPairs = null;
	private int maxHeight;
	private int padding;
	private int pairCount;
	private int letterSpacing;
	private int lineSpacing;
	private DataInputStream stream = null;
	private int position = 0;
	private Hashtable cache = new Hashtable();
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	private int clipRight;
	private int clipBottom;

	public static byte[] cnData = null;
	public static byte[] enData = null;
	public static Hashtable cnIndex = null;
	static int[] bitMasks = {0x80, 0x40, 0x20, 0x10, 0x8, 0x4, 0x2, 0x1};
	static int[] palette =
			{0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
	static int cnSize = 10;
	static int enSize = 10;
	static int cnCellWidth = 10;
	static int fallbackWidth = 6;
	static int indexPadding = 1;
	static int firstChar = ' ';
	static int lastChar = '~';
	static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	TextRenderer(String name)
	{
		try
		{
			fontImage = Image.createImage(name + "0" + ".png");
		}
		catch (IOException e)
		{
		}
		loadFont(name);
	}

	/**
	 * The .bin layout is baseIndex, auxCount, pairCount and lineCount bytes, then lineCount
	 * heights, totalCount advances and pairCount 4-byte pair records. Any read error is swallowed
	 * and leaves the later tables unbuilt.
	 */
	private void loadFont(String basePath)
	{
		InputStream in = "".getClass().getResourceAsStream(basePath + ".bin");
		try
		{
			baseIndex = in.read();
			auxCount = in.read();
			totalCount = baseIndex + auxCount;
			pairCount = in.read();

			// Holds totalCount glyph advances, followed by one width per kerning pair (filled at
			// 295).
			advances = new byte[totalCount + pairCount];
			glyphOffsets = new byte[totalCount];

			int lineCount = in.read();
			lineBreaks = new byte[lineCount];
			lineHeights = new byte[lineCount];
			maxHeight = 0;
			for (int i = 0; i < lineCount; ++i)
			{
				lineHeights[i] = (byte) ((in.read()) & 0xFF);
				if (maxHeight < lineHeights[i])
					maxHeight = lineHeights[i];
			}
			padding = 1;

			in.read(advances, 0, totalCount);

			int offset = 0;
			int currentLine = 0;
			int imageWidth = fontImage.getWidth();
			// Each glyph's x offset in the strip image accumulates. When it passes the image
			// width, the glyph is processed again at offset 0 on the next strip, and lineBreaks
			// records the index of the last glyph left on the previous strip.
			for (int i = 0; i < totalCount; ++i)
			{
				glyphOffsets[i] = (byte) (offset & 0xFF);
				if (i != 0)
					offset += advances[i];
				if (offset > imageWidth)
				{
					--i;
					lineBreaks[currentLine] = (byte) (i & 0xFF);
					offset = 0;
					++currentLine;
				}
			}
			lineBreaks[lineBreaks.length - 1] = -1;

			// Each pair takes two chars: its code, then its two glyph bytes packed high and low.
			// Its width is the wider of the two glyphs minus one padding.
			kerningPairs = new char[pairCount << 1];
			int i = 0;
			int j = totalCount;
			byte[] readBuff = new byte[pairCount << 2];
			in.read(readBuff);
			int offset2 = 0;
			while (i < (pairCount << 1))
			{
				char c1 = (char) (((((readBuff[offset2++]) & 0xFF) << 8) | (readBuff[offset2++]) & 0xFF) & 0xFFFF);
				byte b2 = readBuff[offset2++];
				byte b3 = readBuff[offset2++];
				advances[j++] = (byte) (Math.max(glyphWidth(b2), glyphWidth(b3)) - padding & 0xff);
				kerningPairs[i++] = c1;
				kerningPairs[i++] = (char) (((((b2) & 0xFF) << 8) | (b3) & 0xFF) & 0xFFFF);
			}
			widthTable = new byte[255];
			// Indexed by char code; entries from ' ' up to 0x80 + auxCount + pairCount - 1 are
			// filled, and the rest stay 0.
			for (i = ' '; i < ('\u0080' + auxCount + pairCount); i++)
			{
				widthTable[i] = (byte) (glyphWidth((byte) i) & 0xff);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	final void setInput(DataInputStream dataInputStream, int startOffset)
	{
		stream = dataInputStream;
		position = startOffset;
	}

	private byte[] getStringBytes(int index) { return toUtf8Bytes(GameScreen2.getWord(index)); }

	final byte[] toUtf8Bytes(String text)
	{
		// Results are cached per string and never removed, and the cached array itself is
		// returned. A caller that writes into it, as layoutText does, therefore changes it for
		// every later lookup of the same string.
		byte[] cachedData = (byte[]) cache.get(text);
		if (cachedData != null)
			return cachedData;
		try
		{
			cachedData = text.getBytes("UTF-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		cache.put(text, cachedData);
		return cachedData;
	}

	private int glyphWidth(byte ch)
	{
		// Bytes 0–31 measure 0. ASCII maps to advances[ch - 32], so 'A' (65) maps to index 33. A
		// byte with the high bit set is negative, and XOR with 0xFFFFFF80 clears the sign
		// extension, so 0x81 maps to advances[1 + baseIndex]. Padding is added in both cases.
		if (ch >= 0 && ch < 32)
			return 0;
		if ((ch & 0xFFFFFF80) == 0)
			return advances[ch - 32] + padding;
		return advances[(ch ^ 0xFFFFFF80) + baseIndex] + padding;
	}

	/**
	 * widthTable holds the .bin glyphs, which cover ASCII only; other characters are measured as
	 * layoutText measures them, plus the padding a line's width drops after its last glyph.
	 */
	private int lineCharWidth(char ch)
	{
		return ch < 0x80 ? widthTable[ch] : measureStringWidth(String.valueOf(ch)) + padding;
	}

	final int getLineHeight() { return maxHeight + lineSpacing; }

	/**
	 * An empty text measures 0. With maxHeight 10, lineSpacing 2 and two breaks:
	 * 3 * 10 + 2 * 2 = 34.
	 */
	private int measureHeight(char[] chars)
	{
		int height = maxHeight + lineSpacing;
		int total = chars.length;
		if (total == 0)
			return 0;
		for (int i = 0; i < total; ++i)
		{
			if (chars[i] == '\n' || chars[i] == '\r')
				height += maxHeight + lineSpacing;
		}
		return height - lineSpacing;
	}

	final int wrapText(byte[] textBytes, int maxWidth)
	{ return layoutText(textBytes, maxWidth, false); }

	/**
	 * Returns the line count. Each char adds its bitmap width plus letterSpacing. A space becomes
	 * the break candidate unless the next char is one of !?;:@/-. When a line reaches maxWidth,
	 * the candidate space is replaced by '\r' and scanning resumes after it. If there is no
	 * candidate after the previous break, the line is left unbroken.
	 */
	private int layoutText(byte[] textBytes, int maxWidth, boolean forceLayout)
	{
		String text = "";
		try
		{
			text = new String(textBytes, "UTF-8");
		}
		catch (Exception e)
		{
		}
		char[] chars = text.toCharArray();
		if (chars == null || chars.length <= 0)
			return 0;
		int wrapCount = 0;
		int lastLineBreak = 0;
		int currentWordBreak = 0;
		int i = 0;
		int len = chars.length;
		// earlier soft breaks are turned back into spaces before re-wrapping
		do
		{
			if (chars[i] == '\r')
				chars[i] = ' ';
		} while (++i < len);
		i = 0;
		for (; i < len; ++i)
		{
			int width = 0;
			// A '\n' ends the inner scan, and the outer loop's ++i steps over it, so "ab\ncd" in
			// ample width counts 2 lines.
			while (width < maxWidth && i < len && chars[i] != '\n')
			{
				width +=
						measureStringWidth(String.valueOf(chars[i])) + letterSpacing;
				if (chars[i] == ' ')
				{
					if (width >= maxWidth)
					{
						currentWordBreak = i;
						break;
					}
					if (++i < len)
					{
						if ("!?;:@/-".indexOf(chars[i]) == -1)
							currentWordBreak = i - 1;
						continue;
					}
				}
				++i;
			}
			if (width >= maxWidth)
			{
				if (currentWordBreak > lastLineBreak)
				{
					chars[currentWordBreak] = '\r';
					i = currentWordBreak;
				}
				else
					System.out.println("Word is too long: '" + "" + "'");
			}
			lastLineBreak = i;
			++wrapCount;
		}
		try
		{
			// '\r' and ' ' are each one UTF-8 byte, so the re-encoded text keeps the input's
			// length and overwrites textBytes in place.
			byte[] encoded = new String(chars).getBytes("UTF-8");
			System.arraycopy(encoded, 0, textBytes, 0, encoded.length);
		}
		catch (Exception e)
		{
		}
		return wrapCount;
	}

	public final int drawString(Graphics g, String txt, int x, int y, int anchor)
	{
		// Keeps bits 10–19 of the packed result, which hold the widest line width.
		return drawBytes(g, toUtf8Bytes(txt), x, y, -1, -1, 0, anchor) >> 10
									    & 0x3ff;
	}

	public static int measureStringWidth(String str)
	{
		char[] chars = str.toCharArray();
		int totalWidth = 0;
		for (int i = 0; i < chars.length; i++)
		{
			int charIndex = charIndex(String.valueOf(chars[i]));
			// English
			if (charIndex <= 0 && charIndex > -255)
			{
				// An English record is one width byte plus enSize row bytes. With enSize 10 and
				// indexPadding 1, 'A' (index -33) starts at 33 * 11 = 363, and that first byte is
				// its width.
				int index = (0 - charIndex) * (enSize + indexPadding);
				totalWidth += loadEnData()[index];
			}
			else if (charIndex == -255)
			{
				// Characters missing from both fonts count 7 pixels, and indexed characters count
				// 12.
				totalWidth += 7;
			}
			// chinese
			else
			{
				totalWidth += 12;
			}
		}
		return totalWidth;
	}

	public static Hashtable loadCnIndex()
	{
		if (cnIndex != null)
			return cnIndex;
		try
		{
			DataInputStream dis = new DataInputStream(
					"a".getClass().getResourceAsStream("/minisoyo_index.pak"));
			// These header sizes choose which cn and en pak files load later, so this must run
			// before loadCnData or loadEnData; charIndex calls it first. After the sizes come a
			// short count and that many UTF strings, each string's position being its glyph
			// number.
			cnSize = dis.readByte();
			cnCellWidth = cnSize;
			enSize = dis.readByte();
			int size = dis.readShort();
			cnIndex = new Hashtable(size);
			for (int i = 0; i < size; i++)
			{
				cnIndex.put(dis.readUTF(), new Integer(i));
			}
			dis.close();
			return cnIndex;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	public static byte[] loadCnData()
	{
		if (cnData != null)
			return cnData;
		try
		{
			DataInputStream dis = new DataInputStream(
					"a".getClass().getResourceAsStream(
							("/minisoyo_cn_" + cnSize + ".pak")));
			byte[] buff = new byte[1024];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int read = -1;
			while ((read = dis.read(buff)) != -1)
			{
				bos.write(buff, 0, read);
			}
			// The whole file is kept in memory. A failed load returns null without caching, so the
			// next call tries again.
			cnData = bos.toByteArray();
			dis.close();
			bos.close();
			return cnData;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	public static byte[] loadEnData()
	{
		if (enData != null)
			return enData;
		try
		{
			DataInputStream dis = new DataInputStream(
					"a".getClass().getResourceAsStream(
							("/minisoyo_en_" + enSize + ".pak")));
			byte[] buff = new byte[1024];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int read = -1;
			while ((read = dis.read(buff)) != -1)
			{
				bos.write(buff, 0, read);
			}
			enData = bos.toByteArray();
			dis.close();
			bos.close();
			return enData;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	public static int charIndex(String character)
	{
		Hashtable index = loadCnIndex();
		// Returns -255 for characters not in either font, and 0 minus (code - ' ') for codes from
		// ' ' below '~'. Codes from '~' upward are looked up in the index and return their
		// position + 1.
		if (character.charAt(0) < firstChar)
			return -255;
		if (character.charAt(0) < lastChar)
			return 0 - (character.charAt(0) - firstChar);
		Integer i = (Integer) index.get(character);
		if (i == null)
			return -255;
		return i.intValue() + 1;
	}

	public static int drawChar(Graphics g, String character, int x, int y, int anchor)
	{
		int charIndex = charIndex(character);
		// English
		if (charIndex <= 0 && charIndex > -255)
		{
			try
			{
				// Each row byte is read from its high bit, one bit per column up to byteWidth. A
				// set bit takes that row's palette colour, and the others stay 0, which drawRGB
				// with processAlpha draws as transparent.
				int index = (0 - charIndex) * (enSize + indexPadding);
				byte[] data = loadEnData();
				byte byteWidth = data[index++];
				int[] imageData = new int[byteWidth * enSize];
				for (int i = 0; i < enSize; i++)
				{
					byte bi = data[index++];
					if (bi != 0)
					{
						for (int j = 0; j < byteWidth; j++)
						{
							if ((bi & bitMasks[j]) == bitMasks[j])
							{
								imageData[i * byteWidth + j] = palette[i];
							}
						}
					}
				}
				g.drawRGB(imageData, 0, byteWidth, x, y, byteWidth, enSize, true);
				return byteWidth;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return fallbackWidth;
		}
		else if (charIndex == -255)
		{
			// The outline is four copies shifted one pixel in a dark colour, with the white glyph
			// drawn on top; the Graphics colour is left white afterwards.
			g.setColor(0x205000);
			g.drawString(character, x - 1, y, anchor);
			g.drawString(character, x + 1, y, anchor);
			g.drawString(character, x, y - 1, anchor);
			g.drawString(character, x, y + 1, anchor);
			g.setColor(0xffffff);
			g.drawString(character, x, y, anchor);
			return g.getFont().stringWidth(character);
		}
		// chinese
		else
		{
			charIndex = charIndex - 1;
			try
			{
				int[] imageData = new int[cnCellWidth * cnSize];
				// Two bytes per row: the first covers columns 0–7 and the second columns 8 to
				// cnSize-1. With cnSize 10, glyph 3 starts at 3 * 2 * 10 = 60.
				int index = charIndex * 2 * cnSize;
				byte[] data = loadCnData();
				for (int i = 0; i < cnSize; i++)
				{
					byte bi = data[index++];
					if (bi != 0)
					{
						for (int j = 0; j < 8; j++)
						{
							if ((bi & bitMasks[j]) == bitMasks[j])
							{
								imageData[i * cnSize + j] = palette[i];
							}
						}
					}
					bi = data[index++];
					if (bi != 0)
					{
						for (int j = 0; j < (cnSize - 8); j++)
						{
							if ((bi & bitMasks[j]) == bitMasks[j])
							{
								imageData[i * cnSize + j + 8] = palette[i];
							}
						}
					}
				}
				g.drawRGB(imageData, 0, cnCellWidth, x, y, cnCellWidth, cnSize, true);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			return cnCellWidth;
		}
	}

	final int drawIndexed(Graphics g, int textCode, int x, int y, int maxWidth, int anchor)
	{
		byte[] textBytes;
		// Texts shorter than 4 bytes draw nothing.
		if ((textBytes = getStringBytes(textCode)) == null || textBytes.length < 4)
			return 0;
		return drawBytes(g, textBytes, x, y, maxWidth, -1, 0, anchor);
	}

	final int drawBytes(Graphics g, byte[] textBytes, int x, int y, int
					    maxWidth, int requestedHeight, int clipHeight, int anchor)
	{
		return drawBytesImpl(g, textBytes, x, y, maxWidth, requestedHeight, clipHeight, anchor);
	}

	/**
	 * Result layout: the low 10 bits hold the drawn height (requestedHeight when cut off), bits
	 * 10–19 the widest line, bit 21 (2097152) is set when lines lie above the top edge, and bit 22
	 * (4194304) when text continues past the bottom. The clipHeight parameter is a scroll offset
	 * in pixels, and requestedHeight > 0 bounds the visible box.
	 */
	private final int drawBytesImpl(Graphics g, byte[] textBytes, int x, int y, int
					maxWidth, int requestedHeight, int clipHeight, int anchor)
	{
		String text = "";
		try
		{
			text = new String(textBytes, "UTF-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		char[] textChars = text.toCharArray();
		int step = 0;
		int textLength = textChars.length;
		int startY = y;
		int flags = 0;
		int lineHeight = maxHeight + lineSpacing;
		int maxTextWidth = 0;
		if (textLength <= 0)
			return 0;
		if (anchor == 0)
		{
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
		{
			// Bottom anchor
			startY -= measureHeight(textChars);
		}
		else if ((anchor & Graphics.VCENTER) != 0)
		{
			// Center anchor
			startY -= measureHeight(textChars) >> 1;
		}
		int top = startY;
		int currentY = startY - clipHeight;
		int startX;
		// The first save records the caller's clip, which clipTo intersects with; the second (779)
		// records the narrowed clip.
		saveClip(g);
		if (maxWidth > 0)
		{
			if ((anchor & Graphics.RIGHT) != 0)
			{
				// Right anchor
				startX = x - maxWidth;
			}
			else if ((anchor & Graphics.HCENTER) != 0)
			{
				// Center anchor
				startX = x - (maxWidth >> 1);
			}
			else
			{
				startX = x;
			}

			if (requestedHeight > 0)
			{
				clipTo(g, startX, top, maxWidth, requestedHeight);
			}
			else
			{
				// this.clipHeight is the field set by saveClip, not the parameter of the same
				// name.
				clipTo(g, startX, top, maxWidth, this.clipHeight);
			}
		}
		else
		{
			if ((anchor & Graphics.RIGHT) != 0)
			{
				// Right anchor
				startX = x - clipWidth;
			}
			else if ((anchor & Graphics.HCENTER) != 0)
			{
				// Center anchor
				startX = x - (clipWidth >> 1);
			}
			else
			{
				startX = x;
			}

			if (requestedHeight > 0)
			{
				clipTo(g, startX, top, clipWidth, requestedHeight);
			}
		}
		saveClip(g);
		if (requestedHeight > 0)
		{
			// If even the first visible line cannot fit above the bottom, nothing is drawn and
			// only the above-top bit is returned.
			if (currentY >= (top + requestedHeight - (lineHeight - lineSpacing)))
			{
				return 2097152;
			}
			// skip the lines scrolled above the top edge
			for (; currentY <= (top - lineHeight); currentY += lineHeight)
			{
				flags |= 2097152;
				int ch;
				do
				{
					ch = textChars[step++];
				}
				while (step < textLength
					       && (ch != 13 && ch != 10));
				if (step >= textLength)
				{
					return 2097152;
				}
			}
			// With lineHeight 12 and a scroll of 30, currentY starts at top-30. The lines at
			// top-30 and top-18 are skipped, the third is drawn from top-6 partly clipped, and bit
			// 21 is set.
			if (currentY < top)
				flags |= 2097152;
		}
		// For RIGHT or HCENTER, the first pass takes the break branch to measure the first line
		// and set startX. The continue then revisits the same char, which is now drawn.
		boolean forceNewline = (anchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0;
		while (step < textLength)
		{
			char ch = textChars[step];
			if (!forceNewline && ch >= ' ')
			{
				startX += drawChar(g, String.valueOf(ch), startX, currentY, Graphics.TOP | Graphics.LEFT);
			}
			else if (forceNewline || ch == '\n' || ch == '\r')
			{
				if ((anchor & Graphics.LEFT) == 0)
				{
					int lookahead = step;
					// Sums widths up to the next break, then drops the trailing padding and
					// letterSpacing. For example, a 40-pixel line centred on x 120 starts at 100.
					int lineWidth = lineCharWidth(textChars[lookahead]) + letterSpacing;
					while (++lookahead < textLength
						       && (textChars[lookahead] != '\n' && textChars[lookahead] != '\r'))
					{
						lineWidth += lineCharWidth(textChars[lookahead]) + letterSpacing;
					}
					lineWidth -= (padding + letterSpacing);
					if (lineWidth > maxTextWidth)
					{
						maxTextWidth = lineWidth;
					}
					if ((anchor & Graphics.RIGHT) != 0)
					{
						startX = x - lineWidth;
					}
					else if ((anchor & Graphics.HCENTER) != 0)
					{
						startX = x - (lineWidth >> 1);
					}
					else
					{
						startX = x;
					}
				}
				else
				{
					// For a left anchor, the width drawn so far is just startX - x.
					int lineWidth = startX - x;
					if (lineWidth > maxTextWidth)
					{
						maxTextWidth = lineWidth;
					}
					startX = x;
				}
				if (forceNewline)
				{
					// the first line is aligned, then its characters are drawn
					forceNewline = false;
					continue;
				}
				currentY += lineHeight;
				if (requestedHeight > 0 && currentY >= top + requestedHeight)
				{
					// This early return carries maxWidth in the width field.
					return flags | 4194304 | requestedHeight | maxWidth << 10;
				}
			}
			++step;
		}
		// A left-anchored last line ends with no break to measure it at.
		if ((anchor & Graphics.LEFT) != 0 && startX - x > maxTextWidth)
		{
			maxTextWidth = startX - x;
		}
		if (requestedHeight > 0 && (currentY + lineHeight) > (top + requestedHeight))
		{
			return flags | 4194304 | requestedHeight | maxTextWidth << 10;
		}
		// For example, two lines of lineHeight 12 from the top leave currentY at top + 12, giving
		// a height of 24.
		return flags | (currentY + lineHeight - top) | maxTextWidth << 10;
	}

	private void saveClip(Graphics g)
	{
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
		clipRight = clipX + clipWidth;
		clipBottom = clipY + clipHeight;
	}

	/**
	 * Intersects the rectangle with the clip saved by saveClip; an empty result returns false and
	 * leaves the clip unchanged.
	 */
	private boolean clipTo(Graphics g, int x, int y, int width, int height)
	{
		int left = x;
		int right = x + width;
		if (left < clipX)
			left = clipX;
		if (right > clipRight)
			right = clipRight;
		if (right <= left)
		{
			return false;
		}
		int top = y;
		int bottom = y + height;
		if (top < clipY)
			top = clipY;
		if (bottom > clipBottom)
			bottom = clipBottom;
		if (bottom <= top)
		{
			return false;
		}
		g.setClip(left, top, right - left, bottom - top);
		return true;
	}
}
