-- The app's database, copied by loading on first launch. The tables that the server fills
-- (taxtype, applyitem, cell, unit, unit2, filelink, text, dropdownItem) start empty; record holds
-- the serials of the cases sent; dvr, dsss and tw_ca are the address pickers of apply.
CREATE TABLE taxtype (idx INTEGER PRIMARY KEY, name TEXT, type_order INTEGER, visible INTEGER);
CREATE TABLE applyitem (idx INTEGER PRIMARY KEY, taxtype_idx INTEGER, name TEXT, item_order INTEGER,
  visible INTEGER, enable INTEGER, TaxList_No TEXT, tip TEXT);
CREATE TABLE cell (idx INTEGER PRIMARY KEY, applyitem_idx INTEGER, name TEXT, type INTEGER,
  cell_order INTEGER, visible INTEGER, enable INTEGER);
CREATE TABLE unit (idx INTEGER PRIMARY KEY, name TEXT, tel TEXT, fax TEXT, address TEXT, link TEXT,
  lat TEXT, lng TEXT);
CREATE TABLE unit2 (idx INTEGER PRIMARY KEY, name TEXT, tel TEXT, fax TEXT, address TEXT, dept_order INTEGER);
CREATE TABLE filelink (idx INTEGER PRIMARY KEY, cell_idx INTEGER, file_name TEXT, link TEXT);
CREATE TABLE text (idx INTEGER PRIMARY KEY, cell_idx INTEGER, text_content TEXT);
CREATE TABLE dropdownItem (idx INTEGER PRIMARY KEY, type INTEGER, name TEXT, item_order INTEGER, enable INTEGER);
CREATE TABLE record (serial TEXT, itemname TEXT, applydate TEXT, caldate TEXT, finishdate TEXT,
  undertaker TEXT, undertaker_tel TEXT, attachment TEXT);
CREATE TABLE dvr (idx INTEGER PRIMARY KEY, d_name TEXT, v_name TEXT, r_name TEXT);
CREATE TABLE dsss (idx INTEGER PRIMARY KEY, d_name TEXT, s_name TEXT, ss_name TEXT);
CREATE TABLE tw_ca (idx INTEGER PRIMARY KEY, city TEXT, area TEXT);

INSERT INTO dvr (idx, d_name, v_name, r_name) VALUES
  (1, '中區', '中華里', '中華路一段'), (2, '中區', '中華里', '中華路二段'), (3, '中區', '大誠里', '大誠街'),
  (4, '西區', '藍興里', '民權路'), (5, '西區', '公館里', '公館路'), (6, '北區', '賴村里', '賴村巷');
INSERT INTO dsss (idx, d_name, s_name, ss_name) VALUES
  (1, '中區', '中華里', '中華一小段'), (2, '中區', '中華段', '一小段'), (3, '中區', '中華段', '二小段'),
  (4, '西區', '藍興段', '一小段'), (5, '北區', '賴村段', '一小段'), (6, '南屯區', '楓樹段', '一小段');
INSERT INTO tw_ca (idx, city, area) VALUES
  (1, '台北市', '中正區'), (2, '台北市', '大安區'), (3, '台中市', '中區'), (4, '台中市', '西區'),
  (5, '高雄市', '苓雅區');
