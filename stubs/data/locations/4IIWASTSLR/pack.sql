-- The expo's content: schema and sample rows. The stub server builds data/db.<lang> from it.
CREATE TABLE categories (cat_id INTEGER PRIMARY KEY, parent INTEGER, name TEXT, category_type INTEGER);
CREATE TABLE companies (comp_id INTEGER PRIMARY KEY, name TEXT, icon TEXT, featured INTEGER, bolded INTEGER, description TEXT, phone TEXT, site TEXT);
CREATE TABLE cat_to_comp (cat_id INTEGER, comp_id INTEGER);
CREATE TABLE pavilions (name_id TEXT, level INTEGER, dest_id INTEGER, location_id TEXT, main_name TEXT);
CREATE TABLE pav_to_comp (pav_name_id TEXT, level INTEGER, comp_id INTEGER, location_id TEXT);
CREATE TABLE ev_dates (ev_id INTEGER, title TEXT, description TEXT, start_time INTEGER, end_time INTEGER, str_time TEXT, day_filter TEXT);
CREATE TABLE ev_themes (th_id INTEGER PRIMARY KEY, name TEXT, color INTEGER);
CREATE TABLE theme_to_ev (th_id INTEGER, ev_id INTEGER);
CREATE TABLE speakers (sp_id INTEGER PRIMARY KEY, name TEXT, regaliums TEXT, icon TEXT);
CREATE TABLE sp_to_ev (sp_id INTEGER, ev_id INTEGER);
CREATE TABLE info_categories (cat_id INTEGER PRIMARY KEY, parent INTEGER, name TEXT, link TEXT, count INTEGER, sort INTEGER);
CREATE TABLE ads (image_file TEXT, company_id INTEGER, event_id INTEGER, href TEXT, position INTEGER);
CREATE TABLE comp_fav (comp_id INTEGER);
CREATE TABLE ev_fav (ev_id INTEGER);
CREATE TABLE sp_fav (sp_id INTEGER);
CREATE TABLE comp_notes (comp_id INTEGER, note TEXT);
CREATE TABLE ev_notes (ev_id INTEGER, note TEXT);
CREATE TABLE sp_notes (sp_id INTEGER, note TEXT);

INSERT INTO categories VALUES (1, 0, 'Участники', 6), (2, 1, '01 - Насосы', 0), (3, 1, '02 - Трубы', 0);
INSERT INTO companies VALUES
 (10, 'АкваПром', 'aquaprom.png', 1, 1, 'Насосное оборудование для систем отопления.', '+7 495 000-00-10', 'http://aquaprom.example/'),
 (11, 'ТермоТех', 'termotech.png', 1, 0, 'Котлы и горелки.', '+7 495 000-00-11', ''),
 (12, 'Балтийские трубы', '', 0, 1, 'Полимерные трубы.', '', ''),
 (13, 'Вентсистемы', 'ventsys.png', 0, 0, 'Вентиляция и кондиционирование.', '', ''),
 (14, 'Гидроника', '', 0, 0, 'Арматура и фитинги.', '', '');
INSERT INTO cat_to_comp VALUES (1, 10), (1, 11), (1, 12), (1, 13), (1, 14), (2, 10), (2, 13), (3, 12), (3, 14);
INSERT INTO pavilions VALUES ('A101', 0, 1, '4IIWASTSLR', 'Павильон 1'), ('A102', 0, 2, '4IIWASTSLR', 'Павильон 1'),
 ('B201', 1, 3, '4IIWASTSLR', 'Павильон 2');
INSERT INTO pav_to_comp VALUES ('A101', 0, 10, '4IIWASTSLR'), ('A102', 0, 11, '4IIWASTSLR'), ('A102', 0, 14, '4IIWASTSLR'),
 ('B201', 1, 12, '4IIWASTSLR');
INSERT INTO ev_themes VALUES (1, 'Конференция', 4280391411), (2, 'Семинар', 4283215696);
INSERT INTO ev_dates VALUES
 (100, 'Открытие выставки', 'Торжественное открытие.', 1771236000, 1771239600, '', '02.16.2026'),
 (101, 'Энергоэффективность зданий', 'Пленарная сессия.', 1771246800, 1771257600, '', '02.16.2026'),
 (102, 'Вечерний приём', 'Для участников.', 1771264800, -1, '', '02.16.2026'),
 (103, 'Семинар по насосам', 'Практика подбора насосов.', 1771322400, 1771329600, '', '02.17.2026'),
 (104, 'Круглый стол', 'Время уточняется.', 1771333200, 1771336800, 'после обеда', '02.17.2026');
INSERT INTO theme_to_ev VALUES (1, 100), (1, 101), (1, 102), (2, 103), (2, 104);
INSERT INTO speakers VALUES (200, 'Иванов Пётр', 'Директор, АкваПром', 'ivanov.png'),
 (201, 'Смирнова Анна', 'Инженер, ТермоТех', ''), (202, 'Кузнецов Олег', 'Профессор', '');
INSERT INTO sp_to_ev VALUES (200, 101), (201, 101), (202, 103);
INSERT INTO info_categories VALUES (300, 0, 'Как добраться', 'route.html', 0, 1), (301, 0, 'Услуги', '', 2, 2),
 (302, 301, 'Парковка', '', 0, 1), (303, 301, 'Wi-Fi', '', 0, 2);
INSERT INTO ads VALUES ('banner1.png', 10, -1, '', 1), ('banner2.png', -1, -1, 'http://aquatherm.example/', 2);
