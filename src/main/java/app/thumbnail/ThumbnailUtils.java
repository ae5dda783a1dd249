/*
 * Creates, finds and stores square JPEG thumbnails for library documents in the icon cache folder.
 * loadThumbnail decodes an image file directly, or the first page of any other format through
 * TiffDecoder, and squares it with getBitmapWithSquare. saveThumbnail resolves the document
 * through LibraryEntry, derives per-document and per-folder cache names with buildThumbnailPath,
 * and writes through writeThumbnail, which compresses via toJpegBytes. Errors are caught and
 * turned into null, false or an empty string.
 */
package app.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import app.book.nav.FileFormat;
import app.book.nav.FileTypes;
import app.book.nav.FileUtils;
import app.book.nav.LibraryEntry;
import app.book.nav.ServerProfile;

public class ThumbnailUtils 
{
    

    public static Bitmap getBitmapWithSquare(Context ctx, Bitmap bitmap) 
    {
        if (bitmap == null) return null;

        Bitmap squareBitmap = null;

        
        try 
        {
            int W = bitmap.getWidth();
            int H = bitmap.getHeight();

            
            // calculate thumbnail size
            int thumbSize = W;
            if (H < W) 
                thumbSize = H;                      
            
            int X1 = 512;
            // Both sides are divided by the whole number of 512s in the shorter side, and only
            // when that side is at least 1024: 3000x2000 gives divs 3 and 1000x666, while 800x600
            // gives divs 1 and stays unscaled.
            int divs = thumbSize / X1;  
            if (divs > 1)
            {
                W /= divs;
                H /= divs;
                bitmap = Bitmap.createScaledBitmap(bitmap, W, H, false);
            } 
                
            // The square side is the shorter side after scaling, which is 666 in the 1000x666
            // case.
            if(W > H) {
            	thumbSize = H;
            } else {
            	thumbSize = W;
            }
            
            squareBitmap = Bitmap.createBitmap(thumbSize, thumbSize, bitmap.getConfig()); 
            
            Canvas canvas = new Canvas(squareBitmap);
            // The image is centred horizontally and top-aligned, so a landscape picture loses
            // equal strips left and right (left = (666 - 1000) / 2 = -167), and a portrait one
            // loses its bottom.
            float left   = ((float)(thumbSize - W)) / 2.0f;
            float top    = 0;
            
            canvas.drawBitmap(bitmap, left, top, null);            
        } 
        catch (Exception e) 
        {
            squareBitmap = null;
        }

        return squareBitmap;  
    }
    
    
    
    // Load a thumbnail image and return it as a bitmap

    public static Bitmap loadThumbnail(Context ctx, String thumbPath) 
    {
        Bitmap bitmap = null;

        try 
        {
            // Try to open the file and see if it exists
            File file = new File(thumbPath);
            if (file.exists() == false) 
            {
                return null;
            }

            // Retrieve the thumbnail for this page
            // Use a PNG or JPG file for an image file, otherwise optimize
            // the loading of the TIFF pages by decoding only the first page
            FileFormat fileFormat = FileFormat.detectFormat(thumbPath);
            if (fileFormat == FileFormat.IMAGE) 
            {
                bitmap = BitmapFactory.decodeFile(thumbPath);
            } 
            else 
            {
                // Open the image and count the pages
                TiffDecoder tiffDecoder = new TiffDecoder();
                if (tiffDecoder.open(thumbPath) == false)
                    return null;
                
                // Page 0 is the first directory of the TIFF and the only one decoded.
                int pageNumber = 0;
                bitmap = tiffDecoder.decodePage(ctx, pageNumber);
                if (bitmap == null)
                    return null;                
            }
             
            if (bitmap == null)
            {
                return null;
            }
            else
            {
            	// get bitmap with square edges
                bitmap = getBitmapWithSquare(ctx, bitmap);
            }
        } 
        catch (Exception e) 
        { 
            return null;
        }

        return bitmap;
    }
    
    
	// Save the thumbnail as a JPG (only)

    public static boolean saveThumbnail(Context ctx, String docPath, Bitmap bitmap, int pageNum)
    {
    	// Check the bitmap at the very start
    	if (bitmap == null)
    		return false;
    	
		try
		{
	        // It must have an original file
	    	LibraryEntry entry = LibraryEntry.parse(docPath);
	    	// A path that LibraryEntry cannot parse is rejected, and the parsed path is used for
	    	// every cache name below.
	    	if (entry == null)
		        return false;
	    	
	    	String docPath2 = entry.getPath();

			// if a thumbnail of the first page exists, check the folder thumbnail
			String thumb_path_0 = buildThumbnailPath(ctx, docPath2, 0, false);
	        // When the first-page thumbnail exists, the folder thumbnail is checked and, if
	        // missing, produced with FileUtils.copyFile between the two paths. True is returned
	        // only when one of those succeeds, and in that case no new image is written.
	        if (FileUtils.fileExists(thumb_path_0, 0)) {

	        	String thumb_path_0_folder = buildThumbnailPath(ctx, docPath2, 0, true);
	        	
	        	boolean skip_save = false;
	        	if (FileUtils.fileExists(thumb_path_0_folder, 0) == true || FileUtils.copyFile(thumb_path_0_folder, thumb_path_0) == true)
	        		skip_save = true;

				FileUtils.refreshFile(thumb_path_0);				
				FileUtils.refreshFile(thumb_path_0_folder);
				
				if (skip_save == true) {
					return true;
				}
	        }
        	
        	
        	// Every nonzero pageNum maps to the same _page_1_ name, so a thumbnail for one later
        	// page blocks writing any other.
        	String thumb_path_page_folder = buildThumbnailPath(ctx, docPath2, pageNum, true);
        	String thumb_path_page = buildThumbnailPath(ctx, docPath2, pageNum, false);
        	if (FileUtils.fileExists(thumb_path_page, 0) == true) {
        		return false;
        	}
        	else {

        		// After a successful write, copyFile is called with the page and folder paths and
        		// both files are refreshed; the result below is false whether or not the write
        		// succeeds.
        		if (writeThumbnail(ctx, docPath2, thumb_path_page, bitmap, false) == true) {
					FileUtils.copyFile(thumb_path_page_folder, thumb_path_page);
					FileUtils.refreshFile(thumb_path_page);
					FileUtils.refreshFile(thumb_path_page_folder);
				}
			}

			return false;
		
				
		}
		catch(Exception e)
		{
			return false;
		}
    }
    
	// Find an existing thumbnail, first the one without a page number, then the one with it

	public static String findThumbnail(Context ctx, String docRemoteZipPath, boolean isLandscape) {
		try {
			// Page 0 is tried first, then 100, which only needs to be nonzero because
			// buildThumbnailPath gives every nonzero page the _page_1_ name.
			String thumb_path_page = buildThumbnailPath(ctx, docRemoteZipPath, 0, isLandscape);
			if (FileUtils.fileExists(thumb_path_page, 0) == true) {
				return thumb_path_page;
			}

			else {
				thumb_path_page = buildThumbnailPath(ctx, docRemoteZipPath, 100, isLandscape);
				if (FileUtils.fileExists(thumb_path_page, 0) == true) {
					return thumb_path_page;
				}
			}

		} catch (Exception e) {
		}

		// An empty string means that neither file exists or that building a path failed.
		return "";
	}
	
	
	
	/**
	 * Builds <cacheName>.ez.thumb.jpg from the lowercased parsed path, or
	 * <cacheName>_page_1_.ez.thumb.jpg when pageNum is not 0. With isLandscape the name comes from
	 * the parent folder instead and ends in .ez.thumb_folder.jpg. Returns an empty string when
	 * parsing fails.
	 */
	private static String buildThumbnailPath(Context ctx, String origPath, int pageNum, boolean isLandscape)
	{		
		try {
	    	LibraryEntry entry = LibraryEntry.parse(origPath);
	    	if (entry == null)
		        return "";
	    	
			origPath = entry.getPath();
			origPath = origPath.toLowerCase();			
			
			String cacheFolder = FileUtils.getCacheFolder(ctx, ServerProfile.ProtocolType.ICON);
			
			String thumb_path_page = FileUtils.toCacheName(origPath) + ".ez.thumb.jpg";
			if (pageNum != 0) {
				thumb_path_page = FileUtils.toCacheName(origPath) + "_page_1_" + ".ez.thumb.jpg";
			}
			
			String itemName = thumb_path_page;
			thumb_path_page = FileUtils.combinePath(cacheFolder, itemName);
			
			if (isLandscape == true) {
				// the folder thumbnail is named after the parent folder
				String folderName = FileUtils.toCacheName(FileUtils.normalizePath(FileUtils.getParentPath(origPath)));
				
				thumb_path_page = folderName + ".ez.thumb_folder.jpg";
				if (pageNum != 0) {
					thumb_path_page = folderName + "_page_1_" + ".ez.thumb_folder.jpg";
				}
				
				itemName = thumb_path_page;
				thumb_path_page = FileUtils.combinePath(cacheFolder, itemName);
			}

			return thumb_path_page;			
		}
		catch(Exception e)
		{}
		
		return "";
	}
	
	
	
	
	private static boolean writeThumbnail(Context ctx, String origPath, String thumb_path_page, Bitmap bitmap, boolean isLandscape) {

		if (bitmap == null) {
			return false;
		}
		
		try {
			// isLandscape also serves as the overwrite flag, so when it is true any existing file
			// is replaced without comparison.
			boolean isSourceImage = !isLandscape && FileTypes.detectFileType(origPath) == FileFormat.IMAGE;
			
			FileOutputStream fOut = null;			
			byte[] curbytes = toJpegBytes(ctx, bitmap);
			if (curbytes == null) return false;
			
			// An existing thumbnail is overwritten only for image sources whose new bytes differ
			// in length or content, for example 4800 new bytes against 5000 stored. For other
			// sources the file is kept and false is returned.
			if (isLandscape == false && (new File(thumb_path_page)).exists()) {
				FileUtils.refreshFile(thumb_path_page);
				if (isSourceImage == true) {					
					// only overwrite when the content differs
					byte[] bytes = FileUtils.readAllBytes(new FileInputStream(new File(thumb_path_page)));
					if (bytes != null && (bytes.length != curbytes.length || FileUtils.compareBytes(bytes, curbytes) != 0))
						isLandscape = true;
				}

				if (isLandscape == false)
					return false;
			}

			try {
				// Passing false for append truncates the file, so shorter new bytes leave no
				// trailing data.
				fOut = new FileOutputStream(thumb_path_page, false);
				fOut.write(curbytes);
				return true;
			}
			finally {
				if (fOut != null) {
					try { fOut.close(); } catch (Exception fe) {}
				}
			}
		}
		catch(Exception e)
		{}		

		return false;		
	}
	
	
    /**
     * Squares the bitmap again and compresses it as JPEG at quality 20; if squaring returns null,
     * the bitmap passed in is compressed as it is.
     */
    private static byte[] toJpegBytes(Context ctx, Bitmap b) 
    {
    	if (b == null) return null;
    	
    	ByteArrayOutputStream bytearrayoutputstream = null;
    	Bitmap b1 = null;
    	
    	try 
    	{
            b1 = getBitmapWithSquare(ctx, b);
            if (b1 != null) b = b1;

        	bytearrayoutputstream = new ByteArrayOutputStream();
        	b.compress(Bitmap.CompressFormat.JPEG, 20, bytearrayoutputstream);

        	return bytearrayoutputstream.toByteArray();
        } 
        catch (Exception exception) 
        {
        } 
        finally
        {
        	try
        	{
    	    	if (bytearrayoutputstream != null)
    	    		bytearrayoutputstream.close();
         	}
        	catch(Exception e)
        	{}
            
        	// important: clean up
        	if (b1 != null)
        	{
        		// Only the squared copy is recycled, after compress has read it, and the caller's
        		// bitmap is left untouched.
        		try
        		{
        			b1.recycle();
        		}
        		catch(Exception e2)
        		{}
        	}
        }        
        
    	return null;
    }

	
}
