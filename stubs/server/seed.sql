-- Stand-in seed for the school app's REST server (see stubs/server/java/server/SchoolServer.java).
-- No students: they sign up through the app. Book and section names hold no "_" or "/" (the app uses them as
-- folder names and splits favourite file names on "_").

INSERT INTO provinces (id, p_name) VALUES (1, 'کابل'), (2, 'هرات');

INSERT INTO schools (sch_id, sch_name, provinces_p_id) VALUES
  (1, 'لیسه حبیبیه', 1), (2, 'لیسه استقلال', 1), (3, 'لیسه سلطان غیاث الدین', 2);

INSERT INTO grades (g_number, g_name) VALUES (7, 'هفتم'), (8, 'هشتم');

INSERT INTO classes (c_id, c_name, c_type, c_province_p_id, schools_sch_id) VALUES
  (1, 'هفتم', 'الف', 1, 1), (2, 'هفتم', 'ب', 1, 1), (3, 'هشتم', 'الف', 1, 1), (4, 'هشتم', 'ب', 1, 1),
  (5, 'هفتم', 'الف', 1, 2), (6, 'هشتم', 'الف', 1, 2),
  (7, 'هفتم', 'الف', 2, 3), (8, 'هشتم', 'الف', 2, 3);

INSERT INTO books (b_id, b_name, category, b_grade) VALUES
  (1, 'دری هفتم', 'language', 7), (2, 'انگلیسی هفتم', 'language', 7), (3, 'ریاضی هفتم', 'mathematics', 7),
  (4, 'تاریخ هفتم', 'socialScience', 7), (5, 'جغرافیه هفتم', 'socialScience', 7), (6, 'بیولوژی هفتم', 'naturalScience', 7),
  (7, 'فزیک هفتم', 'naturalScience', 7), (8, 'کیمیا هفتم', 'naturalScience', 7),
  (9, 'دری هشتم', 'language', 8), (10, 'انگلیسی هشتم', 'language', 8), (11, 'ریاضی هشتم', 'mathematics', 8),
  (12, 'تاریخ هشتم', 'socialScience', 8), (13, 'جغرافیه هشتم', 'socialScience', 8), (14, 'بیولوژی هشتم', 'naturalScience', 8),
  (15, 'فزیک هشتم', 'naturalScience', 8), (16, 'کیمیا هشتم', 'naturalScience', 8);

-- two sections per book: book b holds sections 2b-1 and 2b
INSERT INTO sections (s_id, s_name, book_b_id) VALUES
  (1, 'حمد', 1), (2, 'وطن', 1), (3, 'سلام و احوالپرسی', 2), (4, 'خانواده', 2), (5, 'اعداد تام', 3), (6, 'کسرها', 3),
  (7, 'تمدن های باستان', 4), (8, 'آریانا', 4), (9, 'نقشه', 5), (10, 'آب و هوا', 5), (11, 'حجره', 6), (12, 'نباتات', 6),
  (13, 'حرکت', 7), (14, 'قوه', 7), (15, 'ماده', 8), (16, 'عناصر', 8),
  (17, 'نعت', 9), (18, 'کتاب', 9), (19, 'مکتب', 10), (20, 'شهر', 10), (21, 'معادلات', 11), (22, 'هندسه', 11),
  (23, 'دوره اسلامی', 12), (24, 'غزنویان', 12), (25, 'کوه ها', 13), (26, 'دریاها', 13), (27, 'حیوانات', 14),
  (28, 'تنفس', 14), (29, 'انرژی', 15), (30, 'نور', 15), (31, 'مخلوط ها', 16), (32, 'تعاملات کیمیاوی', 16);

-- three pages per section: page p_id = (s_id - 1) * 3 + n, file b<book>s<section>p<n>.pdf, numbered through the book
INSERT INTO pages (p_id, p_file, p_number, section_s_id, fk_book)
  SELECT (s.s_id - 1) * 3 + r.x, CONCAT('b', s.book_b_id, 's', s.s_id, 'p', r.x, '.pdf'), MOD(s.s_id - 1, 2) * 3 + r.x,
         s.s_id, s.book_b_id
  FROM sections s CROSS JOIN (VALUES (1), (2), (3)) AS r(x);
