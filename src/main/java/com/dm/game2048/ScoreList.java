/*
 * Shows a ten-row online leaderboard dialog for one game mode and fills it from GlobalRank
 * downloads. Construction inflates the layout, binds the row views and buttons, and shows the
 * dialog. It then either submits a pending local score or requests a list straight away, depending
 * on a flag in the SharedPreferences. Each GlobalRank created here is built from the stored player
 * name and score and reports to the single onDownloadFinished listener, which fills the rows. A
 * completed submit clears the pending flag and chains into a list request, so the progress dialog
 * covers both steps.
 */
package com.dm.game2048;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ScoreList extends Dialog {

    private TextView[] mScoreNamesText;
    private TextView[] mScoreValuesText;
    private TextView mGameModeText;
    private int mBgColor1;
    private int mBgColor2;
    private ImageButton mBtnBack = null;
    private ImageButton mBtnTop10 = null;
    private ImageButton mBtnFindme = null;
    private ProgressDialog mDialog = null;
    private GlobalRank mGlobalRank = null;
    /**
     * Shared by every GlobalRank this dialog creates; it is assigned in initAllviews before the
     * first request is issued.
     */
    private GlobalRank.OnCompleteListener onDownloadFinished = null;
    /**
     * Holds the stored score, player name and pending-upload flag, read through the keys
     * scoreName, userNameName and needUpLoadName.
     */
    private SharedPreferences sp;
    private String scoreName;
    private String userNameName;
    private String needUpLoadName;
    /**
     * Also returned by getId, where it picks the default request: 0 asks for the find-me list and
     * any other value asks for the top-ten list.
     */
    private int gameId;
    /**
     * Passed to each GlobalRank built from the buttons and in initAllviews; the one created after
     * a submit uses 500 instead.
     */
    private int threshold;
    private String modeName;
    private Context context;
    private int theme;

    public ScoreList(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Stores the preference keys and settings before setContentView and initAllviews, because
     * initAllviews reads them, shows the dialog and starts a network request at once.
     */
    public ScoreList(Context context, int theme, int layoutRes,
            SharedPreferences sp, String scoreStr, String nameStr,
            String resubmitStr, int id, int threshold, String modeStr) {
        super(context, theme);

        this.sp = sp;
        this.scoreName = scoreStr;
        this.userNameName = nameStr;
        this.needUpLoadName = resubmitStr;
        this.gameId = id;
        this.threshold = threshold;
        this.modeName = modeStr;
        this.context = context;
        this.theme = theme;
        setContentView(layoutRes);

        initAllviews();
    }

    /**
     * Swaps a button's image between pressed and normal drawables on down and up. Returning false
     * leaves the event unconsumed, so the click listener still fires.
     */
    private View.OnTouchListener myOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (v.getId()) {
                case R.id.btn_scores_top10:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ImageButton) v)
                                .setImageResource(R.drawable.btn_top10_pressed);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        ((ImageButton) v)
                                .setImageResource(R.drawable.btn_top10_normal);
                    }
                    break;
                case R.id.btn_scores_findme:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ImageButton) v)
                                .setImageResource(R.drawable.btn_findme_pressed);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        ((ImageButton) v)
                                .setImageResource(R.drawable.btn_findme_normal);
                    }
                    break;
                case R.id.btn_scores_back:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ImageButton) v)
                                .setImageResource(R.drawable.btn_back_pressed);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        ((ImageButton) v)
                                .setImageResource(R.drawable.btn_back_normal);
                    }
                    break;

                default:
                    break;
            }

            return false;
        }

    };

    private View.OnClickListener myClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_scores_top10:
                    // Clears the rows first, so entries from an earlier, longer list don't stay
                    // behind under a shorter new one.
                    initScoreList();
                    if (null != mGlobalRank) {
                        mGlobalRank.removeListener();
                        mGlobalRank = null;
                    }
                    // A fresh GlobalRank reads the name and score from preferences now, so the
                    // request reflects the latest saved score.
                    mGlobalRank = new GlobalRank((game2048) context, gameId,
                            sp.getString(userNameName, null), sp.getInt(
                                    scoreName, 0), threshold);
                    mGlobalRank.setOnCompleteListener(onDownloadFinished);
                    // The progress dialog is shown only when the request actually starts;
                    // onDownloadFinished closes it when the result arrives.
                    if (mGlobalRank.requestTop10List()) {
                        mDialog.show();
                    } else {
                        Toast.makeText(context, "Download data fail!",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.btn_scores_findme:
                    initScoreList();
                    if (null != mGlobalRank) {
                        mGlobalRank.removeListener();
                        mGlobalRank = null;
                    }
                    mGlobalRank = new GlobalRank((game2048) context, gameId,
                            sp.getString(userNameName, null), sp.getInt(
                                    scoreName, 0), threshold);
                    mGlobalRank.setOnCompleteListener(onDownloadFinished);
                    if (mGlobalRank.requestFindMeList()) {
                        mDialog.show();
                    } else {
                        Toast.makeText(context, "Download data fail!",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.btn_scores_back:
                    dismiss();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Binds the ten name/value row pairs by index, so index i in both arrays is the i-th ranking
     * row. It then wires the buttons, builds the progress dialog and listener, and starts the
     * first request. The listener must be on mGlobalRank before any request is issued.
     */
    private void initAllviews() {

        mGameModeText = findViewById(R.id.gamemode_display);

        mScoreNamesText = new TextView[10];
        mScoreValuesText = new TextView[10];
        mScoreNamesText[0] = findViewById(R.id.score1_name);
        mScoreNamesText[1] = findViewById(R.id.score2_name);
        mScoreNamesText[2] = findViewById(R.id.score3_name);
        mScoreNamesText[3] = findViewById(R.id.score4_name);
        mScoreNamesText[4] = findViewById(R.id.score5_name);
        mScoreNamesText[5] = findViewById(R.id.score6_name);
        mScoreNamesText[6] = findViewById(R.id.score7_name);
        mScoreNamesText[7] = findViewById(R.id.score8_name);
        mScoreNamesText[8] = findViewById(R.id.score9_name);
        mScoreNamesText[9] = findViewById(R.id.score10_name);
        mScoreValuesText[0] = findViewById(R.id.score1_score);
        mScoreValuesText[1] = findViewById(R.id.score2_score);
        mScoreValuesText[2] = findViewById(R.id.score3_score);
        mScoreValuesText[3] = findViewById(R.id.score4_score);
        mScoreValuesText[4] = findViewById(R.id.score5_score);
        mScoreValuesText[5] = findViewById(R.id.score6_score);
        mScoreValuesText[6] = findViewById(R.id.score7_score);
        mScoreValuesText[7] = findViewById(R.id.score8_score);
        mScoreValuesText[8] = findViewById(R.id.score9_score);
        mScoreValuesText[9] = findViewById(R.id.score10_score);
        // These two colours alternate down the rows in initScoreList.
        mBgColor1 = context.getResources().getColor(R.color.toplist_bg_color1);
        mBgColor2 = context.getResources().getColor(R.color.toplist_bg_color2);

        mBtnFindme = findViewById(R.id.btn_scores_findme);
        mBtnFindme.setOnClickListener(myClickListener);
        mBtnFindme.setOnTouchListener(myOnTouchListener);

        mBtnTop10 = findViewById(R.id.btn_scores_top10);
        mBtnTop10.setOnClickListener(myClickListener);
        mBtnTop10.setOnTouchListener(myOnTouchListener);

        mBtnBack = findViewById(R.id.btn_scores_back);
        mBtnBack.setOnClickListener(myClickListener);
        mBtnBack.setOnTouchListener(myOnTouchListener);

        mDialog = new ProgressDialog(context);
        mDialog.setIndeterminate(true);
        mDialog.setTitle("PLEASE WAIT");
        mDialog.setMessage("Downloading data . . .");

        mGlobalRank = new GlobalRank((game2048) context, gameId,
                sp.getString(userNameName, null), sp.getInt(scoreName, 0), threshold);
        onDownloadFinished = new GlobalRank.OnCompleteListener() {

            @Override
            public void onComplete(GlobalRank.Command cmd,
                    ArrayList<GlobalRank.RankInfo> rankList, GlobalRank.Result result) {
                // rankList is dereferenced without a null check, so GlobalRank must pass a list
                // even when a request fails.
                int listCount = rankList.size();
                // After a SUBMIT the progress dialog stays up while the list download that follows
                // runs, and closes if that download can't start.
                if (mDialog != null && cmd != GlobalRank.Command.SUBMIT)
                    mDialog.dismiss();
                // OK and BLOCK_BY_THRESHOLD both count as submitted and clear the pending flag.
                // Any other result keeps the flag set, so the submit is tried again the next time
                // the dialog opens.
                if (cmd == GlobalRank.Command.SUBMIT) {
                    if ((result == GlobalRank.Result.OK) || (result == GlobalRank.Result.BLOCK_BY_THRESHOLD))//submited
                    {
                        sp.edit().putBoolean(needUpLoadName, false).commit();//submit ok
                    } else {
                        Toast.makeText(context, "Submit score fail !",
                                Toast.LENGTH_SHORT).show();
                    }
                    mGlobalRank.removeListener();
                    // A new GlobalRank is built so the list request that follows uses the current
                    // stored score.
                    mGlobalRank = new GlobalRank((game2048) context, gameId,
                            sp.getString(userNameName, null), sp.getInt(
                                    scoreName, 0), 500);
                    mGlobalRank.setOnCompleteListener(onDownloadFinished);
                    // Same choice as in initAllviews: id 0 asks for the find-me list and any other
                    // id asks for the top-ten list.
                    if (getId() == 0) {
                        if (mGlobalRank.requestFindMeList()) {
                            mDialog.show();
                        } else {
                            mDialog.dismiss();
                            Toast.makeText(context, "Download data fail!",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else if (getId() != 0) {
                        if (mGlobalRank.requestTop10List()) {
                            mDialog.show();
                        } else {
                            mDialog.dismiss();
                            Toast.makeText(context, "Download data fail!",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // Network failures return before any row is written, so the rows that
                    // initScoreList emptied stay empty.
                    if (result == GlobalRank.Result.CONNECT_TIMEOUT
                            || result == GlobalRank.Result.NETWORK_DOWN) {
                        Toast.makeText(context, "Download data fail!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // An empty list is handled like NO_DATA_FOUND, so the listCount > 0 test below
                    // always holds.
                    if (result == GlobalRank.Result.NO_DATA_FOUND || 0 == listCount) {
                        Toast.makeText(context, "No data found!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (listCount > 0) {
                        // Positions are padded to two digits, e.g. position 7 with name Ann shows
                        // as "07. Ann".
                        DecimalFormat df = new DecimalFormat("00");
                        int i;
                        // Compared with the row index below, so it indexes rankList from zero; -1
                        // is the value the code treats as not listed.
                        int myPos = mGlobalRank.myPosition();

                        for (i = 0; i < listCount; i++) {
                            GlobalRank.RankInfo rankInfo = rankList.get(i);
                            mScoreNamesText[i].setText(df.format(rankInfo.mPosition) + ". "
                                    + rankInfo.mName);
                            // Scores arrive encoded and are decoded by getScore before display.
                            mScoreValuesText[i].setText(String
                                    .valueOf(getScore(rankInfo.mScore)));


                            if (i == myPos) {
                                mScoreNamesText[i].setBackgroundColor(Color.BLUE);
                                mScoreValuesText[i].setBackgroundColor(Color.BLUE);

                            }
                        }
                        // The local player is not in the list: show them in the next free row
                        if ((-1 == myPos) && (i < 10)
                                && (cmd == GlobalRank.Command.FIND_ME)) {
                            // Reached only for FIND_ME with fewer than ten entries. A full list of
                            // 10 leaves i at 10 and adds nothing, and with 6 entries the player
                            // goes in row 6.
                            String userName = sp.getString(userNameName, null);
                            if (null != userName) {
                                mScoreNamesText[i].setText("* " + userName);
                            } else {
                                mScoreNamesText[i].setText("* LocalPlayer");
                            }

                            // The local score is stored in the same encoded form, so it is decoded
                            // the same way.
                            mScoreValuesText[i].setText(String
                                    .valueOf(getScore(sp.getInt(scoreName, 0))));


                            mScoreNamesText[i].setBackgroundColor(Color.BLUE);
                            mScoreValuesText[i].setBackgroundColor(Color.BLUE);
                        }
                    }
                }
            }
        };
        // The listener is attached before show() and before any request, so no completion can
        // arrive without it.
        mGlobalRank.setOnCompleteListener(onDownloadFinished);

        // Empties the rows and sets the mode label before the dialog appears.
        initScoreList();
        show();

        // A pending upload is submitted first, and the list request then comes from the listener's
        // SUBMIT branch rather than from here.
        if (sp.getBoolean(needUpLoadName, false)) {
            if (mGlobalRank.submitScore()) {
                mDialog.show();
            } else {
                Toast.makeText(context, "Download data fail!",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            if (getId() == 0) {
                if (mGlobalRank.requestFindMeList()) {
                    mDialog.show();
                } else {
                    Toast.makeText(context, "Download data fail!",
                            Toast.LENGTH_SHORT).show();
                }
            } else if (getId() != 0) {
                if (mGlobalRank.requestTop10List()) {
                    mDialog.show();
                } else {
                    Toast.makeText(context, "Download data fail!",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Empties all ten rows and restores the alternating backgrounds, which also removes the blue
     * highlight left by the last list. Rows 0, 2 and 4 get mBgColor1, while rows 1, 3 and 5 get
     * mBgColor2.
     */
    private void initScoreList() {
        for (int i = 0; i < 10; i++) {
            mScoreNamesText[i].setText("");
            mScoreValuesText[i].setText("");
            if (i % 2 == 0) {
                mScoreNamesText[i].setBackgroundColor(mBgColor1);
                mScoreValuesText[i].setBackgroundColor(mBgColor1);
            } else {
                mScoreNamesText[i].setBackgroundColor(mBgColor2);
                mScoreValuesText[i].setBackgroundColor(mBgColor2);
            }
        }

        mGameModeText.setText(modeName);
    }

    // Stored scores are encoded as value * 13 + 1; anything else decodes to 0
    private int getScore(int score) {
        // Worked examples: 1301 leaves 1300 % 13 == 0 and returns 100, and 1302 leaves remainder 1
        // and returns 0. The preference default 0 gives -1 % 13 == -1 in Java, so it also returns
        // 0.
        if (0 == ((score - 1) % 13)) {
            return ((score - 1) / 13);
        } else {
            return 0;
        }
    }

    /**
     * Returns gameId, which both initAllviews and the post-submit path use to choose between the
     * find-me and top-ten requests.
     */
    public int getId() {
        return gameId;
    }

}
