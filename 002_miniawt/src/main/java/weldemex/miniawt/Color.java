package weldemex.miniawt;

/**
 * A color keeps the components it was made with; index is the nearest entry of Image's palette,
 * each component taken to the nearest of the six levels 0, 51, ..., 255.
 */
public class Color {
	public final static Color white=new Color(255,255,255);
	public final static Color lightGray=new Color(192,192,192);
	public final static Color gray=new Color(128,128,128);
	public final static Color black=new Color(0,0,0);
	public final static Color red=new Color(255,0,0);

	protected int r;
	protected int g;
	protected int b;

	// palette entry r*36+g*6+b, written into Image.data by Graphics
	byte index;

	/**
	 * Each component goes to level (c + 25) / 51. For example, 192 gives 4, shown as 204. Indices
	 * run from 0 to 215, so those above 127 are negative as a byte.
	 */
	public Color(int r,int g,int b)
	{
		this.r=r;
		this.g=g;
		this.b=b;
		// Adding half a level before dividing rounds to the nearest level.
		index=(byte)((r+25)/51*36+(g+25)/51*6+(b+25)/51);
	}

	public int getRed()
	{
		return r;
	}

	public int getGreen()
	{
		return g;
	}

	public int getBlue()
	{
		return b;
	}
}
