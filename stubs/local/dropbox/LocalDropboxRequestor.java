/*
 * Stands in for Dropbox's API v2 servers (api.dropboxapi.com and content.dropboxapi.com), which
 * cannot be had here. It is an HttpRequestor, the Dropbox SDK's pluggable HTTP layer, that answers
 * the calls the app makes - users/get_current_account, files/list_folder, files/download,
 * files/upload, files/move_v2 and files/delete_v2 - from a local folder: names, sizes, times, ids
 * and revs are read from the folder, and a missing path gets Dropbox's error shape (HTTP 409 with
 * error_summary and error). DropboxClientFactory uses it when the system property
 * easyview.dropbox.dir names the folder.
 */
package local.dropbox;

import com.dropbox.core.http.HttpRequestor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class LocalDropboxRequestor extends HttpRequestor {
    private final File root;

    public LocalDropboxRequestor(File root) {
        this.root = root.getAbsoluteFile();
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) {
        return text(400, "API v2 calls are POST requests");
    }

    @Override
    public Uploader startPost(String url, Iterable<Header> headers) {
        return new Call(url, headers);
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return new Call(null, headers);
    }

    /** A 409 answer: the error's union tags, outermost first (also its error_summary), or a union of another shape. */
    private static class ApiError extends Exception {
        final String[] tags;
        JSONObject error;

        ApiError(String... tags) {
            this.tags = tags;
        }
    }

    /** One request: the body is gathered, and the call is answered once, when the body is closed or at finish. */
    private class Call extends Uploader {
        private final String route;
        private final Map<String, String> headers = new HashMap<>();
        private Response response;
        private final ByteArrayOutputStream body = new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                answer();
            }
        };

        Call(String url, Iterable<Header> headers) {
            String path = url == null ? "" : URI.create(url).getPath();
            route = path.startsWith("/2/") ? path.substring(3) : null;
            for (Header h : headers) this.headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue());
        }

        @Override
        public java.io.OutputStream getBody() {
            return body;
        }

        @Override
        public void close() {
        }

        @Override
        public void abort() {
            // An abandoned request changes nothing.
            response = text(400, "aborted");
        }

        @Override
        public Response finish() throws IOException {
            return answer();
        }

        private Response answer() throws IOException {
            if (response != null) return response;
            String auth = headers.get("authorization");
            try {
                if (route == null) {
                    response = text(400, "unknown API function");
                } else if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                    // Any token after "Bearer " is accepted here, whereas Dropbox checks the token
                    // itself and answers 401 for one it does not recognise.
                    response = json(401, error(new ApiError("invalid_access_token")));
                } else {
                    String argText = headers.containsKey("dropbox-api-arg") ? headers.get("dropbox-api-arg") : body.toString("UTF-8");
                    JSONObject arg = argText.trim().isEmpty() || argText.trim().equals("null") ? new JSONObject() : new JSONObject(argText);
                    response = route(arg);
                }
            } catch (ApiError e) {
                response = json(409, error(e));
            } catch (JSONException e) {
                response = text(400, "bad argument: " + e.getMessage());
            }
            return response;
        }

        private Response route(JSONObject arg) throws ApiError, IOException, JSONException {
            switch (route) {
                case "users/get_current_account":
                    return json(200, account());
                case "files/list_folder":
                    return json(200, listFolder(arg.getString("path")));
                case "files/download":
                    return download(arg.getString("path"));
                case "files/upload":
                    return json(200, uploadFile(arg, body.toByteArray()));
                case "files/move_v2":
                    return json(200, new JSONObject().put("metadata", move(arg.getString("from_path"), arg.getString("to_path"), arg.optBoolean("autorename"))));
                case "files/delete_v2":
                    return json(200, new JSONObject().put("metadata", delete(arg.getString("path"), arg.optString("parent_rev", null))));
                default:
                    return text(400, "unknown API function: " + route);
            }
        }
    }

    // ---- the calls ----

    /** The account is the folder's owner on this machine. */
    private JSONObject account() throws IOException, JSONException {
        String owner = Files.getOwner(root.toPath()).getName();
        String hash = sha1Hex(root.getPath());
        String ns = Long.toString(Long.parseLong(hash.substring(0, 12), 16));
        return new JSONObject()
                .put("account_id", "dbid:" + hash.substring(0, 35))
                .put("name", new JSONObject().put("given_name", owner).put("surname", "").put("familiar_name", owner)
                        .put("display_name", owner).put("abbreviated_name", owner.substring(0, 1).toUpperCase(Locale.ROOT)))
                .put("email", owner + "@localhost")
                .put("email_verified", true)
                .put("disabled", false)
                .put("locale", Locale.getDefault().getLanguage().length() >= 2 ? Locale.getDefault().getLanguage() : "en")
                .put("referral_link", root.toURI().toString())
                .put("is_paired", false)
                .put("account_type", new JSONObject().put(".tag", "basic"))
                .put("root_info", new JSONObject().put(".tag", "user").put("root_namespace_id", ns).put("home_namespace_id", ns));
    }

    private JSONObject listFolder(String path) throws ApiError, IOException, JSONException {
        File dir = find(path, "path");
        if (!dir.isDirectory()) throw new ApiError("path", "not_folder");
        JSONArray entries = new JSONArray();
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File f : children) entries.put(metadata(f));
        }
        String cursor = Base64.getUrlEncoder().encodeToString(("list_folder:" + displayPath(dir)).getBytes(StandardCharsets.UTF_8));
        // Every entry comes back in one answer with has_more false, and the cursor is only the
        // encoded path. Dropbox can split a large folder over several pages that are fetched with
        // files/list_folder/continue, and that route is not answered here.
        return new JSONObject().put("entries", entries).put("cursor", cursor).put("has_more", false);
    }

    private Response download(String path) throws ApiError, IOException, JSONException {
        File f = find(path, "path");
        if (f.isDirectory()) throw new ApiError("path", "not_file");
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("content-type", List.of("application/octet-stream"));
        headers.put("dropbox-api-result", List.of(asciiJson(metadata(f))));
        return new Response(200, new FileInputStream(f), headers);
    }

    private JSONObject uploadFile(JSONObject arg, byte[] data) throws ApiError, IOException, JSONException {
        Object modeArg = arg.opt("mode");
        String mode = modeArg instanceof JSONObject ? ((JSONObject) modeArg).getString(".tag") : modeArg == null ? "add" : modeArg.toString();
        File target;
        try {
            target = target(arg.getString("path"), "path");
        } catch (ApiError e) {
            throw uploadFailed(Arrays.copyOfRange(e.tags, 1, e.tags.length));
        }
        if (target.isDirectory()) throw uploadFailed("conflict", "folder");
        if (target.isFile()) {
            // The same contents are no conflict, unless strict_conflict asks for one.
            if (Arrays.equals(Files.readAllBytes(target.toPath()), data) && !arg.optBoolean("strict_conflict")) return metadata(target);
            boolean replace = mode.equals("overwrite")
                    || (mode.equals("update") && rev(target).equals(((JSONObject) modeArg).getString("update")));
            if (!replace) {
                if (!arg.optBoolean("autorename")) throw uploadFailed("conflict", "file");
                target = freeName(target);
            }
        }
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), data);
        if (arg.has("client_modified")) target.setLastModified(parseTime(arg.getString("client_modified")));
        return metadata(target);
    }

    private JSONObject move(String fromPath, String toPath, boolean autorename) throws ApiError, IOException, JSONException {
        File from = find(fromPath, "from_lookup");
        if (from.equals(root)) throw new ApiError("from_lookup", "malformed_path");
        File to = target(toPath, "to");
        if (to.getPath().startsWith(from.getPath() + File.separator)) throw new ApiError("cant_move_folder_into_itself");
        // A change of case alone names the same entry.
        if (to.exists() && !to.equals(from)) {
            if (!autorename) throw new ApiError("to", "conflict", to.isDirectory() ? "folder" : "file");
            to = freeName(to);
        }
        to.getParentFile().mkdirs();
        Files.move(from.toPath(), to.toPath());
        return metadata(to);
    }

    private JSONObject delete(String path, String parentRev) throws ApiError, IOException, JSONException {
        File f = find(path, "path_lookup");
        if (f.equals(root)) throw new ApiError("path_lookup", "malformed_path");
        if (parentRev != null) {
            if (f.isDirectory()) throw new ApiError("path_lookup", "not_file");
            if (!rev(f).equals(parentRev)) throw new ApiError("path_write", "conflict", "file");
        }
        JSONObject meta = metadata(f);
        deleteTree(f);
        return meta;
    }

    // ---- the folder ----

    /** The entry at a Dropbox path ("" is the root); names match regardless of case, as on Dropbox. */
    private File find(String path, String errorTag) throws ApiError {
        File f = root;
        for (String name : segments(path, errorTag)) {
            File next = match(f, name);
            if (next == null) throw new ApiError(errorTag, "not_found");
            f = next;
        }
        return f;
    }

    /** Where a write to this path lands: an existing entry, or a new name under the folders found so far. */
    private File target(String path, String errorTag) throws ApiError {
        List<String> names = segments(path, errorTag);
        if (names.isEmpty()) throw new ApiError(errorTag, "malformed_path");
        File f = root;
        for (String name : names) {
            if (f.isFile()) throw new ApiError(errorTag, "conflict", "file_ancestor");
            File next = match(f, name);
            f = next != null ? next : new File(f, name);
        }
        return f;
    }

    private static List<String> segments(String path, String errorTag) throws ApiError {
        if (path.isEmpty()) return List.of();
        if (!path.startsWith("/") || path.endsWith("/")) throw new ApiError(errorTag, "malformed_path");
        List<String> names = Arrays.asList(path.substring(1).split("/", -1));
        for (String name : names)
            if (name.isEmpty() || name.equals(".") || name.equals("..")) throw new ApiError(errorTag, "malformed_path");
        return names;
    }

    private static File match(File dir, String name) {
        File exact = new File(dir, name);
        if (exact.exists()) return exact;
        File[] children = dir.listFiles();
        if (children != null)
            for (File c : children) if (c.getName().equalsIgnoreCase(name)) return c;
        return null;
    }

    /** "name (1).ext", "name (2).ext" ... : the first that is free. */
    private static File freeName(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        File free = f;
        for (int i = 1; free.exists() || match(f.getParentFile(), free.getName()) != null; i++)
            free = new File(f.getParentFile(), stem + " (" + i + ")" + ext);
        return free;
    }

    private static void deleteTree(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        Files.delete(f.toPath());
    }

    private String displayPath(File f) {
        String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        return rel.isEmpty() ? "" : "/" + rel;
    }

    private JSONObject metadata(File f) throws IOException, JSONException {
        String display = displayPath(f);
        JSONObject m = new JSONObject()
                .put(".tag", f.isDirectory() ? "folder" : "file")
                .put("name", f.getName())
                .put("id", id(f))
                .put("path_lower", display.toLowerCase(Locale.ROOT))
                .put("path_display", display);
        if (f.isDirectory()) return m;
        String time = formatTime(f.lastModified());
        // server_modified here is the file's own modification time, the same value as
        // client_modified, whereas Dropbox sets it to when its servers stored the file. No
        // content_hash is given, though Dropbox includes one in file metadata.
        return m.put("client_modified", time).put("server_modified", time).put("rev", rev(f))
                .put("size", f.length()).put("is_downloadable", true);
    }

    /** An id stays with the entry through renames and moves: it is made from the file system's key of the file. */
    private static String id(File f) throws IOException {
        Object key = Files.readAttributes(f.toPath(), BasicFileAttributes.class).fileKey();
        String text = key != null ? key.toString() : f.getCanonicalPath();
        return "id:" + Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A rev changes whenever the file is written: its modification time and size in hex. */
    private static String rev(File f) {
        // Two writes of the same length within one millisecond give the same rev here, while
        // Dropbox gives each new revision its own rev.
        return String.format(Locale.ROOT, "%011x%x", f.lastModified(), f.length());
    }

    // ---- answers ----

    /** An upload's write error: {".tag": "path", "reason": {...}, "upload_session_id": ...}. */
    private static ApiError uploadFailed(String... reason) throws JSONException {
        String[] tags = new String[reason.length + 1];
        tags[0] = "path";
        System.arraycopy(reason, 0, tags, 1, reason.length);
        ApiError e = new ApiError(tags);
        e.error = new JSONObject().put(".tag", "path").put("reason", union(reason, 0)).put("upload_session_id", UUID.randomUUID().toString());
        return e;
    }

    /** {".tag": "a", "a": {".tag": "b", "b": {".tag": "c"}}} for the tags a, b, c from index i on. */
    private static JSONObject union(String[] tags, int i) throws JSONException {
        JSONObject o = new JSONObject().put(".tag", tags[i]);
        return i + 1 < tags.length ? o.put(tags[i], union(tags, i + 1)) : o;
    }

    /** {"error_summary": "a/b/c/...", "error": the error's union}. */
    private static JSONObject error(ApiError e) {
        try {
            return new JSONObject().put("error_summary", String.join("/", e.tags) + "/...").put("error", e.error != null ? e.error : union(e.tags, 0));
        } catch (JSONException x) {
            throw new IllegalStateException(x);
        }
    }

    private static Response json(int status, JSONObject o) {
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("content-type", List.of("application/json"));
        return new Response(status, new ByteArrayInputStream(o.toString().getBytes(StandardCharsets.UTF_8)), headers);
    }

    private static Response text(int status, String message) {
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("content-type", List.of("text/plain; charset=utf-8"));
        return new Response(status, new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)), headers);
    }

    /** JSON for a header: every character past ASCII written as \\uXXXX. */
    private static String asciiJson(JSONObject o) {
        StringBuilder sb = new StringBuilder();
        for (char c : o.toString().toCharArray())
            sb.append(c < 0x7f ? String.valueOf(c) : String.format(Locale.ROOT, "\\u%04x", (int) c));
        return sb.toString();
    }

    private static SimpleDateFormat timeFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String formatTime(long millis) {
        return timeFormat().format(new Date(millis));
    }

    private static long parseTime(String text) throws JSONException {
        try {
            return timeFormat().parse(text).getTime();
        } catch (java.text.ParseException e) {
            throw new JSONException("not a time: " + text);
        }
    }

    private static String sha1Hex(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format(Locale.ROOT, "%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
