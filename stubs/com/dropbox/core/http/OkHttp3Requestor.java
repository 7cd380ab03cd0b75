// Stand-in for the Dropbox servers, under the name of the requestor the app builds (DropboxClientFactory). Nothing
// is sent over the network: "the Dropbox account" is a local folder, set by the system property dropbox.account.dir
// (default: the folder dropbox-account in the temporary directory, which on Android is the app's cache). It answers
// only the routes the app uses, in the API's wire format, so the real SDK writes the requests and reads the answers:
// files/list_folder lists a folder, files/upload writes the file (making its folder), files/download reads it back.
// A path that is not there gets HTTP 409 with the route's error; any other route gets HTTP 400.
package com.dropbox.core.http;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class OkHttp3Requestor extends HttpRequestor {
    private static final JsonFactory JSON = new JsonFactory();

    private final File accountFolder;

    /** The account folder the setting names; it takes the place of the HTTP client the real requestor is given. */
    public static File defaultOkHttpClient() {
        return new File(System.getProperty("dropbox.account.dir",
                new File(System.getProperty("java.io.tmpdir"), "dropbox-account").getPath()));
    }

    public OkHttp3Requestor(File accountFolder) {
        this.accountFolder = accountFolder;
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        return answer(url, headers, new byte[0]);
    }

    @Override
    public Uploader startPost(String url, Iterable<Header> headers) {
        return new RequestBody(url, headers);
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return new RequestBody(url, headers);
    }

    /** Collects the request body; finish() answers the request. */
    private class RequestBody extends Uploader {
        private final String url;
        private final Iterable<Header> headers;
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        RequestBody(String url, Iterable<Header> headers) {
            this.url = url;
            this.headers = headers;
        }

        @Override
        public OutputStream getBody() {
            return body;
        }

        /**
         * Nothing to release here, unlike the real requestor, whose close ends the HTTP call.
         */
        @Override
        public void close() {
        }

        /**
         * Nothing to cancel here, unlike the real requestor, whose abort cancels the HTTP call.
         */
        @Override
        public void abort() {
        }

        @Override
        public Response finish() throws IOException {
            return answer(url, headers, body.toByteArray());
        }
    }

    private Response answer(String url, Iterable<Header> headers, byte[] body) throws IOException {
        if (!accountFolder.isDirectory() && !accountFolder.mkdirs()) {
            throw new IOException("Unable to access the account folder " + accountFolder);
        }
        String route = URI.create(url).getPath();
        switch (route) {
            case "/2/files/list_folder":
                return listFolder(readArg(new String(body, StandardCharsets.UTF_8)));
            case "/2/files/upload":
                return upload(readArg(header(headers, "Dropbox-API-Arg")), body);
            case "/2/files/download":
                return download(readArg(header(headers, "Dropbox-API-Arg")));
            default:
                return new Response(400, new ByteArrayInputStream(("Unknown route: " + route).getBytes(StandardCharsets.UTF_8)),
                        Collections.singletonMap("Content-Type", Collections.singletonList("text/plain")));
        }
    }

    private Response listFolder(Map<String, String> arg) throws IOException {
        File folder = resolve(arg.get("path"));
        if (!folder.isDirectory()) return lookupError(folder.exists() ? "not_folder" : "not_found");
        File[] files = folder.listFiles();
        Arrays.sort(files);
        StringWriter text = new StringWriter();
        try (JsonGenerator g = JSON.createGenerator(text)) {
            g.writeStartObject();
            g.writeArrayFieldStart("entries");
            for (File file : files) {
                writeMetadata(g, file);
            }
            g.writeEndArray();
            // The whole folder always comes in one answer. Dropbox may split a listing over
            // several pages, each with its own cursor.
            g.writeStringField("cursor", "0");
            g.writeBooleanField("has_more", false);
            g.writeEndObject();
        }
        return json(200, text.toString());
    }

    private Response upload(Map<String, String> arg, byte[] content) throws IOException {
        File file = resolve(arg.get("path"));
        // Any mode in the argument is ignored, so an existing file is always overwritten.
        // Dropbox's default add mode would not replace it.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return json(200, metadata(file, false));
    }

    private Response download(Map<String, String> arg) throws IOException {
        File file = resolve(arg.get("path"));
        if (!file.isFile()) return lookupError(file.isDirectory() ? "not_file" : "not_found");
        String rev = arg.get("rev");
        if (rev != null && !rev.equals(rev(file))) return lookupError("not_found");
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Dropbox-API-Result", Collections.singletonList(metadata(file, true)));
        headers.put("Content-Type", Collections.singletonList("application/octet-stream"));
        return new Response(200, new ByteArrayInputStream(Files.readAllBytes(file.toPath())), headers);
    }

    /** The route's error for a path it cannot use, e.g. {"error": {".tag": "path", "path": {".tag": "not_found"}}}. */
    private static Response lookupError(String reason) throws IOException {
        StringWriter text = new StringWriter();
        try (JsonGenerator g = JSON.createGenerator(text)) {
            g.writeStartObject();
            g.writeStringField("error_summary", "path/" + reason + "/");
            g.writeObjectFieldStart("error");
            g.writeStringField(".tag", "path");
            g.writeObjectFieldStart("path");
            g.writeStringField(".tag", reason);
            g.writeEndObject();
            g.writeEndObject();
            g.writeEndObject();
        }
        return json(409, text.toString());
    }

    private static Response json(int status, String text) {
        return new Response(status, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)),
                Collections.singletonMap("Content-Type", Collections.singletonList("application/json")));
    }

    /** A file's or folder's metadata as JSON; headerSafe escapes all that is not printable ASCII. */
    private String metadata(File file, boolean headerSafe) throws IOException {
        StringWriter text = new StringWriter();
        try (JsonGenerator g = JSON.createGenerator(text)) {
            if (headerSafe) g.setHighestNonEscapedChar(0x7E);
            writeMetadata(g, file);
        }
        return text.toString();
    }

    private void writeMetadata(JsonGenerator g, File file) throws IOException {
        String pathDisplay = file.getPath().substring(accountFolder.getPath().length()).replace(File.separatorChar, '/');
        String pathLower = pathDisplay.toLowerCase(Locale.ROOT);
        g.writeStartObject();
        g.writeStringField(".tag", file.isDirectory() ? "folder" : "file");
        g.writeStringField("name", file.getName());
        // The id follows the lower-case path, so renaming or moving a file changes it. A Dropbox
        // id stays the same across moves.
        g.writeStringField("id", "id:" + Integer.toHexString(pathLower.hashCode()));
        if (!file.isDirectory()) {
            g.writeStringField("client_modified", timestamp(file.lastModified()));
            g.writeStringField("server_modified", timestamp(file.lastModified()));
            g.writeStringField("rev", rev(file));
            g.writeNumberField("size", file.length());
        }
        g.writeStringField("path_lower", pathLower);
        g.writeStringField("path_display", pathDisplay);
        g.writeEndObject();
    }

    /** The revision: the file's last-modified time, at least nine hex digits. */
    private static String rev(File file) {
        return String.format("%09x", file.lastModified());
    }

    private static String timestamp(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** Paths are "" (the root) or "/a/b"; as in Dropbox, each name matches whatever its case. */
    private File resolve(String path) {
        File file = accountFolder;
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            File next = new File(file, name);
            String[] names = file.list();
            if (names != null) {
                for (String existing : names) {
                    if (existing.equalsIgnoreCase(name)) next = new File(file, existing);
                }
            }
            file = next;
        }
        return file;
    }

    private static String header(Iterable<Header> headers, String name) throws IOException {
        for (Header header : headers) {
            if (header.getKey().equalsIgnoreCase(name)) return header.getValue();
        }
        throw new IOException("Missing header " + name);
    }

    /** The text fields of a route's JSON argument, e.g. "path" and "rev"; the others are skipped. */
    private static Map<String, String> readArg(String text) throws IOException {
        Map<String, String> fields = new HashMap<>();
        try (JsonParser p = JSON.createParser(text)) {
            if (p.nextToken() != JsonToken.START_OBJECT) throw new IOException("Not a JSON object: " + text);
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String name = p.getCurrentName();
                if (p.nextToken() == JsonToken.VALUE_STRING) {
                    fields.put(name, p.getText());
                } else {
                    p.skipChildren();
                }
            }
        }
        return fields;
    }
}
