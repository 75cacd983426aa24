// Stand-in for the app's REST backend (not served here): the in-memory data and every API method.
package backendstub;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import esse.dongdua.common.Connection;
import esse.dongdua.common.Gift;
import esse.dongdua.common.HighLight;
import esse.dongdua.common.Image;
import esse.dongdua.common.Profile;
import esse.dongdua.common.User;

/**
 * One method per API name; each returns the success desc or throws Fail (code != 0, Vietnamese
 * desc). Accounts are found by the Firebase uid of the identity header. Calls are serialized by
 * BackendServer.
 */
class Backend {
    static final long GUEST_ID = 7;
    static final int HIGHLIGHT_PRICE = 15;
    static final int PAGE_SIZE = 20;
    static final long ONLINE_MS = 10 * 60 * 1000;
    static final Map<String, Integer> TIM_SKUS = Map.of("tim", 20, "tim1", 50, "tim2", 100);

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    static class Caller {
        final String email, uid;
        final Long id;

        Caller(String email, String uid, Long id) {
            this.email = email;
            this.uid = uid;
            this.id = id;
        }
    }

    static class Account {
        User user;
        long tim;
        boolean located;
        final List<Profile> profiles = new ArrayList<>();
    }

    final List<Gift> gifts;
    final Map<Long, Account> accounts = new LinkedHashMap<>();
    final Map<String, Long> idByUid = new HashMap<>();
    final Map<Long, Image> images = new LinkedHashMap<>();
    final Map<Long, Long> imageOwner = new HashMap<>();
    /** who -> (whom -> epoch ms) */
    final Map<Long, Map<Long, Long>> likes = new HashMap<>(), visits = new HashMap<>(), blocks = new HashMap<>();
    final LinkedList<Long> highlight = new LinkedList<>();
    final Set<String> purchaseTokens = new HashSet<>();
    long nextUserId = 1, nextImageId = 1;

    Backend(List<Gift> gifts) {
        this.gifts = gifts;
    }

    String call(String method, Caller caller, Map<String, String> p) {
        long now = System.currentTimeMillis();
        Long myId = idByUid.get(caller.uid);
        Account me = myId == null ? null : accounts.get(myId);
        if (me != null && caller.id != null && caller.id != me.user.getId()) {
            throw new Fail(401, "Thông tin xác thực không khớp với tài khoản");
        }
        if (me != null) me.user.setLast_time_online(now);
        for (Account a : accounts.values()) {
            a.user.setOnline(now - a.user.getLast_time_online() < ONLINE_MS ? 0 : 1);
        }
        if (method.equals("get_my_account")) return getMyAccount(me);
        if (method.equals("create_my_account")) return createMyAccount(me, caller, p, now);
        if (me == null) throw new Fail(403, "Bạn chưa đăng ký tài khoản");
        long my = me.user.getId();
        switch (method) {
            case "update_location": return updateLocation(me, p);
            case "get_profile": return json(account(p, "uid", me).profiles);
            case "update_fullname": return updateFullname(me, p);
            case "update_profile": return updateProfile(me, p);
            case "get_image_list": return json(imagesOf(account(p, "uid", me).user.getId()));
            case "create_image_after_upload": return createImage(me, p);
            case "delete_image": return deleteImage(me, p);
            case "set_avatar": return setAvatar(me, p);
            case "visit_friend": return visitFriend(my, p, now);
            case "like_user": return likeUser(my, p, now);
            case "block_user": return blockUser(my, p, now);
            case "get_visitor_list": return json(connections(my, Connection.CONNECTION_TYPE_VISITORS));
            case "get_connected_list": return json(connections(my, Connection.CONNECTION_TYPE_CONNECTED));
            case "get_like_me_list": return json(connections(my, Connection.CONNECTION_TYPE_LIKE_ME));
            case "get_ilike_list": return json(connections(my, Connection.CONNECTION_TYPE_I_LIKE));
            case "get_near_by_list": return nearBy(me);
            case "search": return search(me, p);
            case "get_highlight_list": return highlightList(my);
            case "add_to_highlight": return addToHighlight(me);
            case "get_gift_list": return json(gifts);
            case "buy_gift": return buyGift(me, p);
            case "get_tim": return String.valueOf(me.tim);
            case "purchase_tim": return purchaseTim(me, p);
            default: throw new Fail(404, "Không có chức năng " + method);
        }
    }

    // ---- account

    String getMyAccount(Account me) {
        if (me == null) return "null";
        return json(me.user);
    }

    String createMyAccount(Account me, Caller caller, Map<String, String> p, long now) {
        if (me != null) throw new Fail(409, "Tài khoản đã được đăng ký");
        if (!caller.uid.equals(p.get("uid"))) {
            throw new Fail(400, "Mã người dùng không khớp với tài khoản đăng nhập");
        }
        int gender = integer(p, "g");
        if (gender != 0 && gender != 1) throw new Fail(400, "Vui lòng chọn giới tính");
        int day = integer(p, "d"), month = integer(p, "m"), year = integer(p, "a");
        try {
            if (LocalDate.of(year, month, day).isAfter(LocalDate.now()) || year < 1900) throw new DateTimeException("");
        } catch (DateTimeException e) {
            throw new Fail(400, "Ngày sinh không hợp lệ");
        }
        String name = text(p, "n");
        if (nextUserId == GUEST_ID) nextUserId++;
        User u = new User();
        u.setId(nextUserId++);
        u.setEmail(caller.email);
        u.setFirebaseUid(caller.uid);
        u.setFullname(name);
        u.setGender(gender);
        u.setBirth_date(day);
        u.setBirth_month(month);
        u.setBirth_year(year);
        u.setLast_time_online(now);
        Account a = new Account();
        a.user = u;
        accounts.put(u.getId(), a);
        idByUid.put(caller.uid, u.getId());
        return json(u);
    }

    String updateLocation(Account me, Map<String, String> p) {
        double lat = number(p, "lat"), lon = number(p, "long");
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new Fail(400, "Tọa độ không hợp lệ");
        me.user.setDistrict(optional(p, "l1"));
        me.user.setProvince(optional(p, "l2"));
        me.user.setNation(text(p, "l3"));
        me.user.setLatitude(lat);
        me.user.setLongitude(lon);
        me.located = true;
        return json(me.user);
    }

    String updateFullname(Account me, Map<String, String> p) {
        me.user.setFullname(text(p, "n"));
        return me.user.getFullname();
    }

    String updateProfile(Account me, Map<String, String> p) {
        int type = integer(p, "id");
        if (type < 1 || type > 29) throw new Fail(400, "Mục hồ sơ không hợp lệ");
        String value = p.get("val");
        if (value == null) throw new Fail(400, "Thiếu nội dung");
        for (Profile profile : me.profiles) {
            if (profile.getProfile_type() == type) {
                profile.setContent(value);
                if (optional(p, "name") != null) profile.setName(p.get("name"));
                return json(profile);
            }
        }
        Profile profile = new Profile();
        profile.setProfile_type(type);
        profile.setName(optional(p, "name"));
        profile.setContent(value);
        me.profiles.add(profile);
        return json(profile);
    }

    // ---- images (link = path under upload/images/ in Storage)

    List<Image> imagesOf(long owner) {
        List<Image> list = new ArrayList<>();
        for (Image image : images.values()) {
            if (imageOwner.get(image.getId()) == owner) list.add(image);
        }
        return list;
    }

    String createImage(Account me, Map<String, String> p) {
        String link = text(p, "l");
        if (link.startsWith("/") || link.contains("..")) throw new Fail(400, "Đường dẫn ảnh không hợp lệ");
        Image image = new Image();
        image.setId(nextImageId++);
        image.setLink(link);
        images.put(image.getId(), image);
        imageOwner.put(image.getId(), me.user.getId());
        return json(image);
    }

    Image myImage(Account me, Map<String, String> p, String param) {
        long id = id(p, param);
        Long owner = imageOwner.get(id);
        if (owner == null || owner != me.user.getId()) throw new Fail(404, "Không tìm thấy ảnh của bạn");
        return images.get(id);
    }

    String deleteImage(Account me, Map<String, String> p) {
        Image image = myImage(me, p, "id");
        images.remove(image.getId());
        imageOwner.remove(image.getId());
        if (me.user.getAvatar() == image.getId()) me.user.setAvatar(0);
        return json(image);
    }

    String setAvatar(Account me, Map<String, String> p) {
        Image image = myImage(me, p, "aid");
        me.user.setAvatar(image.getId());
        return json(image);
    }

    // ---- relations

    static boolean has(Map<Long, Map<Long, Long>> rel, long from, long to) {
        return rel.containsKey(from) && rel.get(from).containsKey(to);
    }

    static long time(Map<Long, Map<Long, Long>> rel, long from, long to) {
        return has(rel, from, to) ? rel.get(from).get(to) : 0;
    }

    static void put(Map<Long, Map<Long, Long>> rel, long from, long to, long now) {
        rel.computeIfAbsent(from, k -> new HashMap<>()).put(to, now);
    }

    boolean blocked(long a, long b) {
        return has(blocks, a, b) || has(blocks, b, a);
    }

    /** 0 none, 1 like each other, 2 they like me, 3 I like them, 4 blocked (either way). */
    int status(long me, long other) {
        if (blocked(me, other)) return 4;
        boolean mine = has(likes, me, other), theirs = has(likes, other, me);
        return mine && theirs ? 1 : theirs ? 2 : mine ? 3 : 0;
    }

    Account other(long my, Map<String, String> p) {
        Account other = account(p, "uid", null);
        if (other.user.getId() == my) throw new Fail(400, "Đây là tài khoản của bạn");
        return other;
    }

    String visitFriend(long my, Map<String, String> p, long now) {
        long other = other(my, p).user.getId();
        if (!blocked(my, other)) put(visits, my, other, now);
        return String.valueOf(status(my, other));
    }

    String likeUser(long my, Map<String, String> p, long now) {
        long other = other(my, p).user.getId();
        if (optional(p, "s") != null) integer(p, "s"); // the status the screen showed; the stored one decides
        if (blocked(my, other)) throw new Fail(403, "Không thể đong đưa người này");
        if (!has(likes, my, other)) put(likes, my, other, now);
        return String.valueOf(status(my, other));
    }

    String blockUser(long my, Map<String, String> p, long now) {
        long other = other(my, p).user.getId();
        if (!has(blocks, my, other)) put(blocks, my, other, now);
        return String.valueOf(status(my, other));
    }

    /**
     * Connections of one type, newest first, from who acted to whom: visitors and people who like
     * the caller are the source and the caller the destination; otherwise the caller is the source.
     */
    List<Connection> connections(long my, int type) {
        List<Connection> list = new ArrayList<>();
        for (Account a : accounts.values()) {
            long other = a.user.getId();
            if (other == my) continue;
            int status = status(my, other);
            long time;
            if (type == Connection.CONNECTION_TYPE_VISITORS) {
                time = status == 4 ? 0 : time(visits, other, my);
            } else {
                time = status != type ? 0 : Math.max(time(likes, my, other), time(likes, other, my));
            }
            if (time == 0) continue;
            Connection c = new Connection();
            boolean toMe = type == Connection.CONNECTION_TYPE_VISITORS || type == Connection.CONNECTION_TYPE_LIKE_ME;
            c.setSrc_user_id(toMe ? other : my);
            c.setSrc_user(toMe ? shown(a.user) : accounts.get(my).user);
            c.setDst_user_id(toMe ? my : other);
            c.setDst_user(toMe ? accounts.get(my).user : shown(a.user));
            c.setStatus(type);
            c.setCreated_time(time);
            list.add(c);
        }
        list.sort(Comparator.comparingLong(Connection::getCreated_time).reversed());
        for (int i = 0; i < list.size(); i++) list.get(i).setId(i + 1);
        return list;
    }

    // ---- lists of users

    List<Account> others(long my) {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a.user.getId() != my && !blocked(my, a.user.getId())) list.add(a);
        }
        return list;
    }

    static double km(User a, User b) {
        double dLat = Math.toRadians(a.getLatitude() - b.getLatitude());
        double dLon = Math.toRadians(a.getLongitude() - b.getLongitude());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.getLatitude()))
                * Math.cos(Math.toRadians(b.getLatitude())) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** Users with a known location (me too), nearest first (most recently online first while mine is unknown). */
    String nearBy(Account me) {
        List<User> list = new ArrayList<>();
        List<Account> near = others(me.user.getId());
        near.add(me);
        for (Account a : near) {
            if (a.located) list.add(shown(a.user));
        }
        list.sort(me.located ? Comparator.comparingDouble(u -> km(me.user, u))
                : Comparator.comparingLong(User::getLast_time_online).reversed());
        return json(list.subList(0, Math.min(list.size(), 50)));
    }

    /** Filters: city = province, gender 0/1 (other values: any), from/to = age in years; page from 0. */
    String search(Account me, Map<String, String> p) {
        String city = optional(p, "city");
        if (city != null && (city.trim().isEmpty() || city.equals("đâu đó"))) city = null;
        int gender = optional(p, "gender") == null ? -1 : integer(p, "gender");
        int from = optional(p, "from") == null ? 0 : integer(p, "from");
        int to = optional(p, "to") == null ? Integer.MAX_VALUE : integer(p, "to");
        int page = optional(p, "page") == null ? 0 : integer(p, "page");
        if (page < 0) throw new Fail(400, "Trang không hợp lệ");
        int year = LocalDate.now().getYear();
        List<User> found = new ArrayList<>();
        List<Account> all = others(me.user.getId());
        all.add(me);
        for (Account a : all) {
            User u = a.user;
            int age = year - u.getBirth_year();
            String province = u.getProvince() == null ? "" : u.getProvince().trim();
            if (city != null && !city.trim().equalsIgnoreCase(province)) continue;
            if ((gender == 0 || gender == 1) && u.getGender() != gender) continue;
            if (age >= from && age <= to) found.add(shown(u));
        }
        found.sort(Comparator.comparingLong(User::getLast_time_online).reversed());
        int start = Math.min(found.size(), page * PAGE_SIZE);
        return json(found.subList(start, Math.min(found.size(), start + PAGE_SIZE)));
    }

    // ---- TIM, highlight, gifts

    String highlightList(long my) {
        List<HighLight> list = new ArrayList<>();
        for (long id : highlight) {
            if (blocked(my, id)) continue;
            HighLight h = new HighLight();
            h.setUser(shown(accounts.get(id).user));
            list.add(h);
        }
        return json(list);
    }

    void charge(Account me, int price) {
        if (me.tim < price) {
            throw new Fail(402, "Số TIM của bạn (" + me.tim + ") không đủ, cần " + price
                    + " TIM. Vui lòng nạp thêm TIM.");
        }
        me.tim -= price;
    }

    String addToHighlight(Account me) {
        charge(me, HIGHLIGHT_PRICE);
        highlight.remove(me.user.getId());
        highlight.addFirst(me.user.getId());
        return String.valueOf(me.tim);
    }

    String buyGift(Account me, Map<String, String> p) {
        long gid = id(p, "gid");
        for (Gift gift : gifts) {
            if (gift.getId() == gid) {
                charge(me, gift.getPrice());
                return String.valueOf(me.tim);
            }
        }
        throw new Fail(404, "Không tìm thấy món quà");
    }

    /** Credits a purchase the billing client reported paid; a purchase token counts once. */
    String purchaseTim(Account me, Map<String, String> p) {
        Integer amount = TIM_SKUS.get(text(p, "sku"));
        if (amount == null) throw new Fail(400, "Gói TIM không tồn tại");
        if (!purchaseTokens.add(text(p, "token"))) throw new Fail(409, "Giao dịch này đã được ghi nhận");
        me.tim += amount;
        return String.valueOf(me.tim);
    }

    // ---- parameters

    Account account(Map<String, String> p, String param, Account absent) {
        if (optional(p, param) == null && absent != null) return absent;
        Account a = accounts.get(id(p, param));
        if (a == null) throw new Fail(404, "Không tìm thấy người dùng");
        return a;
    }

    static String optional(Map<String, String> p, String name) {
        String v = p.get(name);
        return v == null || v.isEmpty() || v.equals("null") ? null : v;
    }

    static String text(Map<String, String> p, String name) {
        String v = optional(p, name);
        if (v == null || v.trim().isEmpty()) throw new Fail(400, "Thiếu thông tin: " + name);
        return v.trim();
    }

    static int integer(Map<String, String> p, String name) {
        return (int) id(p, name);
    }

    static long id(Map<String, String> p, String name) {
        try {
            return Long.parseLong(text(p, name));
        } catch (NumberFormatException e) {
            throw new Fail(400, "Giá trị không hợp lệ: " + name);
        }
    }

    static double number(Map<String, String> p, String name) {
        try {
            return Double.parseDouble(text(p, name));
        } catch (NumberFormatException e) {
            throw new Fail(400, "Giá trị không hợp lệ: " + name);
        }
    }

    /** Another user as others see it: a copy without the email. */
    static User shown(User u) {
        User copy = BackendServer.gson.fromJson(json(u), User.class);
        copy.setEmail(null);
        return copy;
    }

    static String json(Object o) {
        return BackendServer.gson.toJson(o);
    }
}
