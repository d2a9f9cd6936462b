/*
 * Lists the locally stored categories and lets the user download each category's dictionary
 * entries and then its quizzes, storing both in the local database. onResume and a
 * swipe-to-refresh call getList, which builds a CategoryAdapter from the database or shows a "No
 * Categories" message. Each row shows either a quiz progress circle or a download button, and the
 * button's meaning depends on whether the category's dictionary is already stored. The downloads
 * run on worker threads, then post the database inserts and the list refresh back to the UI
 * thread. The helper objects and the adapter are static fields, replaced whenever onCreate or
 * getList runs, and one shared non-cancelable downloadDialog covers the screen while a download is
 * in progress.
 */
package com.tech.buzen.businesschinese;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizTrack extends Fragment {
    ProgressBar loader;
    TextView error;
    /**
     * Static, so the scroll listener and getList read whichever list the most recently created
     * view assigned here.
     */
    public static ListView lv;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * These helpers are created in onCreate and replaced each time it runs; the inner adapter and
     * the download methods all reach the database through bd.
     */
    public static BusinessVariables bv;
    public static BusinessFunctions bf;
    public static BusinessDB bd;
    /**
     * Replaced on every successful getList; both download methods call notifyDataSetChanged on it
     * after storing rows, so the rows rebind with the new state.
     */
    public static CategoryAdapter categoryAdapter;
    /**
     * One dialog serves both download kinds; because it is not cancelable, the outcome handlers of
     * the download methods are what dismiss it.
     */
    Dialog downloadDialog ;
    RelativeLayout root;
    JSONArray jsonArray=null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bv=new BusinessVariables();
        bd=new BusinessDB(getActivity());
        bf=new BusinessFunctions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_list, container, false);
        root=view.findViewById(R.id.root);
        // An empty listener still makes the root clickable, so taps on empty space are consumed
        // here instead of passing to views underneath.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // The dialog is rebuilt with every view creation; its window background is cleared so only
        // the layout's own drawable shows, and any failure doing so is ignored.
        downloadDialog = new Dialog(getContext());
        downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        downloadDialog.setCancelable(false);
        downloadDialog.setContentView(R.layout.download_dialog);
        try{
            downloadDialog.getWindow().setBackgroundDrawable(null);
        }catch (Exception e){

        }
        lv = view.findViewById(R.id.lv);
        loader = view.findViewById(R.id.loader);
        // The loader stays visible until getList either fills the list or reports that there are
        // no categories.
        loader.setVisibility(View.VISIBLE);
        error=view.findViewById(R.id.error);
        error.setVisibility(View.GONE);
        error.setText("");
        mSwipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        // Pull-to-refresh only rereads the local database; it does not start a network download.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getList();
            }
        });
        // Refresh when at the top only
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // The top of the first visible child is negative once that row is partly scrolled
                // off; with no children it counts as 0, so refresh stays possible on an empty
                // list.
                int topRowVerticalPosition =
                        (lv == null || lv.getChildCount() == 0) ?
                                0 : lv.getChildAt(0).getTop();
                // Example: firstVisibleItem 0 with top -12 disables the refresh, and top 0 enables
                // it, so a downward swipe mid-list scrolls instead of refreshing.
                mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });
        return view;
    }
    void showSnack(String message){
        Snackbar mSnackbar = Snackbar.make(root, message, Snackbar.LENGTH_LONG);
        // setDuration(700) overrides LENGTH_LONG, so the snackbar shows for 700 milliseconds.
        mSnackbar.setDuration(700).show();
    }
    /**
     * A zero category count, a null result or an empty result all end in noCategories; only a
     * non-empty list gets a new adapter and stops the spinners.
     */
    void getList(){
        if(bd.countCategories() >0){
            ArrayList<HashMap<String, Object>> aList = bd.getBarenCategories("0");
            if(aList!=null) {
                if (aList.size() > 0) {
                    categoryAdapter = new CategoryAdapter(getActivity(), aList);
                    lv.setAdapter(categoryAdapter);
                    loader.setVisibility(View.GONE);
                    error.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                }else{
                    noCategories();
                }
            }else{
                noCategories();
            }
        }else{
            noCategories();
        }
    }
    /**
     * The list's current adapter is left in place, so rows from an earlier load can stay on screen
     * under the message.
     */
    void noCategories(){
        loader.setVisibility(View.GONE);
        error.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);
        error.setText("No Categories");
    }

    /**
     * The view fields below are overwritten for each row, so they only point at the last row
     * built; the click listeners instead capture _id and _name, which keeps them tied to their own
     * row.
     */
    public class CategoryAdapter extends BucketListAdapter<String> {
        private Activity mActivity;
        ArrayList<HashMap<String, Object>> data;
        TextView category;
        LinearLayout download;
        RelativeLayout stat;
        TextView percent;
        CircularProgressBar sbar;
        ImageView indicator;
        HashMap<String, Object> resultp = new HashMap<String, Object>();


        public CategoryAdapter(Activity activity, ArrayList<HashMap<String, Object>> arraylist) {
            super(activity, arraylist);
            mActivity = activity;
            data = arraylist;
        }

        @Override
        protected View getBucketElement(int position, HashMap<String, Object> item) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            resultp = data.get(position);
            View itemView = inflater.inflate(R.layout.track_row, null);
            category = itemView.findViewById(R.id.categoryName);
            download = itemView.findViewById(R.id.download);
            stat = itemView.findViewById(R.id.stat);
            percent = itemView.findViewById(R.id.percent);
            sbar = itemView.findViewById(R.id.sBar);
            indicator=itemView.findViewById(R.id.indicator);

            final String _id = (String) resultp.get(bv.c_id);
            final String _name = (String) resultp.get(bv.c_name);

            category.setText(_name);
            // A category that already has quiz questions shows its score circle; otherwise it
            // shows the download button.
            int dictionaryInQuiz=bd.countDictionaryWithQuizByCategory(_id);
            if(dictionaryInQuiz>0){
                stat.setVisibility(View.VISIBLE);
                download.setVisibility(View.GONE);
                // The percentage from bf is used for both the progress circle and the label, e.g.
                // 45 gives a 45 progress and the text "45%".
                int categoryPercent = bf.categoryQuizPercent(_id, bd);
                sbar.setProgress(categoryPercent);
                percent.setText(categoryPercent + "%");
            }else{
                stat.setVisibility(View.GONE);
                download.setVisibility(View.VISIBLE);
            }
            // The icon tells the user which download the button starts: dictionary content when
            // none is stored, quizzes once it is.
            if(!bd.categoryHasDictionary(_id)){
                indicator.setImageResource(R.drawable.ic_dictionary_content);
            }else{
                indicator.setImageResource(R.drawable.ic_take_quiz);
            }
            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The download is two steps: the dictionary must be stored first, and only a
                    // later tap fetches the quizzes.
                    if(!bd.categoryHasDictionary(_id)){
                        Toast.makeText(getContext(),"Download category dictionary Content",Toast.LENGTH_SHORT).show();
                        downloadCategoryDictionary(_name,_id);
                        return;
                    }else{
                        // The connection is checked before the dialog is shown; the quiz download
                        // runs on a new thread because the download call returns its response
                        // string synchronously.
                        boolean netconnect = BusinessNetwork.isNetworkAvailable(getContext());
                        if(netconnect){
                            Toast.makeText(getContext(),"Downloading Quizzes",Toast.LENGTH_SHORT).show();
                            downloadDialog.show();
                            new Thread(new Runnable() {
                                public void run() {
                                    downloadCategoryQuizzes(_id,_name);
                                }
                            }).start();
                        }else{
                            alert("No connection","Please check your internet connection");
                        }
                    }

                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count is read again at tap time, so a row whose quizzes were stored
                    // after it was bound still opens.
                    int dictionaryInQuiz=bd.countDictionaryWithQuizByCategory(_id);
                    if(dictionaryInQuiz>0) {
                        // The quiz fragment is added on top of the content with back stack name
                        // "quiztrack", and the same tag is recorded through setLastQuizCallTag
                        // before the shared transaction is committed.
                        CategoryQuizzes frag = CategoryQuizzes.newInstance(_name,_id);
                        MainActivity.ft = getActivity().getSupportFragmentManager().beginTransaction();
                        MainActivity.ft.add(R.id.content, frag);
                        MainActivity.ft.addToBackStack("quiztrack");
                        MainActivity.setLastQuizCallTag("quiztrack");
                        MainActivity.ft.commit();
                    }
                }
            });

            return itemView;
        }
    }

    /**
     * Posts a confirmation dialog to the UI thread; Proceed checks the connection, shows the
     * download dialog and starts downloadDictionary on a new thread, while Cancel does nothing.
     */
    public void downloadCategoryDictionary(final String cname,final String cid) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Download " + cname);
                builder.setMessage("Business Chinese would like to download "+cname+" resources from online.")
                        .setCancelable(false)
                        .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                boolean netconnect = BusinessNetwork.isNetworkAvailable(getContext());
                                if(netconnect){
                                    downloadDialog.show();
                                    new Thread(new Runnable() {
                                        public void run() {
                                            downloadDictionary(cid);
                                        }
                                    }).start();
                                }else{
                                    Toast.makeText(getContext(),"No Internet connection",Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog alert = builder.create();
                // Any exception while showing the dialog is ignored, so no confirmation appears in
                // that case.
                try {
                    alert.show();
                }catch (Exception e){

                }

            }
        });
    }
    /**
     * Runs on a worker thread. The response must hold success, title and message; a missing title
     * makes even a successful reply go to the result-error toast.
     */
    void downloadDictionary(final String cid){
        // The activity is taken once, so a download that ends after the user has left the screen
        // still reaches it; one that starts after that only closes the dialog.
        final Activity activity = getActivity();
        if (activity == null) { downloadDialog.dismiss(); return; }
        try {
            // A NullPointerException raised while reading this response is reported as a network
            // error by the inner catch below.
            String result = bf.dictionary("0", cid);
            Log.e("Result: ", "-->" + result);

            try {
                final JSONObject json = new JSONObject(result);
                int success = json.getInt("success");
                String title = json.getString("title");
                final String message = json.getString("message");
                if (success == 1) {
                    final JSONArray jsonArray = json.getJSONArray("dictionary");
                    // Parsing happens on the worker thread, but the inserts run inside this
                    // UI-thread runnable, followed by the dismiss and the list refresh.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // A broken entry is skipped alone: with three entries where the second
                            // has no "pinyin", the first and third are stored and the second only
                            // prints a stack trace.
                            for (int n = 0; n < jsonArray.length(); n++) {
                                try {
                                    JSONObject c = jsonArray.getJSONObject(n);
                                    String no = c.getString("no");
                                    String id = c.getString("id");
                                    String dType = c.getString("d_type");
                                    String category=c.getString("category");
                                    String english = c.getString("english");
                                    String chinese = c.getString("chinese");
                                    String pinyin = c.getString("pinyin");
                                    String ephrase = c.getString("ephrase");
                                    String cphrase = c.getString("cphrase");
                                    String pphrase = c.getString("pphrase");
                                    String audio=c.getString("audio");
                                    String status=c.getString("status");
                                    String position=c.getString("position");

                                    bd.addDictionary(id, no, dType, category, english, chinese, pinyin,
                                            ephrase, cphrase, pphrase, audio,status,position);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                            downloadDialog.dismiss();
                            // Rebinding lets each row recheck categoryHasDictionary, so its icon
                            // switches to the quiz icon.
                            categoryAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    // A reply with any success value other than 1 shows the server's message and
                    // closes the dialog without storing anything.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, ""+message, Toast.LENGTH_SHORT).show();
                            downloadDialog.dismiss();
                        }
                    });
                }
            } catch (JSONException e) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, "Dictionary Result Error. Please slide down to retry", Toast.LENGTH_SHORT).show();
                        downloadDialog.dismiss();
                    }
                });
                e.printStackTrace();
            }catch (NullPointerException npe){
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, "Network Error. Please slide down to retry", Toast.LENGTH_SHORT).show();
                        downloadDialog.dismiss();
                    }
                });
            }
        } catch (Exception e) {
            // This outer catch handles failures outside JSON parsing, such as an exception thrown
            // by the download call itself.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, "Unknown Error. Please slide down to retry", Toast.LENGTH_SHORT).show();
                    downloadDialog.dismiss();
                }
            });
            e.printStackTrace();
        }
    }

    /**
     * Works like downloadDictionary, but the quizzes array is read on the UI thread, and every
     * outcome is shown with alert instead of a toast.
     */
    void downloadCategoryQuizzes(String cid,String cname){
        // The activity is taken once, as in downloadDictionary.
        final Activity activity = getActivity();
        if (activity == null) { downloadDialog.dismiss(); return; }
        try {

            // The arguments here are (cid, "0"), the reverse order of the dictionary call.
            String result = bf.category_quizzes(cid,"0");
            try {
                final JSONObject json = new JSONObject(result);
                int success = json.getInt("success");
                String title = json.getString("title");
                String message = json.getString("message");
                // Any "success" value other than 1, and a success without its quizzes array, is
                // shown to the user as the category having no quizzes.
                if (success == 1) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            final JSONArray  jsonArray = json.getJSONArray("quizzes");
                                                        for (int n = 0; n < jsonArray.length(); n++) {

                                                            try {
                                                                // Each of the twenty fields must be present; a quiz
                                                                // row missing any of them is skipped with a stack
                                                                // trace while the rest are still stored.
                                                                JSONObject c = jsonArray.getJSONObject(n);
                                                                String qno = c.getString("qno");
                                                                String qid = c.getString("qid");
                                                                String qdic = c.getString("qdic");
                                                                String qtype = c.getString("qtype");
                                                                String qanswer = c.getString("qanswer");
                                                                String qinst = c.getString("qinst");
                                                                String qquestion = c.getString("qquestion");
                                                                String qoa = c.getString("qoa");
                                                                String soa = c.getString("soa");
                                                                String aoa = c.getString("aoa");
                                                                String qob = c.getString("qob");
                                                                String sob = c.getString("sob");
                                                                String aob = c.getString("aob");
                                                                String qoc = c.getString("qoc");
                                                                String soc = c.getString("soc");
                                                                String aoc = c.getString("aoc");
                                                                String qod = c.getString("qod");
                                                                String sod = c.getString("sod");
                                                                String aod = c.getString("aod");
                                                                String qstatus = c.getString("qstatus");
                                                                bd.addQuestion(qno, qid, qdic, qtype, qanswer, qinst, qquestion,
                                                                        qoa, soa, aoa, qob, sob, aob, qoc, soc, aoc, qod, sod, aod,qstatus);

                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        // After the inserts, the refresh makes
                                                        // countDictionaryWithQuizByCategory positive for
                                                        // this category, so its row switches from the
                                                        // download button to the score circle.
                                                        downloadDialog.dismiss();
                                                        categoryAdapter.notifyDataSetChanged();

                                                    }catch (JSONException e){
                                                        downloadDialog.dismiss();
                                                        alert("No content", "This category has no quizzes.");
                                            }
                                    }
                                });

                } else {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            downloadDialog.dismiss();
                            alert("No content", "This category has no quizzes.");
                        }
                    });
                }
            } catch (JSONException e) {
                // Malformed JSON, or a reply missing success, title or message, is shown as a
                // communication error.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        downloadDialog.dismiss();
                        alert("Communication Error", "Unable to download category quizzes");
                    }
                });
                e.printStackTrace();
            }catch (NullPointerException npe){

                // A NullPointerException during parsing gets its own "App Error" alert.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        downloadDialog.dismiss();
                        alert("App Error", "Unable to download category quizzes");

                    }
                });
            }
        } catch (Exception e) {
            // The outer catch covers failures of the download call itself, and the user sees a
            // generic error alert.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    downloadDialog.dismiss();
                    alert("Error", "Unable to download category quizzes");
                }
            });
            e.printStackTrace();
        }

    }

    /**
     * This can be called from worker threads because building and showing the dialog is posted to
     * the UI thread. The dialog can be dismissed by back or an outside tap. Once the fragment has
     * left its activity, nothing is shown.
     */
    public void alert(final String title, final String message) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(title);
                builder.setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog alert = builder.create();
                // Any failure to show the alert is ignored, so no message appears in that case.
                try {
                    alert.show();
                }catch (Exception e){

                }

            }
        });
    }
    /**
     * The list is reloaded from the database on every resume, which is also the first load after
     * onCreateView leaves the loader showing, so scores stored elsewhere appear on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Prepare The Dictionary Data For The ListView
        getList();
    }
}
