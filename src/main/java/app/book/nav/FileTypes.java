/*
 * Keeps semicolon-separated extension lists for the viewer's file kinds and builds combined lists
 * from them by joining strings and removing ";.ext" pieces. The lists are static and can change:
 * applyPlatformLimits and the setters rewrite them, and every later getter and detect call sees
 * the new values, so those calls should come after init. detectFileType and detectFileTypeAlt map
 * a file name to a FileFormat by testing lists in a fixed order, and the first match wins.
 */
package app.book.nav;

public abstract class FileTypes 
{
	/**
	 * Also holds .pdf and the TIFF suffixes, so lists built from it can repeat them. Removal works
	 * by matching a preceding ';'.
	 */
	private static String imageExtensions = ".jpg;.jpeg;.png;.bmp;.gif;.tiff;.tif;.pic;.pdf;.webp;.wbp";
	private static String textExtensions = ".txt;.doc;.smi;.ass;.s2k;.srt;.csv;.url;.nfo;.cmd;.bat";
	private static String htmlExtensions = ".htm;.html;.xhtm;.xhtml";
	private static String epubExtension = ".epub";
	private static String pdfExtension = ".pdf";
	private static String archiveExtensions = ".zip;.7z;.rar;.bz2;.lha;.lzh;.arj;.cbz;.cbr;.gz;.tgz;.tar.gz;.tar;.jar";
	/**
	 * Guards applyPlatformLimits so its removals run only once.
	 */
	private static boolean extensionsAdjusted = false;
	
	
	public static String getAllExtensions()
	{
		// Entries may repeat, since .pdf and .tif;.tiff already sit in imageExtensions.
		return imageExtensions + ";" + textExtensions + ";" + htmlExtensions + ";" + epubExtension + ";" 
				+ pdfExtension + ";" + ".tif;.tiff" + ";" + archiveExtensions;
	}
	
	
	public static String getEpubExtension()
	{
		return epubExtension;
	}
	
	
	public static String getHtmlAndArchiveExtensions(boolean addArchives)
	{
		String allExtensions = htmlExtensions;
		if (addArchives) 
		{
			allExtensions += ";" + archiveExtensions;	
		}
		
		return allExtensions;
	}

	
	public static String getImageAndPdfExtensions(boolean addArchives)
	{
		String allExtensions = imageExtensions + ";" + pdfExtension + ";" + ".tif;.tiff";	
		if (addArchives) 
		{
			allExtensions += ";" + archiveExtensions;	
		}
		
		return allExtensions;
	}
	
	
	public static String buildImageExtensions(boolean usePdf, boolean useTiff, boolean useArchives)
	{
		String extensions = imageExtensions;
		
		if (usePdf) extensions += ";" + pdfExtension;
		if (useTiff) extensions += ";" +  ".tif;.tiff";
		if (useArchives) extensions += ";" + archiveExtensions;
		// Removal runs after the appends because imageExtensions itself contains ;.pdf and the
		// TIFF entries; e.g. (false, false, false) yields
		// .jpg;.jpeg;.png;.bmp;.gif;.pic;.webp;.wbp.
		if (!(usePdf)) extensions = extensions.replace(";.pdf", "");
		// ;.tiff goes before ;.tif, because the other order would turn ;.tiff into a stray f.
		if (!(useTiff)) extensions = extensions.replace(";.tiff", "").replace(";.tif", "");
		
		return extensions;
	}
	

	public static String getImageExtensions()
	{
		return imageExtensions;
	}
	
	
	public static String getImageExtensionsNoPdf()
	{
		String extensions = imageExtensions.replace(";.pdf", "").replace(";.tiff", "")
			.replace(";.tif", "");
		return extensions;
	}
	
	
	public static String getBasicImageExtensions()
	{
		String extensions = ".jpg;.jpeg;.png;.bmp;.gif;.pic;.webp;.wbp";
		extensions = extensions.replace(";.pdf", "").replace(";.tiff", "")
			.replace(";.tif", "");
		return extensions;
	}
	

	public static String getImageFormats(boolean addArchives)
	{
		String formats = ".jpg;.jpeg;.png;.bmp;.gif;.pic;.webp;.wbp;.pdf;.tif;.tiff";
		
		if (addArchives)
		{
			formats += ";" + archiveExtensions;
		}
		
		return formats;
	}
	
	
	public static String getPdfExtension()
	{
		return pdfExtension;
	}
	
	
	public static String getDocumentExtensions(boolean withArchives)
	{
		String extensions = textExtensions + ";" + htmlExtensions + ";" + epubExtension;
		
		if (withArchives) 
		{
			extensions += ";" + archiveExtensions;
		}
		
		return extensions;
	}
	
	
	public static String getTextAndHtmlExtensions()
	{
		return textExtensions + ";" + htmlExtensions;
	}
	
	
	public static String getArchiveExtensions()
	{
		return archiveExtensions;
	}
	
	
	public static FileFormat detectFileType(String name)
	{
		// Text detection uses this literal list, which adds .ini to textExtensions, so
		// setTextExtensions does not change what counts as TEXT here; HTML names also map to TEXT
		// in this method.
		if (Utils.matchesExtension(name, ".txt;.doc;.smi;.ass;.s2k;.srt;.csv;.ini;.url;.nfo;.cmd;.bat"))
		{
			return FileFormat.TEXT;
		}
		
		if (Utils.matchesExtension(name, htmlExtensions))
		{
			return FileFormat.TEXT;
		}
		
		if (Utils.matchesExtension(name, ".jpg;.jpeg;.png;.bmp;.gif;.pic;.webp;.wbp"))
		{
			return FileFormat.IMAGE;
		}
		
		if (Utils.matchesExtension(name, epubExtension))
		{
			return FileFormat.EPUB;
		}
		
		// On a restricted build, after applyPlatformLimits pdfExtension is empty, so this check is
		// skipped and no later list here names .pdf.
		if (!(pdfExtension.isEmpty()) && Utils.matchesExtension(name, pdfExtension))
		{
			return FileFormat.PDF;
		}
		
		if (Utils.matchesExtension(name, ".tif;.tiff"))
		{
			return FileFormat.TIFF;
		}
		
		if (Utils.matchesExtension(name, archiveExtensions))
		{
			return FileFormat.ZIP;
		}
		
		return FileFormat.NONE;
	}

	
	public static FileFormat detectFileTypeAlt(String name)
	{
		// Unlike detectFileType, PDF and TIFF are tested first, and HTML names give HTML rather
		// than TEXT.
		if (!(pdfExtension.isEmpty()) && Utils.matchesExtension(name, pdfExtension))
		{
			return FileFormat.PDF;
		}
		
		if (Utils.matchesExtension(name, ".tif;.tiff"))
		{
			return FileFormat.TIFF;
		}
		
		if (Utils.matchesExtension(name, ".txt;.doc;.smi;.ass;.s2k;.srt;.csv;.ini;.url;.nfo;.cmd;.bat"))
		{
			return FileFormat.TEXT;
		}
		
		if (Utils.matchesExtension(name, htmlExtensions))
		{
			return FileFormat.HTML;
		}
		
		if (Utils.matchesExtension(name, ".jpg;.jpeg;.png;.bmp;.gif;.pic;.webp;.wbp"))
		{
			return FileFormat.IMAGE;
		}
		
		if (Utils.matchesExtension(name, epubExtension))
		{
			return FileFormat.EPUB;
		}
		
		
		if (Utils.matchesExtension(name, archiveExtensions))
		{
			return FileFormat.ZIP;
		}
		
		return FileFormat.NONE;
	}
	
	
	public static void applyPlatformLimits() 
	{
		if (extensionsAdjusted) return;
		extensionsAdjusted = true;
	
		// Restricted builds drop some archive types and all PDF support.
		if (Utils.isRestrictedBuild()) 
		{
			archiveExtensions = archiveExtensions.replace(";.7z", "");
			archiveExtensions = archiveExtensions.replace(";.tgz", "");
			// ;.tar.gz is removed before ;.tar, since removing ;.tar first would leave a stray .gz
			// entry.
			archiveExtensions = archiveExtensions.replace(";.tar.gz", "");
			archiveExtensions = archiveExtensions.replace(";.tar", "");
			imageExtensions = imageExtensions.replace(";.pdf", "");
			// The detect methods test for an empty pdfExtension to skip PDF.
			pdfExtension = "";
		}
	}
	
	
	//Setters
	
			
	public static void setEpubExtension(String extension)
	{
		epubExtension = extension;
	}
	
	
	public static void setTextExtensions(String extensions)
	{
		textExtensions = extensions;
		// An empty or null text list also clears the HTML and EPUB lists, so getDocumentExtensions
		// and getTextAndHtmlExtensions no longer contribute them.
		if (extensions == null || extensions.isEmpty())
		{
			htmlExtensions = "";
			epubExtension = "";
		}
	}
	
	
	public static String getCacheExtension()
	{
		return ".ezimg";
	}
	
	
	public static String getFontExtensions()
	{
		return ".ttf;.otf";
	}
	
	
	public static String getIgnoredExtensions()
	{
		return ".db;.ion;.dat;.url;.lnk;.ini;.nfo;.sh";
	}
	
	
	public static String getPictureExtensions()
	{
		return ".jpg;.jpeg;.png;.bmp;.gif;.pic;.webp;.wbp";
	}
	
	
	public static String getPdfSuffix()
	{
		return ".pdf";
	}
	
	
	public static String getTiffExtensions()
	{
		return ".tif;.tiff";
	}

	
	// Names the settings and viewer helpers use for the lists above.
	public static void init() { applyPlatformLimits(); }
	public static String getTextExtensions() { return textExtensions; }
	/**
	 * Replaces the HTML list, not the text list.
	 */
	public static void setExtraTextExtensions(String extensions) { htmlExtensions = extensions; }
	public static String getExtensions(boolean addArchives) { return getHtmlAndArchiveExtensions(addArchives); }
	public static String getViewableExtensions() { return getAllExtensions(); }
	/**
	 * Unlike the boolean getDocumentExtensions, this returns only the PDF extension, which is
	 * empty on a restricted build after init.
	 */
	public static String getDocumentExtensions() { return getPdfExtension(); }
	public static String getPdfExtensions() { return getPdfExtension(); }
	/**
	 * Returns the TIFF suffixes.
	 */
	public static String getExtraImageExtensions() { return getTiffExtensions(); }
}
