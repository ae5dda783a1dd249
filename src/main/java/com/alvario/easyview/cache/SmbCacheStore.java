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

import com.alvario.easyview.core.AppSettings;
import com.alvario.easyview.support.DocumentFiles;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.util.ListSorter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import q.f.l.k.c;
import q.f.l.l.d;
import q.h.a.a.j.b.b;

public class SmbCacheStore extends RemoteBrowser {
  public static class SharePath {
    public String share = "";
    public String path = "";
  }
  private q.f.l.g.a client;
  private c session;
  private q.f.l.l.c share;
  private final List<String> entries = new ArrayList<>();
  private String currentShare = "";
  private String connectionKey = "";
  private String lastSharePath = "";
  private q.f.l.c config;

  public SmbCacheStore() {
    super();
    locationType = ServerProfile.ProtocolType.SMB;
    baseSuffix = "SMB";
    cacheName = "easyview.ftp.cache." + baseSuffix;
    getProfile().setProtocol(locationType);
    if (config == null) {
      config = new q.f.l.c();
    }
  }

  private boolean loadShares(Context context, Handler handler) {
    try {
      entries.clear();

      if ((client != null) && (session != null)) {
        // connected: enumerate the shares through the server service
        q.h.a.a.m.a bind = q.h.a.a.m.c.SRVSVC.a(session);
        q.h.a.a.j.a srv = new q.h.a.a.j.a(bind);
        try {
          Iterator<q.h.a.a.j.b.a> iterator = srv.g().iterator();
          while (iterator.hasNext()) {
            b si = iterator.next();
            LibraryEntry e = LibraryEntry.parse(getLastSharePath() + "/" + si.b());
            if (e == null) {
              continue;
            }
            e.setFavorite(true);
            entries.add(e.toString());
          }
          putCache(context, getLastSharePath(), entries);
        } catch (Exception e) {
        }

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

  private int indexOfEntry(String key) {
    int slot = findEntry(key, false);
    if (slot >= 0) {
      return slot;
    }
    slot = findEntry(key, true);
    return slot;
  }

  public static boolean isAtLeastKitKat() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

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
        boolean directory = entry.isDirectory();
        SharePath sharePath = splitPath(context, entry.getPath());
        String target = sharePath.path;
        share = openShare(context, sharePath.share);
        if (share == null) {
          return false;
        }
        if (target.isEmpty()) {
          continue;
        }
        try {
          if (directory) {
            share.t0(target, true);
          } else {
            share.s0(target);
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
    int slot = path.indexOf('/');
    if (slot > 0) {
      result.share = path.substring(0, slot);
      result.path = path.substring(slot + 1);
    }
    return result;
  }

  public q.f.l.l.c openShare(Context context, String target) {
    if ((target == null) || target.isEmpty()) {
      return null;
    }
    q.f.l.l.c pending = null;
    try {
      notifyConnected(context, null);

      String value = FileUtils.joinPath(getLastSharePath(), target);
      if ((share == null) || lastSharePath.isEmpty() ||
          (!lastSharePath.equals(value))) {
        pending = (q.f.l.l.c) session.i(target);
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

  public void setSharePath(Context context, String target) {
    String value = FileUtils.joinPath(getLastSharePath(), target);
    SharePath sp = splitPath(context, value);
    currentShare = sp.share;
    String path = sp.path;
  }

  @Override
  public String getRootDirFor(boolean cache) {
    return rootDir;
  }

  public boolean isDirectoryAttr(long attr) {
    return q.f.i.c.c.a.c(attr, q.f.e.a.FILE_ATTRIBUTE_DIRECTORY);
  }

  public void setRootPath(String path) {
    path = resolvePath(null, path);
    rootDir = FileUtils.joinPath(getProfile().getDisplayName(), path);
  }

  @Override
  public List<String> fetchList(Context context, Handler handler, String target) {
    return fetchItems(context, handler, target, FileTypes.getAllExtensions());
  }

  @Override
  public List<String> fetchItems(Context context, Handler handler, String target, String mask) {
    try {
      List<q.f.e.e.m> files = null;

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
      while (true) {
        try {
          files = share.k0(actual);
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

      String location = FileUtils.joinPath(FileUtils.joinPath(getLastSharePath(), sp.share), actual);
      findRootDir(context, location);

      if (files != null) {
        List<String> entries = new ArrayList<>();

        String extra;
        for (q.f.e.e.m fd : files) {
          extra = fd.a();
          if (extra.equals(".") || extra.equals("..")) {
            continue;
          }
          boolean skip = false;
          do {
            if (isDirectoryAttr(fd.d())) {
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
          long length = fd.c();
          LibraryEntry e = LibraryEntry.parse(extra);
          if (e == null) {
            continue;
          }
          // set length
          e.setFileSize(length);
          e.setStamp(length);
          e.setModifiedAt(fd.e().g());
          e.setCreatedAt(fd.e().g());
          e.setFavorite(q.f.i.c.c.a.c(fd.d(),
              q.f.e.a.FILE_ATTRIBUTE_DIRECTORY));
          entries.add(e.toString());
        }
        putCache(context, getRootDir(), entries);
        FileUtils.sendMessage(handler, 5001);
        return entries;
      }
    } catch (Exception e) {
      prepare(context);
    }
    return null;
  }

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
    path = FileUtils.joinPath(path, FileUtils.baseName(outputPath));
    setCurrentPath(outputPath);

    InputStream is = null;
    OutputStream os = null;
    boolean failed = false;
    try {
      String directory = FileUtils.parentDir(path);
      FileUtils.baseName(path);

      // create the parent directories one level at a time
      try {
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
            share.m0(build);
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
      setLastRequestTime(total);
      FileUtils.sendMessage(handler, 5051);

      // avoid leading /
      if (path.startsWith("/")) {
        path = path.substring(1);
      }

      // remove any existing file
      try {
        share.s0(path);
      } catch (Exception e) {
      }

      d sf = share.p0(path,
          EnumSet.of(q.f.c.a.MAXIMUM_ALLOWED,
              q.f.c.a.GENERIC_ALL,
              q.f.c.a.GENERIC_WRITE),
          null,
          q.f.g.r_2.i, q.f.g.b.FILE_OVERWRITE_IF,
          EnumSet.of(q.f.g.c.FILE_DIRECTORY_FILE));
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
    }
    if (failed) {
      prepare(context);
    }
    return accepted;
  }

  @Override
  public boolean notifyConnected(Context context, Handler handler) {
    try {
      String ident = getProfile().getUrl() + "#" + getProfile().getAccount();
      if (config == null) {
        config = new q.f.l.c();
      }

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

      prepare(context);

      setSharePath(context, getProfile().getPath());

      int port = getProfile().getPort();
      if (port > 0) {
        client = config.i(getProfile().getUrl(), port);
      } else {
        client = config.c(getProfile().getUrl());
      }
      if (client == null) {
        sendStatus(Operation.CONNECT_ERROR);
        return false;
      }
      q.f.l.e.b authContext =
          new q.f.l.e.b(getProfile().getAccount(),
              getProfile().getCloudName().toCharArray(), "");
      session = client.M(authContext);
      if (session == null) {
        sendStatus(Operation.CONNECT_ERROR);
        return false;
      }
      if (!loadShares(context, handler)) {
        sendStatus(Operation.CONNECT_ERROR);
        return false;
      }
      connectionKey = ident;
      sendStatus(Operation.CONNECT_OK);
      return true;
    } catch (Exception e) {
      prepare(context);
      sendStatus(Operation.CONNECT_ERROR);
      return false;
    }
  }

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

  @Override
  public boolean deleteItems(Context context, Handler handler, String... params) {
    try {
      List<String> entries = new ArrayList<>(Arrays.asList(params));
      return deleteEntries(context, handler, entries);
    } catch (Exception e) {
    }
    return false;
  }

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
          rf.setLastModified(System.currentTimeMillis());
          StatusHolder.setStatus(0);
          return true;
        }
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
      try {
        StatusHolder.setStatus(-1010);
        setOnline(false);
        path = sp.path;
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

        is = share.p0(path,
            EnumSet.of(q.f.c.a.GENERIC_READ), null,
            q.f.g.r_2.i, q.f.g.b.FILE_OPEN, null
        ).getInputStream();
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
        return true;
      } finally {
        setOnline(false);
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

  @Override
  public void findRootDir(Context context, String path) {
    String root = PathResolver.normalizePath(context, path);
    setRootPath(root);
  }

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

      String value = FileUtils.joinPath(FileUtils.joinPath(getLastSharePath(), sp.share), sp.path);
      String path = FileUtils.parentDir(value);

      StatusHolder.setStatus(-1005);
      List<String> entries = loadList(context, path);
      if ((entries == null) && (!cacheOnly)) {
        entries = fetchList(context, handler, path);
      }
      if (entries == null) {
        return "";
      }
      StatusHolder.setStatus(-3);

      if ((entries != null) && (entries.size() != 0)) {
        if (shuffle) {
          entries = ShuffledListCache.getShuffledStrings(path, entries);
        } else {
          ShuffledListCache.removeEntry(path);
          ListSorter.sort(entries, AppSettings.getSortOrder() == 0);
        }

        int offset = indexOfItem(context, entries, value);
        if (offset < 0) {
          return "";
        }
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
          if ((fd != null) && !fd.isDirectory()) {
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
      String parent = FileUtils.parentDir(path);
      // keep file name from new item
      String name = FileUtils.baseName(toRemotePath(context, newPath));
      target = FileUtils.joinPath(parent, name);
      source = path.startsWith("/") ? path.substring(1) : path;
      if (target.startsWith("/")) {
        target = target.substring(1);
      }

      directory = share.h0(source).a().b();
    } catch (Exception e) {
      prepare(context);
      return false;
    }

    // files: first try a rename that replaces an existing target
    if (!directory) {
      try {
        share.v0(source, new q.f.e.e.w_2(true, 0L, target));
        if (share.h0(target) != null) {
          StatusHolder.setStatus(0);
          return true;
        }
        if (share.f0(target)) {
          StatusHolder.setStatus(0);
          return true;
        }
      } catch (Exception e) {
      }
    }

    // then a plain rename
    try {
      share.v0(source, new q.f.e.e.w_2(false, 0L, target));
      if (share.h0(target) != null) {
        StatusHolder.setStatus(0);
        return true;
      }
      if (share.f0(target)) {
        StatusHolder.setStatus(0);
        return true;
      }
    } catch (Exception e) {
    }

    // finally rename through an opened handle
    try {
      EnumSet access = EnumSet.of(q.f.c.a.SYNCHRONIZE,
          q.f.c.a.GENERIC_ALL,
          q.f.c.a.GENERIC_WRITE,
          q.f.c.a.DELETE,
          q.f.c.a.FILE_DELETE_CHILD);
      EnumSet mode = EnumSet.of(q.f.e.a.FILE_ATTRIBUTE_DIRECTORY,
          q.f.e.a.FILE_ATTRIBUTE_NORMAL,
          q.f.e.a.FILE_ATTRIBUTE_ARCHIVE);
      EnumSet createOptions = directory ?
          EnumSet.of(q.f.g.c.FILE_DIRECTORY_FILE) :
          EnumSet.of(q.f.g.c.FILE_NON_DIRECTORY_FILE);

      q.f.l.l.b bf = share.n0(
          source,
          access, mode, q.f.g.r_2.i,
          q.f.g.b.FILE_OPEN_IF, createOptions);
      if (bf != null) {
        try {
          bf.z(target);
          StatusHolder.setStatus(0);
          return true;
        } catch (Exception e) {
          bf.z(target);
        }
      }

      StatusHolder.setStatus(0);
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
