// Stand-in for the app's backend server, which cannot be had here: a small working replacement,
// written from the app's own callers, on the JDK's com.sun.net.httpserver. It keeps its state in
// memory, starts from seed.json beside this file, and takes the dictionaries from the app's own
// res/raw/api_get_dictionary_<lang> files. Every answer carries "error" ("0" or a code the app
// handles) and "error_message".
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    public static final String KEEP_LOGIN_COOKIE = "_utmktmkpli";
    static final int PAGE_SIZE = 20;

    /** A request: its path, its form and query parameters, and the signed-in user if any. */
    public static class Request {
        public final String path;
        public final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, List<byte[]>> files = new LinkedHashMap<>();
        public User user;
        String sessionId;
        final Matcher match;

        Request(String path, Matcher match) {
            this.path = path;
            this.match = match;
        }

        public String get(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? "" : values.get(0);
        }

        String group(int i) {
            return match.group(i);
        }

        String lang() {
            return get("user_lang").isEmpty() ? "en" : get("user_lang");
        }
    }

    /** An answer: the JSON fields and the cookies to set. */
    public static class Response extends LinkedHashMap<String, Object> {
        final List<String> cookies = new ArrayList<>();

        Response ok(String message) {
            put("error", "0");
            put("error_message", message);
            return this;
        }

        Response with(String key, Object value) {
            put(key, value);
            return this;
        }

        Response error(String code, String message) {
            put("error", code);
            put("error_message", message);
            return this;
        }
    }

    interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static class User {
        public String id, email, password, firstname, lastname, country, currency = "usd";
        public String zip = "", street = "", city = "", state = "", tel = "", fax = "";
        public String email2 = "", emailPaypal = "", facebookId = "", inviteCode = "";
        public boolean emailVerified, email2Verified, dmBuy = true, highbid = true;

        String name(String lang) {
            return "ja".equals(lang) ? lastname + " " + firstname : firstname + " " + lastname;
        }
    }

    public static class Listing {
        public String kanriNo, brand, modelId, ref, condition, itemType, paper, box, description;
        public String shopUri = "", sellerId = "", status = "1";
        public long startPrice, oldStartPrice, endPrice, nextStartPrice, nextEndPrice;
        public String autoPricedownRate = "0.000";
        public long endTime;
        public boolean promotion;
        public final List<String> images = new ArrayList<>();
        /** What its seller entered on the sell form, by the form's keys. */
        public final Map<String, String> info = new LinkedHashMap<>();
    }

    public static class Message {
        public String id, fromUserId = "", toUserId = "", body, kanriNo = "", replyToId = "", createdate;
        public String fromRegistrationId = "", toRegistrationId = "";
        public boolean fromMng, toMng, isPublic, read;
    }

    public static class Bid {
        public String kanriNo, userId, wCurrency;
        public long price, wPrice;
    }

    final Gson gson = new Gson();
    final JsonObject seed;
    final HttpServer server;
    final List<Object[]> routes = new ArrayList<>();
    final Object lock = new Object();

    // State, guarded by lock.
    public int minVersionCode;
    /** How long each answer takes, as over a slow network. */
    public volatile long latencyMillis = 0;
    public long keepLoginMillis = 30L * 24 * 3600 * 1000;
    final Map<String, Double> rates = new HashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    public final Map<String, Listing> listings = new LinkedHashMap<>();
    public final List<Bid> bids = new ArrayList<>();
    public final List<Map<String, String>> offers = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    final String secret = UUID.randomUUID().toString();
    final Map<String, byte[]> photos = new HashMap<>();
    /** Coupons: user_id, kanri_no and by_user_id of a friend's cheer, or a code and discount. */
    public final List<Map<String, String>> coupons = new ArrayList<>();
    /** Bookmarked listings by push token. */
    public final Map<String, List<String>> bookmarks = new HashMap<>();
    /** Delivery kit requests: user_id and watches. */
    public final List<Map<String, String>> packs = new ArrayList<>();
    /** New-arrival notification keywords: id, registration_id, keyword, currency and lang. */
    public final List<Map<String, String>> notifications = new ArrayList<>();
    /** The app's event logs: event and message. */
    public final List<String> logs = new ArrayList<>();
    /** The paths and queries of the app's requests, in order. */
    public final List<String> requestLog = new ArrayList<>();
    /** Push tokens the app has registered, old token replaced by new. */
    public final List<String> registrationIds = new ArrayList<>();
    int nextId = 100;

    public BackendServer() throws IOException {
        this(0);
    }

    public BackendServer(int port) throws IOException {
        seed = JsonParser.parseReader(new InputStreamReader(
                BackendServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        loadSeed();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        addRoutes();
    }

    public BackendServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL the app's setting points at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void route(String regex, Handler handler) {
        routes.add(new Object[] {Pattern.compile(regex), handler});
    }

    /** Routes that need a signed-in user answer "2" without one. */
    void signedIn(String regex, Handler handler) {
        route(regex, r -> r.user == null ? new Response().error("2", "Please sign in.") : handler.handle(r));
    }

    void addRoutes() {
        route("/img/([^/]+)\\.png", null);
        route("/items_all/(\\d+)/", r -> listPage(r, null));
        route("/item/([^/]+)/", r -> {
            Listing l = listings.get(r.group(1));
            if (l == null) return new Response().error("3", "This watch is not on sale.");
            Response res = new Response().ok("");
            res.put("item", item(l, r));
            res.put("exchange_rate", exchangeRate());
            return res;
        });
        signedIn("/buyer/item_setprice_conf/", r -> bid(r, false));
        signedIn("/buyer/item_setprice_do/", r -> bid(r, true));
        signedIn("/buyer/item_offer/", r -> {
            Listing l = listings.get(r.get("kanri_no"));
            if (l == null) return new Response().error("3", "This watch is not on sale.");
            Response res = new Response().ok("");
            res.put("item", item(l, r));
            Map<String, Object> days = new LinkedHashMap<>();
            for (int d : new int[] {1, 3, 7}) days.put("" + d, "ja".equals(r.lang()) ? d + "日" : d + (d == 1 ? " day" : " days"));
            res.put("option_expiration_date", days);
            res.put("exchange_rate", exchangeRate());
            return res;
        });
        signedIn("/buyer/item_offer_conf/", r -> offer(r, false));
        signedIn("/buyer/item_offer_do/", r -> offer(r, true));
        signedIn("/buyermessage/senddo/", r -> sendMessage(r, r.user.id));
        route("/api/get_transword/", r -> new Response().ok(word(r.lang(), r.get("key"))));
        route("/shop/([^/]+)/", r -> {
            JsonObject shop = shop(r.group(1));
            if (shop == null) return new Response().error("3", "This shop does not exist.");
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : shop.entrySet()) m.put(e.getKey(), e.getValue().getAsString());
            m.put("countryname", country(str(shop, "country"), r.lang()));
            m.put("img_url", photoUrl(str(shop, "shop_uri")));
            for (String key : new String[] {"msg_shop_deals_below_items", "wrd_new_watches", "wrd_used_watches", "wrd_jewelry",
                    "wrd_shop_information", "wrd_address", "wrd_tel", "wrd_office_hours", "wrd_web_site", "wrd_buy_watches",
                    "wrd_repair_watches", "wrd_overhaul", "wrd_authorized_retailer", "wrd_note", "msg_shop_comments_for_sale_watches",
                    "msg_shop_comments_for_buy_watches", "msg_no_comment", "msg_shop_ad_for_free"}) {
                m.put(key, word(r.lang(), key));
            }
            Response res = new Response().ok("");
            res.put("shop", m);
            return res;
        });
        signedIn("/buyer/support_share/([^/]+)/", r -> {
            Listing l = listings.get(r.group(1));
            if (l == null) return new Response().error("3", "This watch is not on sale.");
            Response res = new Response().ok("");
            res.put("item", item(l, r));
            for (String key : new String[] {"wrd_supportbuy_get_cheer_coupons", "wrd_copy_url", "msg_supportbuy_help_them_get_cp",
                    "wrd_share", "msg_supportbuy_get_friends_cheer_you", "msg_supportbuy_each_cheer_get_coupon",
                    "msg_supportbuy_share_cheer_url", "msg_supportbuy_friend_also_privilege", "wrd_friends_who_cheered"}) {
                res.put(key, word(r.lang(), key));
            }
            res.put("support_url", url() + "/support/" + l.kanriNo + "/" + r.user.id + "/");
            List<Object> cheered = new ArrayList<>();
            for (Map<String, String> c : coupons) {
                if (c.get("user_id").equals(r.user.id) && c.get("kanri_no").equals(l.kanriNo)) {
                    User friend = users.get(c.get("by_user_id"));
                    Map<String, Object> by = new LinkedHashMap<>();
                    by.put("firstname_kanji", friend.firstname);
                    by.put("lastname_kanji", friend.lastname);
                    cheered.add(Map.of("get_by_user", by));
                }
            }
            res.put("cheered_coupons", cheered);
            return res;
        });
        signedIn("/buyerfile/change_price/([^/]+)/", r -> {
            Listing l = listings.get(r.group(1));
            if (l == null || !l.sellerId.equals(r.user.id)) return new Response().error("3", "Only the seller can change the prices.");
            String c = r.user.currency;
            long start, end, nextStart, nextEnd;
            try {
                start = Long.parseLong(r.get("start_price"));
                end = Long.parseLong(r.get("end_price"));
                nextStart = Long.parseLong(r.get("next_start_price"));
                nextEnd = Long.parseLong(r.get("next_end_price"));
            } catch (NumberFormatException e) {
                return new Response().error("3", "Please enter the prices as numbers.");
            }
            String problem = priceProblem(start, end);
            if (problem == null && (nextStart != 0 || nextEnd != 0)) problem = priceProblem(nextStart, nextEnd);
            if (problem != null) return new Response().error("3", problem);
            l.startPrice = toJpy(start, c);
            l.endPrice = toJpy(end, c);
            l.nextStartPrice = toJpy(nextStart, c);
            l.nextEndPrice = toJpy(nextEnd, c);
            l.autoPricedownRate = r.get("auto_pricedown_rate");
            return new Response().ok("ja".equals(r.lang()) ? "価格を変更しました。" : "The prices have been changed.");
        });
        route("/userauth/logindo/", r -> {
            User u = userByEmail(r.get("email"));
            if (u == null) return new Response().error("21", "No account uses this e-mail address.");
            if (!u.password.equals(r.get("password"))) return new Response().error("23", "The password is wrong.");
            Response res = new Response().ok("ja".equals(r.lang()) ? "ログインしました。" : "You are signed in.");
            res.put("name", u.name(r.lang()));
            signIn(res, u);
            return res;
        });
        route("/userauth/createdo/", this::register);
        route("/userauth/fblogin_do/", this::facebookLogin);
        route("/userauth/api_islogin/", r -> new Response().ok("").with("islogin", r.user == null ? "0" : "1"));
        route("/api/get_countries/", r -> new Response().ok("").with("countries", seed.get("countries")));
        signedIn("/api/get_user/", r -> {
            User u = r.user;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("firstname_kanji", u.firstname);
            m.put("lastname_kanji", u.lastname);
            m.put("zip", u.zip);
            m.put("state", u.state);
            m.put("city", u.city);
            m.put("street", u.street);
            m.put("tel", u.tel);
            m.put("fax", u.fax);
            m.put("country", u.country);
            m.put("email", u.email);
            m.put("email2", u.email2);
            m.put("email_verify", u.emailVerified ? "1" : "0");
            m.put("email2_verify", u.email2Verified ? "1" : "0");
            m.put("email_paypal", u.emailPaypal);
            m.put("email_dm_buy", u.dmBuy ? "1" : "0");
            m.put("email_highbid", u.highbid ? "1" : "0");
            return new Response().ok("").with("user", m);
        });
        signedIn("/buyer/editdo/", r -> {
            if (r.get("firstname_kanji").trim().isEmpty()) return new Response().error("21", "Please enter your first name.");
            User u = r.user;
            u.firstname = r.get("firstname_kanji");
            u.lastname = r.get("lastname_kanji");
            u.zip = r.get("zip");
            u.state = r.get("state");
            u.city = r.get("city");
            u.street = r.get("street");
            u.tel = r.get("tel");
            u.fax = r.get("fax");
            if (!r.get("country").isEmpty()) u.country = r.get("country");
            return new Response().ok("ja".equals(r.lang()) ? "住所を更新しました。" : "Your name and address have been updated.");
        });
        signedIn("/buyer/editemaildo/", r -> {
            User u = r.user, other = userByEmail(r.get("email"));
            if (other != null && other != u) return new Response().error("22", "This e-mail address is already registered.");
            if (!u.email.equalsIgnoreCase(r.get("email"))) u.emailVerified = false;
            if (!u.email2.equalsIgnoreCase(r.get("email2"))) u.email2Verified = false;
            u.email = r.get("email");
            u.email2 = r.get("email2");
            u.emailPaypal = r.get("email_paypal");
            u.dmBuy = "1".equals(r.get("email_dm_buy"));
            u.highbid = "1".equals(r.get("email_highbid"));
            return new Response().ok("Your e-mail settings have been updated.");
        });
        signedIn("/buyer/send_verify_email/", r -> {
            String address = "verify_email2".equals(r.get("act")) ? r.user.email2 : r.user.email;
            if (address.isEmpty()) return new Response().error("3", "There is no address to verify.");
            return new Response().ok("A verification mail has been sent to " + address + ".");
        });
        signedIn("/buyer/editpassworddo/", r -> {
            if (r.get("password").length() < 5) return new Response().error("23", "The password needs five characters or more.");
            r.user.password = r.get("password");
            return new Response().ok("ja".equals(r.lang()) ? "パスワードを変更しました。" : "Your password has been changed.");
        });
        route("/api/get_logout_string/", r -> new Response().ok("")
                .with("msg_sure_to_sign_out", word(r.lang(), "msg_sure_to_sign_out"))
                .with("msg_logout_success", word(r.lang(), "msg_logout_success")));
        signedIn("/buyer/coupon/", this::couponPage);
        route("/(?:[a-z-]+/)?api/notification/add/", r -> {
            if (r.get("keyword").trim().isEmpty()) return new Response().error("3", "Please enter a keyword.");
            Map<String, String> n = new LinkedHashMap<>();
            n.put("id", "" + (nextId++));
            n.put("registration_id", r.get("registration_id"));
            n.put("keyword", r.get("keyword"));
            n.put("currency", r.get("currency"));
            n.put("lang", r.path.startsWith("/api/") ? "en" : r.path.substring(1, r.path.indexOf("/api/")));
            notifications.add(n);
            return new Response().ok("");
        });
        route("/api/notification/get/", r -> {
            List<Object> list = new ArrayList<>();
            for (Map<String, String> n : notifications) {
                if (!n.get("registration_id").equals(r.get("registration_id"))) continue;
                Map<String, Object> m = new LinkedHashMap<>(n);
                m.remove("registration_id");
                m.put("kanri_no", "");
                list.add(m);
            }
            Response res = new Response().ok("").with("notifications", list);
            for (String key : new String[] {"wrd_vibration", "wrd_popup_notification", "msg_notification_no_data",
                    "msg_notification_delete_confirm", "msg_notification_how_to_delete"}) {
                res.put(key, word(r.lang(), key));
            }
            return res;
        });
        route("/api/notification/delete/", r -> {
            boolean found = notifications.removeIf(n -> n.get("id").equals(r.get("id"))
                    && n.get("registration_id").equals(r.get("registration_id")));
            return found ? new Response().ok("") : new Response().error("3", "This notification does not exist.");
        });
        route("/api/addlog/([^/]+)/", r -> {
            logs.add(r.group(1) + ": " + r.get("message"));
            return new Response().ok("");
        });
        route("/search/(.+)/(\\d+)/", r -> listPage(r, r.group(1)));
        route("/api/bookmark/(add|delete)/", r -> {
            List<String> mine = bookmarks.computeIfAbsent(r.get("registration_id"), k -> new ArrayList<>());
            if (!listings.containsKey(r.get("kanri_no"))) return new Response().error("3", "This watch does not exist.");
            mine.remove(r.get("kanri_no"));
            if (r.group(1).equals("add")) mine.add(r.get("kanri_no"));
            return new Response().ok("");
        });
        route("/bookmarks_api/(\\d+)/", r -> {
            List<Listing> marked = new ArrayList<>();
            List<String> kanriNos = r.params.getOrDefault("kanri_nos[]", new ArrayList<>());
            for (String kanriNo : kanriNos) {
                if (listings.containsKey(kanriNo)) marked.add(listings.get(kanriNo));
            }
            return listPage(r, marked, Integer.parseInt(r.group(1)));
        });
        signedIn("/buyer/listitems/(bid|memo|win|sell)/(\\d+)/", r -> {
            List<Listing> mine = new ArrayList<>();
            for (Listing l : listings.values()) {
                boolean bidOn = false;
                for (Bid b : bids) bidOn |= b.kanriNo.equals(l.kanriNo) && b.userId.equals(r.user.id);
                boolean ended = l.endTime < now(), won = ended && bidOn && topBidder(l).equals(r.user.id);
                String kind = r.group(1);
                if (kind.equals("bid") && bidOn && !ended || kind.equals("win") && won
                        || kind.equals("sell") && l.sellerId.equals(r.user.id)) {
                    mine.add(l);
                }
            }
            return listPage(r, mine, Integer.parseInt(r.group(2)));
        });
        route("/api/get_message_list/", r -> {
            List<Object> list = new ArrayList<>();
            for (Message m : messages) {
                if (isMine(m, r) || isSentBy(m, r)) list.add(0, messageFields(m, r));
            }
            return new Response().ok("").with("messages", list);
        });
        route("/api/get_message/", r -> {
            for (Message m : messages) {
                if (!m.id.equals(r.get("id")) || !isMine(m, r) && !isSentBy(m, r)) continue;
                if (isMine(m, r)) m.read = true;
                Response res = new Response().ok("").with("message", messageFields(m, r));
                Listing l = listings.get(m.kanriNo);
                if (l != null) res.put("item", item(l, r));
                return res;
            }
            return new Response().error("3", "This message does not exist.");
        });
        route("/api/senddo_message_nologin/", r -> sendMessage(r, null));
        route("/api/get_feedback_string/", r -> new Response().ok("")
                .with("title", word(r.lang(), "feedback_title")).with("text", word(r.lang(), "feedback_text"))
                .with("good", word(r.lang(), "feedback_good")).with("bad", word(r.lang(), "feedback_bad"))
                .with("nothanks", word(r.lang(), "feedback_nothanks")));
        route("/api/get_sell_start_guide/", r -> {
            Map<String, Object> words = new LinkedHashMap<>();
            for (String key : new String[] {"ttl_youcansell", "dcs_youcansell", "dcs_can_pre", "dcs_only_send", "dcs_staff_all",
                    "dcs_wait_transfer", "dcs_easily_ex", "dcs_requestkit", "dcs_app_info", "dcs_receivekit", "dcs_fillout_sendtp",
                    "dcs_arrivaltp", "dcs_checkthewatch", "dcs_auction_start", "dcs_winning_bid", "dcs_willget_mail", "dsc_winner_pay_sell",
                    "dcs_transfer_payment", "dsc_keepyourwatch_inyourhand", "dcs_only2steps_1", "dcs_only2steps_2", "dcs_create_listing",
                    "dcs_create_listing_2", "dcs_after_payment", "dsc_seller_deliver", "dsc_payment_you", "dsc_receive_payment", "dcs_fee",
                    "wrd_Insertion_fee", "dcs_free_listing", "wrd_sales_fee", "dcs_nocharge", "wrd_money_receiving_fee",
                    "dcs_money_receiving_fee", "wrd_delivery_fee", "dcs_delivery_fee_2", "wrd_product_returnfee", "dcs_product_returnfee",
                    "wrd_sell_by_delivery", "wrd_sell_by_myself"}) {
                words.put(key, word(r.lang(), key));
            }
            return new Response().ok("").with("lang", words).with("country", r.user == null ? "" : r.user.country);
        });
        signedIn("/api/get_pack/", r -> {
            Map<String, String> pack = new LinkedHashMap<>();
            pack.put("user_id", r.user.id);
            pack.put("watches", r.get("watches"));
            packs.add(pack);
            return new Response().ok(word(r.lang(), "msg_pack_requested"));
        });
        signedIn("/buyerfile/quick_itemadd_api/", r -> {
            List<byte[]> photosSent = r.files.getOrDefault("userfile[]", new ArrayList<>());
            if (photosSent.size() < 4) return new Response().error("3", "Please send four photos or more.");
            Listing l = addListing("" + (3000 + nextId++), r.get("brand"), r.get("base_model"), r.get("ref"), 0, 0);
            l.sellerId = r.user.id;
            l.itemType = "2"; // no user here has a shop: each lists as a private seller
            l.images.clear();
            for (byte[] photo : photosSent) addPhoto(l, photo);
            String problem = saveSellForm(l, r);
            if (problem != null) {
                listings.remove(l.kanriNo);
                return new Response().error("3", problem);
            }
            l.endTime = now() + Integer.parseInt(l.info.getOrDefault("period", "7")) * 24L * 3600 * 1000;
            return new Response().ok("Your watch is listed.").with("kanri_no", l.kanriNo);
        });
        signedIn("/api/get_seller_sateiinfo/([^/]+)/", r -> {
            Listing l = ownListing(r, r.group(1));
            if (l == null) return new Response().error("3", "Only the seller can edit this listing.");
            Map<String, Object> item = new LinkedHashMap<>(l.info);
            for (String key : SELL_FORM_KEYS) {
                item.putIfAbsent(key, "");
            }
            item.put("brand", l.brand);
            item.put("base_model", l.modelId);
            item.put("ref", l.ref);
            item.put("condition", l.condition);
            item.put("paper", l.paper);
            item.put("box", l.box);
            String fg = l.info.getOrDefault("fg_currency", "");
            item.put("fg_currency", fg);
            item.put("start_price", "" + l.startPrice);
            item.put("end_price", "" + l.endPrice);
            item.put("fg_start_price", "" + convert(l.startPrice, fg.isEmpty() ? "jpy" : fg));
            item.put("fg_end_price", "" + convert(l.endPrice, fg.isEmpty() ? "jpy" : fg));
            item.put("imgbase", url() + "/img/");
            item.put("imgfile_0", l.images.isEmpty() ? "" : l.images.get(0) + ".png");
            List<Object> contents = new ArrayList<>();
            for (String name : l.images.subList(Math.min(1, l.images.size()), l.images.size())) {
                contents.add(Map.of("imgurl_0", photoUrl(name), "filename", name));
            }
            item.put("imagecontents", contents);
            return new Response().ok("").with("item", item);
        });
        signedIn("/buyerfile/quick_itemedit/([^/]+)/", r -> {
            Listing l = ownListing(r, r.group(1));
            if (l == null) return new Response().error("3", "Only the seller can edit this listing.");
            String problem = saveSellForm(l, r);
            return problem == null ? new Response().ok("Your listing is updated.") : new Response().error("3", problem);
        });
        signedIn("/buyerfile/quick_imageadd_api/", r -> {
            Listing l = ownListing(r, r.get("kanri_no"));
            if (l == null) return new Response().error("3", "Only the seller can edit this listing.");
            List<byte[]> sent = r.files.get("userfile");
            if (sent == null || sent.isEmpty()) return new Response().error("3", "Please send a photo.");
            addPhoto(l, sent.get(0));
            return new Response().ok("");
        });
        signedIn("/buyerfile/quick_tp_imagesasikae_do/([^/]+)/([^/]+)/", r -> {
            Listing l = ownListing(r, r.group(1));
            if (l == null || !l.images.remove(r.group(2))) return new Response().error("3", "This photo does not exist.");
            l.images.add(0, r.group(2));
            return new Response().ok("");
        });
        signedIn("/buyerfile/quick_tp_imagedelete/([^/]+)/([^/]+)/", r -> {
            Listing l = ownListing(r, r.group(1));
            if (l == null || !l.images.contains(r.group(2))) return new Response().error("3", "This photo does not exist.");
            if (l.images.size() <= 1) return new Response().error("3", "A listing keeps its main photo.");
            l.images.remove(r.group(2));
            return new Response().ok("");
        });
        route("/api/get_dictionary/", r -> dictionary(r.lang()));
        route("/api/get_dictionary_sell/", r -> {
            Response res = new Response().ok("");
            res.put("lang", sellDictionary(r.lang()));
            return res;
        });
        route("/api/get_brands_and_models/(ja/)?", this::brandsAndModels);
        route("/api/notification/update_regid/", r -> {
            registrationIds.remove(r.get("old_registration_id"));
            registrationIds.add(r.get("registration_id"));
            return new Response().ok("");
        });
    }

    // ---------------------------------------------------------------- seed

    void loadSeed() {
        minVersionCode = seed.get("min_version_code").getAsInt();
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("exchange_rate").entrySet()) {
            rates.put(e.getKey(), e.getValue().getAsDouble());
        }
        rates.put("jpy", 1.0);
        for (JsonElement e : seed.getAsJsonArray("users")) {
            User u = gson.fromJson(e, User.class);
            users.put(u.id, u);
        }
        for (JsonElement e : seed.getAsJsonArray("shops")) {
            photos.put(str(e.getAsJsonObject(), "shop_uri"), placeholder("#6d4c41", 0));
        }
        for (JsonElement e : seed.getAsJsonArray("listings")) {
            JsonObject o = e.getAsJsonObject();
            Listing l = addListing(str(o, "kanri_no"), str(o, "brand"), str(o, "model_id"), str(o, "ref"),
                    o.get("start_price").getAsLong(), o.get("hours_left").getAsInt());
            l.condition = str(o, "condition");
            l.itemType = str(o, "item_type");
            l.paper = str(o, "paper");
            l.box = str(o, "box");
            for (Map.Entry<String, JsonElement> field : o.getAsJsonObject("info").entrySet()) {
                l.info.put(field.getKey(), field.getValue().getAsString());
            }
            l.description = l.info.get("txt_en");
            l.shopUri = str(o, "shop_uri");
            l.sellerId = str(o, "seller");
            l.oldStartPrice = o.get("old_start_price").getAsLong();
            l.endPrice = o.get("end_price").getAsLong();
            l.promotion = o.get("promotion").getAsBoolean();
            l.images.clear();
            for (int i = 0; i < 4; i++) {
                addPhoto(l, placeholder(str(o, "color"), i));
            }
        }
    }

    /** Puts a listing on sale, with one placeholder photo. */
    public Listing addListing(String kanriNo, String brand, String modelId, String ref, long startPrice, int hoursLeft) {
        synchronized (lock) {
            Listing l = new Listing();
            l.kanriNo = kanriNo;
            l.brand = brand;
            l.modelId = modelId;
            l.ref = ref;
            l.condition = "1";
            l.itemType = "1";
            l.paper = "1";
            l.box = "1";
            l.description = "";
            l.startPrice = startPrice;
            l.oldStartPrice = startPrice;
            l.endTime = now() + hoursLeft * 3600L * 1000;
            addPhoto(l, placeholder("#9e9e9e", 0));
            listings.put(kanriNo, l);
            return l;
        }
    }

    static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    /** Adds a photo to the listing, kept under its name on this server. */
    String addPhoto(Listing l, byte[] png) {
        String name = l.kanriNo + "_" + (nextId++);
        photos.put(name, png);
        l.images.add(name);
        return name;
    }

    /** The absolute URL of a photo, which TPUtil.getImageUrl passes through. */
    String photoUrl(String name) {
        return url() + "/img/" + name + ".png";
    }

    /** A plain placeholder photo: a square in the listing's colour, a little lighter each time. */
    static byte[] placeholder(String color, int shade) {
        int rgb = Integer.parseInt(color.substring(1), 16);
        int r = Math.min(255, (rgb >> 16 & 255) + 20 * shade), g = Math.min(255, (rgb >> 8 & 255) + 20 * shade),
                b = Math.min(255, (rgb & 255) + 20 * shade);
        return Png.solid(120, 120, r, g, b);
    }

    JsonObject brandByWord(String word) {
        for (JsonElement e : seed.getAsJsonArray("brands")) {
            if (str(e.getAsJsonObject(), "brand").equals(word)) return e.getAsJsonObject();
        }
        return null;
    }

    JsonObject brandOf(Listing l) {
        JsonObject brand = brandByWord(l.brand);
        if (brand != null) return brand;
        JsonObject unknown = new JsonObject();
        unknown.addProperty("brand", l.brand);
        unknown.addProperty("name_en", l.brand);
        return unknown;
    }

    /** The listing's model: the names its seller entered, or the catalogue's. */
    JsonObject modelOf(Listing l) {
        if (!l.info.getOrDefault("model_en", "").isEmpty()) {
            JsonObject entered = new JsonObject();
            entered.addProperty("model_en", l.info.get("model_en"));
            entered.addProperty("model_ja", l.info.getOrDefault("model", ""));
            return entered;
        }
        for (JsonElement e : seed.getAsJsonArray("models")) {
            if (str(e.getAsJsonObject(), "id").equals(l.modelId)) return e.getAsJsonObject();
        }
        JsonObject unknown = new JsonObject();
        unknown.addProperty("model_en", l.modelId);
        return unknown;
    }

    // ---------------------------------------------------------------- prices

    /** A JPY price in another currency, rounded. */
    long convert(long jpy, String currency) {
        return Math.round(jpy / rates.getOrDefault(currency, 1.0));
    }

    /** A price given in a currency, in JPY. */
    long toJpy(long price, String currency) {
        return Math.round(price * rates.getOrDefault(currency, 1.0));
    }

    long topBid(Listing l) {
        long top = 0;
        for (Bid b : bids) {
            if (b.kanriNo.equals(l.kanriNo)) top = Math.max(top, b.price);
        }
        return top;
    }

    String topBidder(Listing l) {
        String bidder = "";
        long top = 0;
        for (Bid b : bids) {
            if (b.kanriNo.equals(l.kanriNo) && b.price > top) {
                top = b.price;
                bidder = b.userId;
            }
        }
        return bidder;
    }

    static long now() {
        return System.currentTimeMillis();
    }

    long currentPrice(Listing l) {
        long top = topBid(l);
        return top == 0 ? l.startPrice : top;
    }

    Map<String, Object> exchangeRate() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Double> e : rates.entrySet()) m.put(e.getKey(), String.valueOf(e.getValue()));
        return m;
    }

    static String timeLeft(long endTime, String lang) {
        long minutes = (endTime - now()) / 60000;
        boolean ja = "ja".equals(lang);
        if (minutes <= 0) return ja ? "終了" : "Ended";
        long days = minutes / 1440, hours = minutes / 60 % 24;
        if (days > 0) return ja ? days + "日" + hours + "時間" : days + "d " + hours + "h";
        if (hours > 0) return ja ? hours + "時間" + minutes % 60 + "分" : hours + "h " + minutes % 60 + "m";
        return ja ? minutes + "分" : minutes + "m";
    }

    // ---------------------------------------------------------------- listings

    /** The fields of a listing that the list rows and the item screens read. */
    Map<String, Object> row(Listing l, String lang) {
        JsonObject brand = brandOf(l), model = modelOf(l);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kanri_no", l.kanriNo);
        m.put("is_promotion", "0");
        m.put("brandname_en", str(brand, "name_en"));
        m.put("brandname", str(brand, "name_ja").isEmpty() ? str(brand, "name_en") : str(brand, "name_ja"));
        m.put("brandname_cn", str(brand, "name_cn"));
        m.put("brandname_tw", str(brand, "name_tw"));
        m.put("model_en", str(model, "model_en"));
        m.put("model", str(model, "model_ja").isEmpty() ? str(model, "model_en") : str(model, "model_ja"));
        m.put("ref", l.ref);
        m.put("condition", l.condition);
        m.put("item_type", l.itemType);
        m.put("paper", l.paper);
        m.put("box", l.box);
        m.put("lasttime", timeLeft(l.endTime, lang));
        long top = topBid(l);
        m.put("nyuusatsu_maxprice", "" + top);
        m.put("start_price", "" + l.startPrice);
        m.put("old_start_price", "" + l.oldStartPrice);
        m.put("end_price", "" + l.endPrice);
        for (String c : new String[] {"usd", "eur"}) {
            m.put("nyuusatsu_maxprice_" + c, "" + convert(top, c));
            m.put("start_price_" + c, "" + convert(l.startPrice, c));
        }
        m.put("ktm_auction_process", l.endTime < now() && topBid(l) > 0 ? "1" : "0");
        m.put("ktm_sell_process", l.status);
        for (int i = 0; i <= 6; i++) {
            m.put("imgurl_" + i, l.images.isEmpty() ? "" : photoUrl(l.images.get(0)));
        }
        return m;
    }

    /** Listings that match the keyword (brand, model or reference), the price filter and the order. */
    List<Listing> filtered(Request r, String keyword) {
        List<Listing> out = new ArrayList<>();
        String sub = r.get("sub_currency").isEmpty() ? "usd" : r.get("sub_currency");
        for (Listing l : listings.values()) {
            if (!"1".equals(l.status) || l.endTime < now()) continue;
            if (keyword != null && !matches(l, keyword)) continue;
            long price = convert(currentPrice(l), sub);
            if (!r.get("pmin").isEmpty() && price < Long.parseLong(r.get("pmin"))) continue;
            if (!r.get("pmax").isEmpty() && price > Long.parseLong(r.get("pmax"))) continue;
            out.add(l);
        }
        String so = r.get("so");
        if (so.equals("end")) out.sort(Comparator.comparingLong(l -> l.endTime));
        else if (so.equals("price,a")) out.sort(Comparator.comparingLong(this::currentPrice));
        else if (so.equals("price,d")) out.sort(Comparator.comparingLong(this::currentPrice).reversed());
        else out.sort(Comparator.comparing((Listing l) -> !l.promotion).thenComparing(l -> l.kanriNo));
        return out;
    }

    boolean matches(Listing l, String keyword) {
        JsonObject brand = brandOf(l), model = modelOf(l);
        String text = (l.brand + " " + l.ref + " " + String.join(" ", valuesOf(brand)) + " "
                + String.join(" ", valuesOf(model))).toLowerCase(Locale.ROOT);
        for (String word : keyword.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!text.contains(word)) return false;
        }
        return true;
    }

    static List<String> valuesOf(JsonObject o) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) out.add(e.getValue().getAsString());
        return out;
    }

    /** One page of 20 rows of the search, with what the list screen reads beside them. */
    Response listPage(Request r, String keyword) {
        if (!r.get("pmin").isEmpty() && !r.get("pmax").isEmpty()
                && Long.parseLong(r.get("pmin")) > Long.parseLong(r.get("pmax"))) {
            return new Response().error("3", "The minimum price is above the maximum price.");
        }
        return listPage(r, filtered(r, keyword), Integer.parseInt(r.group(r.match.groupCount())));
    }

    /** One page of 20 of the given listings, with what the list screen reads beside them. */
    Response listPage(Request r, List<Listing> all, int page) {
        Response res = new Response();
        if (Integer.parseInt(r.get("app_versionCode").isEmpty() ? "0" : r.get("app_versionCode")) < minVersionCode) {
            res.error("1", "A new version of the app is available.");
        } else {
            res.ok("");
        }
        List<Object> rows = new ArrayList<>(), promotions = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) {
            rows.add(row(all.get(i), r.lang()));
        }
        for (Listing l : listings.values()) {
            if (l.promotion && "1".equals(l.status)) {
                Map<String, Object> m = row(l, r.lang());
                m.put("is_promotion", "1");
                promotions.add(m);
            }
        }
        res.put("watches", rows);
        res.put("watches_promotion", promotions);
        res.put("exchange_rate", exchangeRate());
        List<Object> pricedata = new ArrayList<>();
        for (Bid b : bids) {
            if (r.user != null && b.userId.equals(r.user.id)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("kanri_no", b.kanriNo);
                m.put("price", "" + b.price);
                m.put("w_price", "" + b.wPrice);
                m.put("w_currency", b.wCurrency.toUpperCase(Locale.ROOT));
                pricedata.add(m);
            }
        }
        res.put("pricedata", pricedata);
        res.put("total_cnt_disp", all.size() + ("ja".equals(r.lang()) ? "件" : " watches"));
        res.put("unread_message_cnt", "" + unreadMessages(r));
        return res;
    }

    /** Messages not yet read by their receiver: the signed-in user, or the device's push token. */
    int unreadMessages(Request r) {
        int count = 0;
        for (Message m : messages) {
            if (!m.read && isMine(m, r) && !isSentBy(m, r)) count++;
        }
        return count;
    }

    /** A message as the message screens read it; status_reader "1" is unread and "2" read. */
    Map<String, Object> messageFields(Message m, Request r) {
        Map<String, Object> f = new LinkedHashMap<>();
        User from = users.get(m.fromUserId);
        f.put("id", m.id);
        f.put("from_mng", m.fromMng ? "1" : "0");
        f.put("from_user_id", m.fromUserId.isEmpty() ? "0" : m.fromUserId);
        f.put("from_nickname", m.fromMng ? "Shop team" : from == null ? "Guest" : from.firstname);
        f.put("reply_to_id", m.replyToId);
        f.put("status_reader", m.read ? "2" : "1");
        f.put("body", m.body);
        f.put("is_mysent", isSentBy(m, r) ? "1" : "0");
        f.put("kanri_no", m.kanriNo == null ? "" : m.kanriNo);
        f.put("createdate", m.createdate);
        return f;
    }

    boolean isMine(Message m, Request r) {
        return r.user != null && r.user.id.equals(m.toUserId)
                || !m.toRegistrationId.isEmpty() && m.toRegistrationId.equals(r.get("registration_id"));
    }

    boolean isSentBy(Message m, Request r) {
        return r.user != null && r.user.id.equals(m.fromUserId)
                || m.fromUserId.isEmpty() && !m.fromRegistrationId.isEmpty() && m.fromRegistrationId.equals(r.get("registration_id"));
    }

    // ---------------------------------------------------------------- item screens

    /** A server-given word in the user's language, or in English. */
    String word(String lang, String key) {
        JsonObject words = seed.getAsJsonObject("words");
        JsonObject local = words.getAsJsonObject(lang);
        if (local != null && local.has(key)) return local.get(key).getAsString();
        return str(words.getAsJsonObject("en"), key);
    }

    JsonObject shop(String uri) {
        for (JsonElement e : seed.getAsJsonArray("shops")) {
            if (str(e.getAsJsonObject(), "shop_uri").equals(uri)) return e.getAsJsonObject();
        }
        return null;
    }

    String country(String code, String lang) {
        JsonObject c = seed.getAsJsonObject("countries").getAsJsonObject(code);
        if (c == null) return code;
        return c.has(lang) ? str(c, lang) : str(c, "en");
    }

    /** The lowest bid the listing takes now, in JPY: the start price, or a step above the top bid. */
    long nextPrice(Listing l) {
        long top = topBid(l);
        return top == 0 ? l.startPrice : top + Math.max(1000, top / 100);
    }

    /** A listing as the item screens read it, prices in the user's main currency beside JPY. */
    Map<String, Object> item(Listing l, Request r) {
        Map<String, Object> m = row(l, r.lang());
        String currency = r.get("currency").isEmpty() ? "usd" : r.get("currency");
        m.put("description", l.description);
        m.put("shop_uri", l.shopUri);
        m.put("is_my_item", r.user != null && r.user.id.equals(l.sellerId) ? "1" : "0");
        List<Object> images = new ArrayList<>();
        for (String name : l.images) images.add(Map.of("square", photoUrl(name), "base", photoUrl(name)));
        m.put("images", images);
        long next = nextPrice(l);
        m.put("next_price", "" + next);
        m.put("next_price_usd", "" + convert(next, "usd"));
        m.put("next_price_eur", "" + convert(next, "eur"));
        m.put("offer_min_price", "" + convert(currentPrice(l) * 7 / 10, currency));
        m.put("offer_max_price", "" + convert(currentPrice(l), currency));
        m.put("next_start_price", "" + l.nextStartPrice);
        m.put("next_end_price", "" + l.nextEndPrice);
        m.put("auto_pricedown_rate", l.autoPricedownRate);
        User seller = users.get(l.sellerId);
        String fg = seller == null ? "jpy" : seller.currency;
        m.put("fg_currency", fg);
        m.put("fg_start_price", "" + convert(l.startPrice, fg));
        m.put("fg_end_price", "" + convert(l.endPrice, fg));
        m.put("fg_next_start_price", "" + convert(l.nextStartPrice, fg));
        m.put("fg_next_end_price", "" + convert(l.nextEndPrice, fg));
        return m;
    }

    /** The fees and total of a price in a currency, as the confirmation screens show them. */
    void putFees(Map<String, Object> m, long price, String currency) {
        long fee = Math.round(price * 0.05), delivery = convert(3000, currency), insurance = Math.round(price * 0.01);
        m.put("price", "" + price);
        m.put("calc_fee", "" + fee);
        m.put("calc_delivery_fee", "" + delivery);
        m.put("calc_insurance_fee", "" + insurance);
        m.put("calc_total", "" + (price + fee + delivery + insurance));
    }

    static String money(long price, String currency) {
        return String.format(Locale.US, "%,d %s", price, currency.toUpperCase(Locale.ROOT));
    }

    /** A bid, confirmed first and then placed: it must reach the next price and becomes the top bid. */
    Response bid(Request r, boolean place) {
        Listing l = listings.get(r.get("kanri_no"));
        if (l == null || l.endTime < now()) return new Response().error("3", "This watch is not on sale.");
        String currency = r.get("currency");
        long price;
        try {
            price = Long.parseLong(r.get("w_price").trim());
        } catch (NumberFormatException e) {
            return new Response().error("3", "Please enter your bid as a number.");
        }
        long jpy = toJpy(price, currency);
        if (jpy < nextPrice(l)) {
            return new Response().error("3", "Your bid must be at least " + money(convert(nextPrice(l), currency), currency) + ".");
        }
        if (!place) {
            Response res = new Response().ok("Please confirm your bid of " + money(price, currency) + ".");
            Map<String, Object> item = item(l, r);
            putFees(item, price, currency);
            item.put("discount_message", l.startPrice < l.oldStartPrice ? "The price of this watch has been lowered." : "");
            res.put("item", item);
            return res;
        }
        Bid b = new Bid();
        b.kanriNo = l.kanriNo;
        b.userId = r.user.id;
        b.price = jpy;
        b.wPrice = "jpy".equals(currency) ? 0 : price;
        b.wCurrency = currency;
        bids.add(b);
        return new Response().ok("Your bid of " + money(price, currency) + " has been placed.");
    }

    /** An offer between the listing's lowest and highest offer price, signed at its confirmation. */
    Response offer(Request r, boolean send) throws Exception {
        Listing l = listings.get(r.get("kanri_no"));
        if (l == null) return new Response().error("3", "This watch is not on sale.");
        String currency = r.get("currency");
        long price;
        try {
            price = Long.parseLong(r.get("w_price").trim());
        } catch (NumberFormatException e) {
            return new Response().error("3", "Please enter your offer as a number.");
        }
        long min = convert(currentPrice(l) * 7 / 10, currency), max = convert(currentPrice(l), currency);
        if (price < min || price > max) {
            return new Response().error("3", "Please offer between " + money(min, currency) + " and " + money(max, currency) + ".");
        }
        if (!send) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            int days = r.get("expiration_date").isEmpty() ? 1 : Integer.parseInt(r.get("expiration_date"));
            String enddate = format.format(new Date(now() + days * 24L * 3600 * 1000));
            Map<String, Object> item = new LinkedHashMap<>();
            putFees(item, price, currency);
            item.put("offer_enddate", enddate);
            item.put("jpn_message", "jpy".equals(currency) ? "" : "About " + money(toJpy(price, currency), "jpy") + ".");
            item.put("sigstr", sign(l.kanriNo, "" + price, enddate, currency, r.user.id));
            Response res = new Response().ok("");
            res.put("item", item);
            return res;
        }
        if (!sign(l.kanriNo, "" + price, r.get("offer_enddate"), currency, r.user.id).equals(r.get("sigstr"))) {
            return new Response().error("3", "Please confirm your offer again.");
        }
        Map<String, String> offer = new LinkedHashMap<>();
        offer.put("kanri_no", l.kanriNo);
        offer.put("user_id", r.user.id);
        offer.put("price", "" + price);
        offer.put("currency", currency);
        offer.put("offer_enddate", r.get("offer_enddate"));
        offers.add(offer);
        return new Response().ok("Your offer of " + money(price, currency) + " has been sent to the seller.");
    }

    String sign(String... fields) throws Exception {
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(String.join("|", fields).getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** A message to the shop team or, as a reply, to the user who wrote the message replied to. */
    Response sendMessage(Request r, String fromUserId) {
        if (r.get("body").trim().isEmpty()) return new Response().error("21", "Please write your message.");
        Message m = new Message();
        m.id = "" + (nextId++);
        m.fromUserId = fromUserId == null ? "" : fromUserId;
        m.fromRegistrationId = r.get("from_registration_id");
        m.body = r.get("body");
        m.kanriNo = r.get("kanri_no");
        m.isPublic = "1".equals(r.get("is_public"));
        m.toMng = "1".equals(r.get("to_mng"));
        m.toUserId = r.get("to_user_id");
        m.replyToId = r.get("reply_to_id");
        m.createdate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
        messages.add(m);
        return new Response().ok("ja".equals(r.lang()) ? "メッセージを送信しました。" : "Your message has been sent.");
    }

    // ---------------------------------------------------------------- account

    /** Registers a user with an e-mail address; each field the app checks answers its own code. */
    Response register(Request r) {
        String email = r.get("email").trim();
        if (!email.contains("@") || !email.contains(".")) return new Response().error("21", "Please enter a valid e-mail address.");
        if (userByEmail(email) != null) return new Response().error("22", "This e-mail address is already registered.");
        if (r.get("password").length() < 5) return new Response().error("23", "The password needs five characters or more.");
        if (r.get("firstname_kanji").trim().isEmpty()) return new Response().error("24", "Please enter your first name.");
        if (r.get("lastname_kanji").trim().isEmpty()) return new Response().error("25", "Please enter your last name.");
        boolean more = "1".equals(r.get("add_more"));
        String[][] required = {{"zip", "27"}, {"street", "28"}, {"city", "29"}, {"state", "30"}, {"tel", "31"}};
        for (String[] field : required) {
            if (more && r.get(field[0]).trim().isEmpty()) return new Response().error(field[1], "Please enter your " + field[0] + ".");
        }
        User u = newUser(email, r.get("firstname_kanji"), r.get("lastname_kanji"));
        u.password = r.get("password");
        u.country = r.get("country");
        if (more) {
            u.zip = r.get("zip");
            u.street = r.get("street");
            u.city = r.get("city");
            u.state = r.get("state");
            u.tel = r.get("tel");
        }
        invitedBy(u, r.get("coupon_str"));
        Response res = new Response().ok("ja".equals(r.lang()) ? "ご登録ありがとうございます。" : "Thank you for registering.");
        signIn(res, u);
        return res;
    }

    User newUser(String email, String firstname, String lastname) {
        User u = new User();
        u.id = "" + (nextId++);
        u.email = email;
        u.password = "";
        u.firstname = firstname;
        u.lastname = lastname;
        u.country = "";
        u.inviteCode = "INV" + u.id;
        users.put(u.id, u);
        return u;
    }

    /** A user who registers with a friend's invitation code gets a coupon, and so does the friend. */
    void invitedBy(User u, String code) {
        for (User friend : users.values()) {
            if (!code.isEmpty() && code.equalsIgnoreCase(friend.inviteCode) && friend != u) {
                coupons.add(coupon(u.id, friend.id));
                coupons.add(coupon(friend.id, u.id));
            }
        }
    }

    static Map<String, String> coupon(String userId, String byUserId) {
        Map<String, String> c = new LinkedHashMap<>();
        c.put("user_id", userId);
        c.put("by_user_id", byUserId);
        c.put("kanri_no", "");
        c.put("discount_usd", "10");
        c.put("used", "0");
        return c;
    }

    /** Signs in with a Facebook profile: its account, or the account of its e-mail address, or a new one. */
    Response facebookLogin(Request r) {
        User u = null;
        for (User each : users.values()) {
            if (!r.get("facebook_id").isEmpty() && r.get("facebook_id").equals(each.facebookId)) u = each;
        }
        if (u == null) {
            String email = r.get("email").isEmpty() ? r.get("email_alternative").trim() : r.get("email");
            if (email.isEmpty()) return new Response().error("22", "Your Facebook profile has no e-mail address. Please enter one.");
            u = userByEmail(email);
            if (u == null) {
                u = newUser(email, r.get("first_name"), r.get("last_name"));
                if ("c".equals(r.get("act"))) invitedBy(u, r.get("act_val"));
            }
            u.facebookId = r.get("facebook_id");
        }
        Response res = new Response().ok("ja".equals(r.lang()) ? "Facebookでログインしました。" : "You are signed in with Facebook.");
        signIn(res, u);
        return res;
    }

    Response couponPage(Request r) {
        String lang = r.lang();
        Response res = new Response().ok("");
        List<Object> mine = new ArrayList<>();
        int available = 0;
        for (Map<String, String> c : coupons) {
            if (!c.get("user_id").equals(r.user.id)) continue;
            mine.add(c);
            if ("0".equals(c.get("used"))) available++;
        }
        res.put("coupons", mine);
        res.put("coupon_str", r.user.inviteCode);
        res.put("user", Map.of("firstname_kanji", r.user.firstname, "lastname_kanji", r.user.lastname));
        res.put("invite_url", url() + "/invite/" + r.user.inviteCode + "/");
        res.put("wrd_share", word(lang, "wrd_share"));
        for (String key : new String[] {"ttl_supportbuy_send_friend_a_coupon", "msg_supportbuy_friend_buy_and_get_coupon",
                "msg_supportbuy_friend_sell_and_get_coupon", "wrd_your_invite_code", "wrd_write_review", "wrd_share_your_invite_url",
                "msg_supportbuy_invite_friend_about_tp", "ttl_supportbuy_get_coupon_now_by_sell", "msg_supportbuy_get_coupon_by_sell",
                "msg_supportbuy_sell_now_and_get_coupon", "sell_my_watches", "wrd_how_to_acquire_and_use_coupon", "wrd_your_coupons",
                "msg_supportbuy_u_have_no_coupon", "msg_supportbuy_u_will_get_total_coupon", "msg_supportbuy_now_available_coupon",
                "msg_coupon_auto_applied", "msg_coupon_non_dollar_is_reference", "msg_coupon_max_discount_is"}) {
            res.put(key, word(lang, key));
        }
        res.put("coupon_max", "" + mine.size());
        res.put("coupon_available", "" + available);
        res.put("my_coupons_msg", available + (available == 1 ? " coupon" : " coupons") + " of 10 USD.");
        return res;
    }

    // ---------------------------------------------------------------- sell

    Listing ownListing(Request r, String kanriNo) {
        Listing l = listings.get(kanriNo);
        return l != null && l.sellerId.equals(r.user.id) ? l : null;
    }

    static final String[] SELL_FORM_KEYS = {"brand", "model_en", "start_price", "end_price", "ref", "base_model", "paper", "box",
            "band", "period", "spare", "serial", "condition", "move_type", "move_state", "case_size", "material", "bracelet_length",
            "dmg_crown", "dmg_chrono", "dmg_date", "dmg_bezel", "dmg_buckle", "dmg_glass", "weight", "txt_en", "fg_currency",
            "model", "txt_jp"};

    /** What is wrong with a start price and a buy-it-now price (0 for none), or null. */
    static String priceProblem(long start, long end) {
        if (start <= 0) return "Please enter the start price.";
        if (end != 0 && end < start) return "The buy it now price must not be below the start price.";
        return null;
    }

    /** Checks the sell form and stores it on the listing, prices from the seller's currency in JPY; or says what is wrong. */
    String saveSellForm(Listing l, Request r) {
        if (brandByWord(r.get("brand")) == null) return "Please choose the brand.";
        String currency = r.get("fg_currency").isEmpty() ? "jpy" : r.get("fg_currency");
        long start, end;
        try {
            start = Long.parseLong(r.get("start_price"));
            end = r.get("end_price").isEmpty() ? 0 : Long.parseLong(r.get("end_price"));
        } catch (NumberFormatException e) {
            return "Please enter the prices as numbers.";
        }
        String problem = priceProblem(start, end);
        if (problem != null) return problem;
        for (String key : SELL_FORM_KEYS) {
            if (r.params.containsKey(key)) l.info.put(key, r.get(key));
        }
        l.brand = r.get("brand");
        l.modelId = r.get("base_model");
        l.ref = r.get("ref");
        if (r.params.containsKey("condition")) l.condition = r.get("condition");
        if (r.params.containsKey("paper")) l.paper = r.get("paper");
        if (r.params.containsKey("box")) l.box = r.get("box");
        l.startPrice = toJpy(start, currency);
        l.oldStartPrice = l.startPrice;
        l.endPrice = toJpy(end, currency);
        l.description = l.info.getOrDefault("txt_en", "");
        return null;
    }

    // ---------------------------------------------------------------- dictionaries

    /** The app's bundled dictionary of the user's language, or English. */
    Response dictionary(String lang) throws IOException {
        String name = "api_get_dictionary_" + lang.replace("-", "");
        Path raw = Paths.get("src/main/res/raw", name);
        if (!Files.exists(raw)) raw = Paths.get("src/main/res/raw", "api_get_dictionary_en");
        Response res = new Response();
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(raw), StandardCharsets.UTF_8)).getAsJsonObject();
        res.put("lang", json.get("lang"));
        res.put("options_ktmsateiinfo", json.get("options_ktmsateiinfo"));
        return res.ok("");
    }

    JsonObject sellDictionary(String lang) {
        JsonObject words = seed.getAsJsonObject("dictionary_sell_en").deepCopy();
        if (seed.has("dictionary_sell_" + lang)) {
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("dictionary_sell_" + lang).entrySet()) {
                words.add(e.getKey(), e.getValue());
            }
        }
        return words;
    }

    Response brandsAndModels(Request r) {
        Response res = new Response().ok("");
        boolean ja = r.group(1) != null;
        res.put("brands", sortedByName(seed.getAsJsonArray("brands"), ja ? "name_ja" : "name_en"));
        res.put("models", sortedByName(seed.getAsJsonArray("models"), ja ? "model_ja" : "model_en"));
        return res;
    }

    List<JsonElement> sortedByName(Iterable<JsonElement> items, String key) {
        List<JsonElement> out = new ArrayList<>();
        items.forEach(out::add);
        out.sort(Comparator.comparing(e -> str(e.getAsJsonObject(), key)));
        return out;
    }

    // ---------------------------------------------------------------- http

    void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            for (Object[] route : routes) {
                Matcher m = ((Pattern) route[0]).matcher(decode(path));
                if (!m.matches()) continue;
                if (route[1] == null) {
                    servePhoto(exchange, m.group(1));
                    return;
                }
                Request r = new Request(decode(path), m);
                parse(exchange, r);
                Response res;
                synchronized (lock) {
                    String query = exchange.getRequestURI().getRawQuery();
                    requestLog.add(r.path + (query == null ? "" : "?" + decode(query)));
                    identify(exchange, r);
                    res = ((Handler) route[1]).handle(r);
                }
                Thread.sleep(latencyMillis);
                for (String cookie : res.cookies) exchange.getResponseHeaders().add("Set-Cookie", cookie);
                send(exchange, 200, "application/json; charset=UTF-8", gson.toJson(res).getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    void servePhoto(HttpExchange exchange, String name) throws IOException {
        byte[] png;
        synchronized (lock) {
            png = photos.get(name);
        }
        if (png == null) send(exchange, 404, "text/plain", new byte[0]);
        else send(exchange, 200, "image/png", png);
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    void parse(HttpExchange exchange, Request r) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) parseForm(query, r);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            Multipart.parse(body, type, r.params, r.files);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), r);
        }
    }

    static void parseForm(String form, Request r) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            r.params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** Finds the signed-in user from the session cookie. */
    void identify(HttpExchange exchange, Request r) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) return;
        for (String header : headers) {
            for (String cookie : header.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("sid") && sessions.containsKey(kv[1])) {
                    r.sessionId = kv[1];
                    r.user = users.get(sessions.get(kv[1]));
                }
            }
        }
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    /** Signs the user in: a session cookie, and the keep-login cookie with its expiry. */
    void signIn(Response res, User user) {
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, user.id);
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String expires = format.format(new Date(now() + keepLoginMillis));
        res.cookies.add("sid=" + sid + "; Path=/");
        res.cookies.add(KEEP_LOGIN_COOKIE + "=" + user.id + "; Path=/; Expires=" + expires);
    }
}
