// Stand-in for the school app's REST server (the real one cannot be had). It serves every endpoint of the app's
// api/ interfaces (com.selreno.ehsanhasin.school.api.*) on real data: NanoHTTPD for HTTP, forms and multipart,
// H2 in memory with stubs/server/schema.sql + seed.sql, Gson for JSON. Media is served from a temporary runtime folder:
// uploads are stored under Pictures/{Students,Questions,Answers}/ and Audios/{Questions,Answers,Descriptions}/,
// Pictures/Students/pic2.jpg is written at start, and each page's one-page PDF pdf/<c_name>/<p_file> is made from the
// pages table when asked for.
package server;

import com.google.gson.Gson;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import org.h2.tools.RunScript;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SchoolServer {

    private static final AtomicInteger DB_NO = new AtomicInteger();

    /** Student columns every Student reply carries (st_score always). */
    private static final String ST = "SELECT s.st_id, s.st_name, s.st_lastname, s.st_father_name, s.st_gender, s.picture,"
            + " s.st_score, s.st_privacy, s.classes_c_id, s.provinces_p_id, s.fk_school, p.p_name, sc.sch_name, c.c_name, c.c_type"
            + " FROM students s LEFT JOIN provinces p ON p.id = s.provinces_p_id LEFT JOIN schools sc ON sc.sch_id = s.fk_school"
            + " LEFT JOIN classes c ON c.c_id = s.classes_c_id ";
    /** The same with phone and password (sign-in, my_profile, sign-up). */
    private static final String ST_FULL = ST.replaceFirst("SELECT ", "SELECT s.st_phone_number, s.st_password, ");
    /** Question and answer rows (one table): no_likes, no_answers, asker names, book and section. */
    private static final String Q = "SELECT q.p_q_id, q.q_title, q.p_q_text, q.p_q_picture, q.p_q_media, q.q_date,"
            + " q.sections_s_id, q.pages_p_id, q.students_st_id, q.p_q_privacy, q.q_book_b_id, q.q_class_c_id,"
            + " st.st_name, st.st_lastname, b.b_id, b.b_name, se.s_id, se.s_name, q.pages_p_id AS p_id,"
            + " (SELECT COUNT(*) FROM likes l WHERE l.p_page_question = q.p_q_id) AS no_likes,"
            + " (SELECT COUNT(*) FROM page_questions a WHERE a.q_parent_id = q.p_q_id) AS no_answers"
            + " FROM page_questions q LEFT JOIN students st ON st.st_id = q.students_st_id"
            + " LEFT JOIN books b ON b.b_id = q.q_book_b_id LEFT JOIN sections se ON se.s_id = q.sections_s_id ";
    /** Description rows with author and book/section. */
    private static final String D = "SELECT d.dc_id, d.dc_voice, d.dc_stu_id, d.dc_duration, d.dc_created_at, d.pages_p_id,"
            + " d.dc_fk_section, d.dc_fk_class, d.dc_fk_book, st.st_name, st.st_lastname, st.picture, b.b_id, b.b_name,"
            + " se.s_id, se.s_name, d.pages_p_id AS p_id FROM descriptions d LEFT JOIN students st ON st.st_id = d.dc_stu_id"
            + " LEFT JOIN books b ON b.b_id = d.dc_fk_book LEFT JOIN sections se ON se.s_id = d.dc_fk_section ";

    private final Connection db;
    private final File media;
    private final Http http;
    private final Gson gson = new Gson();
    private final AtomicInteger uploadNo = new AtomicInteger();
    private final List<Route> routes = new ArrayList<>();

    interface Handler { Object handle(Req r) throws Exception; }

    private static class Route {
        final String method; final String[] parts; final Handler handler;
        Route(String method, String[] parts, Handler handler) { this.method = method; this.parts = parts; this.handler = handler; }
    }

    /** One request: decoded path segments, form/multipart text fields, the uploaded file part if any. */
    static class Req {
        String[] seg;
        final Map<String, String> form = new HashMap<>();
        File upload;
        String uploadName;

        String s(int i) { return seg[i]; }
        int i(int i) { return Integer.parseInt(seg[i].trim()); }
        String f(String key) { return form.get(key); }
        Integer fi(String key) {
            String v = form.get(key);
            return v == null || v.trim().isEmpty() ? null : Integer.valueOf(v.trim());
        }
    }

    private SchoolServer(int port) throws Exception {
        File home = home();
        db = DriverManager.getConnection("jdbc:h2:mem:school" + DB_NO.incrementAndGet() + ";DATABASE_TO_LOWER=TRUE");
        for (String script : new String[]{"schema.sql", "seed.sql"}) {
            try (Reader in = new InputStreamReader(new FileInputStream(new File(home, script)), StandardCharsets.UTF_8)) {
                RunScript.execute(db, in);
            }
        }
        media = Files.createTempDirectory("school-media").toFile();
        for (String dir : new String[]{"Pictures/Students", "Pictures/Questions", "Pictures/Answers",
                "Audios/Questions", "Audios/Answers", "Audios/Descriptions"}) {
            new File(media, dir).mkdirs();
        }
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x3F51B5));
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.WHITE);
        g.fillOval(16, 8, 32, 32);
        g.fillOval(8, 40, 48, 40);
        g.dispose();
        ImageIO.write(img, "jpg", new File(media, "Pictures/Students/pic2.jpg"));
        routes();
        http = new Http(port);
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static SchoolServer start(int port) {
        try {
            SchoolServer server = new SchoolServer(port);
            server.http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            return server;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int getPort() { return http.getListeningPort(); }

    public void stop() {
        http.stop();
        try {
            db.createStatement().execute("SHUTDOWN");
            db.close();
        } catch (SQLException ignored) {
        }
        delete(media);
    }

    /** Port from args[0], else from the school.server property, else 8080; serves until killed. */
    public static void main(String[] args) throws Exception {
        int port = 8080;
        String setting = System.getProperty("school.server");
        if (args.length > 0) port = Integer.parseInt(args[0]);
        else if (setting != null && new URL(setting).getPort() > 0) port = new URL(setting).getPort();
        SchoolServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("School stand-in server at http://127.0.0.1:" + server.getPort() + "/");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- database

    public synchronized List<Map<String, Object>> query(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, false, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int c = 1; c <= md.getColumnCount(); c++) row.put(md.getColumnLabel(c).toLowerCase(), rs.getObject(c));
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private Map<String, Object> one(String sql, Object... params) {
        List<Map<String, Object>> rows = query(sql, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private long count(String sql, Object... params) {
        return ((Number) one(sql, params).values().iterator().next()).longValue();
    }

    private int update(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(sql, false, params)) {
            return ps.executeUpdate();
        }
    }

    private int insert(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(sql, true, params)) {
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                return keys.getInt(1);
            }
        }
    }

    private PreparedStatement prepare(String sql, boolean keys, Object... params) throws SQLException {
        PreparedStatement ps = keys ? db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : db.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        return ps;
    }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()); }

    private static Map<String, Object> flag(String key, boolean value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, String.valueOf(value));
        return m;
    }

    /** Keeps an uploaded file under folder with a unique name and returns that name ("" when there is none). */
    private String store(Req r, String folder) throws IOException {
        if (r.upload == null) return "";
        String name = uploadNo.incrementAndGet() + "-" + r.uploadName.replaceAll("[^A-Za-z0-9._-]", "");
        File kept = new File(media, folder + "/" + name);
        if (r.upload.isFile()) Files.copy(r.upload.toPath(), kept.toPath());
        else kept.createNewFile();   // NanoHTTPD keeps no file for an empty part (its path is "")
        return name;
    }

    /** A like or an answer on someone's post tells its author. */
    private void tell(String type, int postId, int authorOfPost, Integer actor) throws SQLException {
        if (actor == null || actor == authorOfPost) return;
        insert("INSERT INTO notifications (not_type, not_to_st_id, not_st_id, not_p_q_id, not_created_at) VALUES (?, ?, ?, ?, ?)",
                type, authorOfPost, actor, postId, now());
    }

    private Object insertPost(Req r, Integer parent, String folder, boolean picture) throws Exception {
        String file = store(r, folder);
        int id = insert("INSERT INTO page_questions (q_parent_id, q_title, p_q_text, p_q_picture, p_q_media, sections_s_id,"
                        + " pages_p_id, students_st_id, p_q_privacy, q_book_b_id, q_class_c_id, q_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                parent, r.f("q_title"), r.f("p_q_text"), picture ? file : "", picture ? "" : file, r.fi("sections_s_id"),
                r.fi("pages_p_id"), r.fi("students_st_id"), r.f("p_q_privacy"), r.fi("q_book_b_id"), r.fi("q_class_c_id"), now());
        if (parent != null) {
            Map<String, Object> question = one("SELECT students_st_id FROM page_questions WHERE p_q_id = ?", parent);
            if (question != null && question.get("students_st_id") != null) {
                tell("answer", id, (Integer) question.get("students_st_id"), r.fi("students_st_id"));
            }
        }
        return one(Q + "WHERE q.p_q_id = ?", id);
    }

    private Object updatePost(Req r, String column, String folder) throws Exception {
        int id = r.i(1);
        if (r.form.containsKey("q_title")) update("UPDATE page_questions SET q_title = ? WHERE p_q_id = ?", r.f("q_title"), id);
        update("UPDATE page_questions SET p_q_text = ? WHERE p_q_id = ?", r.f("p_q_text"), id);
        if (column != null) update("UPDATE page_questions SET " + column + " = ? WHERE p_q_id = ?", store(r, folder), id);
        return one(Q + "WHERE q.p_q_id = ?", id);
    }

    private Object student(int id) {
        return one(ST_FULL + "WHERE s.st_id = ?", id);
    }

    // ---------------------------------------------------------------- endpoints (the app's api/ interfaces)

    private void on(String methodAndPath, Handler handler) {
        String[] mp = methodAndPath.split(" ", 2);
        routes.add(new Route(mp[0], mp[1].split("/"), handler));
    }

    private void routes() {
        // account
        on("POST Signin_api/login", r -> {
            Object st = one(ST_FULL + "WHERE s.st_phone_number = ? AND s.st_password = ?", r.f("st_phone_number"), r.f("st_password"));
            return st != null ? st : flag("is_exist", false);
        });
        on("GET Profile_api/my_profile/*", r -> student(r.i(2)));
        on("POST Students_api", r -> student(insert("INSERT INTO students (st_name, st_lastname, st_father_name, st_gender,"
                        + " st_phone_number, st_password, st_score, classes_c_id, provinces_p_id, fk_school) VALUES (?, ?, ?, ?, ?, ?, 0, ?, ?, ?)",
                r.f("st_name"), r.f("st_lastname"), r.f("st_father_name"), r.f("st_gender"), r.f("st_phone_number"),
                r.f("st_password"), r.fi("classes_c_id"), r.fi("provinces_p_id"), r.fi("fk_school"))));
        on("POST Profile_api/forget_password", r -> flag("newPass",
                update("UPDATE students SET st_password = ? WHERE st_phone_number = ?", r.f("st_password"), r.f("st_phone_number")) > 0));
        on("GET Maktab_api/phone_exits/*", r -> flag("isexist",
                count("SELECT COUNT(*) FROM students WHERE st_phone_number = ?", r.s(2)) > 0));

        // students lists (paged: current = rows to skip, offset = page size)
        on("GET Student_type_one/*/*/*/*/*/*", r -> query(ST + "WHERE s.provinces_p_id = ? AND s.fk_school = ? AND s.classes_c_id = ?"
                + " AND c.c_type = ? ORDER BY s.st_id LIMIT ? OFFSET ?", r.i(1), r.i(2), r.i(3), r.s(4), r.i(6), r.i(5)));
        on("GET Student_type_two/*/*/*/*/*", r -> query(ST + "WHERE s.provinces_p_id = ? AND s.fk_school = ?"
                + " AND c.c_name = (SELECT c_name FROM classes WHERE c_id = ?) ORDER BY s.st_id LIMIT ? OFFSET ?",
                r.i(1), r.i(2), r.i(3), r.i(5), r.i(4)));
        on("GET Student_type_three/*/*/*", r -> query(ST + "WHERE c.c_name = (SELECT c_name FROM classes WHERE c_id = ?)"
                + " ORDER BY s.st_id LIMIT ? OFFSET ?", r.i(1), r.i(3), r.i(2)));

        // provinces, schools, classes
        on("GET Maktab_api/provinces", r -> query("SELECT id, p_name FROM provinces ORDER BY id"));
        on("GET Maktab_api/schools/*", r -> query("SELECT sch_id, sch_name, provinces_p_id FROM schools WHERE provinces_p_id = ?"
                + " ORDER BY sch_id", r.i(2)));
        on("GET Maktab_api/classes/*/*", r -> query("SELECT c_id, c_name, c_type, c_province_p_id, schools_sch_id FROM classes"
                + " WHERE c_province_p_id = ? AND schools_sch_id = ? ORDER BY c_id", r.i(2), r.i(3)));

        // books, sections, pages
        on("GET Book_api/*/*", r -> query("SELECT b.b_id, b.b_name, b.category, b.picture,"
                + " (SELECT COUNT(*) FROM sections s WHERE s.book_b_id = b.b_id) AS no_sections FROM books b"
                + " WHERE b.b_grade = ? AND b.category = ? ORDER BY b.b_id", r.i(1), r.s(2)));
        on("GET Maktab_api/get_no_book_section/*", r -> one("SELECT b.b_id, b.b_name, b.category, b.picture,"
                + " (SELECT COUNT(*) FROM sections s WHERE s.book_b_id = b.b_id) AS no_sections FROM books b WHERE b.b_id = ?", r.i(2)));
        on("GET Section_api/*", r -> query("SELECT s.s_id, s.s_name, s.book_b_id,"
                + " (SELECT COUNT(*) FROM pages p WHERE p.section_s_id = s.s_id) AS no_pages FROM sections s"
                + " WHERE s.book_b_id = ? ORDER BY s.s_id", r.i(1)));
        on("GET Maktab_api/number_of_questions_and_descriptions_and_pages_of_section/*", r -> one("SELECT s.s_id,"
                + " (SELECT COUNT(*) FROM pages p WHERE p.section_s_id = s.s_id) AS no_pages,"
                + " (SELECT COUNT(*) FROM page_questions q WHERE q.sections_s_id = s.s_id AND q.q_parent_id IS NULL) AS no_questions,"
                + " (SELECT COUNT(*) FROM descriptions d WHERE d.dc_fk_section = s.s_id) AS no_descriptions"
                + " FROM sections s WHERE s.s_id = ?", r.i(2)));
        on("GET Pages_api/*/*", r -> query("SELECT p_id, p_file, p_number, section_s_id, fk_book FROM pages"
                + " WHERE section_s_id = ? AND fk_book = ? ORDER BY p_number", r.i(1), r.i(2)));
        on("GET Maktab_api/section_pages/*", r -> query("SELECT p_id, p_file, p_number FROM pages WHERE section_s_id = ?"
                + " ORDER BY p_number", r.i(2)));
        on("GET Page_property_api/*", r -> one("SELECT p.p_id,"
                + " (SELECT COUNT(*) FROM tags t WHERE t.pages_p_id = p.p_id) AS no_tags,"
                + " (SELECT COUNT(*) FROM descriptions d WHERE d.pages_p_id = p.p_id) AS no_comments,"
                + " (SELECT COUNT(*) FROM page_questions q WHERE q.pages_p_id = p.p_id AND q.q_parent_id IS NULL) AS no_questions"
                + " FROM pages p WHERE p.p_id = ?", r.i(1)));
        on("GET Profile_api/is_page_tagged/*/*", r -> flag("istagged",
                count("SELECT COUNT(*) FROM tags WHERE students_st_id = ? AND pages_p_id = ?", r.i(2), r.i(3)) > 0));
        on("POST Tag_page_api", r -> {
            if (count("SELECT COUNT(*) FROM tags WHERE students_st_id = ? AND pages_p_id = ?", r.fi("students_st_id"), r.fi("pages_p_id")) == 0) {
                insert("INSERT INTO tags (pages_p_id, students_st_id, s_t_p_fk_book, s_t_p_fk_class) VALUES (?, ?, ?, ?)",
                        r.fi("pages_p_id"), r.fi("students_st_id"), r.fi("s_t_p_fk_book"), r.fi("s_t_p_fk_class"));
            }
            return one("SELECT * FROM tags WHERE students_st_id = ? AND pages_p_id = ?", r.fi("students_st_id"), r.fi("pages_p_id"));
        });
        on("DELETE Tag_page_api/*/*", r -> flag("tagDeleted",
                update("DELETE FROM tags WHERE students_st_id = ? AND pages_p_id = ?", r.i(1), r.i(2)) > 0));

        // questions
        on("GET Questions_api/questions/*/*/*", r -> query(Q + "WHERE q.pages_p_id = ? AND q.q_parent_id IS NULL"
                + " ORDER BY q.p_q_id DESC LIMIT ? OFFSET ?", r.i(2), r.i(4), r.i(3)));
        on("GET Questions_api/no_likes_and_answers/*/*", r -> one("SELECT q.p_q_id,"
                + " (SELECT COUNT(*) FROM likes l WHERE l.p_page_question = q.p_q_id) AS no_likes,"
                + " (SELECT COUNT(*) FROM page_questions a WHERE a.q_parent_id = q.p_q_id) AS no_answers"
                + " FROM page_questions q WHERE q.p_q_id = ?", r.i(3)));
        on("GET Questions_api/question/*", r -> one(Q + "WHERE q.p_q_id = ?", r.i(2)));
        on("GET Questions_api/question_asker/*", r -> one(ST.replaceFirst("SELECT ", "SELECT q.q_date, ")
                + "JOIN page_questions q ON q.students_st_id = s.st_id WHERE q.p_q_id = ?", r.i(2)));
        on("GET Questions_api/is_liked/*/*", r -> flag("istaged",
                count("SELECT COUNT(*) FROM likes WHERE students_st_id = ? AND p_page_question = ?", r.i(2), r.i(3)) > 0));
        on("POST Like_question_api", r -> {
            Integer st = r.fi("students_st_id"), post = r.fi("p_page_question");
            if (count("SELECT COUNT(*) FROM likes WHERE students_st_id = ? AND p_page_question = ?", st, post) == 0) {
                insert("INSERT INTO likes (students_st_id, p_page_question) VALUES (?, ?)", st, post);
                Map<String, Object> liked = one("SELECT students_st_id FROM page_questions WHERE p_q_id = ?", post);
                if (liked.get("students_st_id") != null) tell("like", post, (Integer) liked.get("students_st_id"), st);
            }
            return one("SELECT students_st_id, p_page_question FROM likes WHERE students_st_id = ? AND p_page_question = ?", st, post);
        });
        on("DELETE Like_question_api/*/*", r -> {
            update("DELETE FROM likes WHERE students_st_id = ? AND p_page_question = ?", r.i(1), r.i(2));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("students_st_id", r.i(1));
            m.put("p_page_question", r.i(2));
            return m;
        });
        on("GET Profile_api/get_student_questions/*/*/*", r -> query(Q + "WHERE q.students_st_id = ? AND q.q_parent_id IS NULL"
                + " ORDER BY q.p_q_id DESC LIMIT ? OFFSET ?", r.i(2), r.i(4), r.i(3)));
        on("POST Ask_question_with_image_api", r -> insertPost(r, null, "Pictures/Questions", true));
        on("POST Ask_question_with_voice_api", r -> insertPost(r, null, "Audios/Questions", false));
        on("POST Update_question_without_media/*", r -> updatePost(r, null, null));
        on("POST Update_question_with_image/*", r -> updatePost(r, "p_q_picture", "Pictures/Questions"));
        on("POST Update_question_with_voice/*", r -> updatePost(r, "p_q_media", "Audios/Questions"));
        // deletes a question with its answers, or an answer; likes, reports and notifications go with them (schema cascades)
        on("PUT Questions_api/delete_question/*", r -> flag("deleted",
                update("DELETE FROM page_questions WHERE p_q_id = ?", r.i(2)) > 0));

        // answers: sort 0 oldest first (the answerss path), 1 newest first, 2 most liked
        on("GET Questions_api/answers/*/*/*/*", r -> query(Q + "WHERE q.q_parent_id = ? ORDER BY "
                + (r.i(5) == 1 ? "q.p_q_id DESC" : r.i(5) == 2 ? "no_likes DESC, q.p_q_id" : "q.p_q_id")
                + " LIMIT ? OFFSET ?", r.i(2), r.i(4), r.i(3)));
        on("GET Questions_api/answerss/*/*/*", r -> query(Q + "WHERE q.q_parent_id = ? ORDER BY q.p_q_id LIMIT ? OFFSET ?",
                r.i(2), r.i(4), r.i(3)));
        on("GET Profile_api/get_student_answers/*/*/*", r -> query(Q + "WHERE q.students_st_id = ? AND q.q_parent_id IS NOT NULL"
                + " ORDER BY q.p_q_id DESC LIMIT ? OFFSET ?", r.i(2), r.i(4), r.i(3)));
        on("GET Questions_api/answer/*", r -> one(Q + "WHERE q.p_q_id = ?", r.i(2)));
        on("GET Questions_api/is_liked_by/*/*", r -> flag("is_liked_by",
                count("SELECT COUNT(*) FROM likes WHERE students_st_id = ? AND p_page_question = ?", r.i(2), r.i(3)) > 0));
        on("GET Questions_api/details_of_answerer/*", r -> one(ST.replaceFirst("SELECT ", "SELECT q.q_date, ")
                + "JOIN page_questions q ON q.students_st_id = s.st_id WHERE q.p_q_id = ?", r.i(2)));
        on("POST Answer_question_with_image_api/*", r -> insertPost(r, r.i(1), "Pictures/Answers", true));
        on("POST Answer_question_with_voice_api/*", r -> insertPost(r, r.i(1), "Audios/Answers", false));
        on("POST Update_answer_without_media/*", r -> updatePost(r, null, null));
        on("POST Update_answer_with_image/*", r -> updatePost(r, "p_q_picture", "Pictures/Answers"));
        on("POST Update_answer_with_voice/*", r -> updatePost(r, "p_q_media", "Audios/Answers"));

        // voice descriptions: oldest first on a page, newest first in the profile
        on("GET Description_api/*/*/*", r -> query(D + "WHERE d.pages_p_id = ? ORDER BY d.dc_id LIMIT ? OFFSET ?",
                r.i(1), r.i(3), r.i(2)));
        on("POST Description_api", r -> one(D + "WHERE d.dc_id = ?", insert("INSERT INTO descriptions (dc_voice, pages_p_id,"
                        + " dc_duration, dc_stu_id, dc_fk_section, dc_fk_class, dc_fk_book, dc_created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                store(r, "Audios/Descriptions"), r.fi("pages_p_id"), r.fi("dc_duration") == null ? 0 : r.fi("dc_duration"),
                r.fi("dc_stu_id"), r.fi("dc_fk_section"), r.fi("dc_fk_class"), r.fi("dc_fk_book"), now())));
        on("GET Profile_api/get_student_description/*/*/*", r -> query(D + "WHERE d.dc_stu_id = ? ORDER BY d.dc_id DESC LIMIT ? OFFSET ?",
                r.i(2), r.i(4), r.i(3)));
        on("PUT Questions_api/delete_description/*", r -> flag("deleted",
                update("DELETE FROM descriptions WHERE dc_id = ?", r.i(2)) > 0));

        // profile
        on("GET Profile_api/student_activities/*", r -> one("SELECT"
                + " (SELECT COUNT(*) FROM page_questions WHERE students_st_id = ?1 AND q_parent_id IS NOT NULL) AS no_answers,"
                + " (SELECT COUNT(*) FROM page_questions WHERE students_st_id = ?1 AND q_parent_id IS NULL) AS no_questions,"
                + " (SELECT COUNT(*) FROM descriptions WHERE dc_stu_id = ?1) AS no_descriptions,"
                + " (SELECT COUNT(*) FROM likes l JOIN page_questions q ON q.p_q_id = l.p_page_question"
                + "   WHERE q.students_st_id = ?1 AND q.q_parent_id IS NULL) AS no_of_questions_likes,"
                + " (SELECT COUNT(*) FROM likes l JOIN page_questions q ON q.p_q_id = l.p_page_question"
                + "   WHERE q.students_st_id = ?1 AND q.q_parent_id IS NOT NULL) AS no_of_answers_likes", r.i(2)));
        on("PUT Update_profile_name_section/*", r -> flag("updated", update("UPDATE students SET st_name = ?, st_lastname = ?,"
                + " st_father_name = ? WHERE st_id = ?", r.f("st_name"), r.f("st_lastname"), r.f("st_father_name"), r.i(1)) > 0));
        on("PUT Profile_api/update_profile_gender_section/*/*", r -> flag("updated",
                update("UPDATE students SET st_gender = ? WHERE st_id = ?", r.s(3), r.i(2)) > 0));
        on("GET Profile_api/update_profile_phone_section/*/*", r -> flag("updated",
                update("UPDATE students SET st_phone_number = ? WHERE st_id = ?", r.s(3), r.i(2)) > 0));
        on("PUT Profile_api/update_profile_school_section/*/*/*/*", r -> flag("updated", update("UPDATE students SET"
                + " provinces_p_id = ?, fk_school = ?, classes_c_id = ? WHERE st_id = ?", r.i(3), r.i(4), r.i(5), r.i(2)) > 0));
        on("POST Update_profile_picture_section/*", r -> {
            update("UPDATE students SET picture = ? WHERE st_id = ?", store(r, "Pictures/Students"), r.i(1));
            return student(r.i(1));
        });
        on("POST Profile_api/is_current_password_exists/*", r -> flag("st_password",
                count("SELECT COUNT(*) FROM students WHERE st_id = ? AND st_password = ?", r.i(2), r.f("st_password")) > 0));
        on("POST Profile_api/update_password/*", r -> flag("st_password",
                update("UPDATE students SET st_password = ? WHERE st_id = ?", r.f("st_password"), r.i(2)) > 0));

        // reports; Report_answer_api takes its values in the form
        on("POST Report_answer_api", r -> one("SELECT * FROM answer_reports WHERE re_id = ?", insert("INSERT INTO answer_reports"
                        + " (students_st_id, re_answer_id, re_type, re_created_at) VALUES (?, ?, ?, ?)",
                r.fi("students_st_id"), r.fi("re_answer_id"), r.fi("re_type"), now())));
        on("GET Profile_api/report/*/*/*", r -> one("SELECT * FROM reports WHERE re_id = ?", insert("INSERT INTO reports"
                + " (re_reporter_id, re_reported_id, re_type, re_created_at) VALUES (?, ?, ?, ?)", r.i(2), r.i(3), r.i(4), now())));
        on("GET Profile_api/get_reports/*", r -> query(ST.replaceFirst("SELECT ", "SELECT r.re_id, r.re_type, ")
                + "JOIN reports r ON r.re_reported_id = s.st_id WHERE r.re_reporter_id = ? ORDER BY r.re_id", r.i(2)));
        on("GET Profile_api/delete_report/*", r -> flag("deleted", update("DELETE FROM reports WHERE re_id = ?", r.i(2)) > 0));

        // notifications of a student, newest first: who (st_name, st_lastname, not_st_id) did what (not_type) on which post
        on("GET Notifications/my_notifications/*", r -> query("SELECT n.not_id, n.not_type, CAST(n.not_st_id AS VARCHAR) AS not_st_id,"
                + " n.not_created_at, q.p_q_text, COALESCE(q.q_title, pq.q_title) AS q_title, b.b_name, se.s_name, st.st_name, st.st_lastname"
                + " FROM notifications n LEFT JOIN page_questions q ON q.p_q_id = n.not_p_q_id"
                + " LEFT JOIN page_questions pq ON pq.p_q_id = q.q_parent_id LEFT JOIN books b ON b.b_id = q.q_book_b_id"
                + " LEFT JOIN sections se ON se.s_id = q.sections_s_id LEFT JOIN students st ON st.st_id = n.not_st_id"
                + " WHERE n.not_to_st_id = ? ORDER BY n.not_id DESC", r.i(2)));
    }

    // ---------------------------------------------------------------- HTTP

    private NanoHTTPD.Response dispatch(String method, Req r) throws Exception {
        if (method.equals("GET") && r.seg.length > 0 && (r.seg[0].equals("Pictures") || r.seg[0].equals("Audios"))) {
            File f = new File(media, String.join("/", r.seg));
            if (!f.isFile()) return json(Status.NOT_FOUND, flag("found", false));
            return NanoHTTPD.newFixedLengthResponse(Status.OK, NanoHTTPD.getMimeTypeForFile(f.getName()),
                    new FileInputStream(f), f.length());
        }
        if (method.equals("GET") && r.seg.length == 3 && r.seg[0].equals("pdf")) {
            Map<String, Object> page = one("SELECT p.p_id, p.p_number, b.b_id, p.section_s_id FROM pages p JOIN books b ON b.b_id = p.fk_book"
                    + " JOIN grades g ON g.g_number = b.b_grade WHERE g.g_name = ? AND p.p_file = ?", r.seg[1], r.seg[2]);
            if (page == null) return json(Status.NOT_FOUND, flag("found", false));
            byte[] pdf = pdf("Book " + page.get("b_id") + " section " + page.get("section_s_id") + " page " + page.get("p_number"));
            return NanoHTTPD.newFixedLengthResponse(Status.OK, "application/pdf", new ByteArrayInputStream(pdf), pdf.length);
        }
        for (Route route : routes) {
            if (!route.method.equals(method) || route.parts.length != r.seg.length) continue;
            boolean match = true;
            for (int i = 0; i < route.parts.length && match; i++) {
                match = route.parts[i].equals("*") || route.parts[i].equals(r.seg[i]);
            }
            if (!match) continue;
            Object body;
            synchronized (this) {
                body = route.handler.handle(r);
            }
            return body == null ? json(Status.NOT_FOUND, flag("found", false)) : json(Status.OK, body);
        }
        return json(Status.NOT_FOUND, flag("found", false));
    }

    private NanoHTTPD.Response json(Status status, Object body) {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        return NanoHTTPD.newFixedLengthResponse(status, "application/json; charset=UTF-8", new ByteArrayInputStream(bytes), bytes.length);
    }

    private class Http extends NanoHTTPD {
        Http(int port) {
            super("127.0.0.1", port);
            // NanoHTTPD decodes the whole path before it can be split ("%2F" turns into "/", "+" into " "). Each
            // connection's request line is therefore escaped once more ("%" -> "%25", "+" -> "%2B"), so getUri() is
            // the raw path, split first and then decoded segment by segment. One request per connection (see serve).
            setServerSocketFactory(() -> new ServerSocket() {
                @Override
                public Socket accept() throws IOException {
                    Socket socket = new Socket() {
                        @Override
                        public InputStream getInputStream() throws IOException { return new RawPathStream(super.getInputStream()); }
                    };
                    implAccept(socket);
                    return socket;
                }
            });
        }

        @Override
        public Response serve(IHTTPSession session) {
            Response response;
            try {
                // form and multipart text without a charset are UTF-8 (NanoHTTPD would read them as ASCII)
                String type = session.getHeaders().get("content-type");
                if (type != null && !type.toLowerCase().contains("charset")) session.getHeaders().put("content-type", type + "; charset=UTF-8");
                Map<String, String> files = new HashMap<>();
                session.parseBody(files);
                Req r = new Req();
                List<String> seg = new ArrayList<>();
                for (String s : session.getUri().split("/+")) if (!s.isEmpty()) seg.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
                r.seg = seg.toArray(new String[0]);
                for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
                    if (!e.getValue().isEmpty() && e.getValue().get(0) != null) r.form.put(e.getKey(), e.getValue().get(0));
                }
                for (Map.Entry<String, String> e : files.entrySet()) {
                    File tmp = new File(e.getValue());   // an empty PUT body leaves no file
                    String text = tmp.isFile() ? new String(Files.readAllBytes(tmp.toPath()), StandardCharsets.UTF_8) : "";
                    List<String> names = session.getParameters().get(e.getKey());
                    String fileName = names == null || names.isEmpty() ? null : names.get(0);
                    if (session.getMethod() == Method.PUT && e.getKey().equals("content")) {
                        // NanoHTTPD keeps a PUT body as is: decode the form here
                        for (Map.Entry<String, List<String>> p : decodeParameters(text).entrySet()) {
                            if (!p.getValue().isEmpty()) r.form.put(p.getKey(), p.getValue().get(0));
                        }
                    } else if (fileName == null || fileName.isEmpty()) {
                        r.form.put(e.getKey(), text);   // a text part sent with a Content-Type (text/plain)
                    } else {
                        r.form.remove(e.getKey());      // the one file part, whatever its name
                        r.upload = tmp;
                        r.uploadName = fileName;
                    }
                }
                response = dispatch(session.getMethod().name(), r);
            } catch (Exception e) {
                e.printStackTrace();
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("error", String.valueOf(e));
                response = json(Status.INTERNAL_ERROR, m);
            }
            response.closeConnection(true);
            return response;
        }
    }

    /** Escapes "%" and "+" in the path of the request line the first time it is read (see Http). */
    private static class RawPathStream extends FilterInputStream {
        private boolean lineDone;

        RawPathStream(InputStream in) { super(in); }

        private void line() throws IOException {
            if (lineDone) return;
            lineDone = true;
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                line.write(b);
                if (b == '\n') break;
            }
            String[] parts = new String(line.toByteArray(), StandardCharsets.ISO_8859_1).split(" ", 3);
            if (parts.length == 3) {
                int q = parts[1].indexOf('?');
                String path = q < 0 ? parts[1] : parts[1].substring(0, q);
                parts[1] = path.replace("%", "%25").replace("+", "%2B") + (q < 0 ? "" : parts[1].substring(q));
            }
            in = new SequenceInputStream(new ByteArrayInputStream(String.join(" ", parts).getBytes(StandardCharsets.ISO_8859_1)), in);
        }

        @Override
        public int read() throws IOException { line(); return in.read(); }

        @Override
        public int read(byte[] b, int off, int len) throws IOException { line(); return in.read(b, off, len); }

        @Override
        public int available() throws IOException { return lineDone ? in.available() : 0; }
    }

    // ---------------------------------------------------------------- files

    /** A one-page PDF (one "/Type /Page" object) showing the given ASCII text. */
    static byte[] pdf(String text) {
        String content = "BT /F1 24 Tf 72 760 Td (" + text + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = out.length();
        out.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** stubs/server, found from the working directory or from where this class was loaded. */
    private static File home() throws Exception {
        java.security.CodeSource code = SchoolServer.class.getProtectionDomain().getCodeSource();
        File[] starts = {new File(System.getProperty("user.dir")).getAbsoluteFile(),
                code == null ? null : new File(code.getLocation().toURI())};
        for (File d : starts) {
            for (; d != null; d = d.getParentFile()) {
                if (new File(d, "stubs/server/schema.sql").isFile()) return new File(d, "stubs/server");
            }
        }
        throw new IOException("stubs/server/schema.sql not found from " + starts[0]);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }
}
