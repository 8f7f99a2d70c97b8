/*
 * Drives the app under Robolectric, from the main screen's buttons through the score list and the
 * share button. Rank tests start the rank server as a separate JVM, fill it through its submit URL
 * and seed the player's name, score and resubmit flag into the same preferences that showScores
 * passes to the list. Network replies arrive on background threads, so the tests use waitUntil to
 * idle the main looper until the progress dialog closes or a toast appears. They then read the
 * list's rows back as text through cell and row.
 */
package com.dm.game2048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Game2048Test {

    /**
     * Created fresh by setUp for each test.
     */
    private game2048 mActivity;
    private SharedPreferences mPrefs;
    /**
     * Stays null in tests that never call startRankServer, and until that call in tests that do;
     * tearDown then has nothing to stop.
     */
    private Process mRankServer = null;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(game2048.class).setup().get();
        mPrefs = mActivity.getSharedPreferences("2048", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the process and waiting for it to exit frees the port before the next test
        // starts its own server.
        if (mRankServer != null) {
            mRankServer.destroy();
            mRankServer.waitFor();
        }
    }

    // Starts the rank server stand-in as README does, then submits the given names and scores.
    private void startRankServer(Object... namesAndScores) throws Exception {
        // Runs the server source file directly with the same Java installation that runs the
        // tests.
        mRankServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/rankserver/RankServer.java").redirectErrorStream(true).start();
        // Blocks until the server prints its listening line, so the submits below do not reach a
        // port that is not yet open.
        new BufferedReader(new InputStreamReader(mRankServer.getInputStream())).readLine();
        // Arguments come in pairs: an even index holds a name and the next index holds its score.
        for (int i = 0; i < namesAndScores.length; i += 2) {
            new URL(mActivity.getString(R.string.rank_server_url) + "submit?game=0&name="
                    + namesAndScores[i] + "&score=" + namesAndScores[i + 1]).openStream().close();
        }
    }

    private void store(String name, int value, boolean resubmit) {
        // The list later shows the row's score as value, as the assertions below expect for names
        // the server ranks.
        mPrefs.edit().putString("user_name", name).putInt("best_score", value * 13 + 1)
                .putBoolean("need_resubmit", resubmit).commit();
    }

    private ScoreList openScoreList() {
        // Clicking the main screen's scores button runs showScores, which opens a ScoreList
        // dialog.
        mActivity.findViewById(R.id.btn_main_scores).performClick();
        ScoreList list = null;
        // The last ScoreList among all dialogs shown so far wins, so a list opened later in a test
        // replaces an earlier one; the result is null when none was shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ScoreList) {
                list = (ScoreList) dialog;
            }
        }
        return list;
    }

    // Lets the background threads answer on the main looper until done, ten seconds at most.
    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give the ten seconds. Idling runs the results that GlobalRank posted
        // to the main looper. On a timeout the loop just ends, and the caller's next assertion
        // fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitForRankServer() throws InterruptedException {
        // The latest dialog must be the progress dialog the list has just shown; after a request
        // refused for lack of network no such dialog exists, so this is not called then.
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
    }

    private TextView cell(ScoreList list, int row, String column) {
        // Row 0 and column "name" look up the id score1_name.
        return list.findViewById(mActivity.getResources().getIdentifier(
                "score" + (row + 1) + "_" + column, "id", mActivity.getPackageName()));
    }

    // A row as "name|score", with a leading "!" when it is highlighted in blue.
    private String row(ScoreList list, int row) {
        TextView name = cell(list, row, "name");
        // Assumes the name cell's background is a ColorDrawable.
        boolean blue = ((ColorDrawable) name.getBackground()).getColor() == Color.BLUE;
        return (blue ? "!" : "") + name.getText() + "|" + cell(list, row, "score").getText();
    }

    @Test
    public void startOpensScoreListOfClassicMode() {
        ScoreList list = openScoreList();

        assertTrue(list.isShowing());
        assertEquals("CLASSIC", ((TextView) list.findViewById(R.id.gamemode_display)).getText());
        // Rows alternate backgrounds: even rows use the first colour and odd rows the second.
        for (int i = 0; i < 10; i++) {
            int colour = i % 2 == 0 ? R.color.toplist_bg_color1 : R.color.toplist_bg_color2;
            assertEquals(mActivity.getColor(colour),
                    ((ColorDrawable) cell(list, i, "score").getBackground()).getColor());
        }
    }

    @Test
    public void findMeOnOpenThenTop10ShowRanksWithPlayerInBlue() throws Exception {
        // Players p1 to p12 get scores 101 to 112, so the server ranks p12 first and p1 twelfth.
        Object[] players = new Object[24];
        for (int i = 0; i < 12; i++) {
            players[2 * i] = "p" + (i + 1);
            players[2 * i + 1] = (100 + i + 1) * 13 + 1;
        }
        startRankServer(players);
        store("p3", 103, false);

        ScoreList list = openScoreList();
        waitForRankServer();
        // Opening the list asks for findme with p3's score. Nine players rank above it, so the
        // server starts at max(0, min(9 − 5, 12 − 10)) = 2. The shown rows therefore run from
        // place 3 (p10) to place 12 (p1), with p3 at row 7.
        assertEquals("03. p10|110", row(list, 0));
        assertEquals("!10. p3|103", row(list, 7));
        assertEquals("12. p1|101", row(list, 9));

        list.findViewById(R.id.btn_scores_top10).performClick();
        waitForRankServer();
        assertEquals("01. p12|112", row(list, 0));
        // Top 10 covers places 1 to 10, so p3 now falls on the last row and is still marked blue.
        assertEquals("!10. p3|103", row(list, 9));
    }

    @Test
    public void pendingScoreIsSubmittedBeforeTheList() throws Exception {
        // With no server running yet, the pending submit fails, so the flag must stay set for the
        // next opening.
        store("ann", 700, true);
        openScoreList();
        waitForRankServer();
        assertTrue(ShadowToast.showedToast("Submit score fail !"));
        assertTrue(mPrefs.getBoolean("need_resubmit", false));

        // Opening the list again now submits ann's score first, clears the flag, and then shows
        // ann ranked below cat.
        startRankServer("cat", 900 * 13 + 1);
        ScoreList list = openScoreList();
        waitForRankServer();
        assertFalse(mPrefs.getBoolean("need_resubmit", true));
        assertEquals("01. cat|900", row(list, 0));
        assertEquals("!02. ann|700", row(list, 1));
    }

    @Test
    public void scoreUnderThresholdIsNotSubmittedAndShownAsExtraRow() throws Exception {
        startRankServer("cat", 900 * 13 + 1);
        store("bob", 30, true);

        ScoreList list = openScoreList();
        waitForRankServer();
        assertFalse(mPrefs.getBoolean("need_resubmit", true));
        assertEquals("01. cat|900", row(list, 0));
        // The player's own score is added after the server's rows, as a row with "*" in place of a
        // position; the next row stays empty.
        assertEquals("!* bob|30", row(list, 1));
        assertEquals("|", row(list, 2));
    }

    @Test
    public void noNetworkNoServerOrNoRowsToastAndLeaveRowsEmpty() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mActivity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, request returns false at once: the failure toast shows and no
        // progress dialog opens.
        shadowOf(cm).setActiveNetworkInfo(null);
        openScoreList();
        assertEquals("Download data fail!", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        shadowOf(cm).setActiveNetworkInfo(network);
        ShadowToast.reset();
        // The network is back but no server listens, so the connection fails and the rows stay
        // empty.
        ScoreList list = openScoreList();
        waitForRankServer();
        assertEquals("Download data fail!", ShadowToast.getTextOfLatestToast());
        assertEquals("|", row(list, 0));

        // A server with no entries answers findme with an empty body, which gives NO_DATA_FOUND
        // and its own toast.
        startRankServer();
        list.findViewById(R.id.btn_scores_findme).performClick();
        waitForRankServer();
        assertEquals("No data found!", ShadowToast.getTextOfLatestToast());
        assertEquals("|", row(list, 0));
    }

    @Test
    public void buttonsSwapImagesWhilePressedAndBackCloses() {
        ScoreList list = openScoreList();
        int[][] buttons = {
            {R.id.btn_scores_top10, R.drawable.btn_top10_normal, R.drawable.btn_top10_pressed},
            {R.id.btn_scores_findme, R.drawable.btn_findme_normal, R.drawable.btn_findme_pressed},
            {R.id.btn_scores_back, R.drawable.btn_back_normal, R.drawable.btn_back_pressed},
        };
        for (int[] ids : buttons) {
            ImageButton button = list.findViewById(ids[0]);
            // Pressing a button shows its pressed image; releasing it brings back the normal one.
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            assertEquals(ids[2], shadowOf(button.getDrawable()).getCreatedFromResId());
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            assertEquals(ids[1], shadowOf(button.getDrawable()).getCreatedFromResId());
        }
        // Lets work posted by releasing the back button run before checking that the list closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(list.isShowing());
    }

    @Test
    public void shareSignsInPostsAndReportsToHandler() throws Exception {
        // No token is stored yet, so the share signs in first and then posts; the new expiry is
        // kept in the preferences.
        mActivity.findViewById(R.id.btn_main_share).performClick();
        // Waits for either share toast, because the post answers on a background thread.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Share"));
        assertEquals("Share success !", ShadowToast.getTextOfLatestToast());
        assertTrue(mPrefs.getLong("access_expires", 0) > System.currentTimeMillis());

        // A token that the sign-in never issued, not yet expired: no sign-in, the post is refused.
        mPrefs.edit().putString("access_token", "not-issued")
                .putLong("access_expires", System.currentTimeMillis() + 3600000).commit();
        ShadowToast.reset();
        mActivity.findViewById(R.id.btn_main_share).performClick();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Share"));
        assertEquals("Share fail !", ShadowToast.getTextOfLatestToast());
        // The refused post leaves the stored token as it was, showing that no new sign-in replaced
        // it.
        assertEquals("not-issued", mPrefs.getString("access_token", null));
    }
}
