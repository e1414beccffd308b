/*
 * Routes that register sets up act on parties held in a map keyed by an id counter that create
 * advances. List routes walk the parties newest first through newestFirst and skip those the
 * caller has hidden. Join, quit and reset-info move the stored status between start and ready
 * against totalCount, while status() reports over after endTime without storing it.
 */
package apiserver;

/*
 * Stand-in for the app's backend API server: parties (activities): create with validation, lists,
 * detail, join / quit / delete / block / status reset / report, members, the nearest parties and a
 * member's parties. Each party has a group conversation in the chat stand-in (ChatStore). In memory.
 */

import com.avos.avoscloud.im.v2.ChatStore;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Parties {

    private static final List<String> SPORT_TYPES = Arrays.asList("indoor", "outdoor", "maximal", "other");
    private static final List<String> FEES = Arrays.asList("aa", "all", "half");
    private static final List<String> REPORT_TYPES = Arrays.asList("sex", "molest", "advert", "fake", "tray");

    static class Party {
        int id;
        Accounts.Member organizer;
        String title, location, sportType, way, fee, tel, telStatus, info, conversation;
        Double latitude, longitude;
        long startTime, endTime, createdTime;
        int totalCount;
        String status = "start";
        final List<String> images = new ArrayList<>();
        /** Joined members, organizer first. */
        final LinkedHashSet<Accounts.Member> joined = new LinkedHashSet<>();
        final Set<Accounts.Member> pending = new LinkedHashSet<>();
        final Set<Accounts.Member> hiddenFor = new LinkedHashSet<>();
        final Map<Accounts.Member, String> reports = new LinkedHashMap<>();

        /** start and ready turn into over once the end time has passed. */
        String status() {
            if ((status.equals("start") || status.equals("ready")) && ApiServer.now() > endTime) {
                return "over";
            }
            return status;
        }
    }

    private final ApiServer server;
    private final Map<Integer, Party> parties = new LinkedHashMap<>();
    private int lastId;

    Parties(ApiServer server) {
        this.server = server;
    }

    void register() {
        String base = "/api/v1/activity/activities";
        server.route("POST", base, true, (request, path) -> new ApiServer.Reply(201, view(create(request), request.member)));
        server.route("GET", base + "/detail-list", true, (request, path) -> {
            String status = request.query("status");
            String sportType = request.query("sport_type");
            List<Party> found = new ArrayList<>();
            for (Party party : newestFirst()) {
                if (party.hiddenFor.contains(request.member)
                        || (!sportType.isEmpty() && !sportType.equals(party.sportType))
                        || (status.equals("3") && !request.member.followees.contains(party.organizer))) {
                    continue;
                }
                found.add(party);
            }
            return ApiServer.page(request, views(found, request.member));
        });
        server.route("GET", base + "/nearest", true, (request, path) -> {
            final Accounts.Member caller = request.member;
            if (!caller.hasPoint()) {
                throw ApiServer.detail(400, "请先上传位置");
            }
            List<Party> found = new ArrayList<>();
            for (Party party : newestFirst()) {
                if (party.latitude != null && party.longitude != null && !party.hiddenFor.contains(caller)) {
                    found.add(party);
                }
            }
            found.sort(Comparator.comparingLong(p -> ApiServer.distance(caller.latitude, caller.longitude, p.latitude, p.longitude)));
            return ApiServer.page(request, views(found, caller));
        });
        server.route("GET", "/api/v1/activity/activity-participate/someone", true, (request, path) -> {
            Accounts.Member member = server.accounts.find(request.query("invite_code"));
            List<Party> found = new ArrayList<>();
            for (Party party : newestFirst()) {
                if (party.joined.contains(member) && !party.hiddenFor.contains(request.member)) {
                    found.add(party);
                }
            }
            return ApiServer.page(request, views(found, request.member));
        });
        server.route("GET", base + "/(\\d+)/detail", true, (request, path) -> view(find(path.group(1)), request.member));
        server.route("GET", base + "/(\\d+)/members", true, (request, path) ->
                ApiServer.page(request, server.accounts.views(new ArrayList<>(find(path.group(1)).joined), request.member)));
        server.route("POST", base + "/(\\d+)/join", true, (request, path) -> join(find(path.group(1)), request.member));
        server.route("POST", base + "/(\\d+)/quit", true, (request, path) -> {
            Party party = find(path.group(1));
            Accounts.Member caller = request.member;
            if (caller == party.organizer) {
                throw ApiServer.detail(403, "组织者不能退出运动");
            }
            if (!party.joined.contains(caller)) {
                throw ApiServer.detail(403, "你还没有加入该运动");
            }
            if (!party.status().equals("start") && !party.status().equals("ready")) {
                throw ApiServer.detail(403, "运动已结束，不能退出");
            }
            party.joined.remove(caller);
            ChatStore.removeMember(party.conversation, caller.inviteCode);
            if (party.status.equals("ready") && party.joined.size() < party.totalCount) {
                party.status = "start";
            }
            return view(party, caller);
        });
        server.route("POST", base + "/(\\d+)/delete", true, (request, path) -> {
            Party party = find(path.group(1));
            Accounts.Member caller = request.member;
            if (caller == party.organizer) {
                parties.remove(party.id);
            } else if (party.joined.contains(caller) && (party.status().equals("over") || party.status().equals("stop"))) {
                party.joined.remove(caller);
                party.hiddenFor.add(caller);
                ChatStore.removeMember(party.conversation, caller.inviteCode);
            } else {
                throw ApiServer.detail(403, "只有组织者可以删除运动");
            }
            return new ApiServer.Reply(204, null);
        });
        server.route("POST", base + "/(\\d+)/block", true, (request, path) -> {
            Party party = find(path.group(1));
            if (request.member == party.organizer) {
                throw ApiServer.detail(403, "不能屏蔽自己发起的运动");
            }
            party.hiddenFor.add(request.member);
            return ApiServer.message("已屏蔽该运动");
        });
        server.route("POST", base + "/(\\d+)/reset-info", true, (request, path) -> {
            Party party = find(path.group(1));
            String status = request.field("status");
            if (request.member != party.organizer) {
                throw ApiServer.detail(403, "只有组织者可以修改运动");
            }
            if (!status.equals("start") && !status.equals("ready")) {
                throw ApiServer.fieldError("status", "状态无效");
            }
            if (!party.status().equals("start") && !party.status().equals("ready")) {
                throw ApiServer.detail(403, "运动已结束");
            }
            if (status.equals("start") && party.joined.size() >= party.totalCount) {
                throw ApiServer.detail(403, "人数已满，不能设为招募中");
            }
            party.status = status;
            return view(party, request.member);
        });
        server.route("POST", base + "/(\\d+)/report", true, (request, path) -> {
            Party party = find(path.group(1));
            String type = request.field("report_type");
            if (!REPORT_TYPES.contains(type)) {
                throw ApiServer.fieldError("report_type", "请选择举报原因");
            }
            if (party.reports.containsKey(request.member)) {
                throw ApiServer.detail(403, "你已经举报过该运动");
            }
            party.reports.put(request.member, type);
            return ApiServer.message("举报成功");
        });
    }

    private Party create(ApiServer.Request request) throws ApiServer.ApiError {
        JsonObject json = request.json();
        Map<String, String> fields = request.fields();
        Party party = new Party();
        party.title = text(fields, "title").trim();
        if (party.title.isEmpty()) {
            throw ApiServer.fieldError("title", "请填写标题");
        }
        party.location = text(fields, "location").trim();
        if (party.location.isEmpty()) {
            throw ApiServer.fieldError("location", "请选择地点");
        }
        try {
            party.startTime = Long.parseLong(text(fields, "start_time"));
        } catch (NumberFormatException e) {
            throw ApiServer.fieldError("start_time", "请选择开始时间");
        }
        try {
            party.endTime = Long.parseLong(text(fields, "end_time"));
        } catch (NumberFormatException e) {
            throw ApiServer.fieldError("end_time", "请选择结束时间");
        }
        if (party.endTime <= party.startTime) {
            throw ApiServer.fieldError("end_time", "结束时间必须晚于开始时间");
        }
        try {
            party.totalCount = Integer.parseInt(text(fields, "total_count"));
        } catch (NumberFormatException e) {
            party.totalCount = -1;
        }
        if (party.totalCount < 2 || party.totalCount > 500) {
            throw ApiServer.fieldError("total_count", "人数须在2到500之间");
        }
        party.fee = text(fields, "fee");
        if (!FEES.contains(party.fee)) {
            throw ApiServer.fieldError("fee", "请选择费用方式");
        }
        party.sportType = SPORT_TYPES.contains(text(fields, "sport_type")) ? text(fields, "sport_type") : "other";
        party.way = text(fields, "way").equals("needed") ? "needed" : "noneed";
        party.tel = text(fields, "tel");
        party.telStatus = text(fields, "tel_status").equals("none") ? "none" : "only";
        party.info = text(fields, "info");
        try {
            party.latitude = Double.valueOf(text(fields, "latitude"));
            party.longitude = Double.valueOf(text(fields, "longitude"));
        } catch (NumberFormatException e) {
            party.latitude = null;
            party.longitude = null;
        }
        if (json.has("image") && json.get("image").isJsonArray()) {
            for (JsonElement image : json.getAsJsonArray("image")) {
                if (image.isJsonPrimitive()) {
                    party.images.add(image.getAsString());
                } else if (image.isJsonObject() && image.getAsJsonObject().has("image")) {
                    party.images.add(image.getAsJsonObject().get("image").getAsString());
                }
            }
        }
        party.id = ++lastId;
        party.organizer = request.member;
        party.createdTime = ApiServer.now();
        party.joined.add(request.member);
        party.conversation = ChatStore.createGroup(party.title, request.member.inviteCode);
        parties.put(party.id, party);
        return party;
    }

    private Map<String, Object> join(Party party, Accounts.Member caller) throws ApiServer.ApiError {
        if (party.joined.contains(caller)) {
            throw ApiServer.detail(403, "你已经加入该运动");
        }
        if (party.pending.contains(caller)) {
            throw ApiServer.detail(403, "已发送加入申请,请等待组织者审批");
        }
        if (party.status().equals("ready") || party.joined.size() >= party.totalCount) {
            throw ApiServer.detail(403, "人数已满");
        }
        if (!party.status().equals("start")) {
            throw ApiServer.detail(403, "该运动不在招募中");
        }
        int status;
        if (party.way.equals("needed")) {
            party.pending.add(caller);
            status = 2;
        } else {
            party.joined.add(caller);
            ChatStore.addMember(party.conversation, caller.inviteCode);
            if (party.joined.size() >= party.totalCount) {
                party.status = "ready";
            }
            status = 1;
        }
        return Collections.singletonMap("status", (Object) status);
    }

    private Party find(String id) throws ApiServer.ApiError {
        Party party = parties.get(Integer.valueOf(id));
        if (party == null) {
            throw ApiServer.detail(404, "运动不存在");
        }
        return party;
    }

    private List<Party> newestFirst() {
        List<Party> list = new ArrayList<>(parties.values());
        Collections.reverse(list);
        return list;
    }

    private List<Object> views(List<Party> list, Accounts.Member caller) {
        List<Object> rows = new ArrayList<>();
        for (Party party : list) {
            rows.add(view(party, caller));
        }
        return rows;
    }

    Map<String, Object> view(Party party, Accounts.Member caller) {
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("id", party.id);
        view.put("title", party.title);
        view.put("location", party.location);
        if (party.latitude != null) {
            view.put("latitude", party.latitude);
            view.put("longitude", party.longitude);
            if (caller.hasPoint()) {
                view.put("distance", String.valueOf(ApiServer.distance(caller.latitude, caller.longitude, party.latitude, party.longitude)));
            }
        }
        view.put("sport_type", party.sportType);
        view.put("way", party.way);
        view.put("fee", party.fee);
        view.put("tel", party.tel);
        view.put("tel_status", party.telStatus);
        view.put("info", party.info);
        view.put("start_time", String.valueOf(party.startTime));
        view.put("end_time", String.valueOf(party.endTime));
        view.put("created_time", String.valueOf(party.createdTime));
        view.put("total_count", party.totalCount);
        view.put("joined_count", party.joined.size());
        view.put("status", party.status());
        view.put("cover", party.images.isEmpty() ? "" : party.images.get(0));
        List<Object> images = new ArrayList<>();
        for (String url : party.images) {
            images.add(Collections.singletonMap("image", url));
        }
        view.put("image", images);
        view.put("member", server.accounts.view(party.organizer, caller));
        view.put("members", server.accounts.views(new ArrayList<>(party.joined), caller));
        view.put("is_join", party.joined.contains(caller));
        view.put("is_authority", party.organizer == caller);
        view.put("conversation", party.conversation);
        view.put("share_url", server.origin() + "/share/activity/" + party.id);
        return view;
    }

    private static String text(Map<String, String> fields, String name) {
        String value = fields.get(name);
        return value == null ? "" : value;
    }
}
