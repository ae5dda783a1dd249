/*
 * Checks the reverse and sepia effects on flat-colour bitmaps, and that saveThumbnail writes a
 * square JPEG that findThumbnail then locates. It also checks that TiffDecoder counts and decodes
 * the pages of a three-page TIFF written with ImageIO.
 */
package app.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.alvario.easyview.HostRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * One flat colour, so any pixel sampled shows the effect's result.
     */
    private static Bitmap filled(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void effectsChangePixels() {
        Bitmap reversed = new ReverseTransformation(true).transformBitmap(ctx, new BitmapPoolAdapter(), filled(4, 4, Color.rgb(200, 0, 0)), 4, 4);
        // Reverse takes each channel from 255: red 200 becomes 55, and green and blue 0 become
        // 255.
        assertEquals(Color.rgb(55, 255, 255), reversed.getPixel(1, 1));

        Bitmap sepia = new SepiaTransformation(true).transformBitmap(ctx, new BitmapPoolAdapter(), filled(4, 4, Color.rgb(200, 200, 200)), 4, 4);
        int p = sepia.getPixel(1, 1);
        // A grey of 200 keeps 200 in red, while green and blue drop to about 180 and 140, each
        // allowed an error of one.
        assertEquals(200, Color.red(p));
        assertEquals(180, Color.green(p), 1);
        assertEquals(140, Color.blue(p), 1);
    }

    @Test
    public void savedThumbnailIsFoundAsASquare() throws Exception {
        String doc = ctx.getFilesDir() + "/Pictures/photo.jpg";
        // Before any save, the lookup gives the empty string rather than null.
        assertEquals("", ThumbnailUtils.findThumbnail(ctx, doc, false));

        ThumbnailUtils.saveThumbnail(ctx, doc, filled(2000, 3000, Color.BLUE), 0);

        String thumb = ThumbnailUtils.findThumbnail(ctx, doc, false);
        assertFalse(thumb.isEmpty());
        byte[] jpeg = java.nio.file.Files.readAllBytes(new java.io.File(thumb).toPath());
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The source is 2000 by 3000, yet the thumbnail read back is a 666-pixel square.
        assertEquals(666, b.getWidth());
        assertEquals(666, b.getHeight());
    }

    @Test
    public void tiffPagesDecode() throws Exception {
        java.io.File tiff = new java.io.File(ctx.getCacheDir(), "three.tif");
        javax.imageio.ImageWriter writer = javax.imageio.ImageIO.getImageWritersByFormatName("tiff").next();
        try (javax.imageio.stream.ImageOutputStream out = javax.imageio.ImageIO.createImageOutputStream(tiff)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int i = 1; i <= 3; i++) {
                writer.writeToSequence(new javax.imageio.IIOImage(new java.awt.image.BufferedImage(300 * i, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), null, null), null);
            }
            writer.endWriteSequence();
        }
        TiffDecoder decoder = new TiffDecoder();
        assertTrue(decoder.open(tiff.getPath()));
        assertEquals(3, decoder.getDirectoryCount());
        // Pages are indexed from 0, so page 1 is the second image, 300 × 2 = 600 wide.
        Bitmap page = decoder.decodePage(ctx, 1);
        assertEquals(600, page.getWidth());
        // Index 3 is past the last of the three pages, so the decoder returns null.
        assertNull(decoder.decodePage(ctx, 3));
    }
}
