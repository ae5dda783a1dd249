package app.thumbnail;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

import org.beyka.tiffbitmapfactory.TiffBitmapFactory;

import app.book.nav.FileUtils;

/**
 * Wraps TiffBitmapFactory for one file at a time. Every call mutates the shared options object, so
 * one instance must not be used from several threads.
 */
public class TiffDecoder 
{

    private final TiffBitmapFactory.Options options;
	private String path;
	private int directoryCount = 0;

	/**
	 * Creates a decoder with no file opened.
	 */
	public TiffDecoder() 
	{
		path = "";
		options = new TiffBitmapFactory.Options();
		// With this set, the first decode in open() reads only the header and the page count, not
		// the pixels.
		options.inJustDecodeBounds = true;
		// 128 MiB.
		options.inAvailableMemory = 1024 * 1024 * 128;
		directoryCount = 0;
	}

	
    
	/**
	 * Reset the file and metadata.
	 */
	public void reset() 
	{
		options.inDirectoryNumber = -1;
		options.outDirectoryCount = 0;
		options.inJustDecodeBounds = true;
		
		directoryCount = 0;

		path = "";
	}

	
	public void close() { reset(); }

	public int getDirectoryCount() 
	{
		return directoryCount;
	}
	
	/**
	 * Returns false and resets all state when the file is missing or its header cannot be read.
	 */
	public boolean open(String fullPath)
	{	
		reset();
		
		File file = new File(fullPath);		
		if (file.exists() == false)
			return false;
		
		try
		{
			TiffBitmapFactory.decodeFile(file, options);
			path = fullPath;
			directoryCount = options.outDirectoryCount;
			return true;		
		}
		catch(Exception e)
		{   
			reset();			
			return false;			
		}
	}
	
	
	
	/**
	 * Decode the page, down-sampled to a size that fits the available memory.
	 * @param ctx 
	 * @param pageNumber selected page (0..N)
	 */
	public Bitmap decodePage(Context ctx, int pageNumber)
	{
		// must have an opened document
		if (getDirectoryCount() <= 0)
			return null;
				
		// Valid pages are 0 to count-1.
		if (pageNumber < 0 || pageNumber >= getDirectoryCount())
			return null;

		File file = new File(path);		
		if (file.exists() == false)
			return null;
		
		// Limit the decoded size based on the available memory
		int reqWidth = 4000;		
		
		try
		{
			reqWidth = 4000;
			
			{
				ActivityManager.MemoryInfo memInfo = FileUtils.getMemoryInfo(ctx);
				if (memInfo != null)
				{
					// The thresholds are 512, 384 and 256 MiB of available memory. The low-memory
					// flag caps the side at 500.
					if (memInfo.lowMemory == true)
						reqWidth = 500;
					else if (memInfo.availMem < 536870912L)
					{
						if (memInfo.availMem < 402653184L)
						{
							if (memInfo.availMem < 268435456L)
								reqWidth = 1000;
							else
								reqWidth = 2000;
						}
						else
							reqWidth = 3000;							
					}
				}
			}
			
		}
		catch(Exception e)
		{}
		
		try 
	    {				
	        // Start by getting the dimensions of the file
					
	        options.inJustDecodeBounds = true;
	        options.inDirectoryNumber = pageNumber;
	        TiffBitmapFactory.decodeFile(file, options);

	        // retrieve width and height of selected page
	        int outCurDirectoryNumber = options.outCurDirectoryNumber;
	        int inWidth = options.outWidth;
	        int inHeight = options.outHeight;
	        
	        // Determine how much to scale down the image to save memory: down sample to 1/2, 1/4, 1/8
	        // calculate based on side
	        int inSampleSize = 1;
	        if (inHeight > reqWidth || inWidth > reqWidth) 
			{
	        	// Doubles until both sides fit. For example, a 9000x6000 page with reqWidth 2000
	        	// goes 2, 4, then 8, giving 1125x750.
	        	while (inHeight/inSampleSize > reqWidth || inWidth/inSampleSize > reqWidth)			
	        		inSampleSize *= 2;				
			}	            	
	        
	        // After this call the shared options keep inJustDecodeBounds false.
	        options.inJustDecodeBounds = false;
	        options.inSampleSize = inSampleSize;	            			
	        
	        Bitmap b = TiffBitmapFactory.decodeFile(file, options);				
			
	        return b;
	    } 
		catch (Exception e1) 
	    {
			return null;
		}   		
	}
	
}
