package apiserver;

/*
 * Stand-in for the app's backend API server: accounts (SMS codes, register, login tokens, forgotten
 * password), member profiles and their save, cities and jobs, follows and relation lists, member search,
 * stored locations and the nearest members. In memory.
 */

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Accounts {

    static class Member {
        int id;
        String mobile;
        String password;
        String inviteCode;
        String nickname = "";
        String gender = "";
        String avatar = "";
        String age = "";
        String starSign = "";
        String slogan = "";
        String job = "";
        String charmLevel = "1";
        String hometown = "";
        String province = "";
        String city = "";
        boolean identified;
        Double latitude;
        Double longitude;
        /** Members this one follows and members following this one, oldest first. */
        final LinkedHashSet<Member> followees = new LinkedHashSet<>();
        final LinkedHashSet<Member> followers = new LinkedHashSet<>();
        /** Members whose moments this one does not want in the feeds. */
        final Set<Member> blockedMembers = new LinkedHashSet<>();

        boolean hasPoint() {
            return latitude != null && longitude != null;
        }

        List<Member> friends() {
            List<Member> friends = new ArrayList<>();
            for (Member followee : followees) {
                if (followers.contains(followee)) {
                    friends.add(followee);
                }
            }
            return friends;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[][] CITIES = {
            {"北京市", "110000", "北京市", "110100"},
            {"上海市", "310000", "上海市", "310100"},
            {"广东省", "440000", "广州市", "440100", "深圳市", "440300", "珠海市", "440400", "佛山市", "440600"},
            {"浙江省", "330000", "杭州市", "330100", "宁波市", "330200", "温州市", "330300", "绍兴市", "330600"},
            {"江苏省", "320000", "南京市", "320100", "无锡市", "320200", "苏州市", "320500"},
            {"四川省", "510000", "成都市", "510100", "绵阳市", "510700"},
            {"湖北省", "420000", "武汉市", "420100", "宜昌市", "420500"},
    };
    private static final String[][] JOBS = {
            {"信息技术", "1", "程序员", "产品经理", "设计师", "测试工程师"},
            {"教育", "2", "教师", "培训师", "学生"},
            {"医疗", "3", "医生", "护士", "药剂师"},
            {"金融", "4", "银行职员", "会计", "投资顾问"},
            {"体育", "5", "教练", "运动员", "健身指导"},
    };

    private final ApiServer server;
    final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Member> byMobile = new LinkedHashMap<>();
    private final Map<String, Member> byCode = new HashMap<>();
    private final Map<String, Member> byToken = new HashMap<>();

    Accounts(ApiServer server) {
        this.server = server;
    }

    void register() {
        server.route("POST", "/api/v1/auth/is-user-registered", false, (request, path) -> {
            String mobile = request.field("username");
            if (!isMobile(mobile)) {
                throw ApiServer.fieldError("username", "请输入正确的手机号");
            }
            return Collections.singletonMap("is_user_registered", byMobile.containsKey(mobile));
        });
        server.route("POST", "/api/v1/auth/send-sms-code", false, (request, path) -> {
            String mobile = request.field("mobile");
            String context = request.field("context");
            if (!isMobile(mobile)) {
                throw ApiServer.fieldError("mobile", "请输入正确的手机号");
            }
            if (context.equals("register") && byMobile.containsKey(mobile)) {
                throw ApiServer.fieldError("mobile", "手机号已注册");
            }
            if (context.equals("forget") && !byMobile.containsKey(mobile)) {
                throw ApiServer.fieldError("mobile", "手机号未注册");
            }
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            smsCodes.put(mobile, code);
            System.out.println("SMS code for " + mobile + ": " + code);
            return ApiServer.message("短信已发送");
        });
        server.route("POST", "/api/v1/member/members/register", false, (request, path) -> {
            Map<String, String> fields = request.fields();
            String mobile = value(fields, "mobile");
            if (!isMobile(mobile)) {
                throw ApiServer.fieldError("mobile", "请输入正确的手机号");
            }
            if (byMobile.containsKey(mobile)) {
                throw ApiServer.fieldError("mobile", "手机号已注册");
            }
            checkCode(mobile, value(fields, "code"), "code");
            String password = value(fields, "password");
            checkPassword(password, "password");
            smsCodes.remove(mobile);
            Member member = new Member();
            member.id = byMobile.size() + 1;
            member.mobile = mobile;
            member.password = password;
            do {
                member.inviteCode = randomText("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6);
            } while (byCode.containsKey(member.inviteCode));
            byMobile.put(mobile, member);
            byCode.put(member.inviteCode, member);
            return view(member, member);
        });
        server.route("POST", "/api/v1/auth/login", false, (request, path) -> {
            Map<String, String> fields = request.fields();
            Member member = byMobile.get(value(fields, "username"));
            if (member == null || !member.password.equals(value(fields, "password"))) {
                throw ApiServer.fieldError("non_field_errors", "手机号或密码错误");
            }
            String token = randomText("0123456789abcdef", 40);
            byToken.put(token, member);
            return Collections.singletonMap("token", token);
        });
        server.route("POST", "/api/v1/auth/forget-password", false, (request, path) -> {
            Map<String, String> fields = request.fields();
            String mobile = value(fields, "mobile");
            Member member = byMobile.get(mobile);
            if (member == null) {
                throw ApiServer.fieldError("mobile", isMobile(mobile) ? "手机号未注册" : "请输入正确的手机号");
            }
            checkCode(mobile, value(fields, "code"), "code");
            String password = value(fields, "new_password");
            checkPassword(password, "new_password");
            smsCodes.remove(mobile);
            member.password = password;
            return ApiServer.message("密码已修改");
        });
        server.route("GET", "/api/v1/member/members/me", true, (request, path) -> view(request.member, request.member));
        server.route("POST", "/api/v1/member/members/me", true, (request, path) -> saveProfile(request.member, request.fields()));
        server.route("GET", "/api/v1/member/cities", false, (request, path) -> cities());
        server.route("GET", "/api/v1/member/jobs", false, (request, path) -> jobs());

        server.route("GET", "/api/v1/member/members/public", true, (request, path) -> {
            String keyword = request.query("keyword").trim();
            List<Object> rows = new ArrayList<>();
            if (!keyword.isEmpty()) {
                for (Member member : byMobile.values()) {
                    if (member != request.member && (member.nickname.contains(keyword) || member.mobile.contains(keyword))) {
                        rows.add(view(member, request.member));
                    }
                }
            }
            return ApiServer.page(request, rows);
        });
        server.route("POST", "/api/v1/member/members/location", true, (request, path) -> {
            Map<String, String> fields = request.fields();
            try {
                double latitude = Double.parseDouble(value(fields, "latitude"));
                double longitude = Double.parseDouble(value(fields, "longitude"));
                if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
                    throw new NumberFormatException();
                }
                request.member.latitude = latitude;
                request.member.longitude = longitude;
            } catch (NumberFormatException e) {
                throw ApiServer.fieldError("latitude", "位置无效");
            }
            Map<String, Object> point = new LinkedHashMap<>();
            point.put("latitude", request.member.latitude);
            point.put("longitude", request.member.longitude);
            return point;
        });
        server.route("GET", "/api/v1/member/members/nearest", true, (request, path) -> {
            final Member caller = request.member;
            if (!caller.hasPoint()) {
                throw ApiServer.detail(400, "请先上传位置");
            }
            String gender = request.query("gender");
            List<Member> found = new ArrayList<>();
            for (Member member : byMobile.values()) {
                if (member != caller && member.hasPoint() && (gender.isEmpty() || gender.equals(member.gender))) {
                    found.add(member);
                }
            }
            found.sort(Comparator.comparingLong(m -> ApiServer.distance(caller.latitude, caller.longitude, m.latitude, m.longitude)));
            return ApiServer.page(request, views(found, caller));
        });
        server.route("GET", "/api/v1/member/members/(friends|followees|followers)", true,
                (request, path) -> ApiServer.page(request, views(relation(request.member, path.group(1)), request.member)));
        server.route("GET", "/api/v1/member/members/([^/]+)/(friends|followees|followers)", true,
                (request, path) -> ApiServer.page(request, views(relation(find(path.group(1)), path.group(2)), request.member)));
        server.route("GET", "/api/v1/member/members/([^/]+)/public", true,
                (request, path) -> view(find(path.group(1)), request.member));
        server.route("POST", "/api/v1/member/members/([^/]+)/(follow|unfollow)", true, (request, path) -> {
            Member target = find(path.group(1));
            Member caller = request.member;
            if (target == caller) {
                throw ApiServer.detail(400, "不能关注自己");
            }
            if (path.group(2).equals("follow")) {
                caller.followees.add(target);
                target.followers.add(caller);
            } else {
                caller.followees.remove(target);
                target.followers.remove(caller);
            }
            return view(target, caller);
        });
    }

    Member memberForAuthorization(String header) {
        if (header == null || !header.startsWith("Token ")) {
            return null;
        }
        return byToken.get(header.substring(6).trim());
    }

    Member find(String inviteCode) throws ApiServer.ApiError {
        Member member = byCode.get(inviteCode);
        if (member == null) {
            throw ApiServer.detail(404, "未找到该用户");
        }
        return member;
    }

    /** The caller's relation to a member, from the caller's side. */
    static String relationship(Member member, Member caller) {
        if (member == caller) {
            return "self";
        }
        boolean follows = caller.followees.contains(member);
        boolean followed = caller.followers.contains(member);
        return follows && followed ? "friend" : follows ? "followee" : followed ? "follower" : "unrelated";
    }

    Map<String, Object> view(Member member, Member caller) {
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("id", member.id);
        view.put("invite_code", member.inviteCode);
        view.put("mobile", member.mobile);
        view.put("invite_link", server.origin() + "/invite/" + member.inviteCode);
        view.put("is_identified", member.identified);
        view.put("friends_count", member.friends().size());
        view.put("followees_count", member.followees.size());
        view.put("followers_count", member.followers.size());
        view.put("relationship", relationship(member, caller));
        view.put("can_send_message", member != caller);
        view.put("is_block_moments", caller.blockedMembers.contains(member));
        if (member.hasPoint()) {
            Map<String, Object> point = new LinkedHashMap<>();
            point.put("latitude", member.latitude);
            point.put("longitude", member.longitude);
            view.put("location", point);
            if (caller.hasPoint() && member != caller) {
                view.put("distance", String.valueOf(ApiServer.distance(caller.latitude, caller.longitude, member.latitude, member.longitude)));
            }
        }
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("nickname", member.nickname);
        profile.put("avatar", member.avatar);
        profile.put("gender", member.gender);
        profile.put("age", member.age);
        profile.put("star_sign", member.starSign);
        profile.put("slogan", member.slogan);
        profile.put("job", member.job);
        profile.put("charm_level", member.charmLevel);
        profile.put("hometown", member.hometown);
        Map<String, Object> hometown = new LinkedHashMap<>();
        hometown.put("province", member.province);
        hometown.put("city", member.city);
        profile.put("hometown_detail", hometown);
        view.put("profile", profile);
        return view;
    }

    List<Object> views(List<Member> members, Member caller) {
        List<Object> rows = new ArrayList<>();
        for (Member member : members) {
            rows.add(view(member, caller));
        }
        return rows;
    }

    /** friends, followees or followers of a member, newest first. */
    private static List<Member> relation(Member member, String kind) {
        List<Member> list = kind.equals("friends") ? member.friends()
                : new ArrayList<>(kind.equals("followees") ? member.followees : member.followers);
        Collections.reverse(list);
        return list;
    }

    private Map<String, Object> saveProfile(Member member, Map<String, String> fields) throws ApiServer.ApiError {
        if (fields.containsKey("nickname") && fields.get("nickname").trim().isEmpty()) {
            throw ApiServer.fieldError("nickname", "昵称不能为空");
        }
        if (fields.containsKey("gender") && !Arrays.asList("0", "1").contains(fields.get("gender"))) {
            throw ApiServer.fieldError("gender", "请选择性别");
        }
        String[] place = null;
        if (fields.containsKey("hometown")) {
            place = findCity(fields.get("hometown"));
            if (place == null) {
                throw ApiServer.fieldError("hometown", "请选择家乡");
            }
        }
        if (fields.containsKey("nickname")) member.nickname = fields.get("nickname").trim();
        if (fields.containsKey("gender")) member.gender = fields.get("gender");
        if (fields.containsKey("job")) member.job = fields.get("job");
        if (fields.containsKey("slogan")) member.slogan = fields.get("slogan");
        if (fields.containsKey("avatar")) member.avatar = fields.get("avatar");
        if (fields.containsKey("age")) member.age = fields.get("age");
        if (fields.containsKey("star_sign")) member.starSign = fields.get("star_sign");
        if (place != null) {
            member.hometown = fields.get("hometown");
            member.province = place[0];
            member.city = place[1];
        }
        return view(member, member);
    }

    /** {province, city} for a city code, or null. */
    private static String[] findCity(String code) {
        for (String[] province : CITIES) {
            for (int i = 2; i < province.length; i += 2) {
                if (province[i + 1].equals(code)) {
                    return new String[]{province[0], province[i]};
                }
            }
        }
        return null;
    }

    private static List<Object> cities() {
        List<Object> list = new ArrayList<>();
        for (String[] province : CITIES) {
            List<Object> children = new ArrayList<>();
            for (int i = 2; i < province.length; i += 2) {
                children.add(named(province[i], province[i + 1]));
            }
            Map<String, Object> row = named(province[0], province[1]);
            row.put("child", children);
            list.add(row);
        }
        return list;
    }

    private static List<Object> jobs() {
        List<Object> list = new ArrayList<>();
        for (String[] category : JOBS) {
            List<Object> children = new ArrayList<>();
            for (int i = 2; i < category.length; i++) {
                children.add(named(category[i], category[1] + "0" + (i - 1)));
            }
            Map<String, Object> row = named(category[0], category[1]);
            row.put("child", children);
            list.add(row);
        }
        return list;
    }

    private static Map<String, Object> named(String name, String code) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("name", name);
        row.put("code", code);
        return row;
    }

    private void checkCode(String mobile, String code, String field) throws ApiServer.ApiError {
        if (code.isEmpty() || !code.equals(smsCodes.get(mobile))) {
            throw ApiServer.fieldError(field, "验证码错误");
        }
    }

    private static void checkPassword(String password, String field) throws ApiServer.ApiError {
        if (password.length() < 6 || password.length() > 24) {
            throw ApiServer.fieldError(field, "密码长度为6到24位");
        }
    }

    private static boolean isMobile(String mobile) {
        return mobile.matches("\\d{11}");
    }

    private static String value(Map<String, String> fields, String name) {
        String value = fields.get(name);
        return value == null ? "" : value;
    }

    private static String randomText(String alphabet, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return text.toString();
    }
}
