// Stand-in for Google's Drive v3 servers (they can't be had here). An in-process HttpTransport for
// the Drive client library: it serves the files calls the app makes (list by parent, get metadata
// and media, create, update with media, rename and move, delete) from a local folder. An item's id
// is its path below that folder, Base64url-encoded, and "root" is the folder itself; names, sizes
// and times are read from the folder. Uploads are taken as the client sends them: media, multipart
// or resumable. GoogleDriveClient uses it when the system property easyview.gdrive.dir names the
// folder.
package com.google.api.services.drive.local;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class LocalDriveTransport extends HttpTransport {
    static final String FOLDER = "application/vnd.google-apps.folder";
    private static final JsonFactory JSON = GsonFactory.getDefaultInstance();
    private static final Pattern CLAUSE = Pattern.compile(
            "'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|(trashed|mimeType|name)\\s*(!=|=)\\s*(true|false|'((?:[^'\\\\]|\\\\.)*)')",
            Pattern.CASE_INSENSITIVE);

    private final java.io.File root;
    // Resumable upload sessions by upload_id.
    private final Map<String, Upload> uploads = new HashMap<>();
    // Paths below root that the app created or read here (Drive's isAppAuthorized).
    private final Set<String> opened = new HashSet<>();
    private int nextUpload = 1;

    public LocalDriveTransport(java.io.File root) {
        this.root = root;
    }

    @Override
    public boolean supportsMethod(String method) {
        return Arrays.asList("GET", "POST", "PUT", "PATCH", "DELETE").contains(method);
    }

    @Override
    protected LowLevelHttpRequest buildRequest(String method, String url) {
        return new Request(method, url);
    }

    private static class Upload {
        String method, id;
        File metadata;
        GenericUrl url;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private class Request extends LowLevelHttpRequest {
        final String method, url;
        final Map<String, String> headers = new HashMap<>();

        Request(String method, String url) {
            this.method = method;
            this.url = url;
        }

        @Override
        public void addHeader(String name, String value) {
            headers.put(name.toLowerCase(Locale.ROOT), value);
        }

        @Override
        public LowLevelHttpResponse execute() throws IOException {
            byte[] body = new byte[0];
            if (getStreamingContent() != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                getStreamingContent().writeTo(out);
                body = out.toByteArray();
                if ("gzip".equalsIgnoreCase(getContentEncoding()))
                    body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            String m = headers.getOrDefault("x-http-method-override", method);
            synchronized (LocalDriveTransport.this) {
                try {
                    return serve(m, new GenericUrl(url), headers, getContentType(), body);
                } catch (Failure f) {
                    return f.response;
                }
            }
        }
    }

    private static class Response extends LowLevelHttpResponse {
        final int status;
        final String type;
        final byte[] body;
        final List<String[]> headers = new ArrayList<>();

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        @Override public InputStream getContent() { return new ByteArrayInputStream(body); }
        @Override public String getContentEncoding() { return null; }
        @Override public long getContentLength() { return body.length; }
        @Override public String getContentType() { return type; }
        @Override public String getStatusLine() { return "HTTP/1.1 " + status + " " + getReasonPhrase(); }
        @Override public int getStatusCode() { return status; }
        @Override public String getReasonPhrase() { return status < 300 ? "OK" : status == 308 ? "Resume Incomplete" : "Error"; }
        @Override public int getHeaderCount() { return headers.size(); }
        @Override public String getHeaderName(int index) { return headers.get(index)[0]; }
        @Override public String getHeaderValue(int index) { return headers.get(index)[1]; }
    }

    private static class Failure extends Exception {
        final Response response;

        Failure(int code, String reason, String message) {
            GenericJson error = new GenericJson();
            error.put("code", code);
            error.put("message", message);
            GenericJson item = new GenericJson();
            item.put("domain", "global");
            item.put("reason", reason);
            item.put("message", message);
            error.put("errors", Collections.singletonList(item));
            GenericJson wrapper = new GenericJson();
            wrapper.put("error", error);
            response = json(code, wrapper);
        }
    }

    private static Response json(int status, Object data) {
        try {
            return new Response(status, "application/json; charset=UTF-8", JSON.toByteArray(data));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Response serve(String method, GenericUrl url, Map<String, String> headers, String type, byte[] body)
            throws IOException, Failure {
        String auth = headers.get("authorization");
        // Any non-empty Bearer token passes here, whereas Google Drive checks the token and
        // refuses one it did not issue.
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7)
            throw new Failure(401, "required", "Request is missing required authentication credential.");
        String path = url.getRawPath();
        boolean upload = path.startsWith("/upload/");
        // Uploads go to /upload/drive/v3/..., media downloads may come by /download/drive/v3/...
        if (upload || path.startsWith("/download/"))
            path = path.substring(path.indexOf("/drive/"));
        if (!path.startsWith("/drive/v3/files"))
            throw new Failure(404, "notFound", "Not Found");
        String id = path.length() > 16 ? path.substring(16) : null;
        String uploadType = (String) url.getFirst("uploadType");

        if (method.equals("PUT") && url.getFirst("upload_id") != null)
            return resume(url, headers, body);
        if (method.equals("GET") && id == null)
            return list(url);
        if (method.equals("GET") && "media".equals(url.getFirst("alt")))
            return media(id);
        // Every field that describe sets is returned whatever the fields parameter asks for; Drive
        // v3 returns only the requested fields, and a small default set when none are requested.
        if (method.equals("GET"))
            return json(200, describe(find(id)));
        if (method.equals("DELETE") && id != null) {
            delete(find(id));
            return new Response(204, null, new byte[0]);
        }
        if ((method.equals("POST") && id == null) || (method.equals("PATCH") && id != null)) {
            if (upload && "resumable".equals(uploadType))
                return begin(method, id, url, body);
            File metadata = null;
            byte[] media = null;
            if (!upload || uploadType == null) {
                metadata = parse(body);
            } else if (uploadType.equals("media")) {
                media = body;
            } else if (uploadType.equals("multipart")) {
                List<byte[]> parts = multipart(type, body);
                metadata = parse(parts.get(0));
                media = parts.size() > 1 ? parts.get(1) : new byte[0];
            } else {
                throw new Failure(400, "invalid", "Invalid upload type: " + uploadType);
            }
            return json(200, describe(write(method, id, url, metadata, media)));
        }
        throw new Failure(405, "methodNotAllowed", "Method not allowed: " + method + " " + path);
    }

    // files.list: the clauses of q joined by "and", in pages of pageSize (100 by default).
    private Response list(GenericUrl url) throws Failure {
        String q = (String) url.getFirst("q");
        List<java.io.File> items = new ArrayList<>();
        String parent = null;
        List<String[]> tests = new ArrayList<>();
        if (q != null && !q.trim().isEmpty()) {
            // Only clauses joined by and are read here: 'x' in parents, and = or != tests on
            // trashed, mimeType and name. Drive's or, not, contains and tests on other fields give
            // 400 Invalid Value here, while Drive accepts them.
            for (String clause : q.trim().split("(?i)\\s+and\\s+")) {
                Matcher m = CLAUSE.matcher(clause.trim());
                if (!m.matches())
                    throw new Failure(400, "invalid", "Invalid Value: q");
                if (m.group(1) != null)
                    parent = unquote(m.group(1));
                else
                    tests.add(new String[]{m.group(2).toLowerCase(Locale.ROOT), m.group(3),
                            m.group(5) != null ? unquote(m.group(5)) : m.group(4).toLowerCase(Locale.ROOT)});
            }
        }
        if (parent != null) {
            java.io.File dir = find(parent);
            java.io.File[] children = dir.listFiles();
            if (children != null)
                items.addAll(Arrays.asList(children));
        } else {
            walk(root, items);
        }
        List<File> files = new ArrayList<>();
        items.sort(Comparator.comparing(java.io.File::getName));
        for (java.io.File f : items) {
            File d = describe(f);
            boolean keep = true;
            for (String[] t : tests) {
                // trashed counts as false for every item here, so trashed = true lists nothing,
                // whereas Drive lists the items in its trash.
                String value = t[0].equals("trashed") ? "false" : t[0].equals("name") ? d.getName() : d.getMimeType();
                keep &= value.equals(t[2]) == t[1].equals("=");
            }
            if (keep)
                files.add(d);
        }
        int size = url.getFirst("pageSize") == null ? 100 : Math.min(1000, Integer.parseInt((String) url.getFirst("pageSize")));
        // The page token is the plain index of the next item, whereas Drive's page tokens are
        // opaque strings.
        int start = url.getFirst("pageToken") == null ? 0 : Integer.parseInt((String) url.getFirst("pageToken"));
        FileList out = new FileList().setKind("drive#fileList").setIncompleteSearch(false)
                .setFiles(new ArrayList<>(files.subList(Math.min(start, files.size()), Math.min(start + size, files.size()))));
        if (start + size < files.size())
            out.setNextPageToken(String.valueOf(start + size));
        return json(200, out);
    }

    private static void walk(java.io.File dir, List<java.io.File> into) {
        java.io.File[] children = dir.listFiles();
        if (children == null)
            return;
        for (java.io.File f : children) {
            into.add(f);
            if (f.isDirectory())
                walk(f, into);
        }
    }

    private static String unquote(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    private Response media(String id) throws IOException, Failure {
        java.io.File f = find(id);
        if (f.isDirectory())
            throw new Failure(403, "fileNotDownloadable", "Only files with binary content can be downloaded.");
        opened.add(relative(f));
        String type = describe(f).getMimeType();
        return new Response(200, type, Files.readAllBytes(f.toPath()));
    }

    private static File parse(byte[] body) throws IOException {
        if (body.length == 0)
            return new File();
        return JSON.createJsonParser(new String(body, StandardCharsets.UTF_8)).parse(File.class);
    }

    // multipart/related: the metadata part, then the media part.
    private static List<byte[]> multipart(String type, byte[] body) throws Failure {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (!m.find())
            throw new Failure(400, "badContent", "Multipart upload without a boundary");
        String text = new String(body, StandardCharsets.ISO_8859_1), delimiter = "--" + m.group(1);
        List<byte[]> parts = new ArrayList<>();
        for (String part : text.split(Pattern.quote(delimiter))) {
            int head = part.indexOf("\r\n\r\n");
            if (part.startsWith("--") || head < 0)
                continue;
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n"))
                content = content.substring(0, content.length() - 2);
            parts.add(content.getBytes(StandardCharsets.ISO_8859_1));
        }
        if (parts.isEmpty())
            throw new Failure(400, "badContent", "Multipart upload without parts");
        return parts;
    }

    private Response begin(String method, String id, GenericUrl url, byte[] body) throws IOException, Failure {
        if (id != null)
            find(id);
        Upload u = new Upload();
        u.method = method;
        u.id = id;
        u.url = url;
        u.metadata = parse(body);
        String key = String.valueOf(nextUpload++);
        uploads.put(key, u);
        GenericUrl session = url.clone();
        session.put("upload_id", key);
        Response r = new Response(200, null, new byte[0]);
        r.headers.add(new String[]{"Location", session.build()});
        return r;
    }

    // A chunk of a resumable upload: "Content-Range: bytes first-last/total" or "bytes */total".
    private Response resume(GenericUrl url, Map<String, String> headers, byte[] body) throws IOException, Failure {
        Upload u = uploads.get((String) url.getFirst("upload_id"));
        if (u == null)
            throw new Failure(404, "notFound", "No upload session " + url.getFirst("upload_id"));
        String range = headers.get("content-range");
        long total = -1;
        if (range != null) {
            Matcher m = Pattern.compile("bytes (\\*|(\\d+)-(\\d+))/(\\*|\\d+)").matcher(range.trim());
            if (!m.matches())
                throw new Failure(400, "badRequest", "Bad Content-Range: " + range);
            if (m.group(2) != null && Long.parseLong(m.group(2)) != u.data.size())
                throw new Failure(400, "badRequest", "Chunk starts at " + m.group(2) + ", expected " + u.data.size());
            total = m.group(4).equals("*") ? -1 : Long.parseLong(m.group(4));
        }
        u.data.write(body);
        if (range == null || total == u.data.size()) {
            uploads.remove((String) url.getFirst("upload_id"));
            return json(200, describe(write(u.method, u.id, u.url, u.metadata, u.data.toByteArray())));
        }
        Response r = new Response(308, null, new byte[0]);
        if (u.data.size() > 0)
            r.headers.add(new String[]{"Range", "bytes=0-" + (u.data.size() - 1)});
        return r;
    }

    // files.create (id null) or files.update: name and parents from the metadata and the
    // addParents/removeParents parameters, then the media, if any, as the file's content.
    private java.io.File write(String method, String id, GenericUrl url, File metadata, byte[] media)
            throws IOException, Failure {
        if (metadata == null)
            metadata = new File();
        java.io.File target;
        if (id == null) {
            java.io.File parent = find(metadata.getParents() == null || metadata.getParents().isEmpty()
                    ? "root" : metadata.getParents().get(0));
            String name = metadata.getName() == null ? "Untitled" : metadata.getName();
            target = new java.io.File(parent, name);
            check(parent, name);
            // A name that is already in the folder is refused with 409, whereas Drive allows
            // several items with the same name in one folder.
            if (target.exists())
                throw new Failure(409, "conflict", "The folder already holds an item named " + name);
            if (FOLDER.equals(metadata.getMimeType())) {
                if (!target.mkdir())
                    throw new Failure(500, "backendError", "Could not create folder " + name);
            } else {
                Files.write(target.toPath(), media == null ? new byte[0] : media);
            }
        } else {
            target = find(id);
            if (target.equals(root) && (metadata.getName() != null || url.getFirst("addParents") != null))
                throw new Failure(403, "insufficientPermissions", "The root folder can't be renamed or moved.");
            java.io.File parent = target.getParentFile();
            String adding = (String) url.getFirst("addParents"), removing = (String) url.getFirst("removeParents");
            // As with any id, "root" names the root folder here.
            if (removing != null && !Arrays.asList(removing.split(",")).contains(idOf(parent))
                    && !(parent.equals(root) && Arrays.asList(removing.split(",")).contains("root")))
                throw new Failure(400, "invalidParent", "The file is not in parent " + removing);
            if (adding != null)
                parent = find(adding.split(",")[0]);
            String name = metadata.getName() == null ? target.getName() : metadata.getName();
            java.io.File moved = new java.io.File(parent, name);
            if (!moved.equals(target)) {
                check(parent, name);
                if (moved.exists())
                    throw new Failure(409, "conflict", "The folder already holds an item named " + name);
                if (!parent.isDirectory() || isBelow(parent, target) || !target.renameTo(moved))
                    throw new Failure(400, "invalidParent", "Can't move " + target.getName() + " there");
                if (opened.remove(relative(target)))
                    opened.add(relative(moved));
                target = moved;
            }
            if (media != null) {
                if (target.isDirectory())
                    throw new Failure(400, "badContent", "A folder has no content");
                Files.write(target.toPath(), media);
            }
        }
        if (media != null)
            opened.add(relative(target));
        return target;
    }

    private void check(java.io.File parent, String name) throws Failure {
        if (!parent.isDirectory())
            throw new Failure(400, "invalidParent", "The parent is not a folder");
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/"))
            throw new Failure(400, "invalid", "Invalid name: " + name);
    }

    private static boolean isBelow(java.io.File f, java.io.File dir) {
        for (java.io.File p = f; p != null; p = p.getParentFile())
            if (p.equals(dir))
                return true;
        return false;
    }

    private void delete(java.io.File f) throws IOException, Failure {
        if (f.equals(root))
            throw new Failure(403, "insufficientPermissions", "The root folder can't be deleted.");
        java.io.File[] children = f.listFiles();
        if (children != null)
            for (java.io.File c : children)
                delete(c);
        opened.remove(relative(f));
        Files.delete(f.toPath());
    }

    private String relative(java.io.File f) {
        return root.toPath().relativize(f.toPath()).toString().replace(java.io.File.separatorChar, '/');
    }

    private String idOf(java.io.File f) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(("/" + relative(f)).getBytes(StandardCharsets.UTF_8));
    }

    private java.io.File find(String id) throws Failure {
        if (id == null || id.isEmpty())
            throw new Failure(404, "notFound", "File not found: .");
        if (id.equals("root"))
            return root;
        String rel;
        try {
            rel = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Failure(404, "notFound", "File not found: " + id + ".");
        }
        java.io.File f = new java.io.File(root, rel);
        if (!rel.startsWith("/") || Arrays.asList(rel.split("/")).contains("..") || !f.exists())
            throw new Failure(404, "notFound", "File not found: " + id + ".");
        return f;
    }

    private File describe(java.io.File f) {
        boolean dir = f.isDirectory();
        // The type is guessed from the name on every call, so a mimeType sent on create serves
        // here only to tell a folder from a file, whereas Drive keeps the type it was given.
        String type = dir ? FOLDER : URLConnection.guessContentTypeFromName(f.getName());
        File d = new File().setKind("drive#file").setId(idOf(f))
                .setName(f.equals(root) ? "My Drive" : f.getName())
                .setMimeType(type == null ? "application/octet-stream" : type)
                .setModifiedTime(new DateTime(new Date(f.lastModified()), TimeZone.getTimeZone("UTC")))
                .setTrashed(false)
                .setIsAppAuthorized(opened.contains(relative(f)));
        if (!f.equals(root))
            d.setParents(Collections.singletonList(idOf(f.getParentFile())));
        if (!dir)
            d.setSize(f.length());
        return d;
    }
}
