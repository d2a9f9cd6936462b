/*
 * Runs a first-time setup screen that fills the local database with either categories or
 * dictionary entries from the server, then closes itself. The extra stored under bv.setup picks
 * the section. getList is called from onResume and from pull-to-refresh. It finishes at once when
 * both tables already hold rows; otherwise it starts a worker thread that downloads and parses the
 * JSON. The download methods post every view update and database insert back to the UI thread. A
 * failure leaves the screen open with a message, and the user retries by sliding down.
 */
package com.tech.buzen.businesschinese;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetUp extends AppCompatActivity {
    /**
     * These are static, so each onCreate replaces them. They must be set before getList runs,
     * because allComplete and both download methods read bd, bv and bf.
     */
    final Context context = this; public static BusinessDB bd;public static BusinessVariables bv;public static BusinessFunctions bf;
    /**
     * setup holds the section name taken from the launching intent, or bv.categories when none can
     * be read. The views are looked up once in onCreate.
     */
    ProgressBar loader; String setup ; TextView error; ListView lv; RelativeLayout root;
    SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Set Up");


        bv = new BusinessVariables(); bd = new BusinessDB(context); bf=new BusinessFunctions();

        root = findViewById(R.id.root);
        lv = findViewById(R.id.lv);

        // The loader starts visible and the error line starts hidden and empty. The loader is
        // hidden again only on a failure or an empty result, because a successful load finishes
        // the activity.
        loader = findViewById(R.id.loader); loader.setVisibility(View.VISIBLE);
        error = findViewById(R.id.error); error.setVisibility(View.GONE); error.setText("");

        try {
            // When the intent carries no extras, getExtras() returns null and this line throws, so
            // the catch falls back to the categories section.
            setup=getIntent().getExtras().getString(bv.setup);
        }catch (Exception e){
            setup=bv.categories;
        }

        mSwipeRefreshLayout = findViewById(R.id.swiperefresh);
        // A pull-to-refresh reruns the whole getList check. A retry therefore also closes the
        // screen at once if both tables have filled in meanwhile.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getList();
                    }
                }
        );

        lv.setOnScrollListener(new ListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
                // Refresh is allowed only when the list sits at its very top: the first visible
                // row is index 0 and its top edge is not above the list. For example, a first row
                // at top -12 after a small scroll disables the gesture. An empty list counts as
                // top 0 and leaves it enabled.
                int topRowVerticalPosition = (lv == null || lv.getChildCount() == 0) ? 0 : lv.getChildAt(0).getTop();
                mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

    }

    void getList(){
        // getList is called on the UI thread, so the network download is moved to a new thread
        // started on each call.
        if(BusinessNetwork.isNetworkAvailable(context)){
            // Nothing is downloaded when both sections already have rows.
            if(allComplete()){
                closeSetUp();
            }else{
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a lowercased setup equal to bv.dictionary picks the dictionary. Any
                        // other value downloads categories.
                        if(setup.toLowerCase().contentEquals(bv.dictionary)){
                            downloadDictionary();
                        }else{
                            downloadCategories();
                        }
                    }
                }).start();
            }
        }else{
            // When offline, both progress indicators stop and the message is shown; the user pulls
            // down to retry once connected.
            loader.setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(false);
            error.setText("No Internet Connection");
            error.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Runs on the worker thread. It fetches the category JSON and, on success, hands the array to
     * the UI thread, which inserts each row through bd.addCategory and then lets checkIfDone
     * decide whether setup may end. The reply must contain success, title and message: any missing
     * key throws JSONException and leads to the result-error text, even when success is 1.
     */
    void downloadCategories(){
        try {

            String result = bf.categories("");
            Log.e("Result: ", "-->" + result);

            try {

                JSONObject jsonObject = new JSONObject(result);
                int success = jsonObject.getInt("success");
                // The title value is discarded, but reading it still turns a missing title key
                // into a JSON error.
                jsonObject.getString("title");
                String message = jsonObject.getString("message");

                if (success == 1) {

                    // A missing categories array throws here, before anything is posted to the UI
                    // thread.
                    final JSONArray categoryArray = jsonObject.getJSONArray("categories");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < categoryArray.length(); i++) {
                                try {
                                    // A row missing any of its seven string fields is skipped with
                                    // a stack trace; the remaining rows are still inserted.
                                    JSONObject objCategory = categoryArray.getJSONObject(i);

                                    String id = objCategory.getString("id");
                                    String parent_id = objCategory.getString("parent_id");
                                    String name = objCategory.getString("name");
                                    String icon = objCategory.getString("icon");
                                    String paid = objCategory.getString("paid");
                                    String position = objCategory.getString("position");
                                    String status = objCategory.getString("status");

                                    // The argument order differs from the read order: position is
                                    // passed before icon and paid.
                                    bd.addCategory(id, parent_id, name, position, icon, paid, status);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Called after the loop, so the count it checks includes the rows just
                            // inserted.
                            checkIfDone(bv.categories);
                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A reply with success other than 1 shows the server's own message
                            // text.
                            error.setText("" + message);
                            error.setVisibility(View.VISIBLE);
                            loader.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }


            } catch (final JSONException e) {
                // Covers malformed JSON or a missing key. The UI update is posted first and the
                // stack trace printed afterwards.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        error.setText("Category Result Error. Please slide down to retry");
                        error.setVisibility(View.VISIBLE);
                        loader.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });

                e.printStackTrace();
            } catch (NullPointerException e) {
                // A NullPointerException thrown inside the parsing block is reported as a network
                // error, not a result error.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        error.setText("Network Error. Please slide down to retry");
                        error.setVisibility(View.VISIBLE);
                        loader.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });

            }


        }catch (Exception e){
            // Any other exception, including one thrown by bf.categories itself, ends with the
            // generic message.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    error.setText("Unknown Error. Please slide down to retry");
                    error.setVisibility(View.VISIBLE);
                    loader.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });

            e.printStackTrace();

        }
    }

    /**
     * Follows the same flow as downloadCategories, but for the dictionary. The request passes the
     * value bd.getLastestWordNo() returns. Each reply entry needs all thirteen string fields, or
     * that entry is skipped.
     */
    void downloadDictionary(){
        try {

            String result = bf.dictionary(bd.getLastestWordNo(), null);
            Log.e("Result: ", "-->" + result);

            try {

                JSONObject jsonObject = new JSONObject(result);
                int success = jsonObject.getInt("success");
                jsonObject.getString("title");
                String message = jsonObject.getString("message");

                if (success == 1) {

                    final JSONArray jsonArray = jsonObject.getJSONArray("dictionary");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                try {
                                    JSONObject objDictionary = jsonArray.getJSONObject(i);

                                    String no = objDictionary.getString("no");
                                    String id = objDictionary.getString("id");
                                    String d_type = objDictionary.getString("d_type");
                                    String category = objDictionary.getString("category");
                                    String english = objDictionary.getString("english");
                                    String chinese = objDictionary.getString("chinese");
                                    String pinyin = objDictionary.getString("pinyin");
                                    String ephrase = objDictionary.getString("ephrase");
                                    String cphrase = objDictionary.getString("cphrase");
                                    String pphrase = objDictionary.getString("pphrase");
                                    String audio = objDictionary.getString("audio");
                                    String status = objDictionary.getString("status");
                                    String position = objDictionary.getString("position");

                                    // addDictionary takes id before no, the reverse of the order
                                    // the fields are read.
                                    bd.addDictionary(id, no, d_type, category, english, chinese, pinyin, ephrase, cphrase, pphrase, audio, status, position);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Called only after every entry has been tried, so an all-skipped
                            // reply reaches the empty-table case in checkIfDone.
                            checkIfDone(bv.dictionary);
                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            error.setText("" + message);
                            error.setVisibility(View.VISIBLE);
                            loader.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }


            } catch (final JSONException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        error.setText("Dictionary Result Error. Please slide down to retry");
                        error.setVisibility(View.VISIBLE);
                        loader.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });

                e.printStackTrace();
            } catch (NullPointerException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        error.setText("Network Error. Please slide down to retry");
                        error.setVisibility(View.VISIBLE);
                        loader.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });

            }


        }catch (Exception e){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    error.setText("Unknown Error. Please slide down to retry");
                    error.setVisibility(View.VISIBLE);
                    loader.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });

            e.printStackTrace();

        }
    }


    /**
     * Closes only if the section just loaded now has at least one row. With zero rows the screen
     * stays open, shows the section's result error and stops its loader and spinner.
     */
    void checkIfDone(String section){
        if(section.toLowerCase().contentEquals(bv.dictionary)){
            if(bd.countDictionary()>0){
                closeSetUp();
                return;
            }
        }else {
            if(bd.countCategories()>0){
                closeSetUp();
                return;
            }
        }
        // Reached only when the table just loaded is still empty. For example, success 1 with an
        // empty categories array leaves countCategories at 0, so "Category Result Error" is shown.
        error.setText((section.toLowerCase().contentEquals(bv.dictionary) ? "Dictionary" : "Category") + " Result Error. Please slide down to retry");
        error.setVisibility(View.VISIBLE);
        loader.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * The single exit point: getList, a finished load, a complete back press and a confirmed early
     * back all end here.
     */
    void closeSetUp(){
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        // getList runs before super.onResume on every return to the screen, so each return starts
        // a fresh check and possibly a download.
        getList();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back, and the toolbar's up arrow through onSupportNavigateUp, leave at once only when
        // both sections have rows; otherwise the user must confirm.
        if(allComplete()){
            closeSetUp();
        }else {
            warn();
        }
    }


    boolean allComplete(){
        // The counts are read fresh on each call; a single empty table makes setup incomplete.
        return bd.countCategories()>0 && bd.countDictionary()>0;
    }

    public void warn(){
        // The dialog is built and shown on the UI thread. Yes closes the screen; No only lets the
        // dialog close.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Back!");

                builder.setMessage("Are you sure you would like to go back before Business Chinese is not yet fully setup?").setCancelable(true).setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                closeSetUp();
                            }
                        }).setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alert = builder.create();

                try {
                    // Any exception from showing the dialog is swallowed, and the screen stays as
                    // it was.
                    alert.show();
                } catch (Exception e) { }
            }
        });
    }
}
