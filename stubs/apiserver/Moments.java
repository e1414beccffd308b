/*
 * Moments are kept in an insertion-ordered map under ids that only grow, so reversing its values
 * gives newest first. Each feed route pages the moments its Filter keeps for the caller, and view
 * builds the JSON shape that lists, detail, create and like answers share.
 */
package apiserver;

/*
 * Stand-in for the app's backend API server: moments (posts with photos and a place), the feeds
 * (recommended, followed, mine, a member's), detail, likes, comments, the photo album, and the caller's
 * blocks of single moments and of members' moments. In memory.
 */

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Moments {

    static class Moment {
        int id;
        Accounts.Member author;
        String content;
        String location = "";
        Double latitude, longitude;
        long createdTime;
        final List<String> photos = new ArrayList<>();
        /** Likes and comments, oldest first. */
        final List<Reaction> likes = new ArrayList<>();
        final List<Reaction> comments = new ArrayList<>();
        final Set<Accounts.Member> blockedBy = new LinkedHashSet<>();

        boolean likedBy(Accounts.Member member) {
            for (Reaction like : likes) {
                if (like.member == member) {
                    return true;
                }
            }
            return false;
        }
    }

    static class Reaction {
        int id;
        Accounts.Member member;
        String content;
        long createdTime;
    }

    private final ApiServer server;
    private final Map<Integer, Moment> moments = new LinkedHashMap<>();
    private int lastId;
    private int lastReactionId;

    Moments(ApiServer server) {
        this.server = server;
    }

    interface Filter {
        boolean keep(Moment moment, Accounts.Member caller);
    }

    void register() {
        String base = "/api/v1/moment/moments";
        server.route("POST", base, true, (request, path) -> new ApiServer.Reply(201, view(create(request), request.member)));
        server.route("GET", base, true, (request, path) -> {
            final Accounts.Member member = server.accounts.find(request.query("invite_code"));
            return list(request, (moment, caller) -> moment.author == member && !moment.blockedBy.contains(caller));
        });
        server.route("GET", base + "/recommended", true, (request, path) -> list(request, Moments::inFeed));
        server.route("GET", base + "/followed", true, (request, path) ->
                list(request, (moment, caller) -> inFeed(moment, caller) && caller.followees.contains(moment.author)));
        server.route("GET", base + "/mine", true, (request, path) -> list(request, (moment, caller) -> moment.author == caller));
        server.route("GET", base + "/photo-album", true, (request, path) -> {
            List<Object> rows = new ArrayList<>();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            for (Moment moment : newestFirst()) {
                if (moment.author != request.member) {
                    continue;
                }
                Map<String, Object> momentView = view(moment, request.member);
                for (int i = 0; i < moment.photos.size(); i++) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("id", moment.id * 100 + i);
                    row.put("url", moment.photos.get(i));
                    row.put("title", format.format(new Date(moment.createdTime * 1000)));
                    row.put("created_time", String.valueOf(moment.createdTime));
                    row.put("moment", momentView);
                    rows.add(row);
                }
            }
            return ApiServer.page(request, rows);
        });
        server.route("POST", base + "/(block-member|unblock-member)", true, (request, path) -> {
            Accounts.Member member = server.accounts.find(request.field("invite_code"));
            if (member == request.member) {
                throw ApiServer.detail(400, "不能屏蔽自己");
            }
            if (path.group(1).equals("block-member")) {
                request.member.blockedMembers.add(member);
                return ApiServer.message("已屏蔽此人");
            }
            request.member.blockedMembers.remove(member);
            return ApiServer.message("已解除屏蔽");
        });
        server.route("GET", base + "/(\\d+)", true, (request, path) -> view(find(path.group(1)), request.member));
        server.route("GET", base + "/(\\d+)/likes", true, (request, path) -> reactions(request, find(path.group(1)).likes));
        server.route("GET", base + "/(\\d+)/comments", true, (request, path) -> reactions(request, find(path.group(1)).comments));
        server.route("POST", base + "/(\\d+)/like", true, (request, path) -> {
            Moment moment = find(path.group(1));
            if (moment.likedBy(request.member)) {
                throw ApiServer.detail(400, "已经点过赞了");
            }
            moment.likes.add(reaction(request.member, null));
            return view(moment, request.member);
        });
        server.route("POST", base + "/(\\d+)/comment", true, (request, path) -> {
            Moment moment = find(path.group(1));
            String content = request.field("content").trim();
            if (content.isEmpty()) {
                throw ApiServer.detail(400, "评论不能为空");
            }
            Reaction comment = reaction(request.member, content);
            moment.comments.add(comment);
            return reactionView(comment, request.member);
        });
        server.route("POST", base + "/(\\d+)/block", true, (request, path) -> {
            find(path.group(1)).blockedBy.add(request.member);
            return ApiServer.message("已屏蔽该动态");
        });
        server.route("POST", base + "/(\\d+)/delete", true, (request, path) -> {
            Moment moment = find(path.group(1));
            if (moment.author != request.member) {
                throw ApiServer.detail(403, "只能删除自己的动态");
            }
            moments.remove(moment.id);
            return new ApiServer.Reply(204, null);
        });
    }

    /** A moment in the caller's feeds: not blocked by the caller, nor its author's moments. */
    private static boolean inFeed(Moment moment, Accounts.Member caller) {
        return !moment.blockedBy.contains(caller) && !caller.blockedMembers.contains(moment.author);
    }

    private Moment create(ApiServer.Request request) throws ApiServer.ApiError {
        JsonObject json = request.json();
        Moment moment = new Moment();
        moment.content = json.has("content") && !json.get("content").isJsonNull() ? json.get("content").getAsString() : "";
        if (json.has("photos") && json.get("photos").isJsonArray()) {
            for (JsonElement photo : json.getAsJsonArray("photos")) {
                String url = photo.isJsonObject() && photo.getAsJsonObject().has("url")
                        ? photo.getAsJsonObject().get("url").getAsString()
                        : photo.isJsonPrimitive() ? photo.getAsString() : "";
                if (!url.isEmpty()) {
                    moment.photos.add(url);
                }
            }
        }
        if (moment.content.trim().isEmpty() && moment.photos.isEmpty()) {
            throw ApiServer.fieldError("content", "内容和图片不能同时为空");
        }
        if (json.has("geo") && json.get("geo").isJsonObject()) {
            JsonObject geo = json.getAsJsonObject("geo");
            try {
                moment.location = geo.has("location") ? geo.get("location").getAsString() : "";
                moment.latitude = geo.get("latitude").getAsDouble();
                moment.longitude = geo.get("longitude").getAsDouble();
            } catch (RuntimeException e) {
                moment.latitude = null;
                moment.longitude = null;
            }
        }
        moment.id = ++lastId;
        moment.author = request.member;
        moment.createdTime = ApiServer.now();
        moments.put(moment.id, moment);
        return moment;
    }

    private Map<String, Object> list(ApiServer.Request request, Filter filter) {
        List<Object> rows = new ArrayList<>();
        for (Moment moment : newestFirst()) {
            if (filter.keep(moment, request.member)) {
                rows.add(view(moment, request.member));
            }
        }
        return ApiServer.page(request, rows);
    }

    private Map<String, Object> reactions(ApiServer.Request request, List<Reaction> reactions) {
        List<Object> rows = new ArrayList<>();
        for (int i = reactions.size() - 1; i >= 0; i--) {
            rows.add(reactionView(reactions.get(i), request.member));
        }
        return ApiServer.page(request, rows);
    }

    private Reaction reaction(Accounts.Member member, String content) {
        Reaction reaction = new Reaction();
        reaction.id = ++lastReactionId;
        reaction.member = member;
        reaction.content = content;
        reaction.createdTime = ApiServer.now();
        return reaction;
    }

    private Map<String, Object> reactionView(Reaction reaction, Accounts.Member caller) {
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("id", reaction.id);
        if (reaction.content != null) {
            view.put("content", reaction.content);
        }
        view.put("created_time", String.valueOf(reaction.createdTime));
        view.put("member", server.accounts.view(reaction.member, caller));
        return view;
    }

    private Moment find(String id) throws ApiServer.ApiError {
        Moment moment = moments.get(Integer.valueOf(id));
        if (moment == null) {
            throw ApiServer.detail(404, "动态不存在");
        }
        return moment;
    }

    private List<Moment> newestFirst() {
        List<Moment> list = new ArrayList<>(moments.values());
        Collections.reverse(list);
        return list;
    }

    Map<String, Object> view(Moment moment, Accounts.Member caller) {
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("id", moment.id);
        view.put("content", moment.content);
        List<Object> photos = new ArrayList<>();
        for (String url : moment.photos) {
            photos.add(Collections.singletonMap("url", url));
        }
        view.put("photos", photos);
        view.put("location", moment.location);
        if (moment.latitude != null) {
            view.put("latitude", moment.latitude);
            view.put("longitude", moment.longitude);
        }
        view.put("created_time", String.valueOf(moment.createdTime));
        view.put("member", server.accounts.view(moment.author, caller));
        view.put("is_like", moment.likedBy(caller));
        view.put("like_count", moment.likes.size());
        view.put("comment_count", moment.comments.size());
        return view;
    }
}
