/*
 * The constructor seeds state in a fixed order. Categories come first, and each one's parent must
 * already be in the map when it is attached. Users follow, then books, whose ids count up from
 * 100001 and whose format, price, counters, seeded comment and seeded list entries all derive from
 * a running index i. reply starts each answer with result 1 and returns a result-0 map from fail
 * on an error. Login tokens are 24 random alphanumeric characters, and viewer keys lists and
 * reading records as "u:account" when the token matches a user, or as "d:deviceId" otherwise.
 * Lists are insertion-ordered sets, and moveLast re-inserts an id so the newest is last; the
 * personal pages reverse them so the newest shows first. A search counts towards the hot words
 * only when it names no category, asks for page 1 and has a non-empty key. page defaults to 15
 * rows and never uses fewer than 1 per page.
 */
package example.reader.server;

/*
 * The state of the book-server stand-in (ReaderServer) and the replies it computes from that state
 * and each request's parameters. Seeded at start (the app has no register call, so the users are seeded too):
 * users, a category tree, books with their generated files and covers, comments, banners, notices, per-user
 * lists (collections, likes, downloads, recently read, reading preferences) and a search log for the hot words.
 * The readers' reading info is kept per user and book; reading a book the catalogue holds puts it first among
 * the user's recently read.
 */

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class Catalog {
    static class Sort {
        int id, parent;
        String name, keywords, image;
        List<Sort> items = new ArrayList<Sort>();
    }

    static class User {
        String account, password, name, phone, email, descn, photoPath;
    }

    static class Comment {
        int id, likes;
        float score;
        Book book;
        User user;
        String text;
        long time;
    }

    static class Book {
        int id, sort, praise, collection, download, scores;
        float price, scoreSum;
        long created;
        String name, author, publisher, descn, ext, keywords, statement, image, wordCount;
        byte[] file;

        double score() {
            return scores == 0 ? 0 : Math.round(scoreSum * 10 / scores) / 10.0;
        }
    }

    /** id,parent,name,number of seeded books,search keywords */
    private static final String[] SORTS = {"1,0,Literature,0", "11,1,Fiction,0,novel", "111,11,Classics,6,名著 classic",
            "1111,111,Poetry,5,poem verse", "1112,111,Drama,4,play stage", "112,11,Mystery,5,detective crime",
            "12,1,Essays,4,prose", "2,0,Technology,0", "21,2,Programming,0,code", "211,21,Java,6,jvm", "212,21,Python,5,script",
            "22,2,Networks,4,tcp", "3,0,Education,0", "31,3,Primary School,4,小学", "32,3,Mathematics,3,math",
            "321,32,Olympiad Math,4,奥数 contest", "4,0,Life,0", "41,4,Café Cooking,5,recipe", "42,4,Beauty,3,美容 skin"};
    private static final String[] FORMS = {"Primer|A first book on %s, one small step at a time.",
            "Companion|Everything around %s in one handy volume.", "Handbook|The %s reference to keep on the desk.",
            "Workbook|Exercises on %s with worked answers.", "Reader|Short pieces on %s for the evening.",
            "Notes|Plain notes on %s, chapter by chapter."};
    private static final String[] SENTENCES = {"%s begins on a grey morning, with a letter nobody expected.",
            "Each page of %s adds one small idea and shows where it leads.",
            "By the middle of %s the questions are sharper than the answers.",
            "Readers of %s come back to this part for its plain examples.",
            "The last lines of %s tie the threads together and leave one open."};
    private static final String[] AUTHORS = {"Ann Lee", "Bo Chen", "Carla Diaz", "Dev Patel", "Eva Novak", "Femi Ade", "Gus Hart"};
    private static final String[] PUBLISHERS = {"North Press", "Lantern Books", "Open Shelf"};
    private static final String[] EXTS = {"pdf", "txt", "epub"};
    private static final String[] OPINIONS = {"Clear and useful.", "Good, but the middle drags.", "I read it twice.", "值得一读, nice examples."};
    /** account,password,name,phone,descn */
    private static final String[][] USERS = {{"reader", "open sesame", "Ann Reader", "13800000001", "Reads a book a week."},
            {"lily", "lily2024", "Lily Wang", "13800000002", "Poetry first."},
            {"zhang", "密码 2024", "张伟", "13800000003", "喜欢推理小说。"}};
    /** top category (0 = the general home page)|title */
    private static final String[] BANNERS = {"0|Spring reading week", "0|New books every Friday", "0|Free classics",
            "1|Literature picks", "2|Learn to code", "3|Back to school", "4|Cook something new"};
    private static final String[][] NOTICES = {
            {"Welcome to the book store", "<p>Browse, search and download books for your shelf.</p>", "2024-03-01"},
            {"Upload your own books", "<p>Logged-in readers can share <b>PDF, TXT and EPUB</b> files from the search page.</p>", "2024-03-08"},
            {"Maintenance on Sunday", "<p>The store may be slow between 02:00 and 03:00.</p>", "2024-03-15"}};
    private static final String[][] MODULES = {{"Free", "free"}, {"Recommended", "commend"}, {"New", "news"}};
    private static final String[][] RANKS = {{"download", "Most downloaded"}, {"score", "Top rated"}, {"collection", "Most collected"}};
    private static final long DAY = 86400000L, SEED_TIME = 1704412800000L;

    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<Integer, Sort> sorts = new LinkedHashMap<Integer, Sort>();
    private final List<Sort> tops = new ArrayList<Sort>();
    private final Map<Integer, Book> books = new LinkedHashMap<Integer, Book>();
    private final Map<String, User> users = new LinkedHashMap<String, User>(), tokens = new HashMap<String, User>();
    private final List<Comment> comments = new ArrayList<Comment>();
    private final List<Object[]> banners = new ArrayList<Object[]>();
    /** "kind viewer" to book ids (or category ids for "likes"), oldest first */
    private final Map<String, Set<Integer>> lists = new HashMap<String, Set<Integer>>();
    private final Map<String, Integer> searches = new LinkedHashMap<String, Integer>();
    /** "viewer bookId" to the summed readTime and the last currentPage, totalPage and lastReadTime */
    private final Map<String, Map<String, Object>> reading = new HashMap<String, Map<String, Object>>();
    private final int latestVersion = 1, minVersion = 1;
    private final SecureRandom random = new SecureRandom();
    private int nextBookId = 100001;

    Catalog() throws IOException {
        for (String line : SORTS) {
            String[] f = line.split(",");
            Sort s = new Sort();
            s.id = Integer.parseInt(f[0]);
            s.parent = Integer.parseInt(f[1]);
            s.name = f[2];
            s.keywords = f.length > 4 ? f[4] : "";
            s.image = image("/img/sort/" + s.id + ".png", 64, 64);
            sorts.put(s.id, s);
            (s.parent == 0 ? tops : sorts.get(s.parent).items).add(s);
        }
        for (String[] f : USERS) {
            User u = new User();
            u.account = f[0];
            u.password = f[1];
            u.name = f[2];
            u.phone = f[3];
            u.descn = f[4];
            u.email = f[0] + "@reader.example";
            u.photoPath = image("/img/avatar/" + f[0] + ".png", 64, 64);
            users.put(u.account, u);
        }
        int i = 0;
        for (String line : SORTS) {
            String[] f = line.split(",");
            Sort s = sorts.get(Integer.parseInt(f[0]));
            for (int k = 0; k < Integer.parseInt(f[3]); k++, i++) {
                String[] form = FORMS[k].split("\\|");
                Book b = new Book();
                b.sort = s.id;
                b.name = s.name + " " + form[0];
                b.author = AUTHORS[i % AUTHORS.length];
                b.publisher = PUBLISHERS[i % PUBLISHERS.length];
                b.descn = String.format(form[1], s.name);
                b.keywords = s.keywords;
                b.ext = EXTS[i % EXTS.length];
                b.price = i % 4 == 0 ? 0 : i % 5 + 1;
                b.download = i * 37 % 97;
                b.praise = i * 11 % 23;
                b.collection = i * 7 % 19;
                b.created = SEED_TIME + i * 3 * DAY;
                b.statement = "Published by " + b.publisher + ". For personal reading only.";
                add(b);
                String[][] chapters = chapters(b.name);
                b.file = BookFiles.book(b.ext, b.id, b.name, b.author, chapters);
                b.wordCount = String.valueOf(BookFiles.text(b.name, b.author, chapters).length());
                if (i % 3 != 2) {
                    comment(b, users.get(USERS[i % 3][0]), 1 + i * 3 % 5, OPINIONS[i % 4], b.created + DAY).likes = i % 9;
                }
                if (i % 3 == 0) {
                    list("collection", "u:reader").add(b.id);
                }
                if (i % 5 == 0) {
                    list("download", "u:reader").add(b.id);
                }
                if (i % 4 == 1) {
                    list("read", "u:reader").add(b.id);
                }
                if (i % 6 == 0) {
                    list("praise", "u:reader").add(b.id);
                }
                if (i % 10 == 3) {
                    list("collection", "u:lily").add(b.id);
                }
            }
        }
        for (String line : BANNERS) {
            int id = banners.size() + 1;
            banners.add(new Object[] {id, Integer.valueOf(line.split("\\|")[0]), line.split("\\|")[1],
                    image("/img/banner/" + id + ".png", 360, 140)});
        }
        list("likes", "u:reader").addAll(Arrays.asList(1, 2));
        String[] hot = {"Java", "poetry", "名著", "Café", "mystery", "math"};
        for (int h = 0; h < hot.length; h++) {
            searches.put(hot[h], 9 - h);
        }
    }

    /** The JSON reply for a request path, or null when there is no such path. */
    Map<String, Object> reply(String path, Map<String, String> q) throws IOException {
        User user = tokens.get(q.get("token"));
        String viewer = viewer(q);
        int id = toInt(q.get("id"), 0);
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("result", 1);
        switch (path) {
        case "/mobile/appInfo/androidInfo.do": {
            int version = toInt(q.get("version"), 0);
            r.put("state", version < minVersion ? 1 : version < latestVersion ? 2 : 0);
            break;
        }
        case "/mobile/user/login.do": {
            user = users.get(q.get("account"));
            if (user == null || !user.password.equals(q.get("password"))) {
                return fail("Wrong account or password");
            }
            StringBuilder token = new StringBuilder();
            while (token.length() < 24) {
                token.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(62)));
            }
            tokens.put(token.toString(), user);
            r.put("msg", "Logged in");
            r.put("user", user(user, token.toString()));
            break;
        }
        case "/mobile/user/loginByToken.do": {
            if (user == null) {
                return fail("Please log in again");
            }
            r.put("user", user(user, q.get("token")));
            break;
        }
        case "/mobile/home/data.do":
        case "/mobile/home/sort.do": {
            List<Object> banner = new ArrayList<Object>(), notice = new ArrayList<Object>(), modules = new ArrayList<Object>();
            for (Object[] b : banners) {
                if ((Integer) b[1] == top(id)) {
                    banner.add(Arrays.asList(b[0], b[2], b[3]));
                }
            }
            for (int n = NOTICES.length; n > 0; n--) {
                notice.add(Arrays.<Object>asList(n, NOTICES[n - 1][0]));
            }
            for (int m = 0; m < MODULES.length; m++) {
                Map<String, Object> module = new LinkedHashMap<String, Object>();
                module.put("name", MODULES[m][0]);
                module.put("url", "/mobile/home/" + MODULES[m][1] + ".do" + (id == 0 ? "" : "?id=" + id));
                module.put("data", first(rows(module(MODULES[m][1], id)), m % 2 == 0 ? 3 : 6));
                modules.add(module);
            }
            r.put("banner", banner);
            r.put("notice", notice);
            r.put("modules", modules);
            break;
        }
        case "/mobile/home/notice.do": {
            if (id < 1 || id > NOTICES.length) {
                return fail("No such notice");
            }
            Map<String, Object> notice = new LinkedHashMap<String, Object>();
            notice.put("name", NOTICES[id - 1][0]);
            notice.put("content", NOTICES[id - 1][1]);
            notice.put("time", NOTICES[id - 1][2]);
            r.put("notice", notice);
            break;
        }
        case "/mobile/home/free.do":
        case "/mobile/home/commend.do":
        case "/mobile/home/news.do":
            return page(r, rows(module(path.substring(13, path.length() - 3), id)), q, "data");
        case "/mobile/rank/rank.do": {
            List<Object> ranks = new ArrayList<Object>();
            for (String[] rank : RANKS) {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("name", rank[1]);
                m.put("url", "/mobile/rank/more.do?order=" + rank[0] + (id == 0 ? "" : "&id=" + id));
                m.put("data", first(rows(ordered(books(id, null, null), rank[0])), 6));
                ranks.add(m);
            }
            r.put("ranks", ranks);
            break;
        }
        case "/mobile/rank/more.do":
            return page(r, rows(ordered(books(id, null, null), q.get("order"))), q, "users");
        case "/mobile/data/sort.do": {
            List<Object> tree = new ArrayList<Object>();
            for (Sort top : tops) {
                List<Object> children = new ArrayList<Object>();
                for (Sort s : top.items) {
                    children.add(Arrays.<Object>asList(s.id, s.name, s.image, books(s.id, null, null).size()));
                }
                tree.add(Arrays.<Object>asList(top.id, top.name, top.image, books(top.id, null, null).size(), children));
            }
            r.put("tree", tree);
            break;
        }
        case "/mobile/book/sorts.do":
            r.put("sorts", nodes(tops));
            break;
        case "/mobile/home/list.do": {
            String level = q.containsKey("forth") ? "forth" : q.containsKey("third") ? "third" : "second";
            return found(r, toInt(q.get(level), 0), q, null);
        }
        case "/mobile/search/search.do": {
            String key = q.getOrDefault("key", "").trim();
            int sort = toInt(q.get(q.containsKey("second") ? "second" : "first"), 0);
            if (sort == 0 && toInt(q.get("page"), 1) == 1 && key.length() > 0) {
                searches.put(key, searches.containsKey(key) ? searches.get(key) + 1 : 1);
            }
            return found(r, sort, q, key);
        }
        case "/mobile/search/hot.do":
            r.put("keywords", first(hot(""), 10));
            break;
        case "/mobile/search/complete.do": {
            String key = q.getOrDefault("key", "").trim().toLowerCase(Locale.ROOT);
            List<Object> found = new ArrayList<Object>();
            for (Book b : books.values()) {
                if (key.length() > 0 && b.name.toLowerCase(Locale.ROOT).contains(key)) {
                    found.add(Arrays.<Object>asList(b.id, b.name));
                }
            }
            r.put("books", first(found, 10));
            r.put("keywords", first(hot(key), key.length() == 0 ? 0 : 10));
            break;
        }
        case "/mobile/book/info.do": {
            Book b = books.get(id);
            if (b == null) {
                return fail("No such book");
            }
            Map<String, Object> book = map(b);
            book.put("publisher", b.publisher);
            book.put("price", b.price);
            book.put("praise", b.praise);
            book.put("download", b.download);
            book.put("collection", b.collection);
            book.put("isPraise", list("praise", viewer).contains(id) ? 1 : 0);
            book.put("isCollection", list("collection", viewer).contains(id) ? 1 : 0);
            book.put("wordCount", b.wordCount);
            book.put("createTime", date(b.created, "yyyy-MM-dd"));
            book.put("statement", b.statement);
            List<Object> said = new ArrayList<Object>();
            for (int c = comments.size() - 1; c >= 0; c--) {
                Comment cm = comments.get(c);
                if (cm.book == b) {
                    said.add(Arrays.<Object>asList(cm.id, cm.likes, cm.text, cm.score, cm.user.name, cm.user.photoPath,
                            date(cm.time, "yyyy-MM-dd HH:mm")));
                }
            }
            List<Book> alike = ordered(books(top(b.sort), null, null), "score");
            alike.remove(b);
            r.put("book", book);
            r.put("comments", said);
            r.put("likes", first(rows(alike), 6));
            break;
        }
        case "/mobile/book/bookComment.do": {
            Book b = books.get(id);
            String text = q.containsKey("comment") ? q.get("comment").trim() : "";
            if (user == null || b == null || text.length() == 0) {
                return fail(user == null ? "Please log in first" : b == null ? "No such book" : "Write something first");
            }
            comment(b, user, toFloat(q.get("score")), text, new Date().getTime());
            r.put("msg", "Comment saved");
            break;
        }
        case "/mobile/book/commentList.do": {
            List<Object> said = new ArrayList<Object>();
            for (int c = comments.size() - 1; c >= 0; c--) {
                Comment cm = comments.get(c);
                said.add(Arrays.<Object>asList(cm.book.id, cm.book.name, cm.book.image, cm.score, cm.text, cm.likes, cm.user.name));
            }
            return page(r, said, q, "comments");
        }
        case "/mobile/personal/collection.do":
        case "/mobile/personal/download.do":
        case "/mobile/personal/read.do": {
            if (user == null) {
                return fail("Please log in first");
            }
            List<Book> mine = new ArrayList<Book>();
            for (int bookId : list(path.substring(17, path.length() - 3), viewer)) {
                mine.add(0, books.get(bookId));
            }
            if (path.endsWith("read.do")) {
                Map<String, Object> held = new LinkedHashMap<String, Object>();
                for (Book b : mine) {
                    if (reading.containsKey(viewer + " " + b.id)) {
                        held.put(String.valueOf(b.id), reading.get(viewer + " " + b.id));
                    }
                }
                r.put("reading", held);
            }
            return page(r, rows(mine), q, "collection");
        }
        case "/mobile/personal/saveRead.do": {
            if (user == null) {
                return fail("Please log in first");
            }
            int bookId = toInt(q.get("bookId"), 0);
            Map<String, Object> held = reading.computeIfAbsent(viewer + " " + bookId, k -> new LinkedHashMap<String, Object>());
            held.put("readTime", (Long) held.getOrDefault("readTime", 0L) + toLong(q.get("readTime")));
            for (String key : new String[] {"currentPage", "totalPage", "lastReadTime"}) {
                held.put(key, toLong(q.get(key)));
            }
            if (books.containsKey(bookId)) {
                moveLast(list("read", viewer), bookId);
            }
            r.put("msg", "Reading saved");
            break;
        }
        case "/mobile/personal/addLikes.do": {
            if (user == null) {
                return fail("Please log in first");
            }
            List<Object> prefs = new ArrayList<Object>();
            for (Sort top : tops) {
                StringBuilder descn = new StringBuilder();
                for (Sort s : top.items) {
                    descn.append(descn.length() == 0 ? "" : ", ").append(s.name);
                }
                prefs.add(Arrays.<Object>asList(top.id, top.name, descn.toString(), list("likes", viewer).contains(top.id) ? "1" : "0"));
            }
            r.put("msg", "数据获取成功");
            r.put("preferences", prefs);
            break;
        }
        case "/mobile/personal/saveLikes.do": {
            if (user == null) {
                return fail("Please log in first");
            }
            Set<Integer> likes = list("likes", viewer);
            likes.clear();
            for (String s : (q.containsKey("ids") ? q.get("ids") : "").split(",")) {
                if (sorts.containsKey(toInt(s, 0))) {
                    likes.add(toInt(s, 0));
                }
            }
            r.put("msg", "Preferences saved");
            break;
        }
        default:
            return null;
        }
        return r;
    }

    /** The book a download asks for (counted, and listed among the viewer's downloads), or null. */
    Book download(Map<String, String> q) {
        Book b = books.get(toInt(q.get("id"), 0));
        if (b != null) {
            b.download++;
            moveLast(list("download", viewer(q)), b.id);
        }
        return b;
    }

    /** Adds an uploaded book to the catalogue; answers the HTTP status. */
    int upload(Map<String, String> q, String filename, byte[] data) throws IOException {
        User user = tokens.get(q.get("token"));
        if (user == null) {
            return 401;
        }
        Sort sort = sorts.get(toInt(q.get("sortId"), 0));
        String ext = filename == null ? "" : filename.substring(filename.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String name = q.getOrDefault("name", "").trim();
        if (sort == null || sort.parent == 0 || data == null || !Arrays.asList(EXTS).contains(ext) || name.length() == 0) {
            return 400;
        }
        Book b = new Book();
        b.sort = sort.id;
        b.name = name;
        b.author = user.name;
        b.publisher = "";
        b.descn = q.getOrDefault("descn", "");
        b.keywords = q.getOrDefault("keywords", "");
        b.price = toFloat(q.getOrDefault("price", ""));
        b.ext = ext;
        b.created = new Date().getTime();
        b.statement = "Uploaded by " + user.name + ".";
        b.wordCount = ext.equals("txt") ? String.valueOf(new String(data, BookFiles.UTF8).length()) : "";
        b.file = data;
        add(b);
        return 200;
    }

    private void add(Book b) throws IOException {
        b.id = nextBookId++;
        b.image = image("/img/cover/" + b.id + ".png", 90, 120);
        books.put(b.id, b);
    }

    private Comment comment(Book b, User u, float score, String text, long time) {
        Comment c = new Comment();
        c.id = comments.size() + 1;
        c.book = b;
        c.user = u;
        c.score = score;
        c.text = text;
        c.time = time;
        comments.add(c);
        b.scoreSum += score;
        b.scores++;
        return c;
    }

    private String image(String path, int w, int h) throws IOException {
        int hash = path.hashCode() * 0x9E3779B1;
        files.put(path, BookFiles.png(w, h, 0x303030 + ((hash >>> 8) & 0x9F9F9F)));
        return path;
    }

    private static String[][] chapters(String title) {
        String[][] chapters = new String[3][6];
        for (int c = 0; c < chapters.length; c++) {
            chapters[c][0] = "Chapter " + (c + 1);
            for (int p = 1; p < 6; p++) {
                StringBuilder para = new StringBuilder();
                for (int k = 0; k < 4; k++) {
                    para.append(k == 0 ? "" : " ").append(String.format(SENTENCES[(c + p + k) % SENTENCES.length], title));
                }
                chapters[c][p] = para.toString();
            }
        }
        return chapters;
    }

    private Map<String, Object> found(Map<String, Object> r, int sort, Map<String, String> q, String key) {
        List<Book> found = ordered(books(sort, q.get("type"), key), q.get("order"));
        List<Object> children = new ArrayList<Object>(), maps = new ArrayList<Object>();
        for (Sort s : sort == 0 ? tops : sorts.containsKey(sort) ? sorts.get(sort).items : Collections.<Sort>emptyList()) {
            for (Book b : found) {
                if (under(b.sort, s.id)) {
                    children.add(Arrays.<Object>asList(s.id, s.name));
                    break;
                }
            }
        }
        for (Book b : found) {
            maps.add(map(b));
        }
        r.put("sorts", children);
        return page(r, maps, q, "data");
    }

    private List<Book> books(int sort, String type, String key) {
        List<Book> found = new ArrayList<Book>();
        for (Book b : books.values()) {
            boolean free = b.price == 0;
            if ((sort == 0 || under(b.sort, sort)) && !("1".equals(type) && free) && !("2".equals(type) && !free)
                    && (key == null || matches(b, key))) {
                found.add(b);
            }
        }
        return found;
    }

    private boolean matches(Book b, String key) {
        StringBuilder hay = new StringBuilder(b.name + " " + b.author + " " + b.keywords + " " + b.descn);
        for (Sort s = sorts.get(b.sort); s != null; s = sorts.get(s.parent)) {
            hay.append(' ').append(s.name);
        }
        String text = hay.toString().toLowerCase(Locale.ROOT);
        for (String term : key.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!text.contains(term)) {
                return false;
            }
        }
        return true;
    }

    private List<Book> module(String which, int sort) {
        return which.equals("free") ? ordered(books(sort, "2", null), "createTime")
                : ordered(books(sort, null, null), which.equals("commend") ? "score" : "createTime");
    }

    /** Largest first by download count, upload time, score or collection count; else by id. */
    private static List<Book> ordered(List<Book> list, final String order) {
        Collections.sort(list, new Comparator<Book>() {
            @Override
            public int compare(Book a, Book b) {
                double d = value(b) - value(a);
                return d > 0 ? 1 : d < 0 ? -1 : a.id - b.id;
            }

            private double value(Book b) {
                return "download".equals(order) ? b.download : "createTime".equals(order) ? b.created
                        : "score".equals(order) ? b.score() : "collection".equals(order) ? b.collection : 0;
            }
        });
        return list;
    }

    private List<String> hot(String part) {
        List<Map.Entry<String, Integer>> all = new ArrayList<Map.Entry<String, Integer>>(searches.entrySet());
        Collections.sort(all, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                return b.getValue() - a.getValue();
            }
        });
        List<String> words = new ArrayList<String>();
        for (Map.Entry<String, Integer> e : all) {
            if (e.getKey().toLowerCase(Locale.ROOT).contains(part)) {
                words.add(e.getKey());
            }
        }
        return words;
    }

    private boolean under(int sort, int ancestor) {
        for (Sort s = sorts.get(sort); s != null; s = sorts.get(s.parent)) {
            if (s.id == ancestor) {
                return true;
            }
        }
        return false;
    }

    private int top(int sort) {
        Sort s = sorts.get(sort);
        while (s != null && s.parent != 0) {
            s = sorts.get(s.parent);
        }
        return s == null ? 0 : s.id;
    }

    private List<Object> nodes(List<Sort> list) {
        List<Object> nodes = new ArrayList<Object>();
        for (Sort s : list) {
            Map<String, Object> node = new LinkedHashMap<String, Object>();
            node.put("id", s.id);
            node.put("name", s.name);
            node.put("items", nodes(s.items));
            nodes.add(node);
        }
        return nodes;
    }

    private Set<Integer> list(String kind, String viewer) {
        Set<Integer> ids = lists.get(kind + " " + viewer);
        if (ids == null) {
            lists.put(kind + " " + viewer, ids = new LinkedHashSet<Integer>());
        }
        return ids;
    }

    private static void moveLast(Set<Integer> ids, int id) {
        ids.remove(id);
        ids.add(id);
    }

    private String viewer(Map<String, String> q) {
        User user = tokens.get(q.get("token"));
        return user != null ? "u:" + user.account : "d:" + q.get("deviceId");
    }

    /** The book as a positional row: id, name, image, extension, descn, score, author. */
    private static List<Object> rows(List<Book> list) {
        List<Object> rows = new ArrayList<Object>();
        for (Book b : list) {
            rows.add(Arrays.<Object>asList(b.id, b.name, b.image, b.ext, b.descn, b.score(), b.author));
        }
        return rows;
    }

    private static Map<String, Object> map(Book b) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", b.id);
        m.put("name", b.name);
        m.put("image", b.image);
        m.put("descn", b.descn);
        m.put("author", b.author);
        m.put("extension", b.ext);
        m.put("score", b.score());
        return m;
    }

    private static Map<String, Object> user(User u, String token) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("name", u.name);
        m.put("phone", u.phone);
        m.put("email", u.email);
        m.put("photoPath", u.photoPath);
        m.put("descn", u.descn);
        m.put("token", token);
        return m;
    }

    /** One page of a list: the rows of page `page` (from 1) of `size` rows, and the number of pages. */
    private static Map<String, Object> page(Map<String, Object> r, List<Object> all, Map<String, String> q, String key) {
        int size = Math.max(1, toInt(q.get("size"), 15));
        int from = Math.min(all.size(), (Math.max(1, toInt(q.get("page"), 1)) - 1) * size);
        r.put("totalPage", (all.size() + size - 1) / size);
        r.put(key, new ArrayList<Object>(all.subList(from, Math.min(all.size(), from + size))));
        return r;
    }

    private static <T> List<T> first(List<T> list, int n) {
        return new ArrayList<T>(list.subList(0, Math.min(n, list.size())));
    }

    private static Map<String, Object> fail(String msg) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("result", 0);
        r.put("msg", msg);
        return r;
    }

    private static String date(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date(time));
    }

    private static int toInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static float toFloat(String s) {
        try {
            return Float.parseFloat(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
