/*
 * Shows one quiz question read from BusinessDB by the id in its arguments, with the four choices a
 * to d listed in a RecyclerView. Picking a choice stores its letter and enables the mark button,
 * which compares that letter with the stored answer, records a score of 100 or 0, plays a sound
 * and opens a result dialog. Phrase questions play one clip for the dictionary entry; other
 * questions give each answer row its own clip plus a button that queues missing answer audio into
 * MainActivity's downloader. All playback shares one exoPlayer field, a gate flag and a static
 * Handler that polls the position, and killPlayer releases them all. A correct answer replaces
 * this fragment with the next question in MainActivity.currentQuizArray; after the last one, a
 * rate dialog or quizBack returns to the category quiz list.
 */
package com.tech.buzen.businesschinese;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.snackbar.Snackbar;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

/**
 * Create it through newInstance so the arguments bundle holds the keys that onCreate reads back;
 * the view state depends on those values.
 */
public class QuizQuestion extends Fragment {

    /**
     * Defaults stay in place when the fragment has no arguments: an empty name and id, and
     * position 0.
     */
    private String dname = "";
    /**
     * Id passed to every BusinessDB lookup here: the question row, the dictionary Chinese, pinyin
     * and audio, and the attempted state.
     */
    private String did="";
    /**
     * Zero-based position of this question in mainActivityQuizArray. It drives the counter, isLast
     * and the index of the next question: with dap 2 in a list of 5 the counter reads "3/5" and
     * the next question is at index 3.
     */
    private int dap =0;

    LinearLayout root;
    LinearLayout questionBar;
    TextView question,instruction;
    private RecyclerView questionAnswerRecycler;

    Button mark;
    ImageView attemptIcon;
    TextView attemptState;
    TextView progress;


    /**
     * Raw string columns of the question row. The a to d suffixes pair with the four choices built
     * below. _aoa to _aod also serve as the audio locations for the download list.
     */
    String _id;
    String _type;
    String _attempt;
    String _qoa;
    String _soa;
    String _aoa;
    String _qob;
    String _sob;
    String _aob;
    String _qoc;
    String _soc;
    String _aoc;
    String _qod;
    String _sod;
    String _aod;
    /**
     * Correct choice letter. Before comparing, mark lowercases it and matches it against currAns,
     * so a stored "B" matches the chosen "b".
     */
    String _ans;
    /**
     * Letter of the chosen row, set only by answerSelected. It stays empty until a row is picked,
     * and mark stays disabled until then.
     */
    String currAns ="";

    /**
     * Cleared only in the vocabulary branch of onCreateView, before the adapter exists, so every
     * row bind sees its final value.
     */
    boolean isPhrase = true;

    RelativeLayout mainAudioHolder;
    RelativeLayout mainDownloader;

    ImageView mainAudio;
    CircularProgressBar mainSbar;
    ProgressBar mainPbar;

    /**
     * Points at MainActivity.currentQuizArray as it stood when the view was built. Its size is the
     * total in the counter and in isLast, and the "id" key of each map names a question.
     */
    ArrayList<HashMap<String, String>> mainActivityQuizArray;

    /**
     * These three helpers are static, so every instance shares them. newInstance and each onCreate
     * replace them.
     */
    public static BusinessVariables bv;
    public static BusinessDB bd ;
    public static BusinessFunctions bf;

    private SimpleExoPlayer exoPlayer;
    /**
     * Static and shared by every instance. killPlayer removes all of its pending callbacks,
     * including polls started by another QuizQuestion.
     */
    private static Handler hdlr = new Handler();

    /**
     * Audio gate shared by the main clip and all answer rows, which all use the single exoPlayer
     * field. Setting it to false happens only in the tap handlers. It goes back to true only
     * through killPlayer: at the end of playback, on a playback error, on the stop broadcast, when
     * the view goes, or in quizBack.
     */
    boolean isPlayerFree = true;
    boolean isPlayListLooping = false;

    /**
     * Writes the three values under the bv argument keys, and sets the static bv first because
     * those key names come from it.
     */
    public static QuizQuestion newInstance(String dname,String did,int dap) {
        QuizQuestion fragment = new QuizQuestion();
        Bundle args = new Bundle();
        bv = new BusinessVariables();
        args.putString(bv.ARG_DNAME,dname);
        args.putString(bv.ARG_DID, did);
        args.putInt(bv.ARG_DAPOSITION,dap);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Builds new helpers on each create; BusinessDB is bound to the current activity.
        bv = new BusinessVariables();
        bd = new BusinessDB(getActivity());
        bf = new BusinessFunctions();

        // Without arguments the defaults above remain, so did stays empty for the lookups in
        // onCreateView.
        if (getArguments() != null) {
            did = getArguments().getString(bv.ARG_DID);
            dname = getArguments().getString(bv.ARG_DNAME);
            dap = getArguments().getInt(bv.ARG_DAPOSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.question, container, false);
        root = view.findViewById(R.id.root);
        // Consumes clicks on the root so they do not reach the views below
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // The counter and isLast read this list's size. It is the same list object, so a later
        // change to its contents shows up in isLast.
        mainActivityQuizArray = MainActivity.currentQuizArray;

        attemptIcon = view.findViewById(R.id.attemptIcon);
        attemptState= view.findViewById(R.id.attemptState);

        progress = view.findViewById(R.id.progress);
        // Placeholder, replaced by the real "n/total" once the question is loaded.
        progress.setText("-/-");

        mark = view.findViewById(R.id.mark);
        // Marking stays off until answerSelected runs, so the comparison in mark never sees an
        // empty currAns from the UI.
        mark.setEnabled(false);
        mark.setFocusable(false);

        questionBar = view.findViewById(R.id.questionBar);
        // Tapping the question bar leaves the whole quiz run, not just this question.
        questionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quizBack();
            }
        });

        question = view.findViewById(R.id.question);
        instruction = view.findViewById(R.id.instruction);
        questionAnswerRecycler = view.findViewById(R.id.questionsList);

        mainAudioHolder = view.findViewById(R.id.audioHolder);
        mainAudio = view.findViewById(R.id.audio);
        mainSbar = view.findViewById(R.id.sBar);
        mainPbar = view.findViewById(R.id.buffering);
        mainPbar.setVisibility(GONE);

        mainDownloader = view.findViewById(R.id.downloadAll);

        // Every value is cast to String, so a stored non-String value throws ClassCastException
        // here.
        HashMap<String, Object> questionRow = bd.getQuestion(did);

        _id = (String) questionRow.get(bv.q_id);
        _type = (String) questionRow.get(bv.q_type);
        _attempt = (String) questionRow.get(bv.q_last_attempt);
        _qoa = (String) questionRow.get(bv.q_qoa);
        _soa = (String) questionRow.get(bv.q_soa);
        _aoa = (String) questionRow.get(bv.q_aoa);
        _qob = (String) questionRow.get(bv.q_qob);
        _sob = (String) questionRow.get(bv.q_sob);
        _aob = (String) questionRow.get(bv.q_aob);
        _qoc = (String) questionRow.get(bv.q_qoc);
        _soc = (String) questionRow.get(bv.q_soc);
        _aoc = (String) questionRow.get(bv.q_aoc);
        _qod = (String) questionRow.get(bv.q_qod);
        _sod = (String) questionRow.get(bv.q_sod);
        _aod = (String) questionRow.get(bv.q_aod);
        _ans = (String) questionRow.get(bv.q_answer);

        // "0" and "100" are the exact scores that showResult writes through markQuestion. Anything
        // else, null included, counts as a new question.
        if (_attempt != null && _attempt.toLowerCase().contentEquals("0")) {
            attemptIcon.setImageResource(R.drawable.ic_question_failed);
            attemptState.setText("Failed last attempt");
        } else if (_attempt != null && _attempt.toLowerCase().contentEquals("100")) {
            attemptIcon.setImageResource(R.drawable.ic_question_passed);
            attemptState.setText("Passed last attempt");
        } else {
            attemptIcon.setImageResource(R.drawable.ic_question_new);
            attemptState.setText("New");
        }

        // The type is compared with bv.phrase case-insensitively. A null type falls through to the
        // vocabulary layout.
        if(_type != null && _type.toLowerCase().contentEquals(bv.phrase.toLowerCase())){

            // Phrase mode shows the dictionary entry's Chinese as the instruction and its pinyin
            // as the question, shows the main audio control and hides the download button.
            instruction.setText(bd.getDictionaryChineseByID(did));
            question.setText(bd.getDictionaryPinyinById(did));
            mainAudioHolder.setVisibility(VISIBLE);
            mainDownloader.setVisibility(GONE);

            mainAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new thread does the database lookup and builds the player, so the tap
                    // returns at once. Every view change from here goes back through
                    // runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The gate is checked and claimed under one lock, shared with
                            // the answer rows, so a second quick tap waits, then gets
                            // "Please wait!".
                            synchronized (QuizQuestion.this) {
                            if(!isPlayerFree){
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getContext(), "Please wait!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }else{
                                // The clip location comes from the dictionary row. Any value that
                                // contains "no audio", in any case, means there is no clip, and
                                // the player is not built.
                                String _audio = bd.getDictionaryAudioID(did);
                                if(_audio.toLowerCase().contains("no audio")){
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getContext(), "No audio", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }else{
                                    try{
                                        // The gate is claimed while the lock is still held and
                                        // before the player is built, so a tap that is waiting on
                                        // the lock sees false and is refused.
                                        isPlayerFree = false;

                                        // Checks the external-storage copy at appFolder/fileName.
                                        // If it is there the clip plays from that file; otherwise
                                        // it streams from the stored URL.
                                        String fileName = bf.getFileNameFromURL(_audio);
                                        String filePath = bv.appFolder + "/"+fileName;
                                        File file = new File(Environment.getExternalStorageDirectory(), filePath);

                                        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
                                        DefaultLoadControl loadControl = new DefaultLoadControl();

                                        // Overwrites the shared exoPlayer field, the one that
                                        // killPlayer and the polling loop both read.
                                        exoPlayer =
                                                ExoPlayerFactory.newSimpleInstance(getActivity(), trackSelector, loadControl);

                                        MediaSource audioSource;

                                        if(file.exists()){
                                            // The played URI is built from bf.getAppFolder() plus
                                            // the file name, while the existence check above
                                            // builds its path from bv.appFolder.
                                            Uri audioUri = Uri.parse(bf.getAppFolder()+fileName);
                                            final DataSpec dataSpec = new DataSpec(audioUri);
                                            // The source is opened and closed once before use. A
                                            // failure here is only logged, so a source is still
                                            // built, and any read error then comes back through
                                            // onPlayerError.
                                            final FileDataSource fileDataSource = new FileDataSource();
                                            try {
                                                fileDataSource.open(dataSpec);
                                                fileDataSource.close();
                                            } catch (FileDataSource.FileDataSourceException e) {
                                                e.printStackTrace();
                                            }
                                            // The factory returns this same FileDataSource on
                                            // every call instead of a new one.
                                            DataSource.Factory factory = new DataSource.Factory() {
                                                @Override
                                                public DataSource createDataSource() {
                                                    return fileDataSource;
                                                }
                                            };
                                            audioSource = new ProgressiveMediaSource.Factory(factory)
                                                    .createMediaSource(audioUri);
                                        } else{
                                            Uri audioUri = Uri.parse(_audio);
                                            // The streaming path uses a default data source whose
                                            // user agent is built from bv.appName.
                                            DataSource.Factory dataSourceFactory =
                                                    new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), bv.appName));
                                            audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                                                    .createMediaSource(audioUri);
                                        }

                                        // Prepares the source and starts as soon as it is ready.
                                        // The listener added below then drives the icon, the
                                        // spinner and the progress ring.
                                        exoPlayer.prepare(audioSource);
                                        exoPlayer.setPlayWhenReady(true);

                                        // Each UI post checks isAdded first, because the thread
                                        // and the player can outlive the fragment's attachment,
                                        // and getActivity would then return null.
                                        if(isAdded()){
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    mainPbar.setVisibility(VISIBLE);
                                                    mainAudio.setImageResource(R.drawable.ic_stop);
                                                }
                                            });
                                        }

                                        exoPlayer.addListener(new Player.EventListener() {
                                            @Override
                                            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                                            }

                                            @Override
                                            public void onLoadingChanged(boolean isLoading) {

                                                // Loading and playing are separate states. Once
                                                // loading stops the icon turns to the equalizer,
                                                // even while the clip is still playing.
                                                if(isLoading){
                                                    if(isAdded()){
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                mainPbar.setVisibility(VISIBLE);
                                                                mainAudio.setImageResource(R.drawable.ic_stop);
                                                            }
                                                        });
                                                    }
                                                }else {
                                                    if(isAdded()){
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                mainPbar.setVisibility(GONE);
                                                                mainAudio.setImageResource(R.drawable.ic_graphic_eq);
                                                            }
                                                        });
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                                                switch (playbackState) {
                                                    // At the end the icon shows rewind. killPlayer then
                                                    // releases the player, reopens the gate and cancels
                                                    // the polling loop.
                                                    case Player.STATE_ENDED:{

                                                        if(isAdded()){
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    mainPbar.setVisibility(GONE);
                                                                    mainAudio.setImageResource(R.drawable.ic_rewind);
                                                                }
                                                            });
                                                        }
                                                        killPlayer();
                                                        break;
                                                    }
                                                    case Player.STATE_READY: {

                                                        // Starts a poll that copies the playback position to
                                                        // the ring every 100 ms and reposts itself while
                                                        // exoPlayer is not null. Each entry into READY, for
                                                        // example after a spell of buffering, starts another
                                                        // poll. All of them stop when killPlayer clears
                                                        // exoPlayer and the handler.
                                                        hdlr.postDelayed(new Runnable() {
                                                            public void run() {
                                                                if(exoPlayer != null){
                                                                    try{
                                                                        // The position is in milliseconds, so 1.5 s into the
                                                                        // clip sets progress 1500. How much of the ring that
                                                                        // fills depends on the bar's maximum.
                                                                        int mediaPos = (int) exoPlayer.getCurrentPosition();

                                                                        if(isAdded()){
                                                                            getActivity().runOnUiThread(new Runnable() {
                                                                                public void run() {
                                                                                    mainPbar.setVisibility(GONE);
                                                                                    mainAudio.setImageResource(R.drawable.ic_graphic_eq);
                                                                                    mainSbar.setProgress(mediaPos);
                                                                                }
                                                                            });
                                                                        }
                                                                    }catch (Exception r){
                                                                    }
                                                                    hdlr.postDelayed(this,100);
                                                                }
                                                            }
                                                        },100);
                                                        break;
                                                    }
                                                    // While buffering, the spinner shows and the icon
                                                    // offers stop.
                                                    case Player.STATE_BUFFERING: {
                                                        if(isAdded()){
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    mainPbar.setVisibility(VISIBLE);
                                                                    mainAudio.setImageResource(R.drawable.ic_stop);
                                                                }
                                                            });
                                                        }
                                                        break;
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onPlayerError(ExoPlaybackException error) {

                                                // Resets the button to play and the ring to 0, and
                                                // releases the player through killPlayer, which
                                                // reopens the gate.
                                                if(isAdded()){
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            mainPbar.setVisibility(GONE);
                                                            mainAudio.setImageResource(R.drawable.ic_play);
                                                            mainSbar.setProgress(0);
                                                            Toast.makeText(getContext(),"Player interrupted", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                                killPlayer();
                                            }
                                        });
                                    }catch (Exception r){
                                        if(isAdded()){
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    mainPbar.setVisibility(GONE);
                                                    mainAudio.setImageResource(R.drawable.ic_play);
                                                    mainSbar.setProgress(0);
                                                    Toast.makeText(getContext(),"Unable to play", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                            }
                        }
                    }).start();
                }
            });
        } else{

            // Vocabulary mode shows a fixed heading and dname as the question. It hides the main
            // audio and shows the download button.
            instruction.setText("VOCABULARY QUIZ");
            question.setText(dname);
            isPhrase = false;
            mainAudioHolder.setVisibility(GONE);
            mainDownloader.setVisibility(VISIBLE);

            // Opens MainActivity's download dialog, gathers the four answer clips, keeps only
            // those with no local file and hands them to MainActivity.downloadAudios.
            mainDownloader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    MainActivity.downloadMultipleAudios.show();
                    MainActivity.dmaTitle.setText("Preparing...");
                    MainActivity.dmaDescription.setText("Business chinese is preparing to download files");

                    // The shared queue is emptied here and then replaced by the new missing list,
                    // so no entries from an earlier request remain.
                    MainActivity.downloadQueue.clear();

                    ArrayList<HashMap<String,String>> toDownload = new ArrayList<>();

                    // The audio string serves as both the id and the audio value of each entry.
                    // Two answers with the same audio string give two entries, and both can be
                    // queued.
                    HashMap<String, String> entryA = new HashMap<>();
                    entryA.put(bv.d_id, _aoa);
                    entryA.put(bv.d_audio, _aoa);
                    toDownload.add(entryA);
                    HashMap<String, String> entryB = new HashMap<>();
                    entryB.put(bv.d_id, _aob);
                    entryB.put(bv.d_audio, _aob);
                    toDownload.add(entryB);
                    HashMap<String, String> entryC = new HashMap<>();
                    entryC.put(bv.d_id, _aoc);
                    entryC.put(bv.d_audio, _aoc);
                    toDownload.add(entryC);
                    HashMap<String, String> entryD = new HashMap<>();
                    entryD.put(bv.d_id, _aod);
                    entryD.put(bv.d_audio, _aod);
                    toDownload.add(entryD);

                    ArrayList<HashMap<String,String>> missing = new ArrayList<>();

                    for(int h =0;h<toDownload.size();h++){

                        HashMap<String,String> entry = toDownload.get(h);

                        String _audio = entry.get(bv.d_audio);
                        // Skips null, an exact "no audio" in any case, and any string of length 0
                        // or 1: "" and "x" are skipped. The playback handlers instead test with
                        // contains.
                        if (_audio != null && !_audio.toLowerCase().contentEquals("no audio") && _audio.length() > 1) {

                            String fileName = bf.getFileNameFromURL(_audio);
                            String filePath = bv.appFolder + "/" + fileName;

                            File file = new File(Environment.getExternalStorageDirectory(), filePath);
                            // Only clips with no file under appFolder are queued. If two of the
                            // four are already stored, the queue and totalDownload are both 2.
                            if (!file.exists()) {
                                missing.add(entry);
                            }
                        }
                    }
                    MainActivity.downloadQueue = missing;
                    // With nothing missing, there is no download: the user sees "Finished", the
                    // button hides and the dialog opened above closes.
                    if(MainActivity.downloadQueue.size() > 0){

                        MainActivity.totalDownload = MainActivity.downloadQueue.size();
                        MainActivity.downloadAudios(getContext());
                    }else{
                        Toast.makeText(getContext(),"Finished",Toast.LENGTH_LONG).show();
                        mainDownloader.setVisibility(GONE);
                        MainActivity.downloadMultipleAudios.dismiss();
                    }
                }
            });
        }
        // The counter is 1-based: dap 0 in a list of 10 shows "1/10".
        progress.setText((dap+1)+"/"+mainActivityQuizArray.size());

        // The four rows always come in the order a, b, c, d. Those letters are what answerSelected
        // stores and mark compares with _ans.
        List<QuizAnswer> answerList = new ArrayList<>();
        answerList.add(new QuizAnswer("a", _soa, _qoa, _aoa));
        answerList.add(new QuizAnswer("b", _sob, _qob, _aob));
        answerList.add(new QuizAnswer("c", _soc, _qoc, _aoc));
        answerList.add(new QuizAnswer("d", _sod, _qod, _aod));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());

        questionAnswerRecycler.setLayoutManager(linearLayoutManager);
        final AnswerRecyclerViewAdapter answerAdapter = new AnswerRecyclerViewAdapter(answerList, getContext());
        questionAnswerRecycler.setAdapter(answerAdapter);

        // Marks the dictionary entry attempted, compares the choice, plays a sound if the sound
        // setting is on, and then opens the result dialog.
        mark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                bd.dictionaryState(did,bv.stateAttempted);

                boolean result = false;
                if(_ans.toLowerCase().contentEquals(currAns)){
                    result = true;

                    if(MainActivity.getSoundSetting()){

                        try{
                            Uri soundUri;
                            // A correct answer plays fanfare on the last question and bell on any
                            // other. The sound is loaded as an android.resource URI built from the
                            // package name and raw id.
                            if(isLast()){
                                soundUri = Uri.parse("android.resource://" + getActivity().getPackageName()+"/"+R.raw.fanfare);
                            }else {
                                soundUri = Uri.parse("android.resource://" + getActivity().getPackageName()+"/"+R.raw.bell);
                            }
                            MainActivity.prePareRaw(getContext(), soundUri);
                            MainActivity.playRaw();

                        }catch (Exception r){
                        }
                    }
                }else {
                    if(MainActivity.getSoundSetting()){

                        try{
                            Uri soundUri = Uri.parse("android.resource://" + getActivity().getPackageName()+"/"+R.raw.failure);
                            MainActivity.prePareRaw(getContext(), soundUri);
                            MainActivity.playRaw();
                        }catch (Exception r){
                        }
                    }
                }
                // showResult writes the score and decides what the dialog's button does.
                showResult(result,_id);
            }
        });

        // Any local stopPlayers broadcast releases this fragment's player through
        // mMessageReceiver, until onDestroyView unregisters it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter(bv.stopPlayers));

        return view;
    }

    /**
     * Single-choice list of the four answers. lastSelectedPosition is NO_POSITION until a row is
     * chosen.
     */
    public class AnswerRecyclerViewAdapter extends RecyclerView.Adapter<AnswerRecyclerViewAdapter.ViewHolder> {

        /**
         * Holds the four answers built in onCreateView; getItemCount returns its size.
         */
        private List<QuizAnswer> answers;
        /**
         * NO_POSITION is -1, which matches no row, so every radio starts unchecked.
         */
        private int lastSelectedPosition = RecyclerView.NO_POSITION;
        private Context context;

        public AnswerRecyclerViewAdapter(List<QuizAnswer> answers,Context context) {
            this.answers = answers;
            this.context = context;
        }

        /**
         * Holds the row's views from answer_row. The audio, ring, holder and spinner ids are the
         * same ones the main clip uses in question.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView objective;
            public TextView answer;
            public TextView subtext;
            public RadioButton select;
            public LinearLayout answerContainer;
            public ImageView audio;
            public CircularProgressBar sbar;
            public RelativeLayout audioHolder;
            public ProgressBar pbar;

            public ViewHolder(View itemView) {
                super(itemView);

                objective = itemView.findViewById(R.id.objective);
                answer = itemView.findViewById(R.id.answer);
                subtext = itemView.findViewById(R.id.subtext);
                select = itemView.findViewById(R.id.select);
                answerContainer = itemView.findViewById(R.id.answerContainer);
                audio = itemView.findViewById(R.id.audio);
                sbar = itemView.findViewById(R.id.sBar);

                audioHolder = itemView.findViewById(R.id.audioHolder);
                pbar = itemView.findViewById(R.id.buffering);
            }
        }

        @Override
        public AnswerRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflated against the parent without attaching, so the RecyclerView adds the row
            // itself.
            View answerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.answer_row, parent, false);

            return new AnswerRecyclerViewAdapter.ViewHolder(answerView);
        }

        @Override
        public void onBindViewHolder(final AnswerRecyclerViewAdapter.ViewHolder holder, final int position) {

            // Binding takes the answer at this position and shows its subtext with a leading dash:
            // a subtext of "abc" shows as "-abc".
            final QuizAnswer quizAnswer = answers.get(position);

            holder.objective.setText(quizAnswer.getObjective());
            holder.answer.setText(quizAnswer.getAnswer());
            holder.subtext.setText("-"+quizAnswer.getSubtext());
            final String _audio = quizAnswer.getAudio();

            // The spinner is hidden on every bind and shows again only through the play handler.
            holder.pbar.setVisibility(View.GONE);

            // Only vocabulary questions get per-answer audio. Phrase questions hide both the audio
            // control and the subtext.
            if(!isPhrase){

                holder.audioHolder.setVisibility(VISIBLE);

                // Same flow as the main clip, but it updates this row's holder. It shares the
                // gate, the lock and the exoPlayer field, so one clip plays at a time across the
                // main control and the rows.
                holder.audio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked and claimed under the same lock as the main clip.
                                synchronized (QuizQuestion.this) {
                                if(!isPlayerFree){
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getContext(), "Please wait!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }else if(_audio.toLowerCase().contains("no audio")){
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getContext(), "No audio", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }else{
                                    try{
                                        // Claimed under the lock before the player is built, so a
                                        // tap on another row that waits for the lock gets "Please
                                        // wait!".
                                        isPlayerFree = false;

                                        String fileName = bf.getFileNameFromURL(_audio);
                                        String filePath = bv.appFolder + "/"+fileName;
                                        File file = new File(Environment.getExternalStorageDirectory(), filePath);

                                        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
                                        DefaultLoadControl loadControl = new DefaultLoadControl();

                                        exoPlayer =
                                                ExoPlayerFactory.newSimpleInstance(getActivity(), trackSelector, loadControl);

                                        MediaSource audioSource;

                                        if(file.exists()){
                                            Uri audioUri = Uri.parse(bf.getAppFolder()+fileName);
                                            final DataSpec dataSpec = new DataSpec(audioUri);
                                            final FileDataSource fileDataSource = new FileDataSource();
                                            try {
                                                fileDataSource.open(dataSpec);
                                                fileDataSource.close();
                                            } catch (FileDataSource.FileDataSourceException e) {
                                                e.printStackTrace();
                                            }
                                            DataSource.Factory factory = new DataSource.Factory() {
                                                @Override
                                                public DataSource createDataSource() {
                                                    return fileDataSource;
                                                }
                                            };
                                            audioSource = new ProgressiveMediaSource.Factory(factory)
                                                    .createMediaSource(audioUri);
                                        } else{
                                            Uri audioUri = Uri.parse(_audio);
                                            DataSource.Factory dataSourceFactory =
                                                    new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), bv.appName));
                                            audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                                                    .createMediaSource(audioUri);
                                        }

                                        exoPlayer.prepare(audioSource);
                                        exoPlayer.setPlayWhenReady(true);

                                        if(isAdded()){
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    holder.pbar.setVisibility(VISIBLE);
                                                    holder.audio.setImageResource(R.drawable.ic_stop);
                                                }
                                            });
                                        }

                                        exoPlayer.addListener(new Player.EventListener() {
                                            @Override
                                            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                                            }

                                            @Override
                                            public void onLoadingChanged(boolean isLoading) {

                                                if(isLoading){
                                                    if(isAdded()){
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                holder.pbar.setVisibility(VISIBLE);
                                                                holder.audio.setImageResource(R.drawable.ic_stop);
                                                            }
                                                        });
                                                    }
                                                }else {
                                                    if(isAdded()){
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                holder.pbar.setVisibility(GONE);
                                                                holder.audio.setImageResource(R.drawable.ic_graphic_eq);
                                                            }
                                                        });
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                                                switch (playbackState) {
                                                    case Player.STATE_ENDED:{

                                                        if(isAdded()){
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    holder.pbar.setVisibility(GONE);
                                                                    holder.audio.setImageResource(R.drawable.ic_rewind);
                                                                }
                                                            });
                                                        }
                                                        killPlayer();
                                                        break;
                                                    }
                                                    case Player.STATE_READY: {

                                                        // Same 100 ms self-reposting poll as the main clip;
                                                        // it writes to this row's ring until killPlayer
                                                        // clears the field and the handler.
                                                        hdlr.postDelayed(new Runnable() {
                                                            public void run() {
                                                                if(exoPlayer != null){
                                                                    try{
                                                                        int mediaPos = (int) exoPlayer.getCurrentPosition();

                                                                        if(isAdded()){
                                                                            getActivity().runOnUiThread(new Runnable() {
                                                                                public void run() {
                                                                                    holder.pbar.setVisibility(GONE);
                                                                                    holder.audio.setImageResource(R.drawable.ic_graphic_eq);
                                                                                    holder.sbar.setProgress(mediaPos);
                                                                                }
                                                                            });
                                                                        }
                                                                    }catch (Exception r){
                                                                    }
                                                                    hdlr.postDelayed(this,100);
                                                                }
                                                            }
                                                        },100);
                                                        break;
                                                    }
                                                    case Player.STATE_BUFFERING: {
                                                        if(isAdded()){
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    holder.pbar.setVisibility(VISIBLE);
                                                                    holder.audio.setImageResource(R.drawable.ic_stop);
                                                                }
                                                            });
                                                        }
                                                        break;
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onPlayerError(ExoPlaybackException error) {

                                                if(isAdded()){
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            holder.pbar.setVisibility(GONE);
                                                            holder.audio.setImageResource(R.drawable.ic_play);
                                                            holder.sbar.setProgress(0);
                                                            Toast.makeText(getContext(),"Player interrupted", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                                killPlayer();
                                            }
                                        });
                                    }catch (Exception r){
                                        // A failure while building or starting the player resets
                                        // this row to play with its ring at 0.
                                        if(isAdded()){
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    holder.pbar.setVisibility(GONE);
                                                    holder.audio.setImageResource(R.drawable.ic_play);
                                                    holder.sbar.setProgress(0);
                                                    Toast.makeText(getContext(),"Unable to play", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                }
                                }
                            }
                        }).start();
                    }
                });
            }else{
                holder.audioHolder.setVisibility(GONE);
                holder.subtext.setVisibility(GONE);
            }

            // Each bind redraws the radio from lastSelectedPosition, so a recycled row cannot keep
            // an old check.
            holder.select.setChecked(lastSelectedPosition == position);

            // Stores this row's position and redraws all rows, which leaves only this radio
            // checked. It then passes the row's letter to answerSelected.
            holder.select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    lastSelectedPosition = position;
                    notifyDataSetChanged();

                    answerSelected(quizAnswer.getObjective());
                }
            });

            // A tap anywhere on the row selects it, the same as a tap on its radio.
            holder.answerContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checks the radio at once; the full redraw that follows sets it again from
                    // lastSelectedPosition.
                    holder.select.setChecked(true);

                    lastSelectedPosition = position;
                    notifyDataSetChanged();

                    answerSelected(quizAnswer.getObjective());


                }
            });
        }


        @Override
        public int getItemCount() {
            // Always 4 here, since onCreateView builds exactly four answers.
            return answers.size();
        }
    }

    /**
     * Reopens the gate first, then releases and nulls the player so every poll stops at its null
     * check. It also clears all callbacks on the shared handler. Calling it with no player only
     * resets the flags and the handler.
     */
    void killPlayer(){
        isPlayerFree = true;
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        isPlayListLooping = false;
        hdlr.removeCallbacksAndMessages(null);
    }

    /**
     * True only at the final position: dap 4 in a list of 5 gives 5 == 5.
     */
    boolean isLast(){
        return (dap +1) == mainActivityQuizArray.size();
    }

    /**
     * The view goes when the next question replaces this one or back leaves it: its player is
     * released and its receiver unregistered, so each view's registration is paired.
     */
    @Override
    public void onDestroyView() {
        killPlayer();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }

    @Override
    public void onResume(){
        super.onResume();

        try {
            MainActivity.search.setVisibility(GONE);
        } catch (Exception e) {
        }
    }

    /**
     * Opens a rate dialog that can't be cancelled. Each of its three buttons records the rating
     * state, closes the dialog and leaves the quiz through quizBack. "Later" stores true, so
     * showResult offers the dialog again after a future last question; "rate" and "no" store
     * false.
     */
    void rateUs(){

        final Dialog rateDialog = new Dialog(getContext());

        rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateDialog.setCancelable(false);

        rateDialog.setContentView(R.layout.rate_dialog);

        try {
            // Any failure while clearing the window background is ignored, and the dialog still
            // shows.
            rateDialog.getWindow().setBackgroundDrawable(null);
        } catch (Exception r) {
        }

        final TextView rate = rateDialog.findViewById(R.id.rate);
        final TextView no = rateDialog.findViewById(R.id.no);
        final TextView later = rateDialog.findViewById(R.id.later);

        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The package name and context are read before quizBack pops this fragment,
                // because after the pop getContext may no longer return one.
                final String appPackageName = getContext().getPackageName();
                final Context context = getContext();

                MainActivity.setRatingState(false);
                rateDialog.dismiss();

                quizBack();

                // Tries the store app first with its market URI. If starting that activity throws,
                // it opens the store's web page for the same package instead.
                Uri uri = Uri.parse("market://details?id=" + appPackageName);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    context.startActivity(goToMarket);
                } catch (Exception e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MainActivity.setRatingState(false);
                rateDialog.dismiss();

                quizBack();
            }
        });

        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MainActivity.setRatingState(true);
                rateDialog.dismiss();

                quizBack();
            }
        });

        rateDialog.show();
    }

    /**
     * Writes 100 for a correct answer and 0 for a wrong one, then shows a dialog that can't be
     * cancelled. On a wrong answer the button only closes the dialog, so the same question stays
     * open with its choice kept and mark still enabled for a retry.
     */
    void showResult(final boolean result, final String qID){

        final Dialog quizDialog = new Dialog(getContext());

        quizDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        quizDialog.setCancelable(false);

        quizDialog.setContentView(R.layout.mark_dialog);

        try {
            quizDialog.getWindow().setBackgroundDrawable(null);
        } catch (Exception r) {
        }

        TextView title = quizDialog.findViewById(R.id.title);
        TextView description = quizDialog.findViewById(R.id.description);
        ImageView icon = quizDialog.findViewById(R.id.icon);
        Button nextButton = quizDialog.findViewById(R.id.next);

        if(result){

            if(isLast()){
                icon.setImageResource(R.drawable.congs);
                title.setText("Congratulations");
                description.setText("You have completed the category quiz.");
                nextButton.setText("Done");
            }else{
                icon.setImageResource(R.drawable.ic_correct);
                title.setText("Correct");
                description.setText("You have passed the question.");
                nextButton.setText("Proceed");
            }

            bd.markQuestion(qID,"100");
        }else{
            icon.setImageResource(R.drawable.ic_wrong);
            title.setText("Wrong");
            description.setText("Please retry the question");
            nextButton.setText("Retry");

            bd.markQuestion(qID,"0");
        }

        // The dictionary state was already set to attempted when mark was tapped; it is written
        // here again.
        bd.dictionaryState(did,bv.stateAttempted);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quizDialog.dismiss();

                // After a correct answer, a question before the last moves on; the last one ends
                // the run through the rate dialog or quizBack.
                if(result){
                    if(!isLast()){

                        // The next question's id comes from the "id" key of the map at dap + 1.
                        String nid = mainActivityQuizArray.get(dap +1).get("id");

                        String state = bd.getDictionaryState(nid);

                        // The next entry is marked attempted unless its state already equals
                        // stateAttempted, compared case-insensitively; a null state is also
                        // written.
                        if(state == null || !state.toLowerCase().contentEquals(bv.stateAttempted.toLowerCase())){
                            bd.dictionaryState(nid,bv.stateAttempted);
                        }

                        // The next fragment gets the dictionary title for nid, its id and position
                        // dap + 1. It replaces this one under quizQuestionsTag, the tag quizBack
                        // pops to when it leaves the run.
                        QuizQuestion nextQuestion = QuizQuestion.newInstance(bf.getDictionaryTitle(nid,bd),nid, dap +1);
                        MainActivity.ft = getActivity().getSupportFragmentManager().beginTransaction();
                        MainActivity.ft.replace(R.id.content, nextQuestion);
                        MainActivity.ft.addToBackStack(bv.quizQuestionsTag);
                        MainActivity.ft.commit();

                    }else{
                        if(MainActivity.getRatingState()){
                            rateUs();
                        }else{
                            quizBack();
                        }
                    }
                }
            }
        });

        quizDialog.show();
    }

    /**
     * Each new choice enables mark and overwrites the stored letter, so only the latest choice is
     * graded.
     */
    void answerSelected(String ans){
        mark.setEnabled(true);
        mark.setFocusable(true);

        currAns = ans;
    }

    void quizBack(){

        // Playback is stopped before any fragment is popped.
        killPlayer();

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        String lastCategoryId = MainActivity.getLastQuizCategory();
        // With no stored category, the player is still released but the screen stays as it is.
        if(lastCategoryId != null){
            // The run of questions and the quiz list they were opened from go first; then the
            // list opens again, so the pop cannot take the new one with it.
            fragmentManager.popBackStackImmediate(bv.quizQuestionsTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.popBackStackImmediate();
            // The category's quiz list is added again with MainActivity's stored tag, so back
            // leaves it the usual way.
            CategoryQuizzes categoryQuizzes = CategoryQuizzes.newInstance(bd.getCategoryName(lastCategoryId), lastCategoryId);
            MainActivity.ft = fragmentManager.beginTransaction();
            MainActivity.ft.add(R.id.content, categoryQuizzes);
            MainActivity.ft.addToBackStack(MainActivity.getLastQuizCallTag());
            MainActivity.ft.commit();
        }
    }

    /**
     * Shows a snackbar on the root layout; setDuration(700) replaces the LENGTH_LONG duration with
     * 700 ms.
     */
    void showSnack(String text){
        Snackbar.make(root, text, Snackbar.LENGTH_LONG)
                .setDuration(700).show();
    }

    /**
     * Any stopPlayers broadcast, whatever its extras, releases this fragment's player and reopens
     * the gate.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            killPlayer();
        }
    };


    /**
     * Passes the ring and icon on to MainActivity.play unchanged.
     */
    void play(CircularProgressBar cProgress,ImageView audioIcon){
        MainActivity.play(cProgress,audioIcon);
    }
}
