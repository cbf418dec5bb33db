/*
 * Writes an Image as an 8-bit indexed-colour PNG to a stream. encode emits the signature and then
 * the IHDR, PLTE, IDAT and IEND chunks in the order the format requires. Each chunk goes through
 * writeChunk, which frames the data with a big-endian length, the four-letter type and a CRC. The
 * pixel rows are deflated wholly in memory before the IDAT chunk is written.
 */
package weldemex.miniawt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class PngEncoder {
  protected Image image;

  protected void storeInt(byte[] buf, int offset, int value)
  {
    // store as big-endian
    buf[offset] = (byte)((value >>> 24) & 0xff);
    buf[offset + 1] = (byte)((value >>> 16) & 0xff);
    buf[offset + 2] = (byte)((value >>> 8) & 0xff);
    buf[offset + 3] = (byte)(value & 0xff);
  }

  public PngEncoder(Image i)
  {
    this.image = i;
  }

  protected void writeSignature(OutputStream os)
  throws IOException {
    byte[] sig = {(byte)0x89, (byte)'P', (byte)'N', (byte)'G', (byte)13, (byte)10, (byte)26, (byte)10};
    os.write(sig);
  }

  /**
   * Only the first four characters of cn are used, and the CRC covers the type and data but not
   * the length, as PNG defines.
   */
  protected void writeChunk(OutputStream os, String cn, byte[] cd, int cdlen)
  throws IOException {
    byte[] ch = new byte[8];
    storeInt(ch, 0, cdlen);
    ch[4] = (byte)cn.charAt(0);
    ch[5] = (byte)cn.charAt(1);
    ch[6] = (byte)cn.charAt(2);
    ch[7] = (byte)cn.charAt(3);
    os.write(ch);
    os.write(cd, 0, cdlen);
    CRC32 crc = new CRC32();
    crc.reset();
    crc.update(ch, 4, 4);
    crc.update(cd, 0, cdlen);
    byte[] cs = new byte[4];
    storeInt(cs, 0, (int)crc.getValue());
    os.write(cs);
  }

  protected void writeIHDR(OutputStream os)
  throws IOException {
    byte[] cd = new byte[13];
    storeInt(cd, 0, image.width);
    storeInt(cd, 4, image.height);
    // Bit depth 8, colour type 3 (palette indices), and the default compression, filter and
    // interlace methods.
    cd[8] = 8;
    cd[9] = 3;
    cd[10] = 0;
    cd[11] = 0;
    cd[12] = 0;
    writeChunk(os, "IHDR", cd, cd.length);
  }

  protected void writePLTE(OutputStream os)
  throws IOException {
    // All 768 bytes are written, so the palette always has 256 entries, with the unused ones
    // black.
    writeChunk(os, "PLTE", image.palette, 768);
  }

  protected void writeIDAT(OutputStream os)
  throws IOException {
    // compress all the bytes
    Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
    // Each PNG row is one filter-type byte followed by width index bytes, which is why the buffer
    // is sized at height*(1+width).
    ByteArrayOutputStream baos = new ByteArrayOutputStream(image.height * (1 + image.width));
    DeflaterOutputStream dos = new DeflaterOutputStream(baos, deflater);
    byte[] filter = {0};	// no filtering
    for (int y = 0; y < image.height; y++) {
      dos.write(filter);
      dos.write(image.data, y * image.width, image.width);
    }
    dos.close();
    deflater.finish();
    // A deflater handed to the stream is not ended by closing it.
    deflater.end();

    // do the chunk
    writeChunk(os, "IDAT", baos.toByteArray(), baos.size());
  }

  protected void writeIEND(OutputStream os)
  throws IOException {
    byte[] cd = new byte[0];
    writeChunk(os, "IEND", cd, cd.length);
  }

  public void encode(OutputStream os)
  throws IOException {
    writeSignature(os);
    writeIHDR(os);
    writePLTE(os);
    writeIDAT(os);
    writeIEND(os);
  }
}
