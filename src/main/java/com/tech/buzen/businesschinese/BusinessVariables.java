package com.tech.buzen.businesschinese;

/**
 * The names and values the app shares: the content server's base address, preference keys, row
 * keys of the database maps, fragment argument keys, back-stack names, audio states and the
 * product ids.
 */
public class BusinessVariables {
    // Base of the content API; every endpoint name is appended to it.
    public String domGet = "http://127.0.0.1:8765/";

    public String appName = "Business Chinese";
    public String appVersion = "1.0";
    // Folder under external storage that holds downloaded audio.
    public String appFolder = "BusinessChinese";
    public String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    public int WRITE_REQUEST_CODE = 112;

    // Billing: product ids and the key handed to the billing helper (a placeholder).
    public String monthLicense = "month_license";
    public String month3License = "month3_license";
    public String month6License = "month6_license";
    public String lifetimeLicense = "lifetime_license";
    public String base64EncodedPublicKey = "PLACEHOLDER_PUBLIC_KEY";

    // Preference keys
    public String appSession = "app_session";
    public String ad_coins = "ad_coins";
    public String toolTipCategoryContent = "tooltip_category_content";
    public String toolTipCategoryQuiz = "tooltip_category_quiz";
    public String setting_speed = "setting_speed";
    public String setting_survey = "setting_survey";
    public String setting_remind_rate = "setting_remind_rate";
    public String setting_is_subscribed = "setting_is_subscribed";
    public String setting_last_quiz_cat = "setting_last_quiz_cat";
    public String setting_last_quiz_call_tag = "setting_last_quiz_call_tag";
    public String setting_lastupdate = "setting_lastupdate";
    public String setting_autoupdate = "setting_autoupdate";
    public String setting_pinyin = "setting_pinyin";
    public String setting_sounds = "setting_sounds";
    public String setting_notifications = "setting_notifications";
    public String setting_dailyword = "setting_dailyword";

    // SetUp extra and its values (lowercase: SetUp lowercases the extra before comparing)
    public String setup = "setup";
    public String categories = "categories";
    public String dictionary = "dictionary";

    // Dictionary types as the server sends them in d_type
    public String vocabulary = "vocabulary";
    public String phrase = "phrase";

    // Fragment argument keys
    public String ARG_CID = "cid";
    public String ARG_CNAME = "cname";
    public String ARG_DCTYPE = "dctype";
    public String ARG_DID = "did";
    public String ARG_DNAME = "dname";
    public String ARG_DAPOSITION = "daposition";

    // Back-stack names
    public String quizQuestionsTag = "quiz_questions";
    public String category_tabs = "category_tabs";

    // Local broadcast that stops every player
    public String stopPlayers = "com.tech.buzen.businesschinese.STOP_PLAYERS";

    // Audio states of a list row, and the dictionary state of an attempted quiz
    public String play = "play";
    public String buffering = "buffering";
    public String playing = "playing";
    public String played = "played";
    public String stateAttempted = "attempted";

    // Keys of list rows that are not stored
    public String list_audio_state = "list_audio_state";
    public String list_player_position = "list_player_position";

    // Category row keys (also the column names)
    public String c_pk = "c_pk";
    public String c_id = "c_id";
    public String c_name = "c_name";
    public String c_icon = "c_icon";
    public String c_paid = "c_paid";
    public String c_position = "c_position";
    public String c_status = "c_status";

    // Dictionary row keys
    public String d_pk = "d_pk";
    public String d_id = "d_id";
    public String d_no = "d_no";
    public String d_type = "d_type";
    public String d_english = "d_english";
    public String d_chinese = "d_chinese";
    public String d_pinyin = "d_pinyin";
    public String d_ephrase = "d_ephrase";
    public String d_cphrase = "d_cphrase";
    public String d_pphrase = "d_pphrase";
    public String d_audio = "d_audio";
    public String d_status = "d_status";
    public String d_fav = "d_fav";
    public String d_state = "d_state";

    // Quiz question row keys
    public String q_id = "q_id";
    public String q_type = "q_type";
    public String q_answer = "q_answer";
    public String q_last_attempt = "q_last_attempt";
    public String q_qoa = "q_qoa";
    public String q_soa = "q_soa";
    public String q_aoa = "q_aoa";
    public String q_qob = "q_qob";
    public String q_sob = "q_sob";
    public String q_aob = "q_aob";
    public String q_qoc = "q_qoc";
    public String q_soc = "q_soc";
    public String q_aoc = "q_aoc";
    public String q_qod = "q_qod";
    public String q_sod = "q_sod";
    public String q_aod = "q_aod";

    // Download row keys
    public String dw_pk = "dw_pk";
    public String dw_url = "dw_url";
    public String dw_name = "dw_name";

    // Ad-unlocked category row keys
    public String cau_id = "cau_id";
    public String cau_date = "cau_date";
}
