/*
 * Ids are 1-based positions in two parallel lists; a GET ignores the name in its path and guesses
 * the type from the stored name.
 */
package apiserver;

/*
 * Stand-in for the app's backend API server: file storage. POST /api/v1/files?name=<file name> with the
 * raw bytes keeps them and answers 201 {"url": "<origin>/api/v1/files/<id>/<name>"}; GET that URL gives the
 * bytes back. In memory.
 */

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class Files {

    private final ApiServer server;
    private final List<byte[]> contents = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    Files(ApiServer server) {
        this.server = server;
    }

    void register() {
        server.route("POST", "/api/v1/files", false, (request, path) -> {
            String name = request.query("name").trim();
            if (name.isEmpty() || name.contains("/")) {
                throw ApiServer.fieldError("name", "文件名无效");
            }
            contents.add(request.bytes);
            names.add(name);
            String url = server.origin() + "/api/v1/files/" + contents.size() + "/" + ApiServer.encode(name);
            return new ApiServer.Reply(201, Collections.singletonMap("url", url));
        });
        server.route("GET", "/api/v1/files/(\\d+)/[^/]+", false, (request, path) -> {
            int id = Integer.parseInt(path.group(1));
            if (id < 1 || id > contents.size()) {
                throw ApiServer.detail(404, "文件不存在");
            }
            ApiServer.Reply reply = new ApiServer.Reply(200, null);
            reply.bytes = contents.get(id - 1);
            String type = URLConnection.guessContentTypeFromName(names.get(id - 1));
            reply.contentType = type == null ? "application/octet-stream" : type;
            return reply;
        });
    }
}
