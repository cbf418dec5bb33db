/*
 * Loads a bitmap font from a classpath resource for text drawing. The constructor builds the
 * resource name, and readFontStream parses a header of per-character raster offsets and advances.
 * It then reads a one-bit-per-pixel raster and unpacks it to one byte per pixel. Graphics and
 * FontMetrics read the resulting public arrays and metrics directly.
 */
package weldemex.miniawt;

import java.io.IOException;
import java.io.InputStream;

public class Font {
	// styles
	public final static int PLAIN=0;
	public final static int BOLD=1;
	public final static int ITALIC=2;

	// attributes
	protected int pointsize;
	protected int style;

	// font data
	public int rw;
	public int rh;
	byte[] raster;

	// font metrics
	public int ascent;
	public int descent;
	public int leading;

	protected int offsets[]=new int[256];
	public int advances[]=new int[256];

	private static int readBytes(InputStream is,byte buf[],int ntotal)
		throws IOException
	{
		// keep reading until ntotal bytes are read or the stream ends
		int nsofar=0;
		while (nsofar < ntotal)
		{
			int n = is.read(buf,nsofar,ntotal-nsofar);
			if (n < 0)
				break;
			nsofar+=n;
		}
		return nsofar;
	}

	/**
	 * Little-endian: bytes 0x34, 0x12 give 0x1234.
	 */
	private static int getWord(byte buf[],int offset)
	{
		int b=buf[offset    ] & 0xff;
		int a=buf[offset + 1] & 0xff;
		return (a << 8) + b;
	}

	private void readFontStream(InputStream is)
		throws IOException
	{
		// read the font stream
		int n;
		// 8 bytes of fixed fields plus 256 four-byte entries: 8 + 1024 = 1032.
		int nheader=1032;
		byte header[]=new byte[nheader];
		n=readBytes(is,header,nheader);
		if (n < nheader)
			throw new IOException(
				"Font header too short");
		if (getWord(header,0) != 0x8945)
			throw new IOException(
				"Font header must have "+
				"magic number==0x8945");
		rw=getWord(header,2);
		if (rw % 8 != 0)
			throw new IOException(
				"Font header must have raster "+
				"width that is a multiple of 8");
		rh=getWord(header,4);
		if (getWord(header,6) != 1)
			throw new IOException(
				"Font header must have bpp==1");

		// compute font metrics
		descent=3;
		ascent=rh-descent;
		leading=(ascent+descent)/10;

		int iheader=8;
		for (int i=0;i<256;++i)
		{
			offsets[i]=getWord(header,iheader);
			advances[i]=getWord(header,iheader+2);
			iheader+=4;
		}

		// Entries marked 0xffff reuse the space character's entry, which is why this runs only
		// after the loop above has filled every entry.
		for (int i=0;i<256;++i)
			if (offsets[i]==0xffff || advances[i]==0xffff)
			{
				offsets[i]=offsets[' '];
				advances[i]=advances[' '];
			}

		// read the raster
		byte bits[]=new byte[rh*rw/8];
		n=readBytes(is,bits,rh*rw/8);
		if (n < rh*rw/8)
			throw new IOException("Font raster is too short");

		// unpack the raster
		raster=new byte[rh*rw];
		for (int i=0;i<rh*rw;++i)
			raster[i]=(byte)(
				(bits[i>>>3] & (0x80>>> (i&7))) !=0 ?
				0xff : 0);
	}

	public Font(String face, int style, int pointsize)
	{
		// load the font
		String name=face!=null ? face : "Default";
		if (name.equals("Default")) name="scn";
		// Only the BOLD bit picks the file: a null face, BOLD and size 12 give "scn_b_12.fon".
		if ((style & BOLD) != 0)
			name+="_b";
		else
			name+="_r";
		name += "_" + Integer.toString(pointsize) + ".fon";

		InputStream is=null;
		try {
			is=Font.class.getResourceAsStream("/fonts/"+name);
		} catch (NullPointerException ex) {}	 // absorb this error
		// A missing resource is reported like a bad one; the stream is closed either way.
		try (InputStream fs=is) {
			if (fs==null)
				throw new IOException("Font resource /fonts/"+name+" not found");
			readFontStream(fs);
		} catch (IOException ex) {
			// After a failure the font keeps any fields already set, and raster stays null.
			System.err.println(ex.getMessage());
		}

		this.pointsize=pointsize;
		this.style=style;
	}

	public int getSize()
	{
		return pointsize;
	}

	public int getStyle()
	{
		return style;
	}
}
