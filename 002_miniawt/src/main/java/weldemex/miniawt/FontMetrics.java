/*
 * Answers size questions about a Font by reading its public metric fields and advances table,
 * holding no state beyond the font itself.
 */
package weldemex.miniawt;

public class FontMetrics {
	protected Font font;

	public FontMetrics(Font f)
	{
		this.font=f;
	}

	public Font getFont()
	{
		return font;
	}

	public int getAscent()
	{
		return font.ascent;
	}

	public int getMaxAscent()
	{
		return font.ascent;
	}

	public int getDescent()
	{
		return font.descent;
	}

	public int getMaxDescent()
	{
		return font.descent;
	}

	public int getLeading()
	{
		return font.leading;
	}

	/**
	 * With rh 16 this is 13 + 3 + 1 = 17.
	 */
	public int getHeight()
	{
		return font.ascent+font.descent+font.leading;
	}

	/**
	 * Character codes must be below 256, the size of the advances table.
	 */
	public int charWidth(char c)
	{
		return font.advances[c];
	}

	public int charWidth(int c)
	{
		return font.advances[c];
	}

	/**
	 * Masking maps negative bytes to codes 128 to 255.
	 */
	public int bytesWidth(byte[] bytes,int off, int len)
	{
		int width=0;
		for (int i=0;i < len;++i)
			width+=font.advances[bytes[off+i] & 0xff];
		return width;
	}

	public int charsWidth(char[] chars,int off,int len)
	{
		int width=0;
		for (int i=0;i < len;++i)
			width+=font.advances[chars[off+i]];
		return width;
	}

	public int stringWidth(String s)
	{
		int width=0;
		for (int i=0;i < s.length();++i)
			width+=font.advances[s.charAt(i)];
		return width;
	}

	/**
	 * Returns a copy, so callers cannot change the font's advances.
	 */
	public int[] getWidths()
	{
		int[] widths=new int[256];
		for (int i=0;i < 256;++i)
			widths[i]=font.advances[i];
		return widths;
	}

	public int getMaxAdvance()
	{
		int max=0;
		for (int i=0;i<256;++i)
			if (font.advances[i]>max)
				max=font.advances[i];
		return max;
	}
}
