/*
 * Stores settings as sections of key=value pairs in an in-memory KeyValueStore under keys
 * "section.key", plus protected sections stored whole under "@section". Once openPrefs has run,
 * every put is mirrored into SharedPreferences. loadFile decrypts a whole file and parseLines
 * rebuilds the store from its [section] lines; toString turns the store back into that text, and
 * saveFile writes it through DocumentFiles. Reads look in the store first, then in the
 * preferences, then use the caller's default. setFileName must come before openPrefs, since the
 * preference file name is taken from it.
 */
package app.book.nav;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.alvario.easyview.support.DocumentFiles;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsStore 
{
	/**
	 * Static, so one readDebuggableFlag or setDebuggable call affects every instance; when true,
	 * toString writes protected values unencrypted.
	 */
	private static boolean debuggable = false;
	
	private final KeyValueStore config = new KeyValueStore();
	private String fileName = "";
	private SharedPreferences prefs = null;
	/**
	 * Set only by a successful loadFile and never reset.
	 */
	private boolean fileLoaded = false;
	
	
	@Override
	protected void finalize()
	{
		//do nothing
	}
	
	
	private boolean parseLines(List<String> data) 
    {
        try 
        {
            // The store is cleared before the null check, so a null list still empties it.
            config.clear(); // start fresh
            if (data == null) return false;

            String currentHeader = "";
            boolean isEncryptedSection = false;

            StringBuilder encryptedValueBuilder = new StringBuilder();

            for (int i = 0; i < data.size(); i++) 
            {
                String line = data.get(i).trim();
                if (line.isEmpty()) continue;

                // New section
                if (line.startsWith("[")) 
                {
                    // commit pending encrypted value
                    if (isEncryptedSection && !currentHeader.isEmpty()) 
                    {
                        String value = encryptedValueBuilder.toString();
                        if (!value.isEmpty()) {
                            // A protected section's collected lines are decrypted together when
                            // the next header begins; the block after the loop handles the last
                            // section.
                            putProtected(currentHeader, Utils.decrypt(value));
                        }
                    }

                    // header update
                    currentHeader = line.replace("[", "").replace("]", "").trim();
                    // Headers starting with @ mark protected sections, whose body lines are
                    // gathered rather than split on '='; lines before the first header are
                    // ignored.
                    isEncryptedSection = currentHeader.startsWith("@");

                    // Reset for each section, so text from one protected section never carries
                    // into the next.
                    encryptedValueBuilder = new StringBuilder();
                }
                // Regular key/value data
                else if (!currentHeader.isEmpty()) 
                {
                    if (isEncryptedSection) 
                    {
                        // multi-line binary/text data
                        encryptedValueBuilder.append(line).append("\n");
                    } 
                    else 
                    {
                        int eqIndex = line.indexOf('=');
                        // eqIndex > 0 rejects lines with no key; e.g. "zoom=1.5" under [View]
                        // becomes putValue("View", "zoom", "1.5"), stored as View.zoom. Entries
                        // with an empty value are dropped.
                        if (eqIndex > 0) 
                        {
                            String key = line.substring(0, eqIndex);
                            String value = line.substring(eqIndex + 1);
                            if (!key.isEmpty() && !value.isEmpty()) 
                            {
                                // putValue also writes to preferences, so loading while prefs are
                                // open copies the file into them.
                                putValue(currentHeader, key, value);
                            }
                        }
                    }
                }
            }

            // commit encrypted section at EOF
            if (isEncryptedSection && !currentHeader.isEmpty()) 
            {
                String value = encryptedValueBuilder.toString();
                if (!value.isEmpty()) 
                {
                    putProtected(currentHeader, Utils.decrypt(value));
                }
            }

            return true;
        } 
        catch (OutOfMemoryError | Exception ignore) 
        {
            // On failure the store keeps whatever was parsed before the error.
            return false;
        }
    }
		
	
	private boolean parseText(String txt) 
	{
		if (txt == null || txt.isEmpty()) return false;
		// Lines split on \n keep any \r, which the trim in parseLines removes.
		String[] lines = txt.split("\\n");
		ArrayList<String> list = new ArrayList<>();
		Collections.addAll(list, lines);
		return parseLines(list);
	}
	
	
	public boolean openPrefs(Context context) 
    {
        if (context == null) return false;
        // Opened only once; later calls keep the first preference file even if setFileName
        // changes.
        if (prefs != null) return true;

        boolean ok = false;
        try 
        {
            // The name is the lowercased file name part of fileName, the same lowercasing that
            // saveFile applies.
            String sName = Utils.extractFileName(getFileName()).toLowerCase();
            prefs = context.getSharedPreferences(sName, Context.MODE_PRIVATE);
            ok = (prefs != null);
        } 
        catch (Exception ignore) 
        {
        	// Do nothing
        }

        return ok;
    }
	

    public boolean getBoolean(String section, String key, boolean defaultBool)
    {
    	String sTxt = getValue(section, key, "");
    	if (sTxt.isEmpty()) return defaultBool;
    	boolean isTrue = defaultBool;
    	
		try 
		{
			// Boolean.parseBoolean yields true only for "true" in any case; any other non-empty
			// text, such as "1" or "yes", gives false, not the default.
			isTrue = Boolean.parseBoolean(sTxt);
		} 
		catch (Exception ignore) 
		{
			// Do nothing
		}
		
		return isTrue;
    }

	
	public String getFileName() 
	{
		return fileName;
	}
	
	
	public float getFloat(String section, String key, float defaultFloat)
    {
    	String sTxt = getValue(section, key, "");
    	if (sTxt.isEmpty()) return defaultFloat;
    	float value = defaultFloat;
    	
		try 
		{
			// Text that does not parse, such as "abc", leaves the default.
			value = Float.parseFloat(sTxt);
		} 
		catch (Exception ignore) 
		{
			//do nothing
		}
		
		return value;
    }

	
	public int getInt(String section, String key, int defaultInt)
	{
    	String sTxt = getValue(section, key, "");
    	if (sTxt.isEmpty()) return defaultInt;
    	int value = defaultInt;

		try 
		{
			// Unparseable text, e.g. "1.5" or a value past int range, keeps the default.
			value = Integer.parseInt(sTxt);
		} 
		catch (Exception ignore) 
		{
			// Do nothing
		}
		
		return value;
	}

	
	public String[] getSection(String section) 
	{
	    // Looks up a protected entry, adding @ if missing, so "Notes" and "@Notes" read the same
	    // stored text; returns null when the name or text is empty.
	    String name = section.trim();
	    if (name.isEmpty()) return null;
	
	    // Normalize: ensure leading '@'
	    if (!name.startsWith("@")) 
	    {
	        name = "@" + name;
	    }
	
	    // Fetch from config
	    String txt = config.getString(name).trim();
	    if (txt.isEmpty()) {
	        return null;
	    }
	
	    // Return as array of lines
	    return txt.split("\\n");
	}

	
	
	public String getPref(String key, String defaultStr)
	{
		// Returns "" rather than the default when preferences are not open; getValue then falls
		// back to its own default.
		if (prefs == null) return "";
		String sTxt = prefs.getString(key, defaultStr);
		// A stored empty string also yields the default.
		if (sTxt == null || sTxt.isEmpty()) return defaultStr; 
		return sTxt;
	}
	
	
	public String getValue(String section, String key, String defaultStr)
	{
		String sName = section.trim();
		String sKey = key.trim();
		if (sName.isEmpty() || sKey.isEmpty()) return defaultStr;
		
		// A leading @ is dropped here, so "@View" and "View" address the same key View.zoom;
		// protected entries stored under "@View" are not reached this way.
		if (sName.startsWith("@"))
		{
			sName = sName.substring(1);
		}

		sName += "." + sKey;
		String sTxt = config.getString(sName);
		// Order: store, then preferences under the same dotted key, then the default; e.g. with no
		// View.zoom in the store but "2" in preferences, getValue("View", "zoom", "1") returns
		// "2".
		if (sTxt.isEmpty()) sTxt = getPref(sName, defaultStr);
		if (sTxt.isEmpty()) sTxt = defaultStr;
		return sTxt;
	}

	
	public boolean hasData()
	{
		// True only after a successful loadFile that left at least one entry.
		return fileLoaded && config.size() > 0;
	}
	
	
    public boolean loadFile(String localFile)
	{
		if (localFile.isEmpty()) return false;
		boolean ok = false;
		try 
		{
			byte[] buffer = Utils.readAllBytes(new FileInputStream(localFile));
			if (buffer == null) return false;
			// Bytes decode with the platform default charset; saveFile's getBytes uses the same
			// one.
			String txt = new String(buffer);
			// The whole file is decrypted before parsing; protected sections are decrypted once
			// more inside parseLines.
			txt = Utils.decrypt(txt);			
			if (parseText(txt))
			{
				ok = true;
				fileLoaded = true;
			} 
		}
		catch(Exception ignore)
		{
			//do nothing
		}
		
		return ok;
	}
	
	
	public boolean saveFile(Context context, String file)
    {
        // An empty argument falls back to the name set by setFileName.
        if (file.isEmpty()) file = fileName;
        if (file.isEmpty()) return false;
        String folder = Utils.withTrailingSeparator(Utils.extractFolder(file));
        // Only the file name part is lowercased, not the folder; this local fileName shadows the
        // field, which stays unchanged.
        String fileName = folder + Utils.extractFileName(file).toLowerCase();
        String source = toString();

        OutputStream stream = DocumentFiles.openOutputStream2(context, fileName);

        if (stream != null)
        {
            // Returns false when the stream cannot be opened.
            return Utils.writeBytes(context, stream, source.getBytes());
        }
        else
        {
            return false;
        }
    }

	
	public void putFloat(String section, String key, float value)
	{
		putValue(section, key, String.valueOf(value));
	}

	
	public void putInt(String section, String key, int value)
	{
		putValue(section, key, String.valueOf(value));
	}

	
	public void putBoolean(String section, String key, boolean value)
	{
		putValue(section, key, String.valueOf(value));
	}

	
	public boolean putValue(String section, String key, String value)
	{
		String sName = section.trim();
		String sKey = key.trim();
		// Values are trimmed, and an empty one is still stored and mirrored, but toString skips
		// empty values, so it never reaches the file.
		String sValue = value.trim();
		if (sName.isEmpty() || sKey.isEmpty()) return false;
		
		if (sName.startsWith("@"))
		{
			// Stripping @ keeps plain keys out of the @ names that putProtected and getSection
			// use.
			sName = sName.substring(1);
		}
		
		sName += "." + sKey;
		
		config.put(sName, sValue);
		writePrefs(sName, sValue);
		return true;
	}
	

	public void readDebuggableFlag(Context context)
	{
		if (context == null) return;
		
		try 
		{
			ApplicationInfo info = context.getApplicationInfo();
			// FLAG_DEBUGGABLE comes from the app's manifest; an exception leaves the flag
			// unchanged.
			debuggable = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} 
		catch (Exception ignore) 
		{
			// do nothing
		}
	}
	
	
	public void setDebuggable(boolean value)
	{
		debuggable = value;
	}
	
	
	public void setFileName(String file) 
	{
		fileName = file;
	}
	
	
	@Override
	public String toString() 
    {
        StringBuilder builder = new StringBuilder();

        try
        {
            String currentSection = "";

            // Each line is expected as "section.key=value" or "@section=value"; lines in other
            // shapes are skipped.
            String[] configLines = config.toLines();

            if (configLines == null) return "";

            for (String line : configLines)
            {
                if (line.isEmpty()) continue;

                String section;
                String key;
                String value;

                boolean isEncrypted = line.startsWith("@");
                if (isEncrypted)
                {
                    // Protected entry: section name before '=', value after it
                    int posEqual = line.indexOf('=');
                    // Splits at the first '=', so the protected value may itself contain '='.
                    if (posEqual <= 0) continue; // malformed, skip

                    section = line.substring(0, posEqual);
                    value = line.substring(posEqual + 1);

                    key = "";
                }
                else
                {
                    // The section ends at the first '.', so a key may contain dots but a section
                    // name may not; e.g. "View.zoom=1.5" gives section View, key zoom, value 1.5.
                    int posDot = line.indexOf('.');
                    if (posDot <= 0) continue; // malformed, skip

                    section = line.substring(0, posDot);
                    key = line.substring(posDot + 1);

                    int posEqual = key.indexOf('=');
                    if (posEqual <= 0) continue; // malformed, skip

                    value = key.substring(posEqual + 1).trim();
                    key = key.substring(0, posEqual);

                    if (key.isEmpty()) continue; // malformed, skip

                }

                // Empty values are dropped here, which is why putValue with "" never reaches the
                // file.
                if (section.isEmpty() || value.isEmpty()) continue;

                // A header is written whenever the section differs from the previous line's, with
                // a blank line before every header but the first; entries of one section share a
                // header only when their lines are adjacent.
                if (currentSection.isEmpty() || !(currentSection.equals(section)))
                {
                    if (!currentSection.isEmpty()) builder.append("\n");

                    if (section.startsWith("@")) isEncrypted = true;

                    builder.append("[").append(section).append("]").append("\n");
                    currentSection = section;
                }

                if (isEncrypted)
                {
                    // Protected values go on their own line under [@name], which parseLines
                    // gathers and decrypts on load; with debuggable set they are written in plain
                    // text.
                    if (debuggable)
                    {
                        builder.append(value).append("\n");
                    }
                    else
                    {
                        builder.append(Utils.encrypt(value)).append("\n");
                    }
                }
                else
                {
                    builder.append(key).append("=").append(value).append("\n");
                }
            }

            return builder.toString();
        }
        catch (OutOfMemoryError| Exception ignore)
        {
            //do nothing
        }

        return "";
    }

	
	public boolean putProtected(String section, String value)
	{
		String sName = section.trim();
		String sValue = value.trim();
		if (sName.isEmpty()) 
		{
			return false;
		}
		
		// The @ prefix keeps protected entries apart from dotted keys; e.g. putProtected("Notes",
		// v) stores under @Notes, which getSection("Notes") reads.
		if (!(sName.startsWith("@")))
		{
			sName = "@" + sName;
		}
		
		config.put(sName, sValue);
		writePrefs(sName, sValue);
		return true;
	}
	

	public void writePrefs(String key, String value)
	{
		// Does nothing until openPrefs has succeeded; apply() updates the preferences in memory
		// and writes them to disk in the background.
		if (prefs == null) return;
		
		SharedPreferences.Editor preferencesEditor = prefs.edit();
		if (preferencesEditor == null) return;
		
		preferencesEditor.putString(key, value);
		preferencesEditor.apply();
	}
}
