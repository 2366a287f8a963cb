/*
 * Checks ReaderServer's endpoints through the clients the app itself uses, so the tests cover
 * parameter encoding and token passing as well as the replies. login() stores a user row, and
 * HttpUtil then sends that row's token by itself, which is how later calls in the same test are
 * authorised. Values the server can change, such as a book's download count, are compared with a
 * value read earlier in the same test rather than with a fixed number.
 */
package example.reader.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import com.selvirex.database.dao.UserDao;
import com.selvirex.func.SelviRex;
import com.selvirex.util.HttpUtil;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server stand-in, reached the way the app reaches it: HttpUtil's GETs, SelviRex's image fetch, Fileupload's POST. */
@RunWith(RobolectricTestRunner.class)
public class ReaderServerTest {
    private Context app;

    @Before
    public void startServer() throws Exception {
        ReaderServer.startOnce();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * keyValues alternates names and values: get(p, "page", "1", "size", "15") sends page=1 and
     * size=15. An odd count throws ArrayIndexOutOfBoundsException on the last name, and numbers
     * reach HttpUtil as text.
     */
    private Map<String, Object> get(String path, String... keyValues) throws Exception {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return HttpUtil.getMapData(app, path, params);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> reply, String key) {
        return (List<Object>) reply.get(key);
    }

    /** Logs in and stores the user row as MineLogin does, so that HttpUtil sends its token from then on. */
    @SuppressWarnings("unchecked")
    private String login(String account, String password) throws Exception {
        Map<String, Object> reply = get("/mobile/user/login.do", "account", account, "password", password);
        // Across these endpoints, result is 1 on success and 0 on refusal.
        assertEquals(1, reply.get("result"));
        Map<String, String> user = (Map<String, String>) reply.get("user");
        ContentValues values = new ContentValues();
        // These six fields make up the stored row; any field the reply lacks is stored as null.
        for (String key : new String[] {"name", "phone", "email", "photoPath", "descn", "token"}) {
            values.put(key, user.get(key));
        }
        new UserDao(app).add(values);
        return user.get("token");
    }

    @Test
    public void versionCheckAnswersStateForTheAppsVersion() throws Exception {
        // The app's own version gets state 0, while the lower version "0" gets 1.
        String version = new SelviRex(app).getVersion();
        assertEquals("0", get("/mobile/appInfo/androidInfo.do", "version", version).get("state").toString());
        assertEquals("1", get("/mobile/appInfo/androidInfo.do", "version", "0").get("state").toString());
    }

    @Test
    public void loginIssuesTokenThatLaterCallsCarry() throws Exception {
        Map<String, Object> wrong = get("/mobile/user/login.do", "account", "reader", "password", "open");
        assertEquals(0, wrong.get("result"));
        // With no user row yet, no token is sent and the collection is refused.
        assertEquals(0, get("/mobile/personal/collection.do", "page", "1", "size", "15").get("result"));

        String token = login("reader", "open sesame");
        assertTrue(token.matches("[A-Za-z0-9]+"));
        // No parameters are given, so only the token HttpUtil adds from the stored row identifies
        // the user.
        Map<String, Object> again = get("/mobile/user/loginByToken.do");
        assertEquals(1, again.get("result"));
        @SuppressWarnings("unchecked")
        Map<String, Object> user = (Map<String, Object>) again.get("user");
        for (Object value : user.values()) {
            assertTrue(value instanceof String);
        }
        assertEquals("Ann Reader", user.get("name"));
        assertTrue(user.get("photoPath").toString().startsWith("/"));

        Map<String, Object> first = get("/mobile/personal/collection.do", "page", "1", "size", "15");
        Map<String, Object> second = get("/mobile/personal/collection.do", "page", "2", "size", "15");
        // 20 collected books in pages of 15 give totalPage 2, a full page 1 and the remaining 5 on
        // page 2.
        assertEquals(2, first.get("totalPage"));
        assertEquals(15, list(first, "collection").size());
        assertEquals(5, list(second, "collection").size());

        Map<String, Object> prefs = get("/mobile/personal/addLikes.do");
        assertEquals("数据获取成功", prefs.get("msg"));
        get("/mobile/personal/saveLikes.do", "ids", "3,4");
        // Each preference row is a list with its id at index 0 and the chosen flag "1" or "0" at
        // index 3. Saving "3,4" should mark only those, so treating every id from 3 up as chosen
        // holds only while the ids end at 4.
        for (Object row : list(get("/mobile/personal/addLikes.do"), "preferences")) {
            List<?> pref = (List<?>) row;
            assertEquals(((Integer) pref.get(0)) >= 3 ? "1" : "0", pref.get(3));
        }
    }

    @Test
    public void categoryListPagesFullPagesAndNextPage() throws Exception {
        // The same query is sent for pages 1, 2 and 3: 20 books split 15 and 5, and a page past
        // the end comes back empty rather than failing.
        Map<String, Object> first = get("/mobile/home/list.do", "page", "1", "size", "15", "second", "11", "type", "", "order", "score");
        Map<String, Object> next = get("/mobile/home/list.do", "page", "2", "size", "15", "second", "11", "type", "", "order", "score");
        Map<String, Object> past = get("/mobile/home/list.do", "page", "3", "size", "15", "second", "11", "type", "", "order", "score");
        assertEquals(1, first.get("result"));
        assertEquals(2, first.get("totalPage"));
        assertEquals(15, list(first, "data").size());
        assertEquals(5, list(next, "data").size());
        assertTrue(list(past, "data").isEmpty());
        assertEquals("[[111, Classics], [112, Mystery]]", first.get("sorts").toString());

        // Joined across the page break, the ids are unique and at least 100000, images are
        // root-relative paths and scores never rise, so the score order runs across pages and not
        // only within one.
        List<Object> books = new ArrayList<>(list(first, "data"));
        books.addAll(list(next, "data"));
        Set<Object> ids = new HashSet<>();
        double last = Double.MAX_VALUE;
        for (Object o : books) {
            Map<?, ?> book = (Map<?, ?>) o;
            assertTrue(ids.add(book.get("id")));
            assertTrue(Integer.parseInt(book.get("id").toString()) >= 100000);
            assertTrue(book.get("image").toString().startsWith("/"));
            double score = Double.parseDouble(book.get("score").toString());
            assertTrue(score <= last);
            last = score;
        }

        Map<String, Object> free = get("/mobile/home/list.do", "page", "1", "size", "15", "second", "11", "type", "2", "order", "download");
        Map<String, Object> vip = get("/mobile/home/list.do", "page", "1", "size", "15", "second", "11", "type", "1", "order", "download");
        // Types 1 and 2 split the same 20 books between them.
        assertEquals(20, list(free, "data").size() + list(vip, "data").size());
    }

    @Test
    public void searchKeyWithSpaceAndUtf8FindsBooksAndFeedsHotWords() throws Exception {
        // A space and a non-ASCII letter test HttpUtil's encoding; the lower-case key finding
        // names that start "Café Cooking " shows the match ignores case.
        String key = "café cooking";
        Map<String, Object> found = get("/mobile/search/search.do", "page", "1", "size", "15", "key", key, "first", "", "type", "", "order", "download");
        assertEquals(5, list(found, "data").size());
        for (Object book : list(found, "data")) {
            assertTrue(((Map<?, ?>) book).get("name").toString().startsWith("Café Cooking "));
        }
        assertEquals("[[4, Life]]", found.get("sorts").toString());
        // The search itself adds its key to the hot words, in the case it was typed.
        assertTrue(list(get("/mobile/search/hot.do"), "keywords").contains("café cooking"));
        assertEquals(5, list(get("/mobile/search/complete.do", "key", "Café Cook"), "books").size());
    }

    @Test
    public void commentIsListedOnTheBookWhole() throws Exception {
        String token = login("zhang", "密码 2024");
        // The password holds a space and Chinese text. The comment holds &, % and +, which would
        // split a parameter, start an escape or turn into a space if left unencoded, so it must
        // come back unchanged.
        Map<String, Object> reply = get("/mobile/book/bookComment.do", "id", "100004", "token", token, "score", "5.0", "comment", "写得 很好 & 100% 有用+");
        assertEquals(1, reply.get("result"));
        Map<String, Object> info = get("/mobile/book/info.do", "id", "100004");
        // Comments are listed newest first; in each entry, index 2 is the text and index 4 the
        // commenter's display name, not the account.
        List<?> newest = (List<?>) list(info, "comments").get(0);
        assertEquals("写得 很好 & 100% 有用+", newest.get(2));
        assertEquals("张伟", newest.get(4));
        assertEquals(0, get("/mobile/book/info.do", "id", "7").get("result"));
    }

    @Test
    public void downloadServesTheFileWithItsLengthAndCoverImage() throws Exception {
        Map<String, Object> info = get("/mobile/book/info.do", "id", "100001");
        Map<?, ?> book = (Map<?, ?>) info.get("book");
        assertEquals("pdf", book.get("extension"));
        // The cover path is relative, so it is joined to HttpUtil's base URL before SelviRex
        // fetches it.
        assertNotNull(new SelviRex(app).urltobmp(HttpUtil.getBaseUrl(app) + book.get("image")));

        Map<String, Object> params = new HashMap<>();
        params.put("id", "100001");
        HttpURLConnection conn = HttpUtil.getHttpURLConnection(app, "/mobile/download/download.do", params);
        byte[] bytes;
        try (InputStream in = conn.getInputStream()) {
            bytes = in.readAllBytes();
        }
        // Content-Length must match the bytes read, and the body starts with the PDF signature;
        // ISO-8859-1 maps each byte to one char.
        assertEquals(conn.getContentLength(), bytes.length);
        assertEquals("%PDF", new String(bytes, 0, 4, StandardCharsets.ISO_8859_1));
        // The count was read earlier in this same test, so the check holds whatever other tests
        // downloaded; each download adds one.
        int before = (Integer) book.get("download");
        assertEquals(before + 1, ((Map<?, ?>) get("/mobile/book/info.do", "id", "100001").get("book")).get("download"));

        params.put("id", "99");
        // For an unknown id, HttpUtil returns no connection at all rather than one with an error
        // status.
        assertNull(HttpUtil.getHttpURLConnection(app, "/mobile/download/download.do", params));
    }

    @Test
    public void uploadAddsABookThatSearchFinds() throws Exception {
        String token = login("lily", "lily2024");
        File file = File.createTempFile("upload", ".txt");
        byte[] text = "Field notes\n田野笔记\n".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), text);
        // Every field goes in the query, URL-encoded, with dailyPrice and timesPrice sent empty;
        // the query starts with "&" because post() puts it right after the token.
        String query = "&name=" + URLEncoder.encode("Field Notes 笔记", "UTF-8") + "&sortId=211&dailyPrice=&timesPrice=&price=0"
                + "&keywords=" + URLEncoder.encode("notes, field", "UTF-8") + "&descn=" + URLEncoder.encode("My own notes", "UTF-8");
        // An unknown token gives 401, and the same request with sortId 2 instead of 211 gives 400,
        // before the valid upload gives 200.
        assertEquals(401, post("nobody" + query, file));
        assertEquals(400, post(token + query.replace("sortId=211", "sortId=2"), file));
        assertEquals(200, post(token + query, file));

        String key = "笔记";
        List<Object> found = list(get("/mobile/search/search.do", "page", "1", "size", "15", "key", key, "first", ""), "data");
        // Only the uploaded book matches the Chinese word, and its author is the uploading user's
        // name.
        assertEquals(1, found.size());
        Map<?, ?> book = (Map<?, ?>) found.get(0);
        assertEquals("Field Notes 笔记", book.get("name"));
        assertEquals("Lily Wang", book.get("author"));
        Map<String, Object> params = new HashMap<>();
        params.put("id", book.get("id"));
        try (InputStream in = HttpUtil.getHttpURLConnection(app, "/mobile/download/download.do", params).getInputStream()) {
            assertArrayEquals(text, in.readAllBytes());
        }
    }

    /** Fileupload's request: every field in the query, the file as the multipart part "book". */
    @SuppressWarnings("deprecation")
    private int post(String tokenAndQuery, File file) throws Exception {
        // tokenAndQuery must begin with the token, since it is appended straight after "token=".
        HttpPost post = new HttpPost(HttpUtil.getBaseUrl(app) + "/mobile/book/upload.do?token=" + tokenAndQuery);
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("book", new FileBody(file));
        post.setEntity(entity);
        return new DefaultHttpClient().execute(post).getStatusLine().getStatusCode();
    }
}
