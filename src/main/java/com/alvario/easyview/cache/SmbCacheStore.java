/*
 * Keeps a browsable view of SMB servers: it connects with the profile's URL and account, lists
 * shares, lists folders, uploads, downloads, deletes and renames entries, and caches listings
 * through the inherited putCache. Every operation first turns a display path into a share name and
 * an in-share path with splitPath, then gets a DiskShare from openShare, which connects through
 * notifyConnected when needed. The fields client, session, share and entries hold that connection
 * state between calls. prepare tears them down, and most failures call it so the next operation
 * reconnects from scratch. Entries travel as LibraryEntry strings, and the favorite flag marks
 * directories and shares.
 */
package com.alvario.easyview.cache;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import app.book.nav.FileTypes;
import app.book.nav.FileUtils;
import app.book.nav.LibraryEntry;
import app.book.nav.ServerProfile;
import app.book.nav.ShuffledListCache;
import app.book.nav.StatusHolder;

import com.alvario.easyview.filelist.FileRowRenderer;
import com.alvario.easyview.support.DocumentFiles;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.ViewerHelper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.msfscc.fileinformation.FileRenameInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;
import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo1;
import com.rapid7.client.dcerpc.transport.RPCTransport;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;

public class SmbCacheStore extends RemoteBrowser {
  /**
   * Result of splitPath: the first path segment as the share name and the rest as the path inside
   * that share. Both are empty by default.
   */
  public static class SharePath {
    public String share = "";
    public String path = "";
  }
  /**
   * SMB connection from config.connect. While this and session are both non-null, notifyConnected
   * treats the store as connected.
   */
  private Connection client;
  private Session session;
  /**
   * Share opened most recently. openShare reuses it only while lastSharePath still matches the
   * requested share key.
   */
  private DiskShare share;
  /**
   * Share list built by loadShares, held as LibraryEntry strings flagged as favorites. prepare and
   * a change of server or account clear it.
   */
  private final List<String> entries = new ArrayList<>();
  private String currentShare = "";
  /**
   * Server URL and account, joined by '#', of the last connection that fully succeeded. It is set
   * only after shares load, so a failed attempt resets the state again on the next call.
   */
  private String connectionKey = "";
  /**
   * Key of the open share, formed by joining getLastSharePath() and the share name. An empty value
   * forces openShare to reconnect the share.
   */
  private String lastSharePath = "";
  private SMBClient config;

  /**
   * With this protocol setup, the cache name becomes "easyview.ftp.cache.SMB". The field
   * initializer leaves config null, so the client factory is created here.
   */
  public SmbCacheStore() {
    super();
    locationType = ServerProfile.ProtocolType.SMB;
    baseSuffix = "SMB";
    cacheName = "easyview.ftp.cache." + baseSuffix;
    getProfile().setProtocol(locationType);
    if (config == null) {
      config = new SMBClient();
    }
  }

  /**
   * Refills entries with the server's shares through the SRVSVC RPC pipe on the current session,
   * and caches them under getLastSharePath(). It returns true whenever client and session exist,
   * even when listing fails, and false when they don't. On an exception outside the listing it
   * clears the list and drops the connection.
   */
  private boolean loadShares(Context context, Handler handler) {
    try {
      entries.clear();

      if ((client != null) && (session != null)) {
        // connected: enumerate the shares through the server service
        RPCTransport bind = SMBTransportFactories.SRVSVC.getTransport(session);
        ServerService srv = new ServerService(bind);
        try {
          Iterator<NetShareInfo1> iterator = srv.getShares1().iterator();
          while (iterator.hasNext()) {
            NetShareInfo0 si = iterator.next();
            // Each share becomes a child of getLastSharePath(). The favorite flag makes it behave
            // like a directory in deleteEntries and findAdjacentItem.
            LibraryEntry e = LibraryEntry.parse(getLastSharePath() + "/" + si.getNetName());
            if (e == null) {
              continue;
            }
            e.setFavorite(true);
            entries.add(e.toString());
          }
          putCache(context, getLastSharePath(), entries);
        } catch (Exception e) {
        }

        // With the list empty, indexOfEntry can only return -1, so any non-empty currentShare is
        // cleared here.
        if (entries.size() == 0) {
          if (!currentShare.isEmpty()) {
            if (indexOfEntry(currentShare) < 0) {
              currentShare = "";
            }
          }
        }

        return true;
      }
      return false;
    } catch (Exception e) {
      entries.clear();
      prepare(context);
      return false;
    }
  }

  /**
   * Prefers an exact path match and falls back to a case-insensitive one. For example, key "Music"
   * against a stored "music" fails the first pass and is found in the second. It returns -1 when
   * neither pass matches.
   */
  private int indexOfEntry(String key) {
    int slot = findEntry(key, false);
    if (slot >= 0) {
      return slot;
    }
    slot = findEntry(key, true);
    return slot;
  }

  /**
   * True on Android KitKat (API 19) and later.
   */
  public static boolean isSupported() { return isAtLeastKitKat(); }

  public static boolean isAtLeastKitKat() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

  /**
   * Turns a display path into "share/dir/name" form. It strips the absolute form of the profile's
   * display name as a prefix, then drops a parent equal to the display name and any leading slash.
   * If any step throws, the target is returned as it stood when the failure happened.
   */
  private String toRemotePath(Context context, String target) {
    try {
      String root = PathResolver.toAbsolutePath(context, getProfile().getDisplayName());
      target = PathResolver.toAbsolutePath(context, target);
      if (target.startsWith(root)) {
        target = target.substring(root.length());
      }
      target = FileUtils.normalizeSlashes(target);
      String parent = FileUtils.parentDir(target);
      String name = FileUtils.baseName(target);
      // A parent that is just the profile's display name stands for the server root, so only the
      // bare name is kept.
      if (parent.equals(getProfile().getDisplayName())) {
        parent = "";
      }
      String candidate = FileUtils.joinPath(parent, name);
      if (candidate.startsWith("/")) {
        // no leading slash
        candidate = candidate.substring(1);
      }
      return FileUtils.normalizeSlashes(candidate);
    } catch (Exception e) {
      return target;
    }
  }

  /**
   * Linear scan over entries that parses each stored string. With search set it compares
   * case-insensitively. It returns the first matching index, or -1.
   */
  private int findEntry(String key, boolean search) {
    LibraryEntry e;
    int slot = -1;
    for (int i = 0; i < entries.size(); i++) {
      e = LibraryEntry.parse(entries.get(i));
      if (search) {
        if (key.equalsIgnoreCase(e.getPath())) {
          slot = i;
          break;
        }
      } else {
        if (key.equals(e.getPath())) {
          slot = i;
          break;
        }
      }
    }
    return slot;
  }

  /**
   * Deletes each listed remote entry, with directories removed recursively. Each success is
   * counted through addSelectedItem. The result is true only when at least one entry was deleted,
   * because resetCounts zeroes the count first.
   */
  public boolean deleteEntries(Context context, Handler handler, List<String> entries) {
    try {
      setOnline(false);
      resetCounts();
      StatusHolder.setStatus(-1030);

      boolean hasItems = ((entries != null) && (entries.size() > 0));
      if (!hasItems) {
        return false;
      }
      StatusHolder.setStatus(-1000);

      FileUtils.sendMessage(handler, 5031);
      StatusHolder.setStatus(-1030);

      for (String path : entries) {
        LibraryEntry entry = LibraryEntry.parse(path);
        if (entry == null) {
          continue;
        }
        // The favorite flag is the directory marker that fetchItems and loadShares set.
        boolean directory = entry.isFavorite();
        SharePath sharePath = splitPath(context, entry.getPath());
        String target = sharePath.path;
        share = openShare(context, sharePath.share);
        // A share that can't be opened stops the whole batch with false, even if earlier entries
        // were already deleted.
        if (share == null) {
          return false;
        }
        // An empty in-share path names a share itself; shares are skipped rather than deleted.
        if (target.isEmpty()) {
          continue;
        }
        try {
          if (directory) {
            // The true argument makes rmdir recursive, so non-empty folders go too. A failure on
            // one entry is ignored and the loop moves on.
            share.rmdir(target, true);
          } else {
            share.rm(target);
          }
          addSelectedItem(target);
        } catch (Exception e) {
        }
      }

      if (getItemCount() > 0) {
        StatusHolder.setStatus(0);
        return true;
      }
    } catch (Exception e) {
      prepare(context);
    }
    return false;
  }

  /**
   * Example: "music/rock/a.mp3" gives share "music" and path "rock/a.mp3", and "music" alone gives
   * share "music" with an empty path. An empty input also clears currentShare.
   */
  public SharePath splitPath(Context context, String path) {
    SharePath result = new SharePath();
    // make the path relative to the profile root
    path = toRemotePath(context, path);
    if ((path == null) || path.isEmpty()) {
      currentShare = "";
      return result;
    }
    result.share = path;
    result.path = "";
    // Only a slash after the first character splits the string. A string starting with '/' stays
    // whole as the share name.
    int slot = path.indexOf('/');
    if (slot > 0) {
      result.share = path.substring(0, slot);
      result.path = path.substring(slot + 1);
    }
    return result;
  }

  /**
   * Returns the DiskShare for a share name. It first makes sure the session exists through
   * notifyConnected, then reuses the current share when the joined key matches lastSharePath, and
   * otherwise connects the share on the session. It returns null for an empty name or on failure.
   */
  public DiskShare openShare(Context context, String target) {
    if ((target == null) || target.isEmpty()) {
      return null;
    }
    DiskShare pending = null;
    try {
      notifyConnected(context, null);

      String value = FileUtils.joinPath(getLastSharePath(), target);
      // A null share or an empty key forces a fresh connect. This happens after prepare or a
      // failed open, which leaves lastSharePath empty.
      if ((share == null) || lastSharePath.isEmpty() ||
          (!lastSharePath.equals(value))) {
        pending = (DiskShare) session.connectShare(target);
      } else {
        pending = share;
      }
      share = pending;
      lastSharePath = value;
    } catch (Exception e) {
      pending = null;
      lastSharePath = "";
    }
    return pending;
  }

  /**
   * Computed lazily from getLastSharePath() and the profile path, split into share and in-share
   * path and joined back. Once set, it stays until setRootPath or findRootDir replaces it.
   */
  @Override
  public String getRootDir() {
    if ((rootDir == null) || rootDir.isEmpty()) {
      String path =
          FileUtils.joinPath(getLastSharePath(), getProfile().getPath());
      SharePath sp = splitPath(null, path);
      rootDir = FileUtils.joinPath(getLastSharePath(), sp.share);
      rootDir = FileUtils.joinPath(rootDir, sp.path);
    }
    return rootDir;
  }

  /**
   * Only the share part is kept in currentShare; the in-share path is computed but not stored.
   */
  public void setSharePath(Context context, String target) {
    String value = FileUtils.joinPath(getLastSharePath(), target);
    SharePath sp = splitPath(context, value);
    currentShare = sp.share;
    String path = sp.path;
  }

  /**
   * Returns rootDir as currently stored, without computing it. It can be null or empty if
   * getRootDir and setRootPath have not run yet.
   */
  @Override
  public String getRootDirFor(boolean cache) {
    return rootDir;
  }

  /**
   * Tests the directory bit of an SMB file-attributes value.
   */
  public boolean isDirectoryAttr(long attr) {
    return EnumWithValue.EnumUtils.isSet(attr, FileAttributes.FILE_ATTRIBUTE_DIRECTORY);
  }

  /**
   * Resolves the path and prefixes the profile's display name. The result replaces rootDir, which
   * also changes what getRootDir returns.
   */
  public void setRootPath(String path) {
    path = resolvePath(null, path);
    rootDir = FileUtils.joinPath(getProfile().getDisplayName(), path);
  }

  /**
   * Lists a folder using every known file extension as the filter.
   */
  @Override
  public List<String> fetchList(Context context, Handler handler, String target) {
    return fetchItems(context, handler, target, FileTypes.getAllExtensions());
  }

  /**
   * Lists a remote folder as LibraryEntry strings and caches the result under the resolved root.
   * With no share in the target, it returns a copy of the share list instead. It returns null when
   * nothing can be listed or an exception occurs, and an exception also drops the connection.
   */
  @Override
  public List<String> fetchItems(Context context, Handler handler, String target, String mask) {
    try {
      List<FileIdBothDirectoryInformation> files = null;

      FileUtils.sendMessage(handler, 5003);
      SharePath sp = splitPath(context, target);
      findRootDir(context, getLastSharePath());
      if (sp.share.isEmpty()) {
        return new ArrayList<>(entries);
      }
      share = openShare(context, sp.share);
      if (share == null) {
        return new ArrayList<>(entries);
      }
      findRootDir(context, getLastSharePath());
      getRootDir();

      // walk up parents until a listable path resolves
      String actual = sp.path;
      // Falls back to parent folders while listing fails. For example, a missing "a/b/c" is
      // retried as "a/b" and then "a". The loop ends without listing once the parent becomes
      // empty, so the share root is listed only when it was the requested path.
      while (true) {
        try {
          files = share.list(actual);
        } catch (Exception e) {
        }
        if (files != null) {
          break;
        }
        actual = FileUtils.normalizeSlashes(FileUtils.parentPath(actual));
        if (actual.isEmpty()) {
          break;
        }
      }

      // The folder actually listed, which may be a parent of the request, becomes the root and the
      // prefix for every returned entry.
      String location = FileUtils.joinPath(FileUtils.joinPath(getLastSharePath(), sp.share), actual);
      findRootDir(context, location);

      if (files != null) {
        // This local list shadows the field, so the cached share list is not touched by a folder
        // listing.
        List<String> entries = new ArrayList<>();

        String extra;
        for (FileIdBothDirectoryInformation fd : files) {
          extra = fd.getFileName();
          if (extra.equals(".") || extra.equals("..")) {
            continue;
          }
          boolean skip = false;
          // Single-pass block used as a breakable filter. Directories are always kept, every file
          // is kept when the mask is empty, and otherwise the name must match the mask.
          do {
            if (isDirectoryAttr(fd.getFileAttributes())) {
              break;
            }

            // no filter given
            if (mask.isEmpty()) {
              break;
            }

            skip = !FileUtils.matchesName(extra, mask);
          } while (false);
          if (skip) {
            continue;
          }

          extra = FileUtils.joinPath(location, extra);
          long length = fd.getEndOfFile();
          LibraryEntry e = LibraryEntry.parse(extra);
          if (e == null) {
            continue;
          }
          // set length
          e.setFileSize(length);
          // The stamp takes the file size as well, so a changed size gives a changed stamp.
          e.setStamp(length);
          e.setModifiedAt(fd.getLastWriteTime().toEpochMillis());
          e.setCreatedAt(fd.getCreationTime().toEpochMillis());
          e.setFavorite(EnumWithValue.EnumUtils.isSet(fd.getFileAttributes(),
              FileAttributes.FILE_ATTRIBUTE_DIRECTORY));
          entries.add(e.toString());
        }
        // getRootDir now returns the location set just above, so the cache key is the folder
        // really listed.
        putCache(context, getRootDir(), entries);
        FileUtils.sendMessage(handler, 5001);
        return entries;
      }
    } catch (Exception e) {
      prepare(context);
    }
    return null;
  }

  /**
   * Uploads the local file at outputPath into the remote folder named by item, keeping the local
   * base name. It creates the remote parent folders, removes any existing file, and then streams
   * the data. It returns true only when the copy loop reaches end of input without cancellation or
   * an exception.
   */
  @Override
  public boolean fetchFile(Context context, Handler handler, String item, String outputPath, long stamp) {
    boolean accepted = false;
    if (item == null || item.isEmpty()) {
      item = "/";
    }

    String build = "";

    StatusHolder.setStatus(-1020);
    setOnline(false);
    itemWait = 0;
    cancelled = false;

    extra = "";
    File file = new File(outputPath);
    // A missing local source ends the call with status -3 before any connection is made.
    if (!file.exists()) {
      StatusHolder.setStatus(-3);
      return false;
    }
    long total = file.length();

    LibraryEntry entry = LibraryEntry.parse(item);
    if (entry == null) {
      return false;
    }
    StatusHolder.setStatus(-1000);
    StatusHolder.setStatus(-1020);

    SharePath sharePath = splitPath(context, entry.getPath());
    share = openShare(context, sharePath.share);
    if (share == null) {
      return false;
    }
    String path = sharePath.path;
    // Example: item folder "docs/sub" and local "/sdcard/a.pdf" give the remote path
    // "docs/sub/a.pdf".
    path = FileUtils.joinPath(path, FileUtils.baseName(outputPath));
    setCurrentPath(outputPath);

    InputStream is = null;
    OutputStream os = null;
    boolean failed = false;
    com.hierynomus.smbj.share.File sf = null;
    try {
      String directory = FileUtils.parentDir(path);
      FileUtils.baseName(path);

      // create the parent directories one level at a time
      try {
        // For "docs/sub" this tries mkdir "docs" and then "docs/sub". Failures, for example on
        // folders that already exist, are ignored.
        String[] parts = directory.split("/");
        for (String chunk : parts) {
          if (build.isEmpty()) {
            build = chunk;
          }
          else {
            build += "/" + chunk;
          }
          try {
            // ignore directories that already exist
            share.mkdir(build);
          } catch (Exception e) {
          }
        }
      } catch (Exception e) {
      }

      StatusHolder.setStatus(-1020);
      setOnline(false);
      setCurrentPath(outputPath);
      long loaded = 0;
      setLastLoadTime(0);
      // The local file length is the progress total, and setLastLoadTime tracks bytes sent so far.
      setLastRequestTime(total);
      FileUtils.sendMessage(handler, 5051);

      // avoid leading /
      if (path.startsWith("/")) {
        path = path.substring(1);
      }

      // remove any existing file
      try {
        share.rm(path);
      } catch (Exception e) {
      }

      // FILE_OVERWRITE_IF creates the file or truncates an existing one, and
      // FILE_NON_DIRECTORY_FILE refuses to open a folder.
      sf = share.openFile(path,
          EnumSet.of(AccessMask.MAXIMUM_ALLOWED,
              AccessMask.GENERIC_ALL,
              AccessMask.GENERIC_WRITE),
          null,
          SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF,
          EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
      is = DocumentFiles.openInputStream(context, outputPath);
      if (is == null) {
        return false;
      }

      os = sf.getOutputStream();
      if (os == null) {
        return false;
      }

      byte[] buffer = new byte[65536];
      long mark = 0;
      while (true) {
        // isOnline() reporting true ends the upload with status -1021, and a pending request from
        // isPending ends it with status -1. Both are checked before every read.
        if (isOnline()) {
          StatusHolder.setStatus(-1021);
          return false;
        }
        if (isPending(context, this)) {
          StatusHolder.setStatus(-1);
          return false;
        }
        int length = is.read(buffer);
        if (length < 0) {
          StatusHolder.setStatus(0);
          break;
        }
        if (length == 0) {
          continue;
        }
        os.write(buffer, 0, length);
        loaded += length;
        setLastLoadTime(loaded);
        // report progress every 16 KB
        if (loaded - mark >= 16384) {
          FileUtils.sendMessage(handler, 5053);
          mark = loaded;
        }
      }
      accepted = true;
    } catch (Exception e) {
      failed = true;
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Exception e) {
        }
      }
      if (os != null) {
        try {
          os.close();
        } catch (Exception e) {
        }
      }
      // The remote handle is closed last, after both streams, and even when the copy failed or
      // returned early.
      if (sf != null) {
        sf.closeSilently();
      }
    }
    // Only exceptions tear down the connection. Early false returns keep it open.
    if (failed) {
      prepare(context);
    }
    return accepted;
  }

  /**
   * Ensures a live, authenticated session and a loaded share list. A change of server URL or
   * account drops the old state first. When already connected it only reports CONNECT_OK. Any
   * failure reports CONNECT_ERROR, closes everything through prepare, and returns false.
   */
  @Override
  public boolean notifyConnected(Context context, Handler handler) {
    try {
      String ident = getProfile().getUrl() + "#" + getProfile().getAccount();
      if (config == null) {
        config = new SMBClient();
      }

      // The key is empty until the first full success, so every attempt before that also starts
      // from cleared state.
      if (connectionKey.isEmpty() ||
          (!connectionKey.equals(ident))) {
        // another server or account: drop the old connection
        locationKey = "";
        lastSharePath = "";
        entries.clear();
        prepare(context);
      }

      if ((client != null) && (session != null)) {
        sendStatus(Operation.CONNECT_OK);
        return true;
      }

      // Closes any half-open client or session before reconnecting, so a connection without a
      // session is never reused.
      prepare(context);

      setSharePath(context, getProfile().getPath());

      // A port of zero or below uses the library's default SMB port.
      int port = getProfile().getPort();
      if (port > 0) {
        client = config.connect(getProfile().getUrl(), port);
      } else {
        client = config.connect(getProfile().getUrl());
      }
      if (client == null) {
        sendStatus(Operation.CONNECT_ERROR);
        return false;
      }
      // The profile's cloud name is passed as the password and the domain is empty.
      AuthenticationContext authContext =
          new AuthenticationContext(getProfile().getAccount(),
              getProfile().getCloudName().toCharArray(), "");
      session = client.authenticate(authContext);
      if (session == null) {
        sendStatus(Operation.CONNECT_ERROR);
        return false;
      }
      if (!loadShares(context, handler)) {
        sendStatus(Operation.CONNECT_ERROR);
        return false;
      }
      // The key is recorded only after shares load, so later calls with the same profile take the
      // fast connected path.
      connectionKey = ident;
      sendStatus(Operation.CONNECT_OK);
      return true;
    } catch (Exception e) {
      prepare(context);
      sendStatus(Operation.CONNECT_ERROR);
      return false;
    }
  }

  /**
   * Closes the share, session and client in that order, from innermost to outermost. Each field is
   * nulled even if its close throws. It always returns true and also clears the share list.
   */
  @Override
  public boolean prepare(Context context) {
    entries.clear();
    if (share != null) {
      try {
        share.close();
        share = null;
      } catch (Exception e) {
        share = null;
      }
    }
    if (session != null) {
      try {
        session.close();
        session = null;
      } catch (Exception e) {
        session = null;
      }
    }
    if (client != null) {
      try {
        client.close();
        client = null;
      } catch (Exception e) {
        client = null;
      }
    }
    return true;
  }

  /**
   * Wraps the varargs in a mutable list and delegates to deleteEntries. Any exception gives false.
   */
  @Override
  public boolean deleteItems(Context context, Handler handler, String... params) {
    try {
      List<String> entries = new ArrayList<>(Arrays.asList(params));
      return deleteEntries(context, handler, entries);
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Downloads remoteFile into localFile. When a local copy exists with the same size as the cached
   * remote listing, it is kept and only its modification time is refreshed. Otherwise the local
   * file is deleted and replaced by streaming the remote file. It returns true when end of stream
   * is reached.
   */
  @Override
  public boolean copyItem(Context context, Handler handler, String fileName, String remoteFile, long remoteLength, String localFile, boolean async) {

    String path;

    StatusHolder.setStatus(-1010);
    setOnline(false);
    itemWait = 0;
    cancelled = false;

    extra = "";

    LibraryEntry result = LibraryEntry.parse(localFile);
    if (result == null) {
      return false;
    }

    // The loop runs once. Any break skips the size check and deletion, leaving a mismatched or
    // unlisted local file for the stream to write over.
    File rf = new File(result.getPath());
    do {
      if (!rf.exists()) {
        break;
      }
      if (!rf.isFile()) {
        break;
      }
      try {
        long length = rf.length();
        result = LibraryEntry.parse(remoteFile);
        if (result == null) {
          break;
        }
        SharePath sp = splitPath(context, result.getPath());
        path = FileUtils.joinPath(FileUtils.joinPath(getLastSharePath(), sp.share), sp.path);
        // Only the cached listing of the remote parent is consulted here. Without one, the file is
        // always downloaded again.
        List<String> entries = loadList(context, FileUtils.parentDir(path));
        if (entries == null) {
          break;
        }
        int slots = indexOfItem(context, entries, path);
        if (slots < 0) {
          break;
        }
        result = LibraryEntry.parse(entries.get(slots));
        // skip if the sizes are equal
        if ((result != null) && (length == result.getFileSize())) {
          // Touching the file marks it as fresh without transferring anything.
          rf.setLastModified(System.currentTimeMillis());
          StatusHolder.setStatus(0);
          return true;
        }
        // The listed remote size replaces the size passed in, so progress uses the value from the
        // cache.
        if (result != null) {
          remoteLength = result.getFileSize();
        }
      } catch (Exception e) {
        break;
      }
      try {
        rf.delete();
      } catch (Exception e) {
      }
    } while (false);

    try {

      SharePath sp = splitPath(context, remoteFile);
      path = FileUtils.joinPath(FileUtils.joinPath(getLastSharePath(), sp.share), sp.path);
      if (sp.share.isEmpty()) {
        return false;
      }
      share = openShare(context, sp.share);
      if (share == null) {
        return false;
      }
      InputStream is = null;
      OutputStream os = null;
      com.hierynomus.smbj.share.File remote = null;
      try {
        StatusHolder.setStatus(-1010);
        setOnline(false);
        path = sp.path;
        // A size of zero or one is raised to one, so the progress total is never below one.
        if (remoteLength <= 1) {
          remoteLength = 1;
        }

        StatusHolder.setStatus(-1010);
        setOnline(false);
        setCurrentPath(remoteFile);
        long total = 0;
        setLastLoadTime(0);
        setLastRequestTime(remoteLength);

        FileUtils.sendMessage(handler, 5041);

        // The file is opened read-only with FILE_OPEN, so a missing remote file throws, which
        // drops the connection and returns false.
        remote = share.openFile(path,
            EnumSet.of(AccessMask.GENERIC_READ), null,
            SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null
        );
        is = remote.getInputStream();
        if (is == null) {
          return false;
        }

        os = DocumentFiles.openOutputStream2(context, localFile);
        if (os == null) {
          return false;
        }

        byte[] buffer = new byte[65536];
        long mark = 0;
        while (true) {
          // Cancellation works as in fetchFile, but ends with status -1011 instead of -1021.
          if (isOnline()) {
            StatusHolder.setStatus(-1011);
            return false;
          }
          if (isPending(context, this)) {
            StatusHolder.setStatus(-1);
            return false;
          }
          int length = is.read(buffer);
          if (length < 0) {
            StatusHolder.setStatus(0);
            break;
          }
          if (length == 0) {
            continue;
          }
          os.write(buffer, 0, length);
          total += length;
          setLastLoadTime(total);
          // report progress every 16 KB
          if (total - mark >= 16384) {
            FileUtils.sendMessage(handler, 5043);
            mark = total;
          }
        }
        // This return still runs the finally block, which closes the handle and both streams.
        return true;
      } finally {
        setOnline(false);
        // closing the stream leaves the remote handle open; it is closed here
        if (remote != null) {
          remote.closeSilently();
        }
        if (is != null) {
          try {
            is.close();
          } catch (Exception e) {
          }
        }
        if (os != null) {
          try {
            os.close();
          } catch (Exception e) {
          }
        }
      }
    } catch (Exception e) {
      prepare(context);
      return false;
    }
  }

  /**
   * Normalizes the path and makes it the new rootDir through setRootPath.
   */
  @Override
  public void findRootDir(Context context, String path) {
    String root = PathResolver.normalizePath(context, path);
    setRootPath(root);
  }

  /**
   * Returns the next or previous non-directory entry beside localFile in its remote folder, or ""
   * when there is none. Status -10 means the start of the list was reached and -11 the end. The
   * order is the cached shuffle for that folder, or a sorted listing when shuffle is off.
   */
  @Override
  public String findAdjacentItem(Context context, Handler handler, String localFile, String remoteFile, boolean forward, boolean cacheOnly, boolean shuffle) {

    int step = -1;
    try {
      StatusHolder.setStatus(-1);
      // convert local to smb path
      LibraryEntry result = LibraryEntry.parse(localFile);
      if (result == null) {
        return "";
      }
      SharePath sp = splitPath(context, result.getPath());

      // value is the full remote path of the current item, and its parent is the folder whose
      // listing is searched.
      String value = FileUtils.joinPath(FileUtils.joinPath(getLastSharePath(), sp.share), sp.path);
      String path = FileUtils.parentDir(value);

      StatusHolder.setStatus(-1005);
      List<String> entries = loadList(context, path);
      // With cacheOnly set, a folder missing from the cache gives "" instead of a network fetch.
      if ((entries == null) && (!cacheOnly)) {
        entries = fetchList(context, handler, path);
      }
      if (entries == null) {
        return "";
      }
      StatusHolder.setStatus(-3);

      if ((entries != null) && (entries.size() != 0)) {
        // Turning shuffle off discards the folder's stored shuffle order, so the next shuffle
        // starts over.
        if (shuffle) {
          entries = ShuffledListCache.getShuffledStrings(path, entries);
        } else {
          ShuffledListCache.removeEntry(path);
          FileRowRenderer.sortList(entries, ViewerHelper.getFileSortViewed() == 0);
        }

        int offset = indexOfItem(context, entries, value);
        if (offset < 0) {
          return "";
        }
        // The step starts at -1 and becomes +1 only when moving forward.
        if (forward) {
          step = 1;
        }

        String found;
        while (true) {
          offset += step;
          if ((offset < 0) || (offset >= entries.size())) {
            found = "";
            break;
          }

          LibraryEntry fd = LibraryEntry.parse(entries.get(offset));
          // Directories and shares, which carry the favorite flag, are stepped over. For example,
          // in [dirA, a.jpg, b.jpg] moving back from a.jpg skips dirA, runs off the start, and
          // sets status -10.
          if ((fd != null) && !fd.isFavorite()) {
            found = entries.get(offset);
            break;
          }
        }
        if (found.isEmpty()) {
          if (!forward) {
            StatusHolder.setStatus(-10);
          } else {
            StatusHolder.setStatus(-11);
          }
          return "";
        }
        StatusHolder.setStatus(0);
        return found;
      }
    } catch (Exception e) {
    }
    return "";
  }

  /**
   * Renames the item fileName inside its share to the in-share path of newPath. It tries up to
   * three ways, and each rename attempt counts as done once the target can be queried or found.
   */
  @Override
  public boolean moveItem(Context context, Handler handler, String fileName, String oldPath, String newPath) {

    String source, target;
    boolean directory;

    try {
      StatusHolder.setStatus(-1000);
      LibraryEntry result = LibraryEntry.parse(fileName);
      if (result == null) {
        return false;
      }

      if (!notifyConnected(context, handler)) {
        return false;
      }
      SharePath sp = splitPath(context, result.getPath());
      share = openShare(context, sp.share);
      if (share == null) {
        return false;
      }

      StatusHolder.setStatus(-1006);
      String path = sp.path;
      // the new item's folder and name, so a move to another folder leaves the old one
      target = splitPath(context, newPath).path;
      // Only the in-share part of newPath is used, so the rename always stays within the source
      // share.
      source = path.startsWith("/") ? path.substring(1) : path;
      if (target.startsWith("/")) {
        target = target.substring(1);
      }

      // The directory test decides whether the replacing rename is tried and which create option
      // the handle-based rename uses.
      directory = share.getFileInformation(source).getStandardInformation().isDirectory();
    } catch (Exception e) {
      prepare(context);
      return false;
    }

    // files: first try a rename that replaces an existing target
    if (!directory) {
      try {
        // The true flag asks the server to overwrite an existing target. An exception falls
        // through to the next method.
        share.setFileInformation(source, new FileRenameInformation(true, 0L, target));
        if (share.getFileInformation(target) != null) {
          StatusHolder.setStatus(0);
          return true;
        }
        if (share.fileExists(target)) {
          StatusHolder.setStatus(0);
          return true;
        }
      } catch (Exception e) {
      }
    }

    // then a plain rename
    try {
      // Without the replace flag, this attempt fails if the target already exists.
      share.setFileInformation(source, new FileRenameInformation(false, 0L, target));
      if (share.getFileInformation(target) != null) {
        StatusHolder.setStatus(0);
        return true;
      }
      if (share.fileExists(target)) {
        StatusHolder.setStatus(0);
        return true;
      }
    } catch (Exception e) {
    }

    // finally rename through an opened handle
    try {
      // Last attempt: open the source itself, as a folder or a file according to the earlier test,
      // with broad access, and rename through the handle. The handle is closed in every case.
      EnumSet access = EnumSet.of(AccessMask.SYNCHRONIZE,
          AccessMask.GENERIC_ALL,
          AccessMask.GENERIC_WRITE,
          AccessMask.DELETE,
          AccessMask.FILE_DELETE_CHILD);
      EnumSet mode = EnumSet.of(FileAttributes.FILE_ATTRIBUTE_DIRECTORY,
          FileAttributes.FILE_ATTRIBUTE_NORMAL,
          FileAttributes.FILE_ATTRIBUTE_ARCHIVE);
      EnumSet createOptions = directory ?
          EnumSet.of(SMB2CreateOptions.FILE_DIRECTORY_FILE) :
          EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE);

      DiskEntry bf = share.open(
          source,
          access, mode, SMB2ShareAccess.ALL,
          SMB2CreateDisposition.FILE_OPEN_IF, createOptions);
      if (bf != null) {
        try {
          bf.rename(target);
          StatusHolder.setStatus(0);
          return true;
        } catch (Exception e) {
          bf.rename(target);
        } finally {
          bf.closeSilently();
        }
      }

      StatusHolder.setStatus(0);
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
