/*
 * Shows lesson categories from the local database, either the top level or the children of one
 * parent passed in as arguments, with a daily-word card as the list header. Category rows are
 * refreshed by updateAppContent, which fetches on a worker thread, stores rows on the UI thread
 * and then rebuilds the list through loadContent. Tapping a row that has children stacks another
 * instance of this fragment. Tapping an open row either opens its dictionary tabs or first
 * downloads its dictionary page by page, and tapping a locked row opens Subscriptions. The
 * database, helper and variable objects and the header views are static, so every instance shares
 * whichever were set last.
 */
package com.tech.buzen.businesschinese;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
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
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Categories extends Fragment {

    public Categories() {
    }

    final String ftag = "Categories";

    /**
     * Argument keys for the parent category's name and id; when both are present and non-empty,
     * the fragment shows that parent's children instead of the top level.
     */
    private static final String ARG_PNAME= "pname";
    private static final String ARG_PID = "pid";
    private String pname="";
    private String pid = "";

    /**
     * Rows of the list currently shown, as column-to-value maps read from the database; each
     * rebuild replaces the whole list.
     */
    ArrayList<HashMap<String, Object>> hash;
    ProgressBar loader;
    Dialog setupDialog;
    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Each instance keeps its own views and adapter, so a nested list added on top leaves its
     * parent's list and bar as they are.
     */
    RelativeLayout categoryBack;
    TextView categoryTitle;
    LinearLayout categoryBar;
    JSONArray jsonArray=null;
    public ListView lv;
    /**
     * These are static, so each newInstance or onCreate call replaces the objects used by every
     * instance, including worker threads already running.
     */
    public static BusinessDB bd;
    public static BusinessFunctions bf;
    public static BusinessVariables bv;
    public CategoriesAdapter categoriesAdapter;
    RelativeLayout root;
    TextView error;
    /**
     * Becomes true once getList has set the top-level adapter; onResume reads it to decide whether
     * to try building the list again.
     */
    boolean listSet=false;
    /**
     * Number of the last dictionary row stored by downloadDictionary, used to request the next
     * page; the first page of each download is requested with "0" directly rather than from this
     * field.
     */
    String lastNo = "0";
    //dictionary

    static View header;
    /**
     * Daily-word header views and the word's fields are static, so a newer instance's onCreateView
     * overwrites what an older instance holds.
     */
    static TextView isDaily,english,chinese,pinyin,ephrase,cphrase,pphrase,audioGuide;
    static ImageView audio;
    static RelativeLayout fav,download,share;
    static LinearLayout options,phrases,vocabulary;
    static ImageView favIcon;
    static String currDictionary = "";
    static String currURL = "";
    static String _type,_id,_no,_english,_chinese,_pinyin,_ephrase,_cphrase,_pphrase;

    /**
     * Builds a fragment with the parent name and id in its arguments; null or empty values give
     * the top-level list. A tapped row with children calls this with its own name and id to show
     * its sub-categories.
     */
    public static Categories newInstance(String pname,String pid) {
        Categories fragment = new Categories();
        Bundle args = new Bundle();
        bv = new BusinessVariables();
        args.putString(ARG_PNAME, pname);
        args.putString(ARG_PID, pid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bv =new BusinessVariables();
        bd = new BusinessDB(getActivity());
        bf = new BusinessFunctions();

        // The search control belongs to MainActivity; any failure reaching it is ignored so the
        // fragment still starts.
        try{MainActivity.search.setVisibility(View.VISIBLE); }catch (Exception e){}

        // Without arguments pid and pname stay empty strings, which loadContent treats as the top
        // level.
        if (getArguments() != null) {
            pid = getArguments().getString(ARG_PID);
            pname = getArguments().getString(ARG_PNAME);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,Bundle savedInstanceState) {

        View view= inflater.inflate(R.layout.categories, container,false);

        hash=new ArrayList<HashMap<String, Object>>();

        // The user cannot dismiss the setup dialog; only appContentUpdate dismisses it, on success
        // or on failure.
        setupDialog = new Dialog(getContext());
        setupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setupDialog.setCancelable(false);
        setupDialog.setContentView(R.layout.setup_dialog);
        try {setupDialog.getWindow().setBackgroundDrawable(null);} catch (Exception e){}

        root = view.findViewById(R.id.root);
        // An empty click listener makes the root consume taps, so they don't reach the fragment
        // stacked underneath, since screens here are added on top rather than replaced.
        root.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) { }});

        lv= view.findViewById(R.id.lv);

        loader = view.findViewById(R.id.loader);
        loader.setVisibility(View.VISIBLE);

        error = view.findViewById(R.id.error);
        error.setVisibility(View.GONE);
        error.setText("");

        categoryBar=view.findViewById(R.id.categoryBar);
        categoryBar.setVisibility(View.GONE);

        categoryBack=view.findViewById(R.id.categoryBack);

        categoryTitle=view.findViewById(R.id.categoryTitle);

        try{

            // The header is added before any adapter is set. Inside this try block any exception
            // stops the header setup where it is, while the list below still loads.
            header = getLayoutInflater().inflate(R.layout.dictionary_row,null);
            lv.addHeaderView(header);

            audio = header.findViewById(R.id.audio);
            audioGuide = header.findViewById(R.id.audioGuide);audioGuide.setVisibility(View.GONE);

            options = header.findViewById(R.id.options);
            options.setVisibility(View.GONE);

            isDaily = header.findViewById(R.id.isDaily);isDaily.setVisibility(View.VISIBLE);
            english = header.findViewById(R.id.english);
            chinese=  header.findViewById(R.id.chinese);
            pinyin= header.findViewById(R.id.pinyin);
            ephrase= header.findViewById(R.id.ephrase);
            cphrase= header.findViewById(R.id.cphrase);
            pphrase= header.findViewById(R.id.pphrase);

            fav = header.findViewById(R.id.fav);
            share = header.findViewById(R.id.share);
            download = header.findViewById(R.id.download);
            favIcon = header.findViewById(R.id.favIcon);
            phrases = header.findViewById(R.id.phrases);
            vocabulary = header.findViewById(R.id.vocabulary);

            phrases.setVisibility(View.GONE);

            // Reads the row whose id the database keeps as the daily word; the column keys come
            // from BusinessVariables.
            HashMap<String,Object> resultp =bd.getDictionaryById(bd.getSetDailyWordId());
            _id = (String) resultp.get(bv.d_id);
            _no = (String) resultp.get(bv.d_no);
            _english = (String) resultp.get(bv.d_english);
            _chinese = (String) resultp.get(bv.d_chinese);
            _pinyin = (String) resultp.get(bv.d_pinyin);
            _ephrase = (String) resultp.get(bv.d_ephrase);
            _cphrase = (String) resultp.get(bv.d_cphrase);
            _pphrase = (String) resultp.get(bv.d_pphrase);
            _type = (String) resultp.get(bv.d_type);


           //manage views
            english.setText(_english);
            chinese.setText(_chinese);
            pinyin.setText(_pinyin);
            ephrase.setText(_ephrase);
            cphrase.setText(_cphrase);
            pphrase.setText(_pphrase);

            // Vocabulary entries show the word block; any other type, including a null one, shows
            // the phrase block.
            if (_type!=null && _type.contentEquals(bv.vocabulary)) {
                phrases.setVisibility(View.GONE);
                vocabulary.setVisibility(View.VISIBLE);
            }else{
                vocabulary.setVisibility(View.GONE);
                phrases.setVisibility(View.VISIBLE);
            }

            // Pinyin is hidden when the user's pinyin setting is off; the same check runs again
            // after loadContent.
            if (!MainActivity.getPinyinSetting()) {pinyin.setVisibility(View.GONE);}
            //hide all the options
            audio.setVisibility(View.GONE);
            share.setVisibility(View.GONE);
            download.setVisibility(View.GONE);
            fav.setVisibility(View.GONE);



        }catch (Exception e){

        }

        // Pulling down asks the server for fresh categories. appContentUpdate stops the spinner,
        // or updateAppContent stops it when offline.
        mSwipeRefreshLayout=view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateAppContent();
            }
        });

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Top of the first visible child in pixels, or 0 when there are no children, so an
                // empty list can still be refreshed.
                int topRowVerticalPosition = (lv == null || lv.getChildCount() == 0)? 0 : lv.getChildAt(0).getTop();
                // Refresh is allowed only at the very top: the first item is at index 0 and its
                // top is not above the list edge. Otherwise a downward drag in mid-list would
                // start a refresh instead of scrolling up.
                mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        // Fills the list from the database; this may show the setup dialog or start an update when
        // the table is empty or the last update was not today.
        loadContent();

        try{
            if (!MainActivity.getPinyinSetting()){try {pinyin.setVisibility(View.GONE);}catch (Exception e){}}
            // The header is dropped when the daily-word setting is off or the dictionary has no
            // rows, because then there is no word to show.
            if (!MainActivity.getDailyWordSettings()|| bd.countDictionary()<1){
               try{lv.removeHeaderView(header);}catch (Exception e){e.printStackTrace();}
            }
        }catch (Exception e){}

        return view;
    }

    void showSnack(String msg){
        // setDuration overrides the indefinite length, so the bar shows for 700 ms.
        Snackbar.make(root,msg,Snackbar.LENGTH_INDEFINITE).setDuration(700).show();
    }

    void getList() {

        // An empty categories table goes straight to downloadCategories, and so does a query that
        // returns no rows.
        if (bd.countCategories() > 0) {

            hash.clear();
            hash = bd.getCategories("0");

            if (hash != null && hash.size() > 0) {

                categoriesAdapter = new CategoriesAdapter(getActivity(), hash);

                Configuration config = getResources().getConfiguration();
                int size = 1;
                try {
                    size = config.getClass().getDeclaredField("screenLayout").getInt(config);
                }catch (Exception e){}

                // The screen size class picks the height the adapter auto-measures rows to. When
                // reflection fails, size stays 1, and masked with SCREENLAYOUT_SIZE_MASK (0x0F)
                // that is SMALL, giving 80f. Example: screenLayout 0x12 masks to 2, NORMAL, giving
                // 100f. An undefined size (0) matches no branch, so enableAutoMeasure is not
                // called.
                size = size & Configuration.SCREENLAYOUT_SIZE_MASK;

                if (size == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                    categoriesAdapter.enableAutoMeasure(80f);
                } else if (size == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                    categoriesAdapter.enableAutoMeasure(100f);
                } else if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    categoriesAdapter.enableAutoMeasure(120f);
                } else if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    categoriesAdapter.enableAutoMeasure(150f);
                }
                lv.setAdapter(categoriesAdapter);

                loader.setVisibility(View.GONE);
                error.setVisibility(View.GONE);

                // Once set, onResume leaves the list to the updates, which rebuild it each time.
                listSet=true;

                //Check if update has been done today and auto update is set on
                if (MainActivity.getAutoUpdateSetting() && !(MainActivity.getLastUpdate().contentEquals(BusinessFunctions.today()))) { updateAppContent(); }

            } else {
                // Rows counted but none returned are handled like an empty table.
                downloadCategories();
            }

        } else {
            downloadCategories();
        }
    }

    /**
     * Shows "No Categories" first. When online it shows the blocking setup dialog and starts an
     * update. When offline the message becomes the connection error and setup() offers SetUp.
     */
    void downloadCategories(){
        // Runs on the UI thread because it touches views. The connection check chooses between
        // fetching now and the SetUp prompt, and either way the list stays empty until categories
        // are stored and the list is rebuilt.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loader.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
                error.setText("No Categories");

                if (BusinessNetwork.isNetworkAvailable(getContext())) {
                    setupDialog.show();
                    updateAppContent();
                }else{error.setText("No internet connection"); setup();}
            }
        });
    }

    void loadContent(){
        // The child list needs both the id and the name to be non-empty; otherwise the top-level
        // list is built.
        if (pid!=null && pname!=null&&pid.length()>0&&pname.length()>0){
            getChildList(pid,pname);
        }else{
            getList();
        }

    }

    void getChildList(String pid,String pname){

        // A child list shows a title bar that pops this screen, and never shows the daily-word
        // header.
        categoryTitle.setText(pname);
        categoryBar.setVisibility(View.VISIBLE);
        lv.removeHeaderView(header);

        categoryBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        // With an empty table nothing is built and the loader stays visible.
        if (bd.countCategories()>0){

            // Children of the given parent. Unlike getList, the adapter is set whatever the query
            // returns, and no download is started.
            hash = bd.getChildCategories(pid,"0");
            categoriesAdapter = new CategoriesAdapter(getActivity(), hash);

            Configuration config = getResources().getConfiguration();

            int size = 1;

            try{size = config.getClass().getDeclaredField("screenLayout").getInt(config); }catch (Exception e){}
            size = size & Configuration.SCREENLAYOUT_SIZE_MASK;

            // Child rows use larger heights than the top level for the same size class, for
            // example 120f instead of 100f on a NORMAL screen.
            if (size == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                categoriesAdapter.enableAutoMeasure(90f);
            } else if (size == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                categoriesAdapter.enableAutoMeasure(120f);
            } else if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                categoriesAdapter.enableAutoMeasure(160f);
            } else if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                categoriesAdapter.enableAutoMeasure(180f);
            }
            lv.setAdapter(categoriesAdapter);
            loader.setVisibility(View.GONE);
            error.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one row view per category, with a badge and a click action chosen from the row's
     * state. Each call overwrites the row widget fields, so click handlers capture only the final
     * locals of their own row.
     */
    public class CategoriesAdapter extends BucketListAdapter<String> {

        private Activity mActivity;
        ArrayList<HashMap<String, Object>> data;
        HashMap<String, Object> resultp = new HashMap<String, Object>();
        ImageView catIcon,paid; TextView catTitle; CardView catCard;


        public CategoriesAdapter(Activity a, ArrayList<HashMap<String, Object>> b) {
            super(a, b);
            mActivity = a;
            data = b;
        }

        @Override
        protected View getBucketElement(final int position, HashMap<String,Object> mDataObject) {

            LayoutInflater inflater = mActivity.getLayoutInflater();
            // Reads the row from data by position, and each call inflates a fresh row view.
            resultp = data.get(position);

            View vi = inflater.inflate(R.layout.category_row, null);

            catIcon=vi.findViewById(R.id.categoryIcon);
            catTitle=vi.findViewById(R.id.categoryTitle);
            paid=vi.findViewById(R.id.paid);
            catCard=vi.findViewById(R.id.catCard);

                String pk = (String) resultp.get(bv.c_pk);
                final String _name = (String) resultp.get(bv.c_name);
                final String _id = (String) resultp.get(bv.c_id);
                String _icon = (String) resultp.get(bv.c_icon);
                final String _paid = (String) resultp.get(bv.c_paid);
                String _status = (String) resultp.get(bv.c_status);
                String _position = (String) resultp.get(bv.c_position);


                catTitle.setText(_name);

                try{
                // Loads the icon from its URL asynchronously; the bundled icon shows while loading
                // and when loading fails. Any exception thrown while starting the load is ignored,
                // and the row keeps the icon from its layout.
                Picasso.with(getActivity())
                        .load(_icon)
                        .placeholder(R.drawable.icon) // optional
                        .error(R.drawable.icon)  // optional
                        .into(catIcon, new Callback() {
                        @Override
                        public void onSuccess() { }
                        @Override
                        public void onError() {  }
                        });
                }catch (Exception e){

                }

                // Branches are checked in order: a row with sub-categories always opens them. Next
                // comes an open row, which needs an active subscription or a paid value equal to
                // "false" in any case. Any other row is locked.
                if (bd.hasChildren(_id)){
                    paid.setVisibility(View.GONE);
                    vi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stacks a child list for this row on top of the current one; back()
                            // or the system back button pops it.
                            Categories categories = Categories.newInstance(_name,_id);

                            MainActivity.ft = getActivity().getSupportFragmentManager().beginTransaction();
                            MainActivity.ft.add(R.id.content, categories);
                            MainActivity.ft.addToBackStack("Categories");
                            MainActivity.ft.commit();

                        }
                    });
                }else if ((MainActivity.getSubScriptionState() || (_paid != null && _paid.toLowerCase().contentEquals("false")))) {
                    // Badge order for open rows: not downloaded shows the download icon, and
                    // downloaded but never attempted shows new. An attempted category shows
                    // complete only at exactly 100 percent, and in progress otherwise. hasChildren
                    // is already false here, so downloaded means the category has dictionary rows.
                    if (isCategoryDownloaded(_id)){
                        if (bd.isCategoryAttempted(_id)){

                            if (bf.categoryQuizPercent(_id,bd)==100){
                                paid.setVisibility(View.VISIBLE);
                                paid.setImageResource(R.drawable.ic_category_complete);
                            }else{
                                paid.setVisibility(View.VISIBLE);
                                paid.setImageResource(R.drawable.in_process);
                            }

                        }else{
                            paid.setVisibility(View.VISIBLE);
                            paid.setImageResource(R.drawable.ic_new_gray);
                        }
                    }else{
                        paid.setVisibility(View.VISIBLE);
                        paid.setImageResource(R.drawable.ic_category_download);
                    }

                    vi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try{
                                // The first tap downloads the dictionary and opens the tabs when
                                // paging ends; later taps open the tabs directly. Exceptions are
                                // swallowed, so a failed tap does nothing.
                                if (!bd.categoryHasDictionary(_id)){
                                   downloadCategoryDictionary(_name,_id);
                                }else{
                                    openCategoryTabs(_name,_id);
                                }

                            }catch (Exception e){}

                        }
                    });

                } else {
                    // Locked rows are dimmed: the badge to alpha 50 of 255, the icon to 75 of 255,
                    // the title to 0.85 and the card to 0.7.
                    paid.setVisibility(View.VISIBLE);
                    paid.setImageResource(R.drawable.ic_is_paid);
                    try{
                    paid.setImageAlpha(50);
                    catTitle.setAlpha(0.85f);
                    catIcon.setImageAlpha(75);
                    catCard.setAlpha(0.7f);
                    }catch (Exception e){}


                    vi.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
                        Intent intent = new Intent(getActivity(),Subscriptions.class);startActivity(intent);
                    }});
                }
            return vi;
        }
    }

    /**
     * Adds the dictionary tabs over this list in R.id.content and records the step on the back
     * stack, so back returns here. Failures, such as a detached fragment with no activity, are
     * ignored.
     */
    void openCategoryTabs(String pname,String pid){
        try{
            CategoryDictionaryTabs catDic = CategoryDictionaryTabs.newInstance(pname,pid);

            MainActivity.ft = getActivity().getSupportFragmentManager().beginTransaction();
            MainActivity.ft.add(R.id.content,catDic);
            MainActivity.ft.addToBackStack(bv.category_tabs);
            MainActivity.ft.commit();

        }catch (Exception e){

        }
    }

    /**
     * True when the category has sub-categories or already has dictionary rows stored.
     */
    boolean isCategoryDownloaded(String category){

        if (bd.hasChildren(category)){
            return true;
        }else{
            if (bd.categoryHasDictionary(category)){
                return true;
            }
        }

        return false;
    }

    /**
     * Pops the top back-stack entry, which for a child list is this screen, uncovering the list
     * beneath. Nothing happens when the stack is empty.
     */
    void back(){

        FragmentManager fm = getActivity().getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count>0){fm.popBackStack();}

    }

    @Override
    public void onResume() {
        super.onResume();
        // A top-level list left empty (an offline first run) is built once SetUp has stored categories.
        if (!listSet && pid == null && bd.countCategories() > 0) getList();
    }


    /**
     * Asks the user to run SetUp, and the dialog cannot be cancelled. Setup Now starts SetUp with
     * the categories extra, and Cancel finishes the whole activity.
     */
    public void setup(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Set Up!");
                builder.setMessage("Business Chinese is missing some resources and would like to download them from online.")
                        .setCancelable(false)
                        .setPositiveButton("Setup Now", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(getActivity(),SetUp.class);
                                intent.putExtra(bv.setup, bv.categories);
                                getContext().startActivity(intent);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                getActivity().finish();
                            }
                        });

                final AlertDialog alert = builder.create();
                // Showing can fail while the activity is going away; that failure is ignored.
                try{alert.show();}catch (Exception e){}
            }
        });
    }

    public void downloadCategoryDictionary(final String pname, final String pid){

        // Shows MainActivity's download dialog and starts paging from "0" on a worker thread, so
        // the fetch stays off the UI thread.
        if (BusinessNetwork.isNetworkAvailable(getContext())){

            MainActivity.downloadDialog.show();

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                   downloadDictionary("0",pid,pname);
                }
            });
            thread.start();

        }else{
            Toast.makeText(getContext(), "Please turn on your internet connection", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Runs on a worker thread and downloads one page per call. Rows are stored on the UI thread,
     * and then the next page starts on a new thread from lastNo. Paging ends when the server
     * answers success != 1, when the device is offline, or on an error. Each end dismisses the
     * download dialog. The activity is taken once a page, so a page that finishes after the user
     * has left the screen still reaches it; a page that starts after that only closes the dialog.
     */
    void downloadDictionary(String last_no, final String category, final String category_name){

        // The activity is captured once per page, so the posted work uses a fixed activity. A null
        // here means the fragment has left, so the dialog is closed and paging stops.
        final Activity activity = getActivity();
        if (activity == null) { MainActivity.downloadDialog.dismiss(); return; }

        try {

            // Fetches the page for last_no and this category as a JSON string.
            String dictionaryResults = bf.dictionary(last_no,category);

            try{

                JSONObject json = new JSONObject(dictionaryResults);
                // Every response needs success, title and message. A missing key throws
                // JSONException and ends paging with the result-error toast.
                int success = json.getInt("success");
                String title = json.getString("title");
                final String message = json.getString("message");

                if (success == 1) {

                    final JSONArray jsonArray = json.getJSONArray("dictionary");

                    // Rows are stored on the UI thread, and lastNo is updated there before the
                    // next thread starts, so the next page reads the latest value. Example: when
                    // the last stored row of a page has no "50", the next call is
                    // downloadDictionary("50", ...).
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            for (int j = 0; j < jsonArray.length(); j++) {

                                try {

                                    // A row with a missing field throws JSONException and is
                                    // skipped, and it does not update lastNo. The rows before and
                                    // after it are still stored.
                                    JSONObject c = jsonArray.getJSONObject(j);

                                    String _no = c.getString("no");
                                    String _id = c.getString("id");
                                    String _type = c.getString("d_type");
                                    String _category= c.getString("category");
                                    String _english = c.getString("english");
                                    String _chinese = c.getString("chinese");
                                    String _pinyin = c.getString("pinyin");
                                    String _ephrase = c.getString("ephrase");
                                    String _cphrase = c.getString("cphrase");
                                    String _pphrase = c.getString("pphrase");
                                    String _audio = c.getString("audio");
                                    String _status =c.getString("status");
                                    String _position =c.getString("position");
                                    // If the page is empty, lastNo keeps its previous value.
                                    lastNo = c.getString("no");

                                    bd.addDictionary(_id,_no,_type,_category,_english,_chinese,_pinyin,_ephrase,_cphrase,_pphrase,_audio,_status,_position);

                                } catch (JSONException e) {
                                   e.printStackTrace();
                                }
                            }


                            // The connection is checked between pages. Going offline ends paging
                            // early, but the tabs still open if any rows were stored.
                            if (BusinessNetwork.isNetworkAvailable(activity)){

                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadDictionary(lastNo,category,category_name);
                                    }
                                });
                                thread.start();

                            }else{

                                //toast
                                Toast.makeText(activity, "No Internet connection", Toast.LENGTH_SHORT).show();
                                MainActivity.downloadDialog.dismiss();
                                try{
                                    // Redraws the rows so the category's badge reflects the stored
                                    // dictionary; a failure, such as no adapter being set, is
                                    // ignored.
                                    categoriesAdapter.notifyDataSetChanged();
                                }catch (Exception e){}

                                 if (bd.categoryHasDictionary(category)){
                                     openCategoryTabs(category_name,category);
                                 }

                            }
                        }
                    });

                } else {

                    // A response whose success is not 1 ends paging: the server's message is
                    // shown, the badges are redrawn, and the tabs open if rows exist.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, ""+message, Toast.LENGTH_SHORT).show();
                            MainActivity.downloadDialog.dismiss();
                            try{
                                categoriesAdapter.notifyDataSetChanged();
                            }catch (Exception e){}

                            if (bd.categoryHasDictionary(category)){
                                openCategoryTabs(category_name,category);
                            }
                        }
                    });


                }

            } catch (JSONException e) {
                // Malformed JSON ends paging without opening the tabs; rows stored from earlier
                // pages stay in the database.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Dictionary Result Error. Please slide down to retry", Toast.LENGTH_SHORT).show();
                        MainActivity.downloadDialog.dismiss();
                    }
                });


                e.printStackTrace();
            }catch(NullPointerException e){
                // A NullPointerException while parsing is reported as a network error and ends
                // paging.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Network Error. Please slide down to retry", Toast.LENGTH_SHORT).show();
                        MainActivity.downloadDialog.dismiss();
                    }
                });

            }

        }catch (Exception e){
            // Any other exception, including one thrown by the fetch itself, ends paging with a
            // generic message.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Unknown Error. Please slide down to retry", Toast.LENGTH_SHORT).show();
                    MainActivity.downloadDialog.dismiss();
                }
            });

            e.printStackTrace();
        }

    }


    /**
     * Offline it stops the refresh spinner and says so; the setup dialog is only shown online.
     */
    public void updateAppContent(){

        // The fetch runs on a new thread, and all view work returns through runOnUiThread. A
        // second refresh while one is running starts another thread.
        if (BusinessNetwork.isNetworkAvailable(getContext())){

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    appContentUpdate();
                }
            });
            thread.start();

        }else{
            // Offline, the pull-down spinner is stopped here, because no worker thread will stop
            // it.
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(getContext(), "No Internet connection", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Fetches all categories, stores them and reloads the list. Every failure path closes the
     * setup dialog and stops the spinner without a message. isAdded is checked before each
     * getActivity call, because the fragment may be detached by the time the response arrives.
     */
    void appContentUpdate(){

        try {

            String categoryResults = bf.categories("0");
            try{
                JSONObject json = new JSONObject(categoryResults);
                int success = json.getInt("success");
                String title = json.getString("title");
                String message = json.getString("message");

                if (success==1){

                    // The update date is recorded as soon as the server reports success, before
                    // rows are stored. If the fragment is detached by then, the date is kept but
                    // no rows are stored.
                    MainActivity.setLastUpdate(BusinessFunctions.today());

                    final JSONArray jsonArray =json.getJSONArray("categories");

                    if (isAdded()){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // A row missing a field is skipped; addCategory is called for each
                                // complete row.
                                for (int j = 0; j < jsonArray.length(); j++) {

                                    try {

                                        JSONObject c = jsonArray.getJSONObject(j);

                                        String id = c.getString("id");
                                        String parent_id = c.getString("parent_id");
                                        String name = c.getString("name");
                                        String icon = c.getString("icon");
                                        String paid = c.getString("paid");
                                        String position = c.getString("position");
                                        String status = c.getString("status");

                                        bd.addCategory(id, parent_id, name, position, icon, paid, status);


                                    } catch (JSONException e) {

                                        e.printStackTrace();
                                    }
                                }

                                // This code already runs on the UI thread, where runOnUiThread
                                // runs the work at once. So the steps happen in order: rows are
                                // stored, the dialog and spinner are closed, and the list is
                                // rebuilt.
                                if (isAdded()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setupDialog.dismiss();
                                            mSwipeRefreshLayout.setRefreshing(false);
                                        }
                                    });
                                }

                                  // Rebuilds the list from what was just stored. The last update is
                                  // already today, so the rebuild starts no other update.
                                  if (isAdded()) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // For a child list this calls getChildList again,
                                                // which removes the header and sets the title bar
                                                // listener once more.
                                                loadContent();
                                            }
                                        });
                                 }
                            }
                        });
                    }

                }else{


                    // When success is not 1, the stored categories stay as they are and only the
                    // dialog and spinner are closed.
                    if (isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupDialog.dismiss();
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }

                }

            }catch (JSONException e){

                // A malformed response also leaves the stored categories unchanged.
                if (isAdded()) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setupDialog.dismiss();
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });

                }

                e.printStackTrace();
            }catch(NullPointerException e){

                if (isAdded()) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setupDialog.dismiss();
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });

                }
            }

        }catch (Exception e){

            // Any other exception, including one thrown by the fetch, closes the dialog and
            // spinner the same way.
            if (isAdded()) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    setupDialog.dismiss();
                    mSwipeRefreshLayout.setRefreshing(false);

                }
            });

          }e.printStackTrace();
        }

    }

}
