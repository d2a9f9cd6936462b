/*
 * Runs BusinessDB, BusinessFunctions and BussinessConnection under Robolectric, with a BusinessDB
 * opened on the application context before each test. The word and question helpers derive every
 * id, Chinese text, pinyin and phrase from one number, so expected results can be written as id
 * ranges and read back in order through ids. Paging tests feed the pk of a page's last row back in
 * as the cursor for the next page. The connection test starts the local content server through
 * Host and compares the raw reply text.
 */
package com.tech.buzen.businesschinese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The rules the jobs rest on: BusinessDB's upserts, pages, favourites, quiz marks and unlocking,
 * the daily word and search; BusinessFunctions' quiz percentage, file names and titles; and
 * BussinessConnection's form POST against the content server.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Supplies the column keys such as d_id and d_pk and the constants such as vocabulary, phrase
     * and stateAttempted that the assertions compare with.
     */
    private final BusinessVariables bv = new BusinessVariables();
    private final BusinessFunctions bf = new BusinessFunctions();
    private BusinessDB bd;

    @Before
    public void open() {
        // The daily-word test opens a second BusinessDB on this same context to show that the
        // chosen id is stored, not held in the instance.
        bd = new BusinessDB(RuntimeEnvironment.getApplication());
    }

    /** Word no n has id 1000+n, Chinese 中n, pinyin zhongn, Chinese phrase 句n. */
    private void word(int no, String type, String category, String english, String ephrase) {
        // Word 7 gets Chinese phrase 句7 and an audio URL ending in a7.wav; the search test relies
        // on these derived values.
        bd.addDictionary("" + (1000 + no), "" + no, type, category, english, "中" + no, "zhong" + no, ephrase,
                "句" + no, "ju" + no, "http://host/media/a" + no + ".wav", "1", "" + no);
    }

    private void question(int no) {
        // Links question no to word no through dictionary id 1000+no; markQuestion is keyed by the
        // second value, so question(2) is marked through "502" and read back through "1002".
        bd.addQuestion("" + no, "" + (500 + no), "" + (1000 + no), bv.vocabulary, "a", "i", "q",
                "a", "a", "", "b", "b", "", "c", "c", "", "d", "d", "", "1");
    }

    private List<String> ids(ArrayList<HashMap<String, Object>> rows) {
        List<String> ids = new ArrayList<>();
        // Keeps row order, so each assert on the list checks ordering as well as membership.
        for (HashMap<String, Object> row : rows) ids.add((String) row.get(bv.d_id));
        return ids;
    }

    private List<String> range(int from, int to) {
        List<String> ids = new ArrayList<>();
        // Counts up or down, inclusive of both ends: range(1, 20) gives "1001" to "1020", and
        // range(25, 6) gives "1025" down to "1006", 20 ids.
        for (int no = from; from <= to ? no <= to : no >= to; no += from <= to ? 1 : -1) ids.add("" + (1000 + no));
        return ids;
    }

    private String last(ArrayList<HashMap<String, Object>> rows, String key) {
        // Throws IndexOutOfBoundsException on an empty list, so it is only called on pages known
        // to hold rows.
        return (String) rows.get(rows.size() - 1).get(key);
    }

    @Test
    public void upsertsReplaceContentAndKeepLocalState() {
        word(1, bv.vocabulary, "1", "card", "");
        word(2, bv.vocabulary, "1", "colleague", "");
        HashMap<String, Object> fresh = bd.getDictionaryById("1002");
        // A newly added word starts as not a favourite and locked.
        assertEquals("false", fresh.get(bv.d_fav));
        assertEquals("locked", fresh.get(bv.d_state));
        String pk = (String) bd.getDictionaryById("1001").get(bv.d_pk);
        bd.dictionaryFav("1001");
        bd.dictionaryState("1001", bv.stateAttempted);
        question(1);
        bd.markQuestion("501", "100");

        // Adding id 1001 again must replace its content but keep its pk, favourite flag, state and
        // quiz mark, and must not add a row, so the count stays 2.
        word(1, bv.vocabulary, "1", "business card", "");
        question(1);
        HashMap<String, Object> again = bd.getDictionaryById("1001");
        assertEquals(2, bd.countDictionary());
        assertEquals("business card", again.get(bv.d_english));
        assertEquals(pk, again.get(bv.d_pk));
        assertEquals("true", again.get(bv.d_fav));
        assertEquals(bv.stateAttempted, again.get(bv.d_state));
        assertEquals("100", bd.getQuestionMarksByDictionaryId("1001"));

        // The same category id sent twice is one row holding the later name.
        bd.addCategory("1", "0", "Greeting", "1", "icon", "false", "1");
        bd.addCategory("1", "0", "Greetings", "1", "icon", "false", "1");
        assertEquals(1, bd.countCategories());
        assertEquals("Greetings", bd.getCategoryName("1"));
    }

    @Test
    public void wordPagesFollowCategoryTypeAndPk() {
        // An empty dictionary reports "0" rather than null.
        assertEquals("0", bd.getLastestWordNo());
        for (int no = 1; no <= 23; no++) word(no, bv.vocabulary, "1", "w" + no, "");
        word(24, bv.phrase, "1", "p", "");
        word(25, bv.vocabulary, "2", "other", "");
        word(26, bv.vocabulary, "1", "w26", "");
        word(27, bv.vocabulary, "1", "w27", "");
        assertEquals("27", bd.getLastestWordNo());

        // Cursor "0" asks for the first page, which holds 20 rows: words 1 to 20.
        ArrayList<HashMap<String, Object>> page = bd.getCategoryDictionaryByType("1", bv.vocabulary, "0");
        assertEquals(range(1, 20), ids(page));
        assertEquals(bv.play, page.get(0).get(bv.list_audio_state));
        page = bd.getCategoryDictionaryByType("1", bv.vocabulary, last(page, bv.d_pk));
        // The second page starts after the pk of 1020 and skips 1024, which is a phrase, and 1025,
        // which is in category 2, leaving five rows.
        assertEquals(Arrays.asList("1021", "1022", "1023", "1026", "1027"), ids(page));
        // Past the last row the query returns an empty list, which is how paging ends.
        assertTrue(bd.getCategoryDictionaryByType("1", bv.vocabulary, last(page, bv.d_pk)).isEmpty());
        assertEquals(Arrays.asList("1024"), ids(bd.getCategoryDictionaryByType("1", bv.phrase, "0")));
    }

    @Test
    public void searchMatchesAnyTextUpToTheLimit() {
        // Word 3 has English "Contract" and word 4 has phrase "Sign the contract"; every other
        // word has English "w" and no phrase.
        for (int no = 1; no <= 27; no++) word(no, bv.vocabulary, "1", no == 3 ? "Contract" : "w", no == 4 ? "Sign the contract" : "");
        List<String> zhong2 = range(20, 27);
        zhong2.add(0, "1002");
        // Upper-case "ZHONG2" still matches pinyin zhong2 and zhong20 to zhong27, nine rows,
        // returned in id order.
        assertEquals(zhong2, ids(bd.searchDictionary("ZHONG2", "50")));
        // The second argument caps the result at five of those nine.
        assertEquals(5, bd.searchDictionary("zhong2", "5").size());
        // Only 1007 matches, since 句17 and 句27 have a digit between 句 and 7.
        assertEquals(Arrays.asList("1007"), ids(bd.searchDictionary("句7", "50")));
        // Matches the English of 1003 and the phrase of 1004 regardless of case.
        assertEquals(Arrays.asList("1003", "1004"), ids(bd.searchDictionary("contract", "50")));
        assertTrue(bd.searchDictionary("nothing", "50").isEmpty());
    }

    @Test
    public void favouritesNewestFirstInPages() {
        for (int no = 1; no <= 25; no++) {
            word(no, bv.vocabulary, "1", "w", "");
            bd.dictionaryFav("" + (1000 + no));
        }
        word(26, bv.vocabulary, "1", "not a favourite", "");
        bd.dictionaryUnFav("1003");
        // Twenty-five favourites minus the one removed gives 24; word 26 was never marked.
        assertEquals(24, bd.countFavorites());

        ArrayList<HashMap<String, Object>> page = bd.getFavorites("0");
        // Newest favourite first: the first page is 1025 down to 1006, 20 rows.
        assertEquals(range(25, 6), ids(page));
        page = bd.getFavorites(last(page, bv.d_pk));
        // The rest skips 1003, which was removed.
        assertEquals(Arrays.asList("1005", "1004", "1002", "1001"), ids(page));
        assertTrue(bd.getFavorites(last(page, bv.d_pk)).isEmpty());
    }

    @Test
    public void quizMarksPercentAndUnlocking() {
        word(1, bv.vocabulary, "1", "no quiz", "");
        for (int no = 2; no <= 4; no++) {
            word(no, bv.vocabulary, "1", "w", "");
            question(no);
        }
        word(5, bv.vocabulary, "2", "w", "");
        question(5);

        // Word 1 has no question and word 5 is in category 2, so only 1002 to 1004 are listed.
        assertEquals(Arrays.asList("1002", "1003", "1004"), ids(bd.getCategoryDictionaryWithQuizzes("1", "0")));
        // The first word of a category is counted among words with quizzes only, so 1002 is first
        // in category 1 even though 1001 has a lower number.
        assertTrue(bd.isFirstInCategory("1002", "1"));
        assertFalse(bd.isFirstInCategory("1001", "1"));
        assertFalse(bd.isFirstInCategory("1003", "1"));
        assertFalse(bd.isFirstInCategory("1005", "1"));
        assertTrue(bd.isFirstInCategory("1005", "2"));
        assertEquals("locked", bd.getDictionaryState("1003"));
        assertFalse(bd.isCategoryAttempted("1"));
        bd.dictionaryState("1003", bv.stateAttempted);
        // Once any word in the category is attempted, the category counts as attempted; category 2
        // is unaffected.
        assertTrue(bd.isCategoryAttempted("1"));
        assertFalse(bd.isCategoryAttempted("2"));

        // A word whose question was never marked returns null, not "0".
        assertNull(bd.getQuestionMarksByDictionaryId("1002"));
        // A category with no marks, or with no words at all like "9", gives 0 instead of failing.
        assertEquals(0, bf.categoryQuizPercent("1", bd));
        assertEquals(0, bf.categoryQuizPercent("9", bd));
        bd.markQuestion("502", "100");
        bd.markQuestion("503", "0");
        assertEquals("100", bd.getQuestionMarksByDictionaryId("1002"));
        // One of three quizzed words scored 100, so 1/3 gives 33; with two of three, 66.7 becomes
        // 67, so the share is rounded rather than cut off.
        assertEquals(33, bf.categoryQuizPercent("1", bd));
        bd.markQuestion("504", "100");
        assertEquals(67, bf.categoryQuizPercent("1", bd));
        // Marking 502 again overwrites its earlier 100, bringing the count back to one of three.
        bd.markQuestion("502", "0");
        assertEquals(33, bf.categoryQuizPercent("1", bd));
        assertEquals(0, bf.categoryQuizPercent("2", bd));
    }

    @Test
    public void dailyWordStaysAllDay() {
        // With no words stored, no daily word can be picked.
        assertNull(bd.getSetDailyWordId());
        for (int no = 1; no <= 30; no++) word(no, bv.vocabulary, "1", "w", "");
        String id = bd.getSetDailyWordId();
        assertTrue(bd.isDictionaryExisting(id));
        // Repeated calls return the same id instead of picking again.
        for (int i = 0; i < 20; i++) assertEquals(id, bd.getSetDailyWordId());
        assertEquals(id, new BusinessDB(RuntimeEnvironment.getApplication()).getSetDailyWordId());
    }

    @Test
    public void fileNamesAndTitles() {
        // The name is the last path segment; an encoded path in the query is decoded, a trailing
        // query is dropped, a bare name is returned as it is, and null gives null.
        assertEquals("a1.wav", bf.getFileNameFromURL("http://host/media/a1.wav"));
        assertEquals("b.wav", bf.getFileNameFromURL("http://host/get?path=media%2Fb.wav"));
        assertEquals("c.wav", bf.getFileNameFromURL("http://host/media/c.wav?v=2"));
        assertEquals("d.wav", bf.getFileNameFromURL("d.wav"));
        assertNull(bf.getFileNameFromURL(null));

        word(1, bv.vocabulary, "1", "card", "May I have your card?");
        word(2, bv.vocabulary, "1", "N/A", "Only a phrase");
        word(3, bv.vocabulary, "1", "", "na");
        word(4, "Phrase", "1", "hello", "Nice to meet you.");
        word(5, bv.phrase, "1", "goodbye", "n/a");
        // The title is the English unless that is "N/A", in which case the phrase is used; word 3
        // has neither and gets "N/A".
        assertEquals("card", bf.getDictionaryTitle("1001", bd));
        assertEquals("Only a phrase", bf.getDictionaryTitle("1002", bd));
        assertEquals("N/A", bf.getDictionaryTitle("1003", bd));
        // Word 4, typed with the literal "Phrase", is titled by its phrase; word 5 of type
        // bv.phrase has phrase "n/a" and falls back to its English.
        assertEquals("Nice to meet you.", bf.getDictionaryTitle("1004", bd));
        assertEquals("goodbye", bf.getDictionaryTitle("1005", bd));
        // An id with no row also gives "N/A".
        assertEquals("N/A", bf.getDictionaryTitle("1099", bd));
    }

    @Test
    public void connectionPostsTheFormAndReturnsNullOnFailure() throws Exception {
        Host.server();
        String found = bf.searchDictionary("contract");
        // The reply is passed through as raw JSON text, so the checks look for the quoted ids
        // inside it.
        assertTrue(found, found.contains("\"success\":1") && found.contains("\"1021\"") && !found.contains("\"1001\""));
        assertTrue(bf.searchDictionary("名片").contains("\"1001\""));
        // The reply quotes the term lowercased as r&d, which shows the ampersand reached the
        // server inside the value and did not split the form.
        assertTrue(bf.searchDictionary("R&D").contains("No results for \\\"r&d\\\""));

        ContentValues values = new ContentValues();
        values.put("key", "contract");
        BussinessConnection bc = new BussinessConnection();
        // A path the server does not serve gives null.
        assertNull(bc.GetHTTPData(bv.domGet + "api-none", values));
        URL dom = new URL(bv.domGet);
        int port;
        // Binding port 0 yields a free port, and closing the socket leaves nothing listening
        // there, so the next call is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        assertNull(bc.GetHTTPData(new URL(dom.getProtocol(), dom.getHost(), port, "/api-search").toString(), values));
        // The same form on the served path returns data, so the two nulls come from the path and
        // the port alone.
        assertNotNull(bc.GetHTTPData(bv.domGet + "api-search", values));
    }
}
