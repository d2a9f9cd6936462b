/*
 * Shows one category's quizzes as a horizontal strip of cards inside a vertical list, plus a
 * circular completion bar and an attempt button. The category's cid and cname arrive as fragment
 * arguments and are read in onCreate. onCreateView starts a thread that fills the bar, and every
 * onResume starts another thread that reads the category's rows through bd and publishes them.
 * That thread stores a copy of the rows in the static QuizDataMode array, which LessonItemAdapter
 * reads, and picks the entry the attempt button opens. Opening a quiz adds a QuizQuestion fragment
 * on the back stack, and downloadAll feeds a JSON question list from bf into bd.addQuestion.
 */
package com.tech.buzen.businesschinese;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryQuizzes extends Fragment {
    /**
     * Both stay empty until onCreate reads the arguments. cid keys every bd and bf lookup here,
     * while cname is only shown as the title.
     */
    private String cname = "";
    private String cid = "";

    /**
     * Each instance keeps the views of its own latest onCreateView.
     */
    LinearLayout categoryBar;
    TextView categoryTitle;
    RelativeLayout categoryBack;

    /**
     * These are static, so every instance and both inner adapters share them. newInstance and
     * onCreate replace them with fresh objects.
     */
    public static BusinessVariables bv;
    public static BusinessDB bd;
    public static BusinessFunctions bf;

    LinearLayout root;
    /**
     * This is the single object placed in quizsAdapterHolder. The rows QuizAdapter shows come from
     * the static QuizDataMode.getArray(), not from this instance.
     */
    QuizDataMode quizData;
    ArrayList<QuizItemMode> quizItem;

    QuizAdapter adapter;
    TextView percent;
    CircularProgressBar sbar;

    /**
     * quizsArray holds the raw rows from bd.getCategoryDictionaryWithQuizzes and is replaced on
     * each load. quizsAdapterHolder backs the outer list, which has one row per entry.
     */
    ArrayList<HashMap<String, Object>> quizsArray;
    ArrayList<QuizDataMode> quizsAdapterHolder;

    /**
     * This is the target of the attempt button. The loading thread writes it, and a click reads
     * it. While firstID and firstName are empty, the button shows a toast instead of opening a
     * quiz.
     */
    String firstID = "";
    String firstName = "";
    int firstDap = 0;
    Button attempt;

    /**
     * The dialog is not cancelable, so it stays up until one of the outcome paths of downloadAll
     * dismisses it.
     */
    Dialog downloadDialog;
    /**
     * The progress thread writes this flag when the category reaches 100 percent, and the loading
     * thread works it out again before it reads it, whichever thread runs first. When it is set,
     * loading hides the attempt button instead of choosing an attempted entry.
     */
    boolean isQuizComplete = false;

    /**
     * bv is created here because the argument keys are read from a bv instance, which may not
     * exist before the first onCreate. Because the values go into the arguments Bundle, onCreate
     * can read them back after the fragment is recreated.
     */
    public static CategoryQuizzes newInstance(String cname, String cid) {
        CategoryQuizzes categoryQuizzes = new CategoryQuizzes();
        Bundle args = new Bundle();
        bv = new BusinessVariables();
        args.putString(bv.ARG_CNAME, cname);
        args.putString(bv.ARG_CID, cid);
        categoryQuizzes.setArguments(args);
        return categoryQuizzes;
    }

    /**
     * Builds fresh bv, bd and bf for every creation, with bd bound to the current activity.
     * Without arguments, cid and cname keep their empty defaults.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bv = new BusinessVariables();
        bd = new BusinessDB(getActivity());
        bf = new BusinessFunctions();
        if (getArguments() != null) {
            cid = getArguments().getString(bv.ARG_CID);
            cname = getArguments().getString(bv.ARG_CNAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.category_quizzes, container, false);
        categoryBar = view.findViewById(R.id.categoryBar);
        categoryBack = view.findViewById(R.id.categoryBack);
        categoryTitle = view.findViewById(R.id.categoryTitle);

        // Concatenating with an empty string turns a null cname into the text "null" instead of
        // throwing.
        categoryTitle.setText("" + cname);
        // A tap anywhere on the category bar leaves through back(), which pops the fragment back
        // stack.
        categoryBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        percent = view.findViewById(R.id.percent);
        sbar = view.findViewById(R.id.sBar);

        // Show the category's completion progress
        Thread progressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final int per = bf.categoryQuizPercent(cid, bd);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sbar.setProgress(per);
                            percent.setText(per + "%");
                        }
                    });
                    // isQuizComplete is set only when per is exactly 100. For example, 99 leaves
                    // it false, so loading can still pick an attempted entry.
                    if (per == 100) {
                        isQuizComplete = true;
                    }
                } catch (Exception ignored) {
                }
            }
        });
        progressThread.start();

        // One dialog is built per view from download_dialog, with no title bar. showDownloading
        // fills in its texts later.
        downloadDialog = new Dialog(getContext());
        downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        downloadDialog.setCancelable(false);
        downloadDialog.setContentView(R.layout.download_dialog);

        root = view.findViewById(R.id.root);
        // The empty listener makes the root clickable, so taps on empty areas are consumed here
        // instead of reaching views beneath this fragment.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        attempt = view.findViewById(R.id.attempt);

        quizsArray = new ArrayList<>();
        quizsAdapterHolder = new ArrayList<>();
        quizData = new QuizDataMode();

        RecyclerView quizRecycler = view.findViewById(R.id.recycler);
        quizRecycler.setHasFixedSize(true);
        quizRecycler.setNestedScrollingEnabled(false);

        // The adapter is bound to quizsAdapterHolder, which is still empty at this point. The
        // loading thread's UI post later sets its one entry and calls notifyDataSetChanged.
        adapter = new QuizAdapter(getContext(), quizsAdapterHolder);
        quizRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        quizRecycler.setAdapter(adapter);

        attempt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both firstID and firstName must be non-empty. Until the first load completes,
                // both are "", so the user sees the toast.
                if (firstID != null && firstID.length() > 0 && firstName != null && firstName.length() > 0) {
                    openQuiz(firstID, firstName, firstDap);
                } else {
                    Toast.makeText(getContext(), "Questions not yet loaded", Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    void showSnack(String message) {
        // setDuration overrides LENGTH_LONG, so the snackbar is shown for 700 ms.
        Snackbar.make(root, message, Snackbar.LENGTH_LONG).setDuration(700).show();
    }

    /**
     * Runs on every onResume. When the count for cid is zero, nothing changes: the list, the
     * button and the first* fields keep whatever they held. Otherwise it resolves each row's title
     * through bd.getDictionaryType and bf.getDictionaryTitleByType, builds a name/id map per row
     * in row order, and publishes the results.
     */
    void getCategoryDictionaryWithQuiz() {
        // Load the category's quizzes from the database on a background thread
        Thread background = new Thread(new Runnable() {
            public void run() {
                int dcount = bd.countDictionaryWithQuizByCategory(cid);
                if (dcount > 0) {
                    isQuizComplete = bf.categoryQuizPercent(cid, bd) == 100;
                    quizsArray.clear();
                    // The cleared list is immediately replaced by the new one returned for cid
                    // with the argument "0".
                    quizsArray = bd.getCategoryDictionaryWithQuizzes(cid, "0");
                    ArrayList<HashMap<String, String>> d_items = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < quizsArray.size(); i++) {
                        HashMap<String, Object> row = quizsArray.get(i);
                        String did = (String) row.get(bv.d_id);
                        String dtype = bd.getDictionaryType(did);
                        String dictionary = bf.getDictionaryTitleByType(did, dtype, bd);
                        String d_state = (String) row.get(bv.d_state);
                        HashMap<String, String> d_item = new HashMap<String, String>();
                        d_item.put("name", dictionary);
                        d_item.put("id", did);
                        // Row 0 is the default target. Later rows whose state matches
                        // bv.stateAttempted, compared case-insensitively, overwrite it, so the
                        // last attempted row wins. For example, with A, B (attempted) and C
                        // (attempted), the button opens C with firstDap 2 and is relabelled
                        // "Continue Quiz".
                        if (i == 0) {
                            firstID = did;
                            firstName = dictionary;
                            firstDap = i;
                        }
                        if (!isQuizComplete) {
                            if (d_state != null && d_state.toLowerCase().contentEquals(bv.stateAttempted.toLowerCase())) {
                                // isAdded() guards against getActivity() returning null once the
                                // fragment is detached while this thread is still running.
                                if (isAdded()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            attempt.setText("Continue Quiz");
                                        }
                                    });
                                }
                                firstID = did;
                                firstName = dictionary;
                                firstDap = i;
                            }
                        } else {
                            if (isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        attempt.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                        d_items.add(d_item);
                    }
                    // The name/id maps are published in the same order as quizsArray, so index i
                    // in both refers to the same entry.
                    MainActivity.currentQuizArray = d_items;
                    // A copy of the rows goes into the static QuizDataMode array, which is what
                    // LessonItemAdapter renders, so the next load's clear leaves the shown strip
                    // as it is. The holder's one entry only gives the outer list a row to bind.
                    QuizDataMode.setArray(new ArrayList<>(quizsArray));

                    if (isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                quizsAdapterHolder.clear();
                                quizsAdapterHolder.add(quizData);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        });
        background.start();
    }

    /**
     * Pops the top back stack entry only when one exists. With an empty stack, it does nothing.
     */
    void back() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Posts all work to the UI thread, so callers may be on a worker thread. Clearing the window
     * background can fail and is ignored. The three TextViews of download_dialog are filled, and
     * the dialog stays shown until it is dismissed elsewhere.
     */
    void showDownloading(final Dialog dialog, final String action, final String direction, final String description) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        dialog.getWindow().setBackgroundDrawable(null);
                    } catch (Exception ignored) {
                    }
                    TextView act = dialog.findViewById(R.id.action);
                    TextView dir = dialog.findViewById(R.id.direction);
                    TextView des = dialog.findViewById(R.id.description);
                    act.setText(action);
                    dir.setText(direction);
                    des.setText(description);
                    dialog.show();
                }
            });
        }
    }

    /**
     * Does nothing unless bd.dictionaryHasQuestion(_id) is true. Otherwise it adds QuizQuestion on
     * top of R.id.content, keeping this fragment underneath, under the back stack tag
     * bv.quizQuestionsTag so back returns here. It then records cid through
     * MainActivity.setLastQuizCategory.
     */
    void openQuiz(String _id, String _name, int quizpos) {
        if(bd.dictionaryHasQuestion( _id)) {
            QuizQuestion quizQuestion = QuizQuestion.newInstance(_name, _id, quizpos);
            MainActivity.ft = getActivity().getSupportFragmentManager()
                    .beginTransaction();
            MainActivity.ft.add(R.id.content, quizQuestion);
            MainActivity.ft.addToBackStack(bv.quizQuestionsTag);
            MainActivity.ft.commit();
            MainActivity.setLastQuizCategory(cid);
        }
    }

    /**
     * Every UI effect goes through runOnUiThread, so this can be called from a worker thread.
     * Every outcome dismisses downloadDialog. Reading title and message with getString makes a
     * response without them fail as a JSONException. For example,
     * {"success":1,"title":"","message":"","quizzes":[...]} stores each question, while success 0
     * shows "No content".
     */
    void downloadAll() {
        try {
            String response = bf.category_quizzes(cid, "0");
            JSONObject obj;
            try {
                obj = new JSONObject(response);
                int success = obj.getInt("success");
                obj.getString("title");
                obj.getString("message");
                if (success == 1) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A missing quizzes array is ignored, and a malformed entry is
                                // only logged while the loop moves on. All twenty fields of an
                                // entry must be present, because any missing key throws before
                                // bd.addQuestion is reached.
                                JSONArray arr = obj.getJSONArray("quizzes");
                                for (int i = 0; i < arr.length(); i++) {
                                    try {
                                        JSONObject b = arr.getJSONObject(i);
                                        String qno = b.getString("qno");
                                        String qid = b.getString("qid");
                                        String qdic = b.getString("qdic");
                                        String qtype = b.getString("qtype");
                                        String qanswer = b.getString("qanswer");
                                        String qinst = b.getString("qinst");
                                        String qquestion = b.getString("qquestion");
                                        String qoa = b.getString("qoa");
                                        String soa = b.getString("soa");
                                        String aoa = b.getString("aoa");
                                        String qob = b.getString("qob");
                                        String sob = b.getString("sob");
                                        String aob = b.getString("aob");
                                        String qoc = b.getString("qoc");
                                        String soc = b.getString("soc");
                                        String aoc = b.getString("aoc");
                                        String qod = b.getString("qod");
                                        String sod = b.getString("sod");
                                        String aod = b.getString("aod");
                                        String qstatus = b.getString("qstatus");
                                        bd.addQuestion(qno, qid, qdic, qtype, qanswer, qinst, qquestion, qoa, soa, aoa, qob, sob, aob, qoc, soc, aoc, qod, sod, aod, qstatus);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (JSONException ignored) {
                            }
                            // Dismissal and refresh run after the loop whether or not parsing
                            // succeeded, so the dialog never stays up after a success response.
                            downloadDialog.dismiss();
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadDialog.dismiss();
                            alert("No content", "This category has no content.");
                        }
                    });
                }
            } catch (JSONException ex) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadDialog.dismiss();
                        alert("Communication Error", "Unable to download category quiz");
                    }
                });
                ex.printStackTrace();
            } catch (NullPointerException npe) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadDialog.dismiss();
                        alert("App Error", "Unable to download category quiz content");
                    }
                });
            }
        } catch (Exception e) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadDialog.dismiss();
                    alert("Error", "Unable to download category quiz content");
                }
            });
            e.printStackTrace();
        }
    }

    /**
     * The list is reloaded before super.onResume() on every resume, so state changes made
     * elsewhere show when the fragment resumes.
     */
    @Override
    public void onResume() {
        getCategoryDictionaryWithQuiz();
        super.onResume();
    }

    /**
     * The dialog is always built on the UI thread, so alert can be called from any thread. The Ok
     * button only closes it, and a failure to show, such as when the activity is finishing, is
     * ignored.
     */
    public void alert(String title, String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getContext());
                dlgAlert.setTitle(title);
                dlgAlert.setMessage(message).setCancelable(true)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                            }
                        });

                AlertDialog alert = dlgAlert.create();
                try {
                    alert.show();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * The outer vertical adapter. Each holder entry becomes one row containing a horizontal
     * RecyclerView, and every row lists the same static QuizDataMode array.
     */
    public class QuizAdapter extends RecyclerView.Adapter<QuizAdapter.ItemRowHolder> {
        private ArrayList<QuizDataMode> dataList;
        private Context mContext;

        public QuizAdapter(Context context, ArrayList<QuizDataMode> dataList) {
            this.dataList = dataList;
            this.mContext = context;
        }

        @Override
        public ItemRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.quiz_horizontal, null);
            ItemRowHolder mh = new ItemRowHolder(view);
            return mh;
        }

        @Override
        public void onBindViewHolder(ItemRowHolder itemRowHolder, int position) {
            QuizDataMode singleItem = dataList.get(position);

            ArrayList<HashMap<String, Object>> array = QuizDataMode.getArray();
            // A new LessonItemAdapter over the current static array is created on every bind, so a
            // rebind after notifyDataSetChanged picks up newly loaded rows.
            LessonItemAdapter itemListDataAdapter = new LessonItemAdapter(mContext, array);

            itemRowHolder.recycler_view_list.setHasFixedSize(true);
            itemRowHolder.recycler_view_list.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            itemRowHolder.recycler_view_list.setAdapter(itemListDataAdapter);
        }

        @Override
        public int getItemCount() {
            // Returns zero for a null list instead of throwing.
            return (null != dataList ? dataList.size() : 0);
        }

        public class ItemRowHolder extends RecyclerView.ViewHolder {
            protected RecyclerView recycler_view_list;

            public ItemRowHolder(View itemView) {
                super(itemView);

                this.recycler_view_list = itemView.findViewById(R.id.recycler_view_list);
            }
        }
    }

    /**
     * Renders one card per row map, reading the entry's id and state by the bv.d_id and bv.d_state
     * keys. resultp is reused by every bind and holds the most recently bound row.
     */
    public class LessonItemAdapter extends RecyclerView.Adapter<LessonItemAdapter.SingleItemRowHolder> {
        HashMap<String, Object> resultp = new HashMap<>();
        private ArrayList<HashMap<String, Object>> itemsList;
        private Context mContext;

        public LessonItemAdapter(Context context, ArrayList<HashMap<String, Object>> itemsList) {
            this.itemsList = itemsList;
            this.mContext = context;
        }

        @Override
        public SingleItemRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.quiz_row, null);
            SingleItemRowHolder mh = new SingleItemRowHolder(view);
            return mh;
        }

        @Override
        public void onBindViewHolder(SingleItemRowHolder holder, final int position) {
            try {
                resultp = itemsList.get(position);
                final String _id = (String) resultp.get(bv.d_id);
                final String _name = bf.getDictionaryTitleByType(_id, bd.getDictionaryType(_id), bd);
                final String _state = (String) resultp.get(bv.d_state);
                // The position label is always the fixed text "Translate", whatever the index.
                holder.quizPosition.setText("Translate");
                holder.quizName.setText(_name);
                try {
                    // Icon choice for an entry: without questions it gets the download icon;
                    // "locked" and not first in the category gets the lock; "attempted" gets
                    // retry; anything else gets play. For example, a "locked" entry that is first
                    // in cid shows play. A null state throws inside this try, and the icon is left
                    // unchanged.
                    if (bd.dictionaryHasQuestion(_id)) {
                        if (_state.toLowerCase().contentEquals("locked") && !bd.isFirstInCategory(_id, cid)) {
                            holder.state.setImageResource(R.drawable.ic_locked);
                        } else {
                            if (_state.toLowerCase().contentEquals("attempted")) {
                                holder.state.setImageResource(R.drawable.ic_retry);
                            } else {
                                holder.state.setImageResource(R.drawable.ic_play_white);
                            }
                        }
                    } else {
                        holder.state.setImageResource(R.drawable.ic_download_white);
                    }
                } catch (Exception e) {
                }

                // Clicks follow the same rules as the icon. A locked entry that is not first only
                // shows a toast, and an entry with questions opens with its adapter position as
                // quizpos. An entry without questions shows "Unable to open quiz question".
                holder.quizCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bd.dictionaryHasQuestion(_id)) {
                            if (_state.toLowerCase().contentEquals("locked") && !bd.isFirstInCategory(_id, cid)) {
                                Toast.makeText(getContext(), "Please complete previous quiz (" + bf.getDictionaryTitleByType(_id, bd.getDictionaryType(_id), bd), Toast.LENGTH_SHORT).show();
                            } else {
                                openQuiz(_id, _name, position);
                            }
                        } else {
                            Toast.makeText(getContext(), "Unable to open quiz question", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (Exception e) {
            }
        }

        @Override
        public int getItemCount() {
            return (null != itemsList ? itemsList.size() : 0);
        }

        public class SingleItemRowHolder extends RecyclerView.ViewHolder {
            protected TextView quizName;
            protected TextView quizPosition;
            protected ImageView state;
            protected CardView quizCard;

            public SingleItemRowHolder(View view) {
                super(view);

                this.quizName = view.findViewById(R.id.quizName);
                this.quizPosition = view.findViewById(R.id.quizPosition);
                this.state = view.findViewById(R.id.state);
                this.quizCard = view.findViewById(R.id.quizCard);
            }
        }
    }

    /**
     * Draws one short horizontal line per adapter item below the items and highlights the first
     * visible item. The highlight slides toward the next line as the user scrolls. getItemOffsets
     * reserves the band the lines are drawn in.
     */
    public static class LinePagerIndicatorDecoration extends RecyclerView.ItemDecoration {

        private final float DP = Resources.getSystem().getDisplayMetrics().density;

        /**
         * Colors are ARGB: active is opaque white, and inactive is white at alpha 0x66, about 40
         * percent.
         */
        private int colorActive = 0xFFFFFFFF;
        private int colorInactive = 0x66FFFFFF;

        /**
         * Height of the space the indicator takes up at the bottom of the view.
         */
        private final int mIndicatorHeight = (int) (DP * 16);

        /**
         * Indicator stroke width.
         */
        private final float mIndicatorStrokeWidth = DP * 2;

        /**
         * Indicator width.
         */
        private final float mIndicatorItemLength = DP * 16;
        /**
         * Padding between indicators.
         */
        private final float mIndicatorItemPadding = DP * 4;

        /**
         * Some more natural animation interpolation
         */
        private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

        /**
         * One Paint is shared by both draw methods, so each sets its own color before drawing.
         */
        private final Paint mPaint = new Paint();

        /**
         * Stroke style with round caps makes each line segment draw as a rounded bar of the stroke
         * width.
         */
        public LinePagerIndicatorDecoration() {
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(mIndicatorStrokeWidth);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setAntiAlias(true);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(c, parent, state);

            final int itemCount = parent.getAdapter().getItemCount();

            // center horizontally, calculate width and subtract half from center
            final float totalLength = mIndicatorItemLength * itemCount;
            // Centers the row horizontally. With 3 items at density 2, the width is 3*32 + 2*8 =
            // 112, so a 400 px parent starts the row at x = 144.
            final float paddingBetweenItems = Math.max(0, itemCount - 1) * mIndicatorItemPadding;
            final float indicatorTotalWidth = totalLength + paddingBetweenItems;
            final float indicatorStartX = (parent.getWidth() - indicatorTotalWidth) / 2F;

            // center vertically in the allotted space
            final float indicatorPosY = parent.getHeight() - mIndicatorHeight / 2F;

            drawInactiveIndicators(c, indicatorStartX, indicatorPosY, itemCount);

            // find active page (which should be highlighted)
            final LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            // With no visible item, only the inactive lines are drawn.
            int activePosition = layoutManager.findFirstVisibleItemPosition();
            if (activePosition == RecyclerView.NO_POSITION) {
                return;
            }

            // find offset of active page (if the user is scrolling)
            final View activeChild = layoutManager.findViewByPosition(activePosition);

            int left = activeChild.getLeft();
            int width = activeChild.getWidth();

            // on swipe the active item will be positioned from [-width, 0]
            // interpolate offset for smooth animation
            float progress = mInterpolator.getInterpolation(-left / (float) width);

            drawHighlights(c, indicatorStartX, indicatorPosY, activePosition, progress, itemCount);
        }

        /**
         * Each line starts one line length plus one gap after the previous one.
         */
        private void drawInactiveIndicators(Canvas c, float indicatorStartX, float indicatorPosY, int itemCount) {
            mPaint.setColor(colorInactive);

            // width of item indicator including padding
            final float itemWidth = mIndicatorItemLength + mIndicatorItemPadding;

            float start = indicatorStartX;
            for (int i = 0; i < itemCount; i++) {
                // draw the line for every item
                c.drawLine(start, indicatorPosY, start + mIndicatorItemLength, indicatorPosY, mPaint);
                start += itemWidth;
            }
        }

        private void drawHighlights(Canvas c, float indicatorStartX, float indicatorPosY,
                                    int highlightPosition, float progress, int itemCount) {
            mPaint.setColor(colorActive);

            // width of item indicator including padding
            final float itemWidth = mIndicatorItemLength + mIndicatorItemPadding;

            // With progress 0, the active line is drawn full length at its slot.
            if (progress == 0F) {
                // no swipe, draw a normal indicator
                float highlightStart = indicatorStartX + itemWidth * highlightPosition;
                c.drawLine(highlightStart, indicatorPosY,
                        highlightStart + mIndicatorItemLength, indicatorPosY, mPaint);
            } else {
                // During a swipe, the active line loses its first part while the next line gains
                // the same length. With progress 0.5 and 32 px lines, the active line runs from
                // start+16 to start+32 and the next from its start to start+16. The last item has
                // no next line to extend into.
                float highlightStart = indicatorStartX + itemWidth * highlightPosition;
                // calculate partial highlight
                float partialLength = mIndicatorItemLength * progress;
                // draw the cut off highlight
                c.drawLine(highlightStart + partialLength, indicatorPosY,
                        highlightStart + mIndicatorItemLength, indicatorPosY, mPaint);

                // draw the highlight overlapping to the next item as well
                if (highlightPosition < itemCount - 1) {
                    highlightStart += itemWidth;
                    c.drawLine(highlightStart, indicatorPosY,
                            highlightStart + partialLength, indicatorPosY, mPaint);
                }
            }
        }

        /**
         * Every item view gets bottom space equal to the band height, which is where onDrawOver
         * places the lines.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.bottom = mIndicatorHeight;
        }
    }
}
