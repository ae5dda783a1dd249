package com.alvario.easyview.cache;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.webkit.MimeTypeMap;

import com.alvario.easyview.support.DocumentFiles;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.ViewerHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.book.nav.FileTypes;
import app.book.nav.FileUtils;
import app.book.nav.LibraryEntry;
import app.book.nav.ServerProfile;
import app.book.nav.StatusHolder;
import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.github.sardine.impl.SardineImpl;

/**
 * WebDAV 원격 저장소 브라우저입니다.
 *
 */
public class WebDavStorage extends RemoteBrowser {
	/**
	 * WebDAV 클라이언트.
	 */
	private Sardine client = null;

	/**
	 * 기본 생성자.
	 */
	public WebDavStorage() {
		super();
		locationType = ServerProfile.ProtocolType.WEBDAV;
		baseSuffix = "WebDAV";
		// baseSuffix must be set first; the cache name becomes "easyview.ftp.cache.WebDAV".
		cacheName = "easyview.ftp.cache." + baseSuffix;
		getLocation().setProtocol(this.locationType);
		itemWait = 0;
	} // end of <init> constructor

	/**
	 * Lollipop 이상 여부.
	 *
	 * @return 결과
	 */
	public static boolean isSupported() { return isLollipopOrLater(); }

	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= 21;
	}

	/**
	 * 연결 URL.
	 *
	 * @param context 컨텍스트
	 * @param currentPath 경로
	 * @param b 사용하지 않음
	 * @return 결과
	 */
	public String buildUrl(Context context, String currentPath, boolean b) {
		String subPath = PathResolver.getRelativePath(context, currentPath);
		String host = getLocation().getUrl();

		// A null or blank server URL yields an empty string instead of a URL.
		if (host == null) {
			return "";
		} else {
			host = host.trim();
		}

		if (host.isEmpty()) {
			return "";
		}

		String scheme = "";

		// 프로톨/스킴 지움
		int n = host.indexOf("//");
		// The trailing slash is stripped whether or not a scheme was present.
		if (n >= 0) {
			scheme = host.substring(0, n + 2).trim(); // "aa://"
			host = host.substring(n + 2);
		}
		host = FileUtils.stripTrailingSlash(host);

		if (scheme.isEmpty()) {
			scheme = "http://"; // 기본값
		} else if (scheme.equalsIgnoreCase("https://")) {
			scheme = "https://";
		} else {
			scheme = "http://";
		}

		// The path's segments are encoded, so names with spaces or other reserved characters make a valid URL.
		return FileUtils.joinPath(scheme + host + ":" + getLocation().getPort(), Uri.encode(subPath, "/"));
	}

	/**
	 * currentDir(절대 경로)를 지정합니다.
	 *
	 * @param currentDir 현재 폴더
	 */
	public void setCurrentPath3(String currentDir) {
		rootDir = getLocation().getDisplayName() + resolvePath(null, currentDir); 
	}

	/**
	 * 파일 목록을 가져와 한꺼번에 돌려줍니다.
	 *
	 * @param context 컨텍스트
	 * @param handler 핸들러
	 * @param currentPath 현재 경로
	 * @return 결과
	 */
	@Override
	public List<String> fetchList(Context context, Handler handler, String currentPath) {
		String fileTypes = FileTypes.getAllExtensions();
		return fetchItems(context, handler, currentPath, fileTypes);
	}
	
	/**
	 * 결과 목록을 돌려줍니다.
	 *
	 * @param context 컨텍스트
	 * @param handler 핸들러
	 * @param currentPath 현재 경로
	 * @param fileTypes 파일 유형
	 * @return 결과 목록
	 */
	@Override
	public List<String> fetchItems(Context context, Handler handler, String currentPath, String fileTypes) {

		List<String> result = new ArrayList<>();
		Handler th = handler;
		String key;

		try {
			StatusHolder.setStatus(-1005); // 값 주의
			waitList();
			
			waitItem();
			itemWait = 0;
			result.clear();

			// These early returns give null and leave itemWait at 0, unlike the outer catch, which
			// returns an empty list.
			if (context == null) {
				return null;
			}
			if (th == null) {
				return null;
			}
			if (client == null) {
				return null;
			}

			FileUtils.sendMessage(th, 5003);

			// 목록
			List<DavResource> resources;

			// 표준 경로
			String u = PathResolver.normalizePath(context, currentPath);
			// The root or an unresolved path falls back to the start path; this resolved path, not
			// currentPath, is cached.
			if (u == null || u.equals("/")) {
				u = getStartPath();
			}

			// 연결
			String url = buildUrl(context, u, true);
			try {
				resources = client.list(url);
				
			} catch (Exception exx) {
						
				// The error message is sorted by substring; other messages leave the status at
				// -1005, and a null message counts as empty.
				String s = exx.getMessage();
				if (s == null) {
					s = "";
				}
				if (s.contains("auth")) {
					StatusHolder.setStatus(-1002);
				} else if (s.contains("Handshake")) {
					StatusHolder.setStatus(-1000);
				} else if (s.contains("Found")) {
					StatusHolder.setStatus(-1004);
				}
			
				resources = null;
			}

			// A failed request marks itemWait -99, sends 5019 and returns null.
			if (resources == null) {
				itemWait = -99;
				result.clear();
				FileUtils.sendMessage(th, 5019);
				return null;
			}
				
			String p;
			boolean bSkip = true;

			for (DavResource r : resources) {
				p = FileUtils.joinPath(u, r.getName());

				// 첫 항목은 건너뜀
				if (bSkip) {
					bSkip = false;
					continue;
				}

				try {
					// Entries for which r.isDirectory() is true are never filtered; an empty fileTypes keeps
					// every entry, and a filter exception drops the entry.
					if (!r.isDirectory()) {
        				if (!fileTypes.isEmpty()) {
		       				boolean isMatched = false;
							try {
								isMatched = FileUtils.matchesFilter(p, fileTypes);
							} catch (Exception e) { 
								
							}
							
		     				if (!isMatched) {
		     					continue;
		     				}
						}
					}
				
					try {
						// Size and stamp get the same value here; copyItem compares a local file's
						// length with the cached stamp to decide whether the file is stale, so
						// both must stay equal.
						LibraryEntry ob = new LibraryEntry();
						ob.setValue(0, p);
						ob.setFavorite(r.isDirectory());
						ob.setFileSize(r.getContentLength());
						ob.setStamp(r.getContentLength());
						ob.setModifiedAt(r.getModified().getTime());
						ob.setCreatedAt(r.getModified().getTime());
	
						key = ob.toString();
						result.add(key);
					} catch (Exception exe) {
						
					}
					
				} catch (Exception exb) {
					
				}
			}
			
			// itemWait is 1 after success, -99 after failure and 0 while a list is in progress.
			itemWait = 1;
		
			// The path and cache are stored before the results are published and 5010 is sent.
			setCurrentPath3(u);
			putCache(context, u, result);

			ViewerHelper.transferStateHolder().setResultCode(0);
			ViewerHelper.transferStateHolder().putString("file_list_path", ViewerHelper.transferStateHolder().getCurrentPath());
			ViewerHelper.transferStateHolder().putList("file_list", result);

			FileUtils.sendMessage(th, 5010);
			// The returned list is a new one, separate from the list passed to putCache and
			// putList.
			return new ArrayList<>(result);
		} catch (Exception ss) {
			result.clear();
			itemWait = -99;
			result.clear();

			// Even on failure an empty list is published under file_list before 5019 is sent.
			ViewerHelper.transferStateHolder().putString("file_list_path", ViewerHelper.transferStateHolder().getCurrentPath());
			ViewerHelper.transferStateHolder().putList("file_list", result);

			FileUtils.sendMessage(th, 5019);
			return result;
		}
	}

	/**
	 * 로컬 파일을 원격 폴더로 올립니다.
	 *
	 * @param context 컨텍스트
	 * @param handler 핸들러
	 * @param path 원격 항목
	 * @param targetPath 올릴 로컬 파일 경로
	 * @param fileSize 파일 크기
	 * @return 결과
	 */
	@Override
	public boolean fetchFile(Context context, Handler handler, String path, String targetPath, long fileSize) {
		boolean result = true;

		if (path == null || path.isEmpty()) {
			path = "/";
		}

		StatusHolder.setStatus(-1020);
		setOnline(false);
		setLastRequestTime(1L);
		setLastLoadTime(-1);

		String toUrl;
		
		LibraryEntry orgEntry;

		if (client == null) {
			return false;
		}

		orgEntry = LibraryEntry.parse(path);
		if (orgEntry == null) {
			return false;
		}

		String fromPath = PathResolver.getRelativePath(context, orgEntry.getPath());
		String toPath = FileUtils.baseName(targetPath);
		// The remote target is the entry's folder joined with the local file's base name.
		toPath = FileUtils.joinPath("/", FileUtils.joinPath(fromPath, toPath));

		File fromFile = new File(targetPath);
		// A missing local file sets status -3 and returns before any request.
		if (!fromFile.exists()) {
			StatusHolder.setStatus(-3);
			return false;
		}

		setCurrentPath(targetPath);

		setOnline(false);
		setLastRequestTime(1L);
		setLastLoadTime(-1);

		toUrl = buildUrl(context, toPath, true);

		try {
			StatusHolder.setStatus(-1020);
			setOnline(false);
			setLastRequestTime(1L);
			setLastLoadTime(-1);

			String url = FileUtils.getParentPath(toUrl);

			// Exceptions from this call are ignored so the upload still proceeds.
			try {
				client.createDirectory(url);
			} catch (Exception exi) {

			}
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String ext = FileUtils.getExtension(FileUtils.baseName(toPath));
			// MimeTypeMap takes the extension without its leading dot.
			if (ext != null && !ext.isEmpty() && ext.startsWith(".")) {
				ext = ext.substring(1);
			}

			String mimeType = mime.getMimeTypeFromExtension(ext);

			// An unknown type falls back to "application/" plus the extension, e.g.
			// "application/cbz".
			if (mimeType == null) {
				mimeType = "application/" + ext;
			}

			client.put(toUrl, fromFile, mimeType);

			StatusHolder.setStatus(0);
			
		} catch (IOException s) {
			result = false;

			// On failure deleteFile is tried on the target and its errors are ignored; the result
			// stays false.
			try {
				deleteFile(context, handler, toPath);
			} catch (Exception e) {

			}

			prepare(context);
		} catch (Exception ex) {
			result = false;

			try {
				deleteFile(context, handler, toPath);
			} catch (Exception e) {

			}

			prepare(context);
		} finally {
			setOnline(false);
		}
		return result;
	}

	/**
	 * 원격 계정 연결을 구성합니다.
	 *
	 * @param context 컨텍스트
	 * @param handler 핸들러
	 * @return 결과
	 */
	@Override
	public boolean notifyConnected(Context context, Handler handler) {
		boolean result = true;
		
		try {
			StatusHolder.setStatus(-1005);
	
			waitList();
			listWait = 0;
			itemWait = 0;
	
			// A null context returns false without sending any connect status.
			if (context == null) {
				return false;
			}
	
			markBusy(); 
	
			// The client is created once and reused; account and cloud name are set only when the
			// location is not secure.
			if (client == null) {
				// Sardine's delete(url, headers) drops its headers; this one sends them, so the lock
				// token reaches the DELETE.
				client = new SardineImpl() {
					@Override
					public void delete(String url, java.util.Map<String, String> headers) throws IOException {
						org.apache.http.client.methods.HttpDelete delete = new org.apache.http.client.methods.HttpDelete(url);
						headers.forEach(delete::addHeader);
						execute(delete, new com.github.sardine.impl.handler.VoidResponseHandler());
					}
				};
			}
						
			if (!getLocation().isSecure()) {
				client.setCredentials(getLocation().getAccount(), getLocation().getCloudName());
			}
		} catch (Exception rxr) {
			listWait = -99;
			result = false;
		}

		sendStatus(result ? Operation.CONNECT_OK : Operation.CONNECT_ERROR);

		return result;
	}

	/**
	 * 지원 여부.
	 *
	 * @param context 컨텍스트
	 * @return 결과
	 */
	@Override
	public boolean isSupported(Context context) {
		return true;
	}

	/**
	 * prepare 값.
	 *
	 * @param context 컨텍스트
	 * @return 결과
	 */
	@Override
	public boolean prepare(Context context) {
		return true;
	}

	/**
	 * deleteItems 값.
	 *
	 * @param context 컨텍스트
	 * @param handler 핸들러
	 * @param items 항목
	 * @return 결과
	 */
	@Override
	public boolean deleteItems(Context context, Handler handler, String... items) {
		List<String> paths;
		boolean result;
		try {
			// A null items array throws inside the try and yields false.
			paths = new ArrayList<>(Arrays.asList(items));
			result = deleteFiles(context, handler, paths);
			
		} catch (Exception ie) {
			result = false;
		}

		return result;
	}

	/**
	 * 원격 파일을 로컬로 내려받습니다.
	 *
	 * @param context 컨텍스트
	 * @param handler 핸들러
	 * @param srcParent 원본 항목 정보
	 * @param srcItem 원본 경로
	 * @param srcSize 원본 크기
	 * @param outPath 출력 경로
	 * @param fromCount 사용하지 않음
	 * @return 결과
	 */
	@Override
	public boolean copyItem(Context context, Handler handler, String srcParent, String srcItem, long srcSize, String outPath, boolean fromCount) {
		OutputStream outputStream = null;
		boolean result = true;

		StatusHolder.setStatus(-1010);
		setOnline(false);
		this.cancelled = false;
		this.extra = "";
		
		String fromUrl;

		if (client == null) {
			return false;
		}

		LibraryEntry orgEntry = LibraryEntry.parse(outPath);
		if (orgEntry == null) {
			return false;
		}

		// 캐시 목록의 크기와 다른 로컬 파일은 지움
		File fida = new File(outPath);
		// A local file whose length differs from the cached stamp is deleted, so it is downloaded
		// again.
		if (fida.exists()) {
			if (fida.isFile()) {
				try {
					long physicalFileSize = fida.length();

					String s = PathResolver.normalizePath(context, orgEntry.getPath());
					String cacheName = FileUtils.getParentPath(s);
					List<String> list = loadList(context, cacheName);

					if (list != null) {
						int indexOrg = indexOfItem(context, list, s);
						if (indexOrg >= 0) {
							String sdata = list.get(indexOrg);
							orgEntry = LibraryEntry.parse(sdata);
							if (orgEntry != null) {
								if (physicalFileSize != orgEntry.getStamp()) {
									fida.delete();
								}
							}
						}
					}
				} catch (Exception hfcd) {

				}
			}

		}

		// Check the file size here precisely
		fida = new File(outPath);
		// A non-empty local file whose length equals srcSize counts as already downloaded; only
		// its modification time is refreshed and no request is made.
		if (fida.exists() && fida.isFile() && fida.length() > 0 && fida.length() == srcSize) {
			fida.setLastModified(System.currentTimeMillis());
			return true;
		}

		StatusHolder.setStatus(-1010);

		InputStream instr = null;
		try {
			long received = 0;
			orgEntry = LibraryEntry.parse(srcParent);
			if (orgEntry == null) {
				return false;
			}

			fromUrl = buildUrl(context, srcItem, true);

			// The progress total is kept at least 1 even when the size is unknown or zero.
			if (srcSize <= 0) {
				srcSize = 1;
			}

			instr = client.get(fromUrl);
			if (instr != null) {
				outputStream = DocumentFiles.openOutputStream2(context, outPath);

				if (outputStream != null) {
					setOnline(false);
					setCurrentPath(srcItem);
					setLastRequestTime(srcSize);
					setLastLoadTime(0);
					FileUtils.sendMessage(handler, 5041);
					byte[] buffer = new byte[65536];

					int read = 0;
					int trial = 0;
					boolean bInterrupt = false;

					while (true) {
						// isOnline() turning true during the copy counts as a cancel request, as
						// does a pending state; both end with the partial file deleted.
						if (isOnline()) {
							StatusHolder.setStatus(-1011);

							bInterrupt = true;
							break;
						}

						if (RemoteBrowser.isPending(context, this)) {
							StatusHolder.setStatus(-1);

							bInterrupt = true; 
							break;
						}
						
						read = instr.read(buffer);
						if (read < 0) {
							break;
						}

						// A zero-length read is retried; after more than 100 in a row the loop
						// stops and the file is kept as complete.
						if (read == 0) {
							trial++;

							if (trial > 100) {
								break;
							}
							continue;
						} else {
							trial = 0;
							outputStream.write(buffer, 0, read);
							setLastLoadTime(getLastLoadTime() + read);

							// A progress message goes out once at least 32768 new bytes have
							// arrived; with reads of 20000 bytes it is sent at 40000, 80000 and so
							// on.
							if ((getLastLoadTime() - received) >= 32768) {
								received = getLastLoadTime();
								FileUtils.sendMessage(handler, 5043);
							}
						}

					}

					if (bInterrupt) {
						result = false;
					} else {
						// Streams are closed here rather than only in finally, so a failing close
						// is caught, sets the result to false and removes the output file.
						instr.close();
						instr = null;
						outputStream.close();
						outputStream = null;
						result = true;
					}
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		} catch (Exception ex) {
			result = false;
		} finally {
			setOnline(false);

			if (instr != null) {
				try {
					instr.close();
				} catch (Exception ce) {

				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception ce) {

				}
			}

			// Any failure, including a cancel, removes whatever was written to outPath.
			if (result == false) {
				try {
					fida = new File(outPath);
					if (fida.exists()) {
						fida.delete();
					}
				} catch (Exception hfe) {

				}
			}
		}

		return result;
	}

	/**
	 * currentPath를 설정합니다.
	 *
	 * @param context 컨텍스트
	 * @param currentDir 현재 폴더
	 */
	@Override
	public void findRootDir(Context context, String currentDir) {
		currentDir = PathResolver.normalizePath(context, currentDir);
		setCurrentPath3(currentDir);
	}

	/**
	 * moveItem 값.
	 *
	 * @param context 컨텍스트
	 * @param handler 핸들러
	 * @param currentPath 현재 경로
	 * @param fromItem 원본 항목
	 * @param toItem 대상 항목
	 * @return 결과
	 */
	@Override
	public boolean moveItem(Context context, Handler handler, String currentPath, String fromItem, String toItem) {
		boolean result = true;
		LibraryEntry orgEntry;
		String fromUrl, toUrl;

		StatusHolder.setStatus(-1006);
		setOnline(false);
		setLastRequestTime(1L);
		setLastLoadTime(-1);

		if (client == null) {
			return false;
		}

		if (fromItem == null || fromItem.isEmpty()) {
			return false;
		}

		if (toItem == null || toItem.isEmpty()) {
			return false;
		}

		orgEntry = LibraryEntry.parse(fromItem);
		if (orgEntry == null) {
			return false;
		}

		String fromPath = PathResolver.normalizePath(context, orgEntry.getPath());
		toItem = PathResolver.normalizePath(context, toItem);
		setCurrentPath(fromPath);

		setOnline(false);
		setLastRequestTime(1L);
		setLastLoadTime(-1);

		fromUrl = buildUrl(context, fromPath, true);
		toUrl = buildUrl(context, toItem, true);

		try {
			client.move(fromUrl, toUrl, false);

			StatusHolder.setStatus(0);

		} catch (IOException s) {
			result = false;

			prepare(context);
		} catch (Exception ex) {
			result = false;

			prepare(context);
		} finally {
			setOnline(false);
		}

		return result;
	}

	/**
	 * deleteFile 값.
	 *
	 * @param context 컨텍스트
	 * @param handler 핸들러
	 * @param path 경로
	 * @return 결과
	 */
	public boolean deleteFile(Context context, Handler handler, String path) {
		boolean result = true;

		String backup = null;
		String fromUrl;

		fromUrl = buildUrl(context, path, true); // 삭제

		if (client == null) {
			return false;
		}

		beginOperation();
		setCurrentPath(path);

		FileUtils.sendMessage(handler, 5033);

		try {
			// 잠근 뒤 삭제
			backup = client.lock( fromUrl);

			// The lock token goes with the DELETE, which a server holding the lock refuses otherwise.
			client.delete(fromUrl, java.util.Collections.singletonMap("If", "(<" + backup + ">)"));

		} catch (Exception ie) {
			result = false;
		} finally {
			// A non-null value from the first call is always passed back through client.unlock, even if
			// the deletion failed.
			if (backup != null) {
				try {
					client.unlock( fromUrl, backup);
				} catch (Exception ie) {
					// ignore
				}
			}
		}

		return result;
	}

	/**
	 * deleteFiles 값.
	 *
	 * @param context 컨텍스트
	 * @param handler 핸들러
	 * @param fromItems 원본 항목들
	 * @return 결과
	 */
	public boolean deleteFiles(Context context, Handler handler, List<String> fromItems) {
		boolean result;
		
		try {
			setOnline(false);
			resetCounts();
			
			StatusHolder.setStatus(-1030);
	
			if (client == null) {
				return false;
			}
	
			if (fromItems == null) {
				return false;
			}
	
			if (fromItems.size() == 0) {
				return false;
			}
	
			StatusHolder.setStatus(-1000); // 값 주의
	
			// Show a notification before starting the deletion operation
			FileUtils.sendMessage(handler, 5031);
	
			StatusHolder.setStatus(-1030);
			
			LibraryEntry orgEntry; 
	
			for (String key : fromItems) {
				orgEntry = LibraryEntry.parse(key);
				if (orgEntry == null) {
					continue;
				}
				
				key = orgEntry.getPath();
				String fromPath = PathResolver.getRelativePath(context, key);
				
				try {
					if (deleteFile(context, handler, fromPath)) {
						addSelectedItem(fromPath);
					}
				} catch (Exception de) {

				}
				
			}
	
			// Success means getItemCount(), cleared by resetCounts() at the start, is above zero;
			// keys that fail to parse are skipped.
			result = getItemCount() > 0;
			if (result) {
				StatusHolder.setStatus(0);
			} 
		} catch (Exception ezx) {
			result = false;
		}

		return result;
	}

}
