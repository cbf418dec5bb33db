/*
 * Draws filled rectangles and text into an Image's pixel array as palette indices, clipping every
 * write to the image bounds. Each instance loads the default 12-point font when constructed, and
 * setColor must be called before drawing because color starts null.
 */
package weldemex.miniawt;

import java.util.Arrays;

public class Graphics {
  protected Image image;
  protected Color color;
  protected Font font=new Font(null,Font.PLAIN,12);

  public Graphics(Image i)
    {
      this.image=i;
    }

  public Color getColor()
  {
    return color;
  }

  public void setColor(Color c)
  {
    color=c;
  }

  public Font getFont()
  {
    return font;
  }

  public void setFont(Font f)
  {
    font=f;
  }

  public FontMetrics getFontMetrics()
  {
    return new FontMetrics(font);
  }

  public FontMetrics getFontMetrics(Font f)
  {
    return new FontMetrics(f);
  }

  public void fillRect(int x,int y,int w,int h)
  {
    // clip the rectangle to the image
    int y0 = Math.max(y, 0);
    int y1 = Math.min(y + h, image.height);
    int x0 = Math.max(x, 0);
    int x1 = Math.min(x + w, image.width);
    // A rectangle that is empty or lies wholly outside leaves x0 >= x1 or y0 >= y1 and writes
    // nothing.
    if (x0 < x1)
      for (y = y0; y < y1; y++)
        Arrays.fill(image.data, y * image.width + x0, y * image.width + x1, color.index);
  }

  protected void drawChar(char c, int x, int y)
  {
    int offset = font.offsets[c];
    int advance = font.advances[c];

    // Moves y from the baseline to the top of the glyph cell: ascent 13 and y 20 give top row 7.
    y -= font.ascent;
    int y0 = Math.max(y, 0);
    int y1 = Math.min(y + font.ascent + font.descent, image.height);
    int x0 = Math.max(x, 0);
    int x1 = Math.min(x + advance, image.width);
    // r starts at the first visible glyph row, so rows clipped above the image are skipped in the
    // raster as well.
    for (int r = (y0 - y) * font.rw + offset, d = y0 * image.width, yi = y0;
         yi < y1;
         r += font.rw, d += image.width, yi++) {
      for (int xi = x0; xi < x1; xi++)
        if (font.raster[r + (xi - x)] != 0)
          image.data[d + xi] = color.index;
    }
  }

  public void drawString(String s, int x, int y)
  {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      drawChar(c, x, y);
      x += font.advances[c];
    }
  }
}
