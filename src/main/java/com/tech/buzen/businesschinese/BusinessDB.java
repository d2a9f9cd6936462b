package com.tech.buzen.businesschinese;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The local store of the content: categories, dictionary words, quiz questions, downloaded audio
 * files and the word of the day. Rows come back as maps keyed by the bv names (the column names).
 * Every value is a String; rows that lists show also carry list_audio_state (bv.play) and
 * list_player_position (Integer 0). The add methods replace the stored row with the same id and
 * keep its local columns (pk, favourite, state, last attempt).
 */
public class BusinessDB extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "business_chinese.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_CATEGORIES = "categories";
    private static final String TABLE_DICTIONARY = "dictionary";
    private static final String TABLE_QUESTIONS = "questions";
    private static final String TABLE_DOWNLOADS = "downloads";
    private static final String TABLE_DAILY_WORD = "daily_word";
    // Columns that no screen reads, so they have no bv name.
    private static final String C_PARENT_ID = "c_parent_id";
    private static final String D_CATEGORY = "d_category";
    private static final String D_POSITION = "d_position";
    private static final String Q_PK = "q_pk";
    private static final String Q_NO = "q_no";
    private static final String Q_DICTIONARY = "q_dictionary";
    private static final String Q_INST = "q_inst";
    private static final String Q_QUESTION = "q_question";
    private static final String Q_STATUS = "q_status";
    private static final String DAY = "day";
    private static final String WORD = "word";
    // Rows per page of the paged word lists.
    private static final String PAGE = "20";
    private BusinessVariables bv = new BusinessVariables();

    public BusinessDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CATEGORIES + " (" + bv.c_pk + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + bv.c_id + " TEXT UNIQUE, " + C_PARENT_ID + " TEXT, " + bv.c_name + " TEXT, " + bv.c_icon + " TEXT, "
                + bv.c_paid + " TEXT, " + bv.c_position + " TEXT, " + bv.c_status + " TEXT)");
        // A new word is not a favourite and its quiz is locked until the quiz before it is passed.
        db.execSQL("CREATE TABLE " + TABLE_DICTIONARY + " (" + bv.d_pk + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + bv.d_id + " TEXT UNIQUE, " + bv.d_no + " TEXT, " + bv.d_type + " TEXT, " + D_CATEGORY + " TEXT, "
                + bv.d_english + " TEXT, " + bv.d_chinese + " TEXT, " + bv.d_pinyin + " TEXT, " + bv.d_ephrase + " TEXT, "
                + bv.d_cphrase + " TEXT, " + bv.d_pphrase + " TEXT, " + bv.d_audio + " TEXT, " + bv.d_status + " TEXT, "
                + D_POSITION + " TEXT, " + bv.d_fav + " TEXT DEFAULT 'false', " + bv.d_state + " TEXT DEFAULT 'locked')");
        db.execSQL("CREATE TABLE " + TABLE_QUESTIONS + " (" + Q_PK + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Q_NO + " TEXT, " + bv.q_id + " TEXT UNIQUE, " + Q_DICTIONARY + " TEXT, " + bv.q_type + " TEXT, "
                + bv.q_answer + " TEXT, " + Q_INST + " TEXT, " + Q_QUESTION + " TEXT, "
                + bv.q_qoa + " TEXT, " + bv.q_soa + " TEXT, " + bv.q_aoa + " TEXT, "
                + bv.q_qob + " TEXT, " + bv.q_sob + " TEXT, " + bv.q_aob + " TEXT, "
                + bv.q_qoc + " TEXT, " + bv.q_soc + " TEXT, " + bv.q_aoc + " TEXT, "
                + bv.q_qod + " TEXT, " + bv.q_sod + " TEXT, " + bv.q_aod + " TEXT, "
                + Q_STATUS + " TEXT, " + bv.q_last_attempt + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_DOWNLOADS + " (" + bv.dw_pk + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + bv.dw_url + " TEXT, " + bv.dw_name + " TEXT UNIQUE)");
        db.execSQL("CREATE TABLE " + TABLE_DAILY_WORD + " (" + DAY + " TEXT PRIMARY KEY, " + WORD + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORIES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DICTIONARY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_QUESTIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DAILY_WORD);
        onCreate(db);
    }

    // ---- helpers ----

    /**
     * Updates the row whose idColumn equals id, or inserts it when there is none, so the row's
     * pk and the columns not in values stay as they were.
     */
    private void addOrReplace(String table, String idColumn, String id, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        if (db.update(table, values, idColumn + " = ?", new String[]{id}) < 1) {
            db.insert(table, null, values);
        }
    }

    private int count(String sql, String[] args) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        int count = 0;
        if (cursor.moveToFirst()) count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * The first column of the first row, or null.
     */
    private String value(String sql, String[] args) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        String value = null;
        if (cursor.moveToFirst()) value = cursor.getString(0);
        cursor.close();
        return value;
    }

    /**
     * Every row as a map of its columns; listRow adds the list keys that the adapters read.
     */
    private ArrayList<HashMap<String, Object>> rows(String sql, String[] args, boolean listRow) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        String[] columns = cursor.getColumnNames();
        while (cursor.moveToNext()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (int i = 0; i < columns.length; i++) {
                map.put(columns[i], cursor.getString(i));
            }
            if (listRow) {
                map.put(bv.list_audio_state, bv.play);
                map.put(bv.list_player_position, 0);
            }
            list.add(map);
        }
        cursor.close();
        return list;
    }

    private String dictionaryValue(String dictionaryId, String column) {
        return value("SELECT " + column + " FROM " + TABLE_DICTIONARY + " WHERE " + bv.d_id + " = ?", new String[]{dictionaryId});
    }

    private String categoryOrder() {
        return " ORDER BY CAST(" + bv.c_position + " AS INTEGER), " + bv.c_pk;
    }

    // ---- categories ----

    public void addCategory(String id, String parentId, String name, String position, String icon, String paid, String status) {
        ContentValues values = new ContentValues();
        values.put(bv.c_id, id);
        values.put(C_PARENT_ID, parentId);
        values.put(bv.c_name, name);
        values.put(bv.c_position, position);
        values.put(bv.c_icon, icon);
        values.put(bv.c_paid, paid);
        values.put(bv.c_status, status);
        addOrReplace(TABLE_CATEGORIES, bv.c_id, id, values);
    }

    public int countCategories() {
        return count("SELECT COUNT(*) FROM " + TABLE_CATEGORIES, null);
    }

    /**
     * Top-level categories (parent "0") after lastPk ("0" = all), in position order.
     */
    public ArrayList<HashMap<String, Object>> getCategories(String lastPk) {
        return rows("SELECT * FROM " + TABLE_CATEGORIES + " WHERE " + C_PARENT_ID + " = ? AND " + bv.c_pk + " > ?"
                + categoryOrder(), new String[]{"0", lastPk}, false);
    }

    /**
     * Children of one category after lastPk ("0" = all), in position order.
     */
    public ArrayList<HashMap<String, Object>> getChildCategories(String parentId, String lastPk) {
        return rows("SELECT * FROM " + TABLE_CATEGORIES + " WHERE " + C_PARENT_ID + " = ? AND " + bv.c_pk + " > ?"
                + categoryOrder(), new String[]{parentId, lastPk}, false);
    }

    /**
     * Categories without children (the lessons) after lastPk ("0" = all), in position order.
     */
    public ArrayList<HashMap<String, Object>> getBarenCategories(String lastPk) {
        return rows("SELECT * FROM " + TABLE_CATEGORIES + " c WHERE NOT EXISTS (SELECT 1 FROM " + TABLE_CATEGORIES
                + " k WHERE k." + C_PARENT_ID + " = c." + bv.c_id + ") AND " + bv.c_pk + " > ?"
                + categoryOrder(), new String[]{lastPk}, false);
    }

    public boolean hasChildren(String categoryId) {
        return count("SELECT COUNT(*) FROM " + TABLE_CATEGORIES + " WHERE " + C_PARENT_ID + " = ?", new String[]{categoryId}) > 0;
    }

    public String getCategoryName(String categoryId) {
        return value("SELECT " + bv.c_name + " FROM " + TABLE_CATEGORIES + " WHERE " + bv.c_id + " = ?", new String[]{categoryId});
    }

    public boolean categoryHasDictionary(String categoryId) {
        return count("SELECT COUNT(*) FROM " + TABLE_DICTIONARY + " WHERE " + D_CATEGORY + " = ?", new String[]{categoryId}) > 0;
    }

    /**
     * True when any word of the category has been attempted in a quiz.
     */
    public boolean isCategoryAttempted(String categoryId) {
        return count("SELECT COUNT(*) FROM " + TABLE_DICTIONARY + " WHERE " + D_CATEGORY + " = ? AND " + bv.d_state + " = ?",
                new String[]{categoryId, bv.stateAttempted}) > 0;
    }

    /**
     * The category's word ids (bv.d_id), in list order.
     */
    public ArrayList<HashMap<String, Object>> getCategoryDictionaryIDs(String categoryId) {
        return rows("SELECT " + bv.d_id + " FROM " + TABLE_DICTIONARY + " WHERE " + D_CATEGORY + " = ? ORDER BY " + bv.d_pk,
                new String[]{categoryId}, false);
    }

    // ---- dictionary ----

    public void addDictionary(String id, String no, String type, String category, String english, String chinese, String pinyin,
                              String ephrase, String cphrase, String pphrase, String audio, String status, String position) {
        ContentValues values = new ContentValues();
        values.put(bv.d_id, id);
        values.put(bv.d_no, no);
        values.put(bv.d_type, type);
        values.put(D_CATEGORY, category);
        values.put(bv.d_english, english);
        values.put(bv.d_chinese, chinese);
        values.put(bv.d_pinyin, pinyin);
        values.put(bv.d_ephrase, ephrase);
        values.put(bv.d_cphrase, cphrase);
        values.put(bv.d_pphrase, pphrase);
        values.put(bv.d_audio, audio);
        values.put(bv.d_status, status);
        values.put(D_POSITION, position);
        addOrReplace(TABLE_DICTIONARY, bv.d_id, id, values);
    }

    public int countDictionary() {
        return count("SELECT COUNT(*) FROM " + TABLE_DICTIONARY, null);
    }

    public boolean isDictionaryExisting(String dictionaryId) {
        return count("SELECT COUNT(*) FROM " + TABLE_DICTIONARY + " WHERE " + bv.d_id + " = ?", new String[]{dictionaryId}) > 0;
    }

    /**
     * The highest word "no" stored, as the server's paging cursor; "0" when none is stored.
     */
    public String getLastestWordNo() {
        String no = value("SELECT MAX(CAST(" + bv.d_no + " AS INTEGER)) FROM " + TABLE_DICTIONARY, null);
        return no == null ? "0" : no;
    }

    /**
     * The word as a list row, or an empty map when it is not stored.
     */
    public HashMap<String, Object> getDictionaryById(String dictionaryId) {
        ArrayList<HashMap<String, Object>> list = rows("SELECT * FROM " + TABLE_DICTIONARY + " WHERE " + bv.d_id + " = ?",
                new String[]{dictionaryId}, true);
        return list.size() > 0 ? list.get(0) : new HashMap<String, Object>();
    }

    public String getDictionaryType(String dictionaryId) {
        return dictionaryValue(dictionaryId, bv.d_type);
    }

    public String getDictionaryChineseByID(String dictionaryId) {
        return dictionaryValue(dictionaryId, bv.d_chinese);
    }

    public String getDictionaryPinyinById(String dictionaryId) {
        return dictionaryValue(dictionaryId, bv.d_pinyin);
    }

    public String getDictionaryAudioID(String dictionaryId) {
        return dictionaryValue(dictionaryId, bv.d_audio);
    }

    public int countDictionaryByCategoryByType(String categoryId, String type) {
        return count("SELECT COUNT(*) FROM " + TABLE_DICTIONARY + " WHERE " + D_CATEGORY + " = ? AND " + bv.d_type + " = ?",
                new String[]{categoryId, type});
    }

    /**
     * One page of the category's words of one type, the rows after lastPk ("0" = the first page),
     * in pk order.
     */
    public ArrayList<HashMap<String, Object>> getCategoryDictionaryByType(String categoryId, String type, String lastPk) {
        return rows("SELECT * FROM " + TABLE_DICTIONARY + " WHERE " + D_CATEGORY + " = ? AND " + bv.d_type + " = ? AND "
                + bv.d_pk + " > ? ORDER BY " + bv.d_pk + " LIMIT " + PAGE, new String[]{categoryId, type, lastPk}, true);
    }

    public ArrayList<HashMap<String, Object>> getCategoryDictionaryByTypeNoLimit(String categoryId, String type) {
        return rows("SELECT * FROM " + TABLE_DICTIONARY + " WHERE " + D_CATEGORY + " = ? AND " + bv.d_type + " = ? ORDER BY "
                + bv.d_pk, new String[]{categoryId, type}, true);
    }

    /**
     * The category's words as d_id and d_audio, for the audio download queue.
     */
    public ArrayList<HashMap<String, String>> getCategoryDictionaryAudioArray(String categoryId) {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + bv.d_id + ", " + bv.d_audio + " FROM " + TABLE_DICTIONARY
                + " WHERE " + D_CATEGORY + " = ? ORDER BY " + bv.d_pk, new String[]{categoryId});
        while (cursor.moveToNext()) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(bv.d_id, cursor.getString(0));
            map.put(bv.d_audio, cursor.getString(1));
            list.add(map);
        }
        cursor.close();
        return list;
    }

    /**
     * Words whose English, Chinese, pinyin or phrases contain key, at most limit rows.
     */
    public ArrayList<HashMap<String, Object>> searchDictionary(String key, String limit) {
        String like = "%" + key + "%";
        return rows("SELECT * FROM " + TABLE_DICTIONARY + " WHERE " + bv.d_english + " LIKE ? OR " + bv.d_chinese + " LIKE ? OR "
                        + bv.d_pinyin + " LIKE ? OR " + bv.d_ephrase + " LIKE ? OR " + bv.d_cphrase + " LIKE ? OR "
                        + bv.d_pphrase + " LIKE ? ORDER BY " + bv.d_pk + " LIMIT CAST(? AS INTEGER)",
                new String[]{like, like, like, like, like, like, limit}, true);
    }

    /**
     * The word of the day: the one stored for today, or a word picked at random and stored for
     * today. Null when no word is stored.
     */
    public String getSetDailyWordId() {
        String today = BusinessFunctions.today();
        String id = value("SELECT " + WORD + " FROM " + TABLE_DAILY_WORD + " WHERE " + DAY + " = ?", new String[]{today});
        if (id != null && isDictionaryExisting(id)) return id;
        id = value("SELECT " + bv.d_id + " FROM " + TABLE_DICTIONARY + " ORDER BY RANDOM() LIMIT 1", null);
        if (id != null) {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(TABLE_DAILY_WORD, null, null);
            ContentValues values = new ContentValues();
            values.put(DAY, today);
            values.put(WORD, id);
            db.insert(TABLE_DAILY_WORD, null, values);
        }
        return id;
    }

    public void dictionaryFav(String dictionaryId) {
        setDictionaryValue(dictionaryId, bv.d_fav, "true");
    }

    public void dictionaryUnFav(String dictionaryId) {
        setDictionaryValue(dictionaryId, bv.d_fav, "false");
    }

    private void setDictionaryValue(String dictionaryId, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        getWritableDatabase().update(TABLE_DICTIONARY, values, bv.d_id + " = ?", new String[]{dictionaryId});
    }

    public int countFavorites() {
        return count("SELECT COUNT(*) FROM " + TABLE_DICTIONARY + " WHERE " + bv.d_fav + " = ?", new String[]{"true"});
    }

    /**
     * One page of favourites, newest first: the rows before lastPk, or the first page for "0".
     */
    public ArrayList<HashMap<String, Object>> getFavorites(String lastPk) {
        if (lastPk.contentEquals("0")) {
            return rows("SELECT * FROM " + TABLE_DICTIONARY + " WHERE " + bv.d_fav + " = ? ORDER BY " + bv.d_pk
                    + " DESC LIMIT " + PAGE, new String[]{"true"}, true);
        }
        return rows("SELECT * FROM " + TABLE_DICTIONARY + " WHERE " + bv.d_fav + " = ? AND " + bv.d_pk + " < ? ORDER BY "
                + bv.d_pk + " DESC LIMIT " + PAGE, new String[]{"true", lastPk}, true);
    }

    public void dictionaryState(String dictionaryId, String state) {
        setDictionaryValue(dictionaryId, bv.d_state, state);
    }

    public String getDictionaryState(String dictionaryId) {
        return dictionaryValue(dictionaryId, bv.d_state);
    }

    // ---- quiz questions ----

    public void addQuestion(String no, String id, String dictionaryId, String type, String answer, String inst, String question,
                            String qoa, String soa, String aoa, String qob, String sob, String aob,
                            String qoc, String soc, String aoc, String qod, String sod, String aod, String status) {
        ContentValues values = new ContentValues();
        values.put(Q_NO, no);
        values.put(bv.q_id, id);
        values.put(Q_DICTIONARY, dictionaryId);
        values.put(bv.q_type, type);
        values.put(bv.q_answer, answer);
        values.put(Q_INST, inst);
        values.put(Q_QUESTION, question);
        values.put(bv.q_qoa, qoa);
        values.put(bv.q_soa, soa);
        values.put(bv.q_aoa, aoa);
        values.put(bv.q_qob, qob);
        values.put(bv.q_sob, sob);
        values.put(bv.q_aob, aob);
        values.put(bv.q_qoc, qoc);
        values.put(bv.q_soc, soc);
        values.put(bv.q_aoc, aoc);
        values.put(bv.q_qod, qod);
        values.put(bv.q_sod, sod);
        values.put(bv.q_aod, aod);
        values.put(Q_STATUS, status);
        addOrReplace(TABLE_QUESTIONS, bv.q_id, id, values);
    }

    /**
     * The word's question, or an empty map when it has none.
     */
    public HashMap<String, Object> getQuestion(String dictionaryId) {
        ArrayList<HashMap<String, Object>> list = rows("SELECT * FROM " + TABLE_QUESTIONS + " WHERE " + Q_DICTIONARY + " = ? ORDER BY "
                + Q_PK + " LIMIT 1", new String[]{dictionaryId}, false);
        return list.size() > 0 ? list.get(0) : new HashMap<String, Object>();
    }

    /**
     * Stores the mark ("100" passed, "0" failed) as the question's last attempt.
     */
    public void markQuestion(String questionId, String mark) {
        ContentValues values = new ContentValues();
        values.put(bv.q_last_attempt, mark);
        getWritableDatabase().update(TABLE_QUESTIONS, values, bv.q_id + " = ?", new String[]{questionId});
    }

    public boolean dictionaryHasQuestion(String dictionaryId) {
        return count("SELECT COUNT(*) FROM " + TABLE_QUESTIONS + " WHERE " + Q_DICTIONARY + " = ?", new String[]{dictionaryId}) > 0;
    }

    /**
     * The last mark of the word's question, or null when it was never marked.
     */
    public String getQuestionMarksByDictionaryId(String dictionaryId) {
        return value("SELECT " + bv.q_last_attempt + " FROM " + TABLE_QUESTIONS + " WHERE " + Q_DICTIONARY + " = ? ORDER BY "
                + Q_PK + " LIMIT 1", new String[]{dictionaryId});
    }

    private String withQuiz() {
        return " AND EXISTS (SELECT 1 FROM " + TABLE_QUESTIONS + " q WHERE q." + Q_DICTIONARY + " = " + TABLE_DICTIONARY + "." + bv.d_id + ")";
    }

    public int countDictionaryWithQuizByCategory(String categoryId) {
        return count("SELECT COUNT(*) FROM " + TABLE_DICTIONARY + " WHERE " + D_CATEGORY + " = ?" + withQuiz(), new String[]{categoryId});
    }

    /**
     * The category's words that have a question, after lastPk ("0" = all), in pk order.
     */
    public ArrayList<HashMap<String, Object>> getCategoryDictionaryWithQuizzes(String categoryId, String lastPk) {
        return rows("SELECT * FROM " + TABLE_DICTIONARY + " WHERE " + D_CATEGORY + " = ? AND " + bv.d_pk + " > ?" + withQuiz()
                + " ORDER BY " + bv.d_pk, new String[]{categoryId, lastPk}, false);
    }

    /**
     * True when the word is the first of the category's words that have a question (its quiz is
     * never locked).
     */
    public boolean isFirstInCategory(String dictionaryId, String categoryId) {
        String first = value("SELECT " + bv.d_id + " FROM " + TABLE_DICTIONARY + " WHERE " + D_CATEGORY + " = ?" + withQuiz()
                + " ORDER BY " + bv.d_pk + " LIMIT 1", new String[]{categoryId});
        return first != null && first.contentEquals(dictionaryId);
    }

    // ---- downloads ----

    /**
     * Records a downloaded audio file (the word id, or the clip's URL for quiz answers, and the
     * file name in the app folder); a file of the same name replaces the older record.
     */
    public void downloaded(String dictionaryId, String fileName) {
        ContentValues values = new ContentValues();
        values.put(bv.dw_url, dictionaryId);
        values.put(bv.dw_name, fileName);
        getWritableDatabase().insertWithOnConflict(TABLE_DOWNLOADS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int countDownloads() {
        return count("SELECT COUNT(*) FROM " + TABLE_DOWNLOADS, null);
    }

    /**
     * Downloads, newest first: all of them for "0", else those before lastPk.
     */
    public ArrayList<HashMap<String, Object>> getDownloads(String lastPk) {
        if (lastPk.contentEquals("0")) {
            return rows("SELECT * FROM " + TABLE_DOWNLOADS + " ORDER BY " + bv.dw_pk + " DESC", null, true);
        }
        return rows("SELECT * FROM " + TABLE_DOWNLOADS + " WHERE " + bv.dw_pk + " < ? ORDER BY " + bv.dw_pk + " DESC",
                new String[]{lastPk}, true);
    }

    public void deleteDownload(String fileName) {
        getWritableDatabase().delete(TABLE_DOWNLOADS, bv.dw_name + " = ?", new String[]{fileName});
    }
}
