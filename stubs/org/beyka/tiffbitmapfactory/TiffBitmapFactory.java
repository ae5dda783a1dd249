// Stand-in for org.beyka.tiffbitmapfactory.TiffBitmapFactory (Android-TiffBitmapFactory, a native
// libtiff decoder that is not served here). It hands the work on to the served TwelveMonkeys
// imageio-tiff reader through javax.imageio, so TIFF pages really decode into an android Bitmap.
// Only the members the project calls are here.
package org.beyka.tiffbitmapfactory;

import android.graphics.Bitmap;

import com.twelvemonkeys.imageio.plugins.tiff.TIFFImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class TiffBitmapFactory {
    public static class Options {
        public boolean inJustDecodeBounds;
        public long inAvailableMemory;
        public int inDirectoryNumber;
        public int inSampleSize = 1;
        public int outDirectoryCount;
        public int outCurDirectoryNumber;
        public int outWidth;
        public int outHeight;
    }

    /**
     * Reads the page count and the size of directory inDirectoryNumber (a negative number means
     * the first). Unless inJustDecodeBounds is set, decodes that page, sampled by inSampleSize
     * and further halved while it would not fit in inAvailableMemory. Null when nothing is decoded.
     */
    public static Bitmap decodeFile(File file, Options options) {
        options.outDirectoryCount = 0;
        options.outWidth = options.outHeight = 0;
        ImageReader reader = null;
        try (ImageInputStream in = javax.imageio.ImageIO.createImageInputStream(file)) {
            reader = new TIFFImageReaderSpi().createReaderInstance(null);
            reader.setInput(in);
            int dir = Math.max(0, options.inDirectoryNumber);
            options.outDirectoryCount = reader.getNumImages(true);
            if (dir >= options.outDirectoryCount) return null;
            options.outCurDirectoryNumber = dir;
            options.outWidth = reader.getWidth(dir);
            options.outHeight = reader.getHeight(dir);
            if (options.inJustDecodeBounds) return null;

            int sample = Math.max(1, options.inSampleSize);
            while (options.inAvailableMemory > 0
                    && 4L * (options.outWidth / sample) * (options.outHeight / sample) > options.inAvailableMemory)
                sample *= 2;
            ImageReadParam param = reader.getDefaultReadParam();
            param.setSourceSubsampling(sample, sample, 0, 0);
            BufferedImage image = reader.read(dir, param);
            int w = image.getWidth(), h = image.getHeight();
            int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
            return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        } finally {
            if (reader != null) reader.dispose();
        }
    }
}
