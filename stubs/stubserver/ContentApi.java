/*
 * Stand-in for the app's static content hosts: the campaign contents bucket (url.base.s3, path
 * /s3/) and the campaign web host (webview.tohocp.url, path /tohocp/). Files are served as they
 * are from a folder (system property stubserver.content, default stubs/data/content, read on each
 * request so that a test can point it at files of its own): /s3/a/b.json is {folder}/s3/a/b.json.
 * Every answer carries a Date header (see Response), which the server-time probe reads.
 */
package stubserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubserver.ReplacementServer.Request;
import stubserver.ReplacementServer.Response;

final class ContentApi {

    static boolean handles(final String path) {
        return path.startsWith("/s3/") || path.startsWith("/tohocp/");
    }

    Response handle(final Request r) throws IOException {
        final Path root = Paths.get(System.getProperty("stubserver.content", "stubs/data/content"))
                .toAbsolutePath().normalize();
        final Path file = root.resolve(r.path.substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            return Response.text(404, "not found: " + r.path);
        }
        return new Response(200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
    }

    private static String contentType(final String name) {
        if (name.endsWith(".json")) {
            return "application/json; charset=UTF-8";
        }
        if (name.endsWith(".png")) {
            return "image/png";
        }
        if (name.endsWith(".html")) {
            return "text/html; charset=UTF-8";
        }
        return "text/plain; charset=UTF-8";
    }
}
