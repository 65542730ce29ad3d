/*
 * Recolours test PNGs with createPaletteImage and reads back pixel 0, 0 to see which palette entry
 * took effect; a null image would mean the decoder rejected the chunk. The two-entry palette shows
 * that fish1.png's pixel uses entry 1.
 */
package pelrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static pelrirel.Phone.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.GameCanvas;

/**
 * createPaletteImage writes the palette into the PNG's PLTE chunk and mends its CRC, which the
 * host's decoder checks.
 */
public class PaletteImageTest {

    /**
     * Reads the top-left pixel as ARGB.
     */
    private static int pixel(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }

    @Test
    public void thePaletteColoursTheFishAsFarAsThePaletteGoes() throws Exception {
        GameCanvas c = blank().Cx;
        byte[] two = {0, 0, 0, 0x12, 0x34, 0x56};
        Image fish = c.createPaletteImage("/pics/fish1.png", two);
        assertNotNull("the CRC matches", fish);
        assertEquals(0xff123456, pixel(fish));

        byte[] one = {0x12, 0x34, 0x56};
        // A one-entry palette covers only entry 0, so the pixel keeps the image's own grey.
        assertEquals("entry 1 keeps its colour", 0xff808080, pixel(c.createPaletteImage("/pics/fish1.png", one)));

        byte[] many = new byte[60];
        many[4] = (byte) 0xff;
        // Sixty bytes are twenty entries. Byte 4 is entry 1's green, so the pixel turns pure green
        // and the image still decodes.
        assertEquals("no more than the 16 entries", 0xff00ff00, pixel(c.createPaletteImage("/pics/fish1.png", many)));

        // A 64-colour image checks the mended CRC over a longer PLTE chunk.
        Image wide = c.createPaletteImage("/pics/colours64.png", two);
        assertNotNull("a 64-colour palette's CRC matches", wide);
        assertEquals(0xff123456, pixel(wide));
    }
}
