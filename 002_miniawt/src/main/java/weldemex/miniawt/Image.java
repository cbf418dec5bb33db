/*
 * Holds an indexed-colour image: row-major palette indices in data and a 768-byte RGB palette.
 */
package weldemex.miniawt;

public class Image {
	public int width;
	public int height;
	public byte[] palette;
	public byte[] data;

	public Image(int w,int h)
	{
		width=w;
		height=h;
		palette=new byte[768];
		data=new byte[w*h];

    // Construct a 216-color palette, 6 levels per channel.
    int i = 0;
    // The index is r*36 + g*6 + b, with levels 0 to 255 in steps of 51, so pure red is index 180.
    for (int r = 0; r < 6; r++)
      for (int g = 0; g < 6; g++)
        for (int b = 0; b < 6; b++) {
          palette[i++] = (byte)(r * 51);
          palette[i++] = (byte)(g * 51);
          palette[i++] = (byte)(b * 51);
        }
	}

	public Graphics getGraphics()
	{
		return new Graphics(this);
	}
}
