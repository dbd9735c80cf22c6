// API stand-in server for local runs and tests (not the real backend): the in-memory data,
// seeded from one JSON file (stubs/data/seed.json), and the JSON views the endpoints answer with.
package com.zenlevio.im.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in server's data. The nested classes mirror the seed file's sections one to one
 * (fastjson fills their public fields). Endpoints read the data through the lookups and JSON
 * views below, so the reply shapes live in one place.
 */
public final class StubData {

    /** "config": values the config endpoint hands out, and the token lifetime. */
    public static class Config {
        public String androidVersion = "1.0.0";
        /** "0" makes the app force the update; anything else leaves it optional. */
        public String force = "1";
        public long tokenExpiresIn = 7 * 24 * 3600;
    }

    /** One organisation: a hospital (parentId -1), a department or a section. */
    public static class Org {
        public int id;
        public int parentId = -1;
        public String name;
        public String uniqueId;
        public String parentUniqueId;
        /** The org's XMPP group chat room. */
        public String roomId;
        /** When the org was made (seconds), which is also when its room was. */
        public long createTime;
        /** 1 = deleted; the app only shows orgs with 0. */
        public int delFlag;
        /** Version of the org's member list; the app keeps it as orgVersion. */
        public int flag;
        public int sort;
        /** Where a hospital is and its industry, as the org search names them. */
        public String province;
        public String city;
        public String area;
        public String occupation;
        public String occupationItem;
    }

    /** An address-book group: the orgs a member of any of them sees together. */
    public static class OrgGroup {
        public int id;
        public String name;
        public List<Integer> orgIds = new ArrayList<>();
    }

    public static class User {
        public long userId;
        public String telephone;
        /** MD5 of the password, hex (compared without regard to case). */
        public String password;
        public String nickName;
        public String name;
        /** 1 = man, 2 = woman, 0 = not said. */
        public int gender;
        public String title;
        public String specialities;
        public String birthDate;
        public String email;
        public String description;
        /** Every org the user is a member of (all levels). */
        public List<Integer> organizations = new ArrayList<>();
        /** Hospitals whose admin console the user may open. */
        public List<Integer> orgManager = new ArrayList<>();
        /** Hospitals whose notices the user may manage. */
        public List<Integer> noticeManager = new ArrayList<>();
        /** Orgs in which the user sees hidden phone numbers (the app's hiddenStatus list). */
        public List<Integer> executiveOrgs = new ArrayList<>();
        public String shortNumber;
        /** "0" = not activated yet. */
        public String certificationStatus = "1";
        /** 1 = the phone numbers are hidden inside / outside the user's orgs. */
        public int innerHidden;
        public int outerHidden;
        /** A county of the app's area table (tb_areas). */
        public int areaId;
        public String duty;
        /** The user's place in each org's member list, by org id. */
        public Map<Integer, Integer> sorts = new LinkedHashMap<>();
        /** Further profile fields (hometown, address, educations, ...), handed out as they are. */
        public JSONObject detail = new JSONObject(true);
        /** The last real-name verification sent (certification.do): name, ID number and the three pictures' URLs. */
        public JSONObject certification;
        /** The anonymous persona (anonymousName, anonymousSex, ...), null until the user makes one. */
        public JSONObject anonymous;
    }

    public static class FriendGroup {
        public int groupId;
        public long userId;
        public String groupName;
    }

    /** One direction of a friendship: userId's friend toUserId, filed in userId's groupId. */
    public static class Friend {
        public long userId;
        public long toUserId;
        public int groupId;
        public String remarkName;
        /** 2 = friends. */
        public int status = 2;
        public long createTime;
    }

    /** A notice of an org ("noticeOrg"): sent to its members, each of whom may read it once. */
    public static class Notice {
        public int id;
        public int orgId;
        public String title;
        /** HTML. */
        public String content;
        public String createTime;
        /** Users who have read it. */
        public Set<Long> readers = new LinkedHashSet<>();
    }

    /** A unit news item of an org; its page is plain HTML. */
    public static class Announcement {
        public int id;
        public int orgId;
        public String title;
        public String createTime;
        public String html;
    }

    /** An application to join an org (hospital, department, section) as a part-timer. */
    public static class Apply {
        public int id;
        public long userId;
        public int orgId;
        public int departId;
        public int sectionId = -1;
        public String applytime;
        public String applyMessage;
        /** 0 = waiting, 1 = approved, 2 = refused. */
        public int status;
        public String resultMessage;
    }

    /** A web service a user keeps in the app (my services). */
    public static class Service {
        public long id;
        public long userId;
        public String name;
        public String url;
        public String remark;
    }

    /** A group chat room: id and roomId (the XMPP room node on conference.<domain>) are one 24-hex id. */
    public static class Room {
        public String id;
        public String roomId;
        public String name;
        public String desc;
        public String notice;
        /** The creator. */
        public long userId;
        public long createTime;
        public int areaId;
        public List<RoomMember> members = new ArrayList<>();
    }

    /** A member of a room, with the nickname shown in it. */
    public static class RoomMember {
        public long userId;
        public String nickName;
    }

    /** The seed file as a whole. */
    public static class Seed {
        public Config config = new Config();
        public List<Org> organizations = new ArrayList<>();
        public List<OrgGroup> orgGroups = new ArrayList<>();
        public List<User> users = new ArrayList<>();
        public List<FriendGroup> friendGroups = new ArrayList<>();
        public List<Friend> friends = new ArrayList<>();
        public List<Notice> notices = new ArrayList<>();
        public List<Announcement> announcements = new ArrayList<>();
        public List<Apply> applies = new ArrayList<>();
        public List<Service> services = new ArrayList<>();
        public List<Room> rooms = new ArrayList<>();
        /** Blue-coin rows {userId, coinType, coinCount, createTime}, in the keys the app reads. */
        public List<JSONObject> coins = new ArrayList<>();
        /** Payments at shops {userId, counter, money, createtime, status}. */
        public List<JSONObject> orders = new ArrayList<>();
        /** Circle posts {msgId, userId, type, praise, time, body:{text, images, videos}}. */
        public List<JSONObject> posts = new ArrayList<>();
    }

    private final Config config;
    private final Map<Integer, Org> orgs = new LinkedHashMap<>();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final List<OrgGroup> orgGroups;
    private final List<FriendGroup> friendGroups;
    private final List<Friend> friends;
    private final List<Notice> notices;
    private final List<Announcement> announcements;
    private final List<Apply> applies;
    private final List<Service> services;
    private final List<Room> rooms;
    private final Seed seed;

    private StubData(Seed seed) {
        config = seed.config == null ? new Config() : seed.config;
        for (Org org : seed.organizations) {
            orgs.put(org.id, org);
        }
        for (User user : seed.users) {
            users.put(user.userId, user);
        }
        orgGroups = seed.orgGroups;
        friendGroups = seed.friendGroups;
        friends = seed.friends;
        notices = seed.notices;
        announcements = seed.announcements;
        applies = seed.applies;
        services = seed.services;
        rooms = seed.rooms;
        this.seed = seed;
    }

    public static StubData load(Path seedFile) throws IOException {
        String text = new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8);
        return new StubData(JSON.parseObject(text, Seed.class));
    }

    // ---------------------------------------------------------------- lookups

    public Config config() {
        return config;
    }

    public long tokenExpiresIn() {
        return config.tokenExpiresIn;
    }

    public User user(long userId) {
        return users.get(userId);
    }

    public Collection<User> users() {
        return users.values();
    }

    /** The user whose telephone is the login key, or whose user id it is; null if none. */
    public User findUserByLogin(String key) {
        for (User user : users.values()) {
            if (key.equals(user.telephone)) {
                return user;
            }
        }
        Long id = toUserId(key);
        return id == null ? null : users.get(id);
    }

    public Org org(int id) {
        return orgs.get(id);
    }

    public List<Org> children(int parentId) {
        List<Org> list = new ArrayList<>();
        for (Org org : orgs.values()) {
            if (org.parentId == parentId) {
                list.add(org);
            }
        }
        list.sort(Comparator.comparingInt((Org o) -> o.sort).thenComparingInt(o -> o.id));
        return list;
    }

    /** The hospital at the top of the org's tree (the org itself when it is one). */
    public Org root(Org org) {
        Org current = org;
        for (int guard = 0; guard < 100 && orgs.containsKey(current.parentId); guard++) {
            current = orgs.get(current.parentId);
        }
        return current;
    }

    /** The user's orgs and every org above them. */
    public Set<Integer> orgsWithAncestors(User user) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (Integer id : user.organizations) {
            Org org = orgs.get(id);
            while (org != null && ids.add(org.id)) {
                org = orgs.get(org.parentId);
            }
        }
        return ids;
    }

    public List<FriendGroup> friendGroups() {
        return friendGroups;
    }

    public List<Friend> friends() {
        return friends;
    }

    public List<JSONObject> coins() {
        return seed.coins;
    }

    /** The user's blue coins: every row earned (coinType 1-5) less every exchange (coinType 6). */
    public int blueCoin(long userId) {
        int sum = 0;
        for (JSONObject row : seed.coins) {
            if (row.getLongValue("userId") == userId) {
                int count = row.getIntValue("coinCount");
                sum += row.getIntValue("coinType") == 6 ? -count : count;
            }
        }
        return sum;
    }

    public List<JSONObject> orders() {
        return seed.orders;
    }

    public List<JSONObject> posts() {
        return seed.posts;
    }

    public List<Notice> notices() {
        return notices;
    }

    /** The users who belong to the org or to an org below it. */
    public List<User> membersUnder(int orgId) {
        List<User> list = new ArrayList<>();
        for (User user : users.values()) {
            if (orgsWithAncestors(user).contains(orgId)) {
                list.add(user);
            }
        }
        return list;
    }

    public List<Announcement> announcements() {
        return announcements;
    }

    public List<Apply> applies() {
        return applies;
    }

    public List<Service> services() {
        return services;
    }

    /** Adds an org under a new id, one above the highest, to the address-book group of its parent. */
    public Org addOrg(Org org) {
        org.id = orgs.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        orgs.put(org.id, org);
        orgGroups.stream().filter(g -> g.orgIds.contains(org.parentId)).forEach(g -> g.orgIds.add(org.id));
        return org;
    }

    /** The org with this uniqueId; null if none. */
    public Org orgByUniqueId(String uniqueId) {
        return orgs.values().stream().filter(o -> o.uniqueId != null && o.uniqueId.equals(uniqueId)).findFirst().orElse(null);
    }

    /** The org whose group chat room is roomId; null if none. */
    public Org orgByRoomId(String roomId) {
        return orgs.values().stream().filter(o -> o.roomId != null && o.roomId.equals(roomId)).findFirst().orElse(null);
    }

    /** Adds a new user with the next free user id. */
    public User addUser(User user) {
        user.userId = users.keySet().stream().mapToLong(Long::longValue).max().orElse(100000) + 1;
        users.put(user.userId, user);
        return user;
    }

    public List<Room> rooms() {
        return rooms;
    }

    /** A user id sent as a number or as a numeric string; null when it is neither. */
    public static Long toUserId(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- JSON views

    /** An org as the app's Org and ContactOrg beans read it. */
    public JSONObject orgJson(Org org) {
        JSONObject json = new JSONObject(true);
        json.put("id", org.id);
        json.put("parentId", org.parentId);
        json.put("name", org.name);
        json.put("uniqueId", org.uniqueId);
        json.put("parentUniqueId", org.parentUniqueId);
        json.put("roomId", org.roomId);
        json.put("delFlag", org.delFlag);
        json.put("flag", org.flag);
        json.put("orgVersion", org.flag);
        json.put("sort", org.sort);
        return json;
    }

    /** The login user's profile as the app's LoginUser bean reads it (no password). */
    public JSONObject userInfo(User user) {
        JSONObject json = new JSONObject(true);
        json.put("userId", user.userId);
        json.put("telephone", user.telephone);
        json.put("nickname", user.nickName);
        json.put("name", user.name);
        json.put("gender", user.gender);
        json.put("title", user.title);
        json.put("specialities", user.specialities);
        json.put("birthDate", user.birthDate);
        json.put("email", user.email);
        json.put("description", user.description);
        json.put("organizations", new JSONArray(new ArrayList<>(user.organizations)));
        json.put("orgManager", new JSONArray(new ArrayList<>(user.orgManager)));
        json.put("noticeManager", new JSONArray(new ArrayList<>(user.noticeManager)));
        json.put("educations", new JSONArray());
        json.put("shortNumber", user.shortNumber);
        json.put("certificationStatus", user.certificationStatus);
        json.put("duty", user.duty);
        json.put("areaId", user.areaId);
        json.putAll(user.detail);
        json.put("blueCoin", blueCoin(user.userId));
        return json;
    }

    /**
     * The orgs the app stores at login: the whole tree (deleted ones included, marked by delFlag)
     * of every hospital the user belongs to, each level after its parent.
     */
    public JSONArray loginOrganizations(User user) {
        Set<Integer> roots = new LinkedHashSet<>();
        for (Integer id : user.organizations) {
            Org org = orgs.get(id);
            if (org != null) {
                roots.add(root(org).id);
            }
        }
        JSONArray list = new JSONArray();
        for (Integer rootId : roots) {
            addTree(orgs.get(rootId), list);
        }
        return list;
    }

    private void addTree(Org org, JSONArray list) {
        list.add(orgJson(org));
        for (Org child : children(org.id)) {
            addTree(child, list);
        }
    }

    /** The app's hiddenStatus list: one entry per org where the user sees hidden numbers. */
    public JSONArray hiddenStatus(User user) {
        JSONArray list = new JSONArray();
        for (Integer orgId : user.executiveOrgs) {
            JSONObject entry = new JSONObject(true);
            entry.put("orgId", orgId);
            entry.put("userId", user.userId);
            list.add(entry);
        }
        return list;
    }

    /**
     * The user's address-book org groups: every group holding one of the user's orgs (or an org
     * above them), each as an array of its orgs in the group's order.
     */
    public JSONArray orgGroupsOf(User user) {
        Set<Integer> mine = orgsWithAncestors(user);
        JSONArray groups = new JSONArray();
        for (OrgGroup group : orgGroups) {
            if (group.orgIds.stream().noneMatch(mine::contains)) {
                continue;
            }
            JSONArray members = new JSONArray();
            for (Integer id : group.orgIds) {
                Org org = orgs.get(id);
                if (org != null) {
                    members.add(orgJson(org));
                }
            }
            groups.add(members);
        }
        return groups;
    }
}
