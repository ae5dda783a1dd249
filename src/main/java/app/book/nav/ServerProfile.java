/*
 * Holds one remote connection as a mutable record and converts it to and from one text line: the
 * display name, a byte 1, then host, protocol code, encoding code, url, port, account, cloud name,
 * secure flag, active flag and path, each followed by a TAB. Setters normalise as they go. The url
 * setter can split out path and port, the port setter fills protocol defaults, and the account
 * setter fills host, url and display name for cloud protocols. Several setters read the current
 * protocol, so it must be set before port or account, as parseInto and copyFrom do.
 */
package app.book.nav;

import java.util.Locale;

// Connection settings of a remote server (name, protocol, encoding, URL, port, account, etc.).
public class ServerProfile 
{
	public ServerProfile () { reset(); }
	/**
	 * Milliseconds since the epoch as text; it serves as the fallback display name, so profiles
	 * made within the same millisecond get equal names.
	 */
	public static String timestampId() {
		return "" + System.currentTimeMillis();
	}
	private String displayName = "";
	private ProtocolType protocol = ProtocolType.FTP;
	private int protocolCode = 0;
	private EncodingType encoding = EncodingType.UTF8;
	private int encodingCode = 0;
	private String host = "";
	private String url = "";
	private int port = 0;
	private String path = "";
	private boolean secure = false;
	private boolean active = true;
	private String account = "";
	private String cloudName = "";

	public static String serialize(String dn, String hs, int px, 
			int ec, String url, int pt, String ac, String cc, boolean sc, boolean at, String ph)
	{
		// Only the display name gets a fallback; other null strings are formatted by %s as the
		// text null.
		if (dn==null || dn.isEmpty()) dn = timestampId();
		return String.format(Locale.getDefault(), "%s", dn)
				+ String.format(Locale.getDefault(), "%c", 1) // separator after display name
				+ String.format(Locale.getDefault(), "%s", hs)  // host
				+ String.format(Locale.getDefault(), "%c", 9) // TAB 
				+ String.format(Locale.getDefault(), "%d", px)  // protocol code
				+ String.format(Locale.getDefault(), "%c", 9) // TAB 
				+ String.format(Locale.getDefault(), "%d", ec) // encoding code
				+ String.format(Locale.getDefault(), "%c", 9) // TAB
				+ String.format(Locale.getDefault(), "%s", url) // url
				+ String.format(Locale.getDefault(), "%c", 9) // TAB
				+ String.format(Locale.getDefault(), "%d", pt)  // port
				+ String.format(Locale.getDefault(), "%c", 9) // TAB
				+ String.format(Locale.getDefault(), "%s", ac) // account
				+ String.format(Locale.getDefault(), "%c", 9) // TAB
				+ String.format(Locale.getDefault(), "%s", cc) // cloudName
				+ String.format(Locale.getDefault(), "%c", 9) // TAB
				+ String.format(Locale.getDefault(), "%d", (sc ? 1 : 0)) // secure
				+ String.format(Locale.getDefault(), "%c", 9) // TAB
				+ String.format(Locale.getDefault(), "%d", (at ? 1 : 0)) // active
				+ String.format(Locale.getDefault(), "%c", 9) // TAB
				+ String.format(Locale.getDefault(), "%s", ph) // path
				+ String.format(Locale.getDefault(), "%c", 9); // TAB
	}
	public static ServerProfile parse(final String serialized)
	{
		if (serialized==null || serialized.isEmpty()) 
			return null;
		ServerProfile work = new ServerProfile();
		if (parseInto(work, serialized))
			return work;
		else
			return null;
	}
	public static boolean parseInto(ServerProfile sp, final String serialized)
	{
		// Byte 1 separates the name from the rest and TAB separates the fields; split takes a
		// regex, and neither character is special in one.
		String sLF = String.format("%c", 1);
		String sTB = String.format("%c", 9); // TAB
		if (sp==null)
			return false;
		sp.reset();
		String[] parts = serialized.split(sLF);
		if (parts==null || parts.length < 2)
			return false;
		sp.setDisplayName(parts[0]);
		String[] props = parts[1].split(sTB);
		// Nine fields are required and the path is optional. A profile with an empty path
		// serializes to a line ending in two TABs, and split drops those trailing empty pieces,
		// leaving exactly nine.
		if (props==null || props.length<9)
			return false;
		try{
				// setUrl may itself set path and port from the url; the port field below, and the
				// path field when present, then overwrite them.
				sp.setHost(props[0]);
				sp.setProtocolCodeFromText(props[1]);
				sp.setEncodingCodeFromText(props[2]);
				sp.setUrl(props[3]);
				sp.setPortFromText(props[4]);
				sp.setAccount(props[5]);
				sp.setCloudName(props[6]);
				sp.setSecureFromText(props[7]);
				sp.setActiveFromText(props[8]);
				if (props.length>=10)
					sp.setPath(props[9]);
				return true;
		}catch(Exception ignored){return false;}
	}
	public int getEncodingCode() {
		return this.encodingCode;
	}
	public void setEncodingCode(int encodingCode) 
	{	
		this.encodingCode = encodingCode;
		// Unknown codes map to UTF8 in the enum, while encodingCode keeps the raw number, so the
		// two can differ.
		this.encoding = EncodingType.fromCode(this.encodingCode);
	}
	public EncodingType getEncoding() {
		return encoding;
	}
	public String getEncodingName() {
		return getEncoding().getCharsetName();
	}
	public void setEncodingCodeFromText(String n) 
	{
		// Text that parseInt rejects becomes code 0, which is UTF8.
		int i = 0;
		try{
			i = Integer.parseInt(n);
		}	catch(Exception ignored){}
		this.setEncodingCode(i);
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		// url must not be null, because parseUrl dereferences it. When nothing is found, parseUrl
		// has already stored the plain url, so this assignment writes the same value again.
		if (!this.parseUrl(url))
			this.url = url;
	}
	public String getRemoteLabel() 
	{
		// Prefixing by kind makes the same host under different services give different labels;
		// other protocols return the bare host.
		String res = getHost();
		if (getProtocol()==ProtocolType.GDRIVE) res = "gdrive_" + res;
		else if (getProtocol()==ProtocolType.DROPBOX) res = "dropbox_" + res;
		else if (getProtocol()==ProtocolType.ONEDRIVE) res = "onedrive_" + res;
		else if (getProtocol()==ProtocolType.APP) res = "app_" + res;
		return res;
	}
	public int getProtocolCode() {
		return this.protocolCode;
	}
	public void setProtocolCode(int protocolCode) 
	{	this.protocolCode = protocolCode;
		// Unknown codes map to FILE, while protocolCode keeps the raw number.
		this.protocol = ProtocolType.fromCode(this.protocolCode);
	}
	public void setProtocolCodeFromText(String n) 
	{
		// Text that parseInt rejects gives code 0, which is FILE, not the FTP that reset chooses.
		int i = 0;
		try{
			i = Integer.parseInt(n);
		}	catch(Exception ignored){}
		this.setProtocolCode(i);
	}
	public ProtocolType getProtocol() {
		return protocol;
	}
	public void setProtocol(ProtocolType protocol) 
	{
		this.protocol = protocol;
		this.protocolCode = this.protocol.getCode();
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) 
	{
		// Null becomes empty and every leading slash is dropped, so //a/b is stored as a/b.
		if (path==null || path.isEmpty()) path = "";
		while(path.startsWith("/"))
			path = path.substring(1);
		this.path = path;
	}
	public String getHost(){
		return host;
	}
	public void setHost(String host) 
	{
		// Every slash is removed, not just leading ones, and then leading # characters; #srv/x
		// becomes srvx. A null host throws.
		host = host.replace("/", "");
		while(host.startsWith("#"))
			host = host.substring(1);
		this.host = host;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) 
	{
		// Clamps to 0..65535. A zero then becomes 21 for FTP or 22 for SFTP and stays 0 for other
		// kinds, so the protocol must already be set. Example: setPort(-5) under SFTP stores 22.
		if(port>65535) port = 65535;
		if (port < 0) port = 0;
		if (port<=0){ // default port of the protocol
			if (getProtocol()==ProtocolType.FTP) port = 21;
			else if (getProtocol()==ProtocolType.SFTP) port = 22;
		}
		this.port = port;
	}
	public void setPortFromText(String n) 
	{
		int i = 0;
		try{
			i = Integer.parseInt(n);
		}	catch(Exception ignored){}
		this.setPort(i);
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) 
	{
		// A null or empty name falls back to a timestamp, so the stored name is not left empty.
		this.displayName = displayName;
		if (displayName == null || displayName.isEmpty()) 
			this.displayName = timestampId();
	}
	public String getProtocolName(){
		// FTP is the fallback, so FILE and the cloud kinds also report FTP, and SMB and SMB2 share
		// SMB.
		String res = "FTP";
		if (getProtocol()==ProtocolType.SFTP) res = "SFTP";
		else if (getProtocol()==ProtocolType.WEBDAV) res = "WEBDAV";
		else if (getProtocol()==ProtocolType.SMB || getProtocol()==ProtocolType.SMB2) res = "SMB";
		else if (getProtocol()==ProtocolType.APP) res = "APP";
		return res;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) 
	{
		try{
			this.account = account;

			// Stops after storing the account unless the protocol is a cloud one and the account
			// is non-empty and not the text null.
			if ((getProtocol() != ProtocolType.GDRIVE && getProtocol() != ProtocolType.DROPBOX && getProtocol() != ProtocolType.ONEDRIVE) || this.account==null || this.account.isEmpty() || this.account.equals("null")) return;
			// For cloud accounts, the part before '@' becomes host, url and cloud name.
			int i = this.account.indexOf('@');
			// Example: under DROPBOX, abc@xyz sets host, url and cloud name to abc and the display
			// name to dropbox_abc@xyz. An account that starts with @ is used whole.
			String nm = i<1 ? this.account : this.account.substring(0, i);
			this.setHost(nm);
			this.setUrl(nm);
			this.setCloudName(nm);
			nm = getProtocol()==ProtocolType.DROPBOX ? ("dropbox_" + this.account) 
					: getProtocol()==ProtocolType.ONEDRIVE ? "onedrive_" + this.account : ("gdrive_" + this.account);
			this.setDisplayName(nm);
		}catch(Exception ignored){}
	}
	public String getCloudName()
	{
		return cloudName;
	}
	public void setCloudName(String cloudName)
	{
		this.cloudName = cloudName;
	}
	public boolean isSecure() {
		return secure;
	}
	public void setSecure(boolean secure) {
		this.secure = secure;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public void setActiveFromText(String n) 
	{
		boolean b = false;
		try{
			// Only null or exactly 0 gives false; any other text, including false or an empty
			// string, gives true. setSecureFromText uses the same rule.
			b = (n==null || n.equals("0")) ? false : true;
		}	catch(Exception ignored){}
		this.setActive(b);
	}
	public void setSecureFromText(String n) 
	{
		boolean b = false;
		try{
			b = (n==null || n.equals("0")) ? false : true;
		}	catch(Exception ignored){}
		this.setSecure(b);
	}
	@Override
	public String toString() {
		// Writes the line format that parse and parseInto read back.
		return serialize(getDisplayName(), getHost(), getProtocolCode(), getEncodingCode(), getUrl(), getPort(),
				getAccount(), getCloudName(), isSecure(), isActive(), getPath());
	}
	// Splits scheme, path and port off the url; returns true if any of them was found.
	public boolean parseUrl(String url)
	{
		boolean res = true;
		boolean found;
		final String NOT = "";
		// Everything up to and including // is the scheme. The rest goes through
		// FileUtils.normalizeAddress before splitting.
		int i = url.indexOf("//");
		String protocol = NOT;
		if (i>=0){
			protocol = url.substring(0, i + 2).trim();
			url = url.substring(i + 2);
			url = FileUtils.normalizeAddress(url);
			found = true;
		}
		else
			found = false;
		// The first slash after at least one character splits off the path, which setPath stores
		// without leading slashes.
		i = url.indexOf("/");
		if (i>0){
			String p = url.substring(i + 1);
			url = url.substring(0, i);
			this.setPath(p);
			found = true;
		}
		// A colon then splits off the port, handled by setPortFromText with its clamping and
		// defaults. Example: h:2121/pub gives path pub, port 2121, url h, and a true return.
		i = url.indexOf(":");
		if (i>0){
			String s = url.substring(i + 1).trim();
			url = url.substring(0, i);
			this.setPortFromText(s);
		}
		else
			res = found;
		this.url = ((protocol.isEmpty() || protocol.equalsIgnoreCase("https://")) ? protocol : NOT) + url;
		return res;
	}
	public void reset(){
		// Most fields are assigned directly, so no normalisation or cloud handling runs; the port
		// resolves to 21 because the protocol was just set to FTP.
		this.displayName = timestampId();
		this.setProtocol(ProtocolType.FTP);
		this.host = "";
		this.url = "";
		this.port = this.getProtocol()==ProtocolType.FTP ? 21 : (this.getProtocol()==ProtocolType.SFTP ? 22 : 0);
		this.path = "";
		this.account = "";
		this.cloudName = "";
		this.setEncodingCode(EncodingType.UTF8.getCode());
		this.secure = false;
		this.active = true;
	}
	public ServerProfile copyFrom(ServerProfile src, boolean cpy)
	{
		// With cpy false this profile keeps its display name, though setAccount may still replace
		// it for cloud protocols.
		if (cpy)
			this.setDisplayName(src.getDisplayName());
		this.setProtocolCode(src.getProtocolCode());
		this.setHost(src.getHost());
		this.setUrl(src.getUrl());
		this.setPort(src.getPort());
		this.setPath(src.getPath());
		this.setAccount(src.getAccount());
		this.setCloudName(src.getCloudName());
		this.setEncodingCode(src.getEncodingCode());
		this.setSecure(src.isSecure());
		this.setActive(src.isActive());
		return this;
	}
	public boolean isSameConnection(ServerProfile other)
	{
		if (other==null)
			return false;
		if (this.getDisplayName().equals(other.getDisplayName()))
			return false;
		// Compares protocol code, url and account; host, port, path and encoding are not compared.
		if (this.getProtocolCode()!=other.getProtocolCode())
			return false;
		if (!this.getUrl().equals(other.getUrl()))
			return false;
		if (!this.getAccount().equals(other.getAccount()))
			return false;
		return true;
	}

	// Names the dialogs and lists use for the fields above. The record has no fields of these
	// names: user = account, password = cloudName, anonymous = secure, passive = active,
	// init path = path, name/title = displayName, and an app shortcut's label is its host.
	public void setType(ProtocolType protocol) { setProtocol(protocol); }
	public void setProtocolType(ProtocolType protocol) { setProtocol(protocol); }
	public String getTypeName() { return getProtocolName(); }
	public String getName() { return getDisplayName(); }
	public String getTitle() { return getDisplayName(); }
	public void setName(String name) { setDisplayName(name); }
	public void setLabel(String label) { setHost(label); }
	public String getUserId() { return getAccount(); }
	public void setUserId(String user) { setAccount(user); }
	public String getPassword() { return getCloudName(); }
	public void setPassword(String password) { setCloudName(password); }
	public String getInitPath() { return getPath(); }
	public void setInitPath(String path) { setPath(path); }
	public boolean isPassive() { return isActive(); }
	public void setPassive(boolean passive) { setActive(passive); }
	public boolean isAnonymous() { return isSecure(); }
	public void setAnonymous(boolean anonymous) { setSecure(anonymous); }
	public void setEncoding(int code) { setEncodingCode(code); }
	public void setPortText(String port) { setPortFromText(port); }
	public void clear() { reset(); }
	public boolean isSameDevice(ServerProfile other) { return isSameConnection(other); }

	/** Id the edit dialog keeps while a profile is edited; it is not part of the record. */
	private String seq = "";
	public static String createSeq() { return timestampId(); }
	public String getSeq() { return seq; }
	/**
	 * Null becomes empty, so getSeq does not return null.
	 */
	public void setSeq(String seq) { this.seq = seq == null ? "" : seq; }

	public enum ProtocolType {
			
		NONE(-1),
		FILE(0),
		FTP(1),
		SMB(2),
		SMB2(3),
		GDRIVE(4),
		DROPBOX(5),
		SFTP(6),
		WEBDAV(7),
		ONEDRIVE(8),
		CACHE(9),
		ICON(10),
		APP(11);

		private int code = 0;
		ProtocolType(int code) {
			this.code = code;
		}
		/**
		 * Linear scan over the constants; a code with no match falls back to FILE rather than
		 * NONE.
		 */
		public static ProtocolType fromCode(int c) {
			for (ProtocolType t : ProtocolType.values()) {
				if (t.code == c)
					return t;
			}
			return FILE;
		}	
		public int getCode() {
			return this.code;
		}

	}
	public enum EncodingType {
		
		UTF8(0),
		UNICODE(1),
		UNICODE_BE(2),
		EUC_KR(3),
		ISO_8859_1(4)		;


		private int code = 0;
		EncodingType(int code) {
			this.code = code;
		}
		/**
		 * A code with no match falls back to UTF8.
		 */
		public static EncodingType fromCode(int c) {
			for (EncodingType t : EncodingType.values()) {
				if (t.code == c)
					return t;
			}
			return UTF8;
		}
		public int getCode() {
			return this.code;
		}
		public String getCharsetName() 
		{
			String res = "UTF-8"; // DEFAULT
			// Switches on the numeric code; code 0 and any unlisted code give UTF-8.
			switch(this.code){
			case 1: res = "UTF-16"; break;
			case 2: res = "UTF-16BE"; break;
			case 3: res = "euc-kr"; break;
			case 4: res = "ISO-8859-1"; break;
			}
			return res;
		}
	}
}
