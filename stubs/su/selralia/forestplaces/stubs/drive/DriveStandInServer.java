/*
 * Requests arrive on a cached thread pool. handle checks the bearer header, then routes by path
 * and method to one handler while holding the server's own lock, so the file table, the upload
 * sessions and the sequence counter are touched by one request at a time. A DriveError thrown
 * anywhere becomes a JSON error body with its code, other runtime failures become 500, and the
 * exchange is closed in every case. A media upload needs calls in order: a POST opens a session
 * and answers with its Location, then PUTs append chunks until the declared total has arrived, and
 * only then is the file stored and listable.
 */
package su.selralia.forestplaces.stubs.drive;

// Stands in for the Google Drive v3 REST server (www.googleapis.com/drive/v3 and /upload/drive/v3) on
// this machine: a loopback HTTP server for the calls GoogleDriveServiceHelper makes through
// google-api-services-drive: files.list (q, orderBy, pageToken, fields, spaces), files.create with
// metadata only and with media (the client's resumable upload), files.delete and files.get with
// alt=media (ranged download). Files are kept in memory; any "Bearer" token is accepted.
// Point the app's Drive client at rootUrl() through the preference PreferencesTools.getDriveRootUrl reads.

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

public final class DriveStandInServer implements Closeable {

    /**
     * Paths are compared with the raw path exactly, so a trailing slash or another prefix falls
     * through to 404; FILES plus "/" prefixes the single-file routes.
     */
    private static final String FILES = "/drive/v3/files";
    private static final String UPLOAD = "/upload/drive/v3/files";
    /**
     * Used whenever a request names no fields; toJson turns it into those four properties.
     */
    private static final String DEFAULT_FIELDS = "kind, id, name, mimeType";
    private static final int PAGE_SIZE = 100; // files.list's default page size

    /**
     * One file. seq is its place in creation order and breaks ties when listing; content stays
     * empty for metadata-only files.
     */
    private static final class StoredFile {
        String id, name, mimeType;
        List<String> parents = new ArrayList<>();
        /**
         * created and modified are set together in store, and nothing here changes them later.
         */
        long created, modified, seq;
        byte[] content = new byte[0];
    }

    /**
     * An open resumable upload: the file waits here unstored and without a seq while chunks
     * collect in received; fields is the selection asked for when the session began, applied to
     * the final reply.
     */
    private static final class Upload {
        StoredFile file;
        String fields;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    /**
     * Carries the HTTP status that handle sends back along with the message in the JSON error
     * body.
     */
    private static final class DriveError extends Exception {
        final int code;
        DriveError(int code, String message) { super(message); this.code = code; }
    }

    private final Gson gson = new Gson();
    /**
     * Keyed by id; listing re-sorts with a seq tie-break, so its insertion order does not decide
     * output.
     */
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    /**
     * Open sessions by upload_id; an entry leaves only when its last chunk completes the upload.
     */
    private final Map<String, Upload> uploads = new HashMap<>();
    /**
     * Last issued sequence number; store increments it first, so the first stored file gets 1.
     */
    private long seq;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public DriveStandInServer() throws IOException {
        // Port 0 lets the system pick a free port on the loopback address; rootUrl reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One context on / receives every path, so unknown routes reach handle and get a
        // Drive-style JSON 404.
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public String rootUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        // Stops without delay, then interrupts any handler still running on the pool.
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // The token itself is never checked; only a non-empty value after "Bearer " is
            // required, so the header "Bearer " alone gets 401.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7)
                throw new DriveError(401, "Request is missing required authentication credential.");
            // The raw path keeps percent escapes; fileOf decodes the id on its own.
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            // Body reads and response writes also happen inside this lock, so one slow request
            // holds up the others.
            synchronized (this) {
                if (path.equals(FILES) && method.equals("GET")) list(ex, query);
                else if (path.equals(FILES) && method.equals("POST")) createMetadataOnly(ex, query);
                else if (path.equals(UPLOAD) && method.equals("POST")) startUpload(ex, query);
                else if (path.equals(UPLOAD) && method.equals("PUT")) continueUpload(ex, query);
                else if (path.startsWith(FILES + "/") && method.equals("DELETE")) delete(ex, fileOf(path));
                else if (path.startsWith(FILES + "/") && method.equals("GET")) download(ex, fileOf(path), query);
                else throw new DriveError(404, "Not Found: " + method + " " + path);
            }
        } catch (DriveError e) {
            // The error body has Drive's shape: an "error" object holding "code" and "message".
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            JsonObject body = new JsonObject();
            body.add("error", error);
            sendJson(ex, e.code, body);
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 500);
            error.addProperty("message", String.valueOf(e));
            JsonObject body = new JsonObject();
            body.add("error", error);
            sendJson(ex, 500, body);
        } finally {
            // Closing in finally frees the connection even when an IOException passes both
            // catches.
            ex.close();
        }
    }

    // files.list

    private void list(HttpExchange ex, Map<String, String> query) throws IOException, DriveError {
        // Only spaces=drive or no spaces at all is accepted; any other space gets 400.
        String spaces = query.get("spaces");
        if (spaces != null && !spaces.equals("drive"))
            throw new DriveError(400, "Invalid Value: spaces=" + spaces);
        // The whole match is filtered and sorted before paging, so each page is cut from one
        // ordered list.
        Predicate<StoredFile> filter = parseQ(query.get("q"));
        List<StoredFile> found = new ArrayList<>();
        for (StoredFile f : files.values()) if (filter.test(f)) found.add(f);
        found.sort(parseOrderBy(query.get("orderBy")));

        int from = 0;
        String token = query.get("pageToken");
        if (token != null) {
            try {
                // The token is a plain index into the sorted matches; a non-numeric token gives
                // 400.
                from = Integer.parseInt(token);
            } catch (NumberFormatException e) {
                throw new DriveError(400, "Invalid Value: pageToken");
            }
        }
        // E.g. 250 matches: no token serves 0 to 99 with nextPageToken 100, token 100 serves 100
        // to 199, token 200 serves 200 to 249 and no further token.
        int to = Math.min(found.size(), from + PAGE_SIZE);

        // With no fields the reply has kind, nextPageToken and files, each file with
        // DEFAULT_FIELDS.
        Map<String, String> fields = parseFields(query.getOrDefault("fields", "kind, nextPageToken, files"));
        JsonObject body = new JsonObject();
        if (fields.containsKey("kind")) body.addProperty("kind", "drive#fileList");
        // The token is left out on the last page.
        if (fields.containsKey("nextPageToken") && to < found.size())
            body.addProperty("nextPageToken", String.valueOf(to));
        if (fields.containsKey("files")) {
            String sub = fields.get("files");
            JsonArray array = new JsonArray();
            // Math.min turns a token past the end into an empty page instead of an exception.
            for (StoredFile f : found.subList(Math.min(from, to), to))
                array.add(toJson(f, sub != null ? sub : DEFAULT_FIELDS));
            body.add("files", array);
        }
        sendJson(ex, 200, body);
    }

    /** The q terms: 'id' in parents, name/mimeType = or != 'text', trashed = true/false, joined by "and". */
    private static Predicate<StoredFile> parseQ(String q) throws DriveError {
        // Terms are folded into one conjunction that starts as always-true, so an empty or blank q
        // lists every file.
        Predicate<StoredFile> all = f -> true;
        if (q == null || q.trim().isEmpty()) return all;
        List<String> tokens = tokenize(q);
        int i = 0;
        while (i < tokens.size()) {
            // Each term needs exactly three tokens, e.g. 'abc' in parents.
            if (i + 2 >= tokens.size()) throw new DriveError(400, "Invalid Value: q=" + q);
            String a = tokens.get(i), op = tokens.get(i + 1), b = tokens.get(i + 2);
            Predicate<StoredFile> term;
            // Quoted tokens keep their leading quote from tokenize, which tells a literal apart
            // from a field word.
            if (a.startsWith("'") && op.equals("in") && b.equals("parents")) {
                String parent = a.substring(1);
                // Matches any one of the file's parents; 'root' matches files created without
                // parents.
                term = f -> f.parents.contains(parent);
            } else if ((a.equals("name") || a.equals("mimeType")) && (op.equals("=") || op.equals("!="))
                    && b.startsWith("'")) {
                String value = b.substring(1);
                boolean equal = op.equals("=");
                boolean byName = a.equals("name");
                // name = 'a.json' keeps files named exactly a.json, case-sensitive; != keeps all
                // others.
                term = f -> value.equals(byName ? f.name : f.mimeType) == equal;
            } else if (a.equals("trashed") && op.equals("=") && (b.equals("true") || b.equals("false"))) {
                boolean trashed = b.equals("true");
                // So trashed = false keeps every file and trashed = true keeps none.
                term = f -> !trashed; // deleted files are gone at once; none is ever in the trash
            } else {
                throw new DriveError(400, "Invalid Value: q=" + q);
            }
            // Only "and" joins terms; or, not and parentheses are rejected with 400.
            all = all.and(term);
            i += 3;
            if (i < tokens.size()) {
                if (!tokens.get(i).equals("and")) throw new DriveError(400, "Invalid Value: q=" + q);
                i++;
                // A trailing "and" with nothing after it is an error rather than ignored.
                if (i == tokens.size()) throw new DriveError(400, "Invalid Value: q=" + q);
            }
        }
        return all;
    }

    /** Quoted strings come back as "'" + unescaped text; words and = / != as they are. */
    private static List<String> tokenize(String q) throws DriveError {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < q.length()) {
            char c = q.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                // The opening quote is kept as a marker; the closing one is dropped.
                StringBuilder text = new StringBuilder("'");
                i++;
                while (i < q.length() && q.charAt(i) != '\'') {
                    // A backslash takes the next character as it is, so 'it\'s' yields the token
                    // 'it's.
                    if (q.charAt(i) == '\\' && i + 1 < q.length()) i++;
                    text.append(q.charAt(i++));
                }
                // Input ending before the closing quote, including after a final backslash, is an
                // unterminated literal.
                if (i == q.length()) throw new DriveError(400, "Invalid Value: q=" + q);
                i++;
                tokens.add(text.toString());
            } else if (c == '=') {
                tokens.add("=");
                i++;
            } else if (c == '!' && i + 1 < q.length() && q.charAt(i + 1) == '=') {
                tokens.add("!=");
                i += 2;
            } else if (Character.isLetter(c)) {
                int start = i;
                while (i < q.length() && Character.isLetterOrDigit(q.charAt(i))) i++;
                tokens.add(q.substring(start, i));
            } else {
                throw new DriveError(400, "Invalid Value: q=" + q);
            }
        }
        return tokens;
    }

    /** "modifiedTime desc", "createdTime", "name" and comma-joined lists of them. */
    private static Comparator<StoredFile> parseOrderBy(String orderBy) throws DriveError {
        Comparator<StoredFile> order = null;
        if (orderBy != null) {
            for (String key : orderBy.split(",")) {
                // Each comma part is a key with an optional asc or desc, e.g. "modifiedTime desc".
                String[] words = key.trim().split("\\s+");
                Comparator<StoredFile> c;
                switch (words[0]) {
                    case "modifiedTime": c = Comparator.comparingLong(f -> f.modified); break;
                    case "createdTime": c = Comparator.comparingLong(f -> f.created); break;
                    // Names use String.compareTo, so uppercase letters sort before lowercase.
                    case "name": c = Comparator.comparing(f -> f.name); break;
                    default: throw new DriveError(400, "Invalid Value: orderBy=" + orderBy);
                }
                boolean desc = words.length == 2 && words[1].equalsIgnoreCase("desc");
                // A direction other than asc or desc, or more than two words, is rejected.
                if (words.length > 2 || (words.length == 2 && !desc && !words[1].equalsIgnoreCase("asc")))
                    throw new DriveError(400, "Invalid Value: orderBy=" + orderBy);
                if (desc) c = c.reversed();
                // Later keys only break ties of earlier ones: "name,createdTime desc" sorts by
                // name, then newest first among equal names.
                order = order == null ? c : order.thenComparing(c);
            }
        }
        // Ties (and no orderBy) keep the order of creation; later first when the first key is descending.
        Comparator<StoredFile> bySeq = Comparator.comparingLong(f -> f.seq);
        // Only the first key's direction decides this: with "modifiedTime desc", files stored in
        // the same millisecond come higher seq first.
        if (orderBy != null && orderBy.split(",")[0].trim().toLowerCase(Locale.ROOT).endsWith(" desc"))
            bySeq = bySeq.reversed();
        return order == null ? bySeq : order.thenComparing(bySeq);
    }

    /** "id, parents" or "nextPageToken, files(id, name)": field name to its sub-selection (or null). */
    private static Map<String, String> parseFields(String fields) {
        Map<String, String> result = new LinkedHashMap<>();
        int depth = 0, start = 0;
        // Stepping one place past the end with a virtual comma flushes the last field without
        // extra code.
        for (int i = 0; i <= fields.length(); i++) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            // Depth tracking stops commas inside files(...) from splitting the outer list.
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) {
                String field = fields.substring(start, i).trim();
                int open = field.indexOf('(');
                // E.g. "nextPageToken, files(id, name)" maps nextPageToken to null and files to
                // "id, name"; the inner text stays raw for toJson to parse again.
                if (open > 0) result.put(field.substring(0, open).trim(), field.substring(open + 1, field.lastIndexOf(')')));
                else if (!field.isEmpty()) result.put(field, null);
                start = i + 1;
            }
        }
        return result;
    }

    private static JsonObject toJson(StoredFile f, String fields) {
        Map<String, String> wanted = parseFields(fields);
        // fields=* selects every property below; unknown field names are ignored rather than
        // rejected.
        boolean every = wanted.containsKey("*");
        JsonObject o = new JsonObject();
        if (every || wanted.containsKey("kind")) o.addProperty("kind", "drive#file");
        if (every || wanted.containsKey("id")) o.addProperty("id", f.id);
        if (every || wanted.containsKey("name")) o.addProperty("name", f.name);
        if (every || wanted.containsKey("mimeType")) o.addProperty("mimeType", f.mimeType);
        if (every || wanted.containsKey("parents")) {
            JsonArray parents = new JsonArray();
            for (String p : f.parents) parents.add(p);
            o.add("parents", parents);
        }
        // Both times come out in UTC with milliseconds, e.g. 0 gives 1970-01-01T00:00:00.000Z.
        if (every || wanted.containsKey("createdTime")) o.addProperty("createdTime", rfc3339(f.created));
        if (every || wanted.containsKey("modifiedTime")) o.addProperty("modifiedTime", rfc3339(f.modified));
        return o;
    }

    private static String rfc3339(long millis) {
        // The fixed 'Z' suffix is right only because the zone is set to UTC next.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    // files.create

    private StoredFile newFile(JsonObject metadata, String mediaType) {
        StoredFile f = new StoredFile();
        // A 32-character hex id from a random UUID with its dashes removed.
        f.id = UUID.randomUUID().toString().replace("-", "");
        f.name = metadata.has("name") ? metadata.get("name").getAsString() : "Untitled";
        // The metadata's mimeType wins over X-Upload-Content-Type, which wins over
        // application/octet-stream.
        f.mimeType = metadata.has("mimeType") ? metadata.get("mimeType").getAsString()
                : mediaType != null ? mediaType : "application/octet-stream";
        // With no parents in the metadata the file goes under root, so 'root' in parents finds it.
        if (metadata.has("parents")) for (JsonElement p : metadata.getAsJsonArray("parents")) f.parents.add(p.getAsString());
        else f.parents.add("root");
        return f;
    }

    private void store(StoredFile f) throws DriveError {
        // Each parent must be root or a stored file; any other id fails with 404 before anything
        // is stored.
        for (String p : f.parents)
            if (!p.equals("root") && !files.containsKey(p)) throw new DriveError(404, "File not found: " + p);
        // Stamped only at storing, so a resumable upload is dated by its last chunk, not its first
        // request.
        f.created = f.modified = System.currentTimeMillis();
        f.seq = ++seq;
        files.put(f.id, f);
    }

    private JsonObject readMetadata(HttpExchange ex) throws IOException, DriveError {
        byte[] body = readBody(ex);
        // An empty body yields empty metadata, which makes an "Untitled" file in root.
        if (body.length == 0) return new JsonObject();
        try {
            return gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        } catch (RuntimeException e) {
            // Malformed JSON becomes 400 instead of falling through to 500.
            throw new DriveError(400, "Invalid JSON payload received.");
        }
    }

    private void createMetadataOnly(HttpExchange ex, Map<String, String> query) throws IOException, DriveError {
        StoredFile f = newFile(readMetadata(ex), null);
        store(f);
        sendJson(ex, 200, toJson(f, query.getOrDefault("fields", DEFAULT_FIELDS)));
    }

    private void startUpload(HttpExchange ex, Map<String, String> query) throws IOException, DriveError {
        // Only resumable media uploads are served; other uploadType values get 400.
        if (!"resumable".equals(query.get("uploadType")))
            throw new DriveError(400, "Invalid Value: uploadType=" + query.get("uploadType"));
        Upload upload = new Upload();
        // Metadata is read now, but the file is stored only when the last chunk arrives, so list
        // does not show it meanwhile.
        upload.file = newFile(readMetadata(ex), ex.getRequestHeaders().getFirst("X-Upload-Content-Type"));
        upload.fields = query.getOrDefault("fields", DEFAULT_FIELDS);
        String uploadId = UUID.randomUUID().toString().replace("-", "");
        uploads.put(uploadId, upload);
        // The upload_id in this URL is the only link between the following PUTs and this session.
        ex.getResponseHeaders().set("Location", rootUrl() + UPLOAD.substring(1) + "?uploadType=resumable&upload_id=" + uploadId);
        ex.sendResponseHeaders(200, -1);
    }

    /** Content-Range "bytes first-last/total" (or "bytes * /total"): 308 until the last byte has come. */
    private void continueUpload(HttpExchange ex, Map<String, String> query) throws IOException, DriveError {
        // An unknown id, or one whose upload already finished and was removed, gets 404.
        Upload upload = uploads.get(query.get("upload_id"));
        if (upload == null) throw new DriveError(404, "No such upload session.");
        byte[] chunk = readBody(ex);
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        // A total of -1 means none is known yet: the upload stays open until a chunk states its
        // total.
        long total = -1;
        if (range != null && range.startsWith("bytes ")) {
            String[] parts = range.substring(6).split("/");
            // For "bytes 0-524287/1000000" parts are "0-524287" and "1000000"; a "*" total leaves
            // total at -1.
            if (!parts[1].equals("*")) total = Long.parseLong(parts[1].trim());
            if (!parts[0].equals("*")) {
                long first = Long.parseLong(parts[0].split("-")[0].trim());
                // Chunks must come in order without gaps: the first offset must equal the bytes
                // held so far. Without a bytes Content-Range the chunk is appended unchecked.
                if (first != upload.received.size()) throw new DriveError(400, "Unexpected range: " + range);
            }
        }
        upload.received.write(chunk);
        // E.g. total 1000000 after one 524288-byte chunk: 308 with Range bytes=0-524287, so the
        // next chunk must start at 524288.
        if (total < 0 || upload.received.size() < total) {
            if (upload.received.size() > 0)
                ex.getResponseHeaders().set("Range", "bytes=0-" + (upload.received.size() - 1));
            ex.sendResponseHeaders(308, -1);
            return;
        }
        // On completion the session is dropped, the bytes become the content, and the reply uses
        // the fields chosen when the session started.
        uploads.remove(query.get("upload_id"));
        upload.file.content = upload.received.toByteArray();
        store(upload.file);
        sendJson(ex, 200, toJson(upload.file, upload.fields));
    }

    // files.delete, files.get

    private String fileOf(String path) {
        // The id is whatever follows /drive/v3/files/, percent-decoded, e.g. a%2Fb gives a/b.
        return URLDecoder.decode(path.substring(FILES.length() + 1), StandardCharsets.UTF_8);
    }

    private void delete(HttpExchange ex, String id) throws IOException, DriveError {
        // Deletion is immediate, with no trash: later lists and downloads no longer see the file.
        // The 204 carries no body.
        if (files.remove(id) == null) throw new DriveError(404, "File not found: " + id);
        ex.sendResponseHeaders(204, -1);
    }

    /** alt=media with an optional "Range: bytes=first-last" (the client asks in chunks). */
    private void download(HttpExchange ex, String id, Map<String, String> query) throws IOException, DriveError {
        StoredFile f = files.get(id);
        if (f == null) throw new DriveError(404, "File not found: " + id);
        // Requests without alt=media are refused here with 400.
        if (!"media".equals(query.get("alt"))) throw new DriveError(400, "Only alt=media is served here.");
        byte[] content = f.content;
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Content-Type", f.mimeType);
        // A missing or non-bytes Range, or an empty file, gets the whole content with 200.
        if (range == null || !range.startsWith("bytes=") || content.length == 0) {
            send(ex, 200, content);
            return;
        }
        // The -1 limit keeps an empty end, so "bytes=100-" gives "100" and "" and runs to the last
        // byte.
        String[] bounds = range.substring(6).split("-", -1);
        int first = Integer.parseInt(bounds[0].trim());
        int last = bounds[1].trim().isEmpty() ? content.length - 1
                : (int) Math.min(content.length - 1L, Long.parseLong(bounds[1].trim()));
        // E.g. bytes=1000- on a 1000-byte file gives first 1000 and last 999, hence 416.
        if (first > last) throw new DriveError(416, "Requested range not satisfiable: " + range);
        byte[] part = new byte[last - first + 1];
        System.arraycopy(content, first, part, 0, part.length);
        // E.g. the whole of a 1000-byte file asked for as a range gives bytes 0-999/1000.
        ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + content.length);
        send(ex, 206, part);
    }

    // plumbing

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        // Keys and values are percent-decoded separately and + becomes a space, so
        // q=name+%3D+%27a%27 reads as name = 'a'. A repeated key keeps its last value; a key
        // without = gets an empty value.
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.put(key, value);
        }
        return query;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        // A gzip Content-Encoding is unpacked before reading; any other encoding is read as it is.
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        return in.readAllBytes();
    }

    private void sendJson(HttpExchange ex, int code, JsonObject body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(ex, code, gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        // An empty body is sent with length -1, meaning no body, because 0 would ask HttpServer
        // for a chunked body; otherwise the exact length goes out before the bytes.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
