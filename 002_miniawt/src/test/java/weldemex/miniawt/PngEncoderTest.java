package weldemex.miniawt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class PngEncoderTest {

	@Test
	void drawingEncodesToPngWithNearestPaletteColors() throws IOException {
		Image image = new Image(60, 30);
		Graphics g = image.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 60, 30);
		// 100, 10, 250 is nearest to the palette entry 102, 0, 255
		g.setColor(new Color(100, 10, 250));
		// The rectangle spans -5 to 9 and is cut to 0 to 9, so pixel 9,9 is filled and 10,10 is
		// not.
		g.fillRect(-5, -5, 15, 15);
		// 192 rounds up to 204; the part past the image is dropped
		g.setColor(Color.lightGray);
		g.fillRect(50, 20, 20, 20);
		g.setColor(Color.black);
		// The baseline is at y 20. Dark pixels are counted only from x 12 to 47.
		g.drawString("Hi", 14, 20);

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		new PngEncoder(image).encode(png);
		BufferedImage read = ImageIO.read(new ByteArrayInputStream(png.toByteArray()));

		assertEquals(60, read.getWidth());
		assertEquals(30, read.getHeight());
		// Worked: (100+25)/51 = 2, (10+25)/51 = 0, (250+25)/51 = 5, giving 102, 0, 255, or
		// 0x6600ff.
		assertEquals(0x6600ff, read.getRGB(0, 0) & 0xffffff);
		assertEquals(0x6600ff, read.getRGB(9, 9) & 0xffffff);
		assertEquals(0xffffff, read.getRGB(10, 10) & 0xffffff);
		assertEquals(0xcccccc, read.getRGB(59, 29) & 0xffffff);
		// Column 49 is just left of the gray square, which starts at 50.
		assertEquals(0xffffff, read.getRGB(49, 29) & 0xffffff);

		int text = 0;
		for (int y = 0; y < 30; y++)
			for (int x = 12; x < 48; x++)
				if ((read.getRGB(x, y) & 0xffffff) == 0)
					text++;
		assertTrue(text > 10, "the string left " + text + " pixels");
	}

	@Test
	void fontsMeasureHighBytesAndAMissingFaceIsEmpty() {
		// A font with a null face name can still be measured.
		FontMetrics fm = new FontMetrics(new Font(null, Font.PLAIN, 12));
		// e acute has no glyph, so it measures as a space
		assertEquals(fm.charWidth(' '), fm.bytesWidth(new byte[] { 'H', (byte) 0xe9 }, 1, 1));
		// there is no bold file: the font loads nothing instead of failing
		assertEquals(0, new FontMetrics(new Font(null, Font.BOLD, 12)).stringWidth("Hi"));
	}
}
