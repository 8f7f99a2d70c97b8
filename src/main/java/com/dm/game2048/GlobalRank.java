/*
 * Sends scores to the rank server and fetches rank lists from it over HTTP. Each public request
 * goes through request, which checks the network, does the download on a new thread and posts the
 * outcome to the main looper. There mRankList is replaced and the listener is called, so
 * myPosition reads whatever list arrived last. Set the listener before a request to hear its
 * result; removeListener drops results that have not yet been delivered.
 */
package com.dm.game2048;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Client of the game's global rank server, whose address is the string rank_server_url. A request
 * runs on a background thread; its outcome reaches the listener on the main thread. A list comes
 * back as one "position TAB name TAB score" line a row, best first, ten rows at most.
 */
public class GlobalRank {

    /**
     * Echoed back to the listener so one listener can tell which request a result answers.
     */
    public enum Command {
        SUBMIT, TOP_10, FIND_ME
    }

    /**
     * OK also covers a SUBMIT whose reply has no rows; NO_DATA_FOUND is only given to the two list
     * commands.
     */
    public enum Result {
        OK, BLOCK_BY_THRESHOLD, CONNECT_TIMEOUT, NETWORK_DOWN, NO_DATA_FOUND
    }

    public interface OnCompleteListener {
        void onComplete(Command cmd, ArrayList<RankInfo> rankList, Result result);
    }

    public static class RankInfo {
        public int mPosition;
        public String mName;
        public int mScore;
    }

    /**
     * Used both for the connectivity check and to read the server address string.
     */
    private game2048 mContext;
    private int mGameId;
    private String mName;
    private int mScore;
    /**
     * Checked only for SUBMIT, against mScore.
     */
    private int mThreshold;
    private OnCompleteListener mListener = null;
    /**
     * Replaced wholesale on the main thread by every delivered response, failed ones included.
     */
    private ArrayList<RankInfo> mRankList = new ArrayList<RankInfo>();
    /**
     * Bound to the main looper, so results reach the listener on the main thread whatever thread
     * made the request.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public GlobalRank(game2048 context, int gameId, String name, int score, int threshold) {
        mContext = context;
        mGameId = gameId;
        mName = name;
        mScore = score;
        mThreshold = threshold;
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        mListener = listener;
    }

    public void removeListener() {
        mListener = null;
    }

    public boolean requestTop10List() {
        return request(Command.TOP_10, "top10?game=" + mGameId);
    }

    public boolean requestFindMeList() {
        // Sends mScore as stored; the server answers the rows around the place where that score
        // ranks.
        return request(Command.FIND_ME, "findme?game=" + mGameId + "&score=" + mScore);
    }

    /**
     * The score is sent as stored; one under the threshold is not sent and gives
     * BLOCK_BY_THRESHOLD.
     */
    public boolean submitScore() {
        try {
            // String.valueOf turns a null name into the text "null" rather than failing; an
            // UnsupportedEncodingException is an IOException and gives false.
            return request(Command.SUBMIT, "submit?game=" + mGameId + "&name="
                    + URLEncoder.encode(String.valueOf(mName), "UTF-8") + "&score=" + mScore);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The 0-based index of this player's row in the list last received, or -1.
     */
    public int myPosition() {
        for (int i = 0; i < mRankList.size(); i++) {
            RankInfo rankInfo = mRankList.get(i);
            // Both name and score must match, so an older entry of the same name with another
            // score is not found; a null mName never matches.
            if (rankInfo.mName.equals(mName) && rankInfo.mScore == mScore) {
                return i;
            }
        }
        return -1;
    }

    // Starts nothing and returns false when there is no connected network.
    private boolean request(final Command cmd, final String query) {
        NetworkInfo info = ((ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // On false no thread starts and the listener is never called, even for a SUBMIT under the
        // threshold.
        if (info == null || !info.isConnected()) {
            return false;
        }
        new Thread() {
            @Override
            public void run() {
                final ArrayList<RankInfo> rankList = new ArrayList<RankInfo>();
                Result result = Result.OK;
                try {
                    // The threshold is checked on the thread, so a blocked submit still reaches
                    // the listener asynchronously, with an empty list.
                    if (cmd == Command.SUBMIT && mScore < mThreshold) {
                        result = Result.BLOCK_BY_THRESHOLD;
                    } else {
                        download(query, rankList);
                        // A successful submit answers with an empty body, so an empty list counts
                        // as NO_DATA_FOUND only for TOP_10 and FIND_ME.
                        if (cmd != Command.SUBMIT && rankList.isEmpty()) {
                            result = Result.NO_DATA_FOUND;
                        }
                    }
                } catch (SocketTimeoutException e) {
                    result = Result.CONNECT_TIMEOUT;
                } catch (IOException e) {
                    result = Result.NETWORK_DOWN;
                }
                final Result finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mRankList = rankList;
                        // The listener is read at delivery time, so calling removeListener after
                        // the request but before this point drops the result.
                        if (mListener != null) {
                            mListener.onComplete(cmd, rankList, finalResult);
                        }
                    }
                });
            }
        }.start();
        return true;
    }

    private void download(String query, ArrayList<RankInfo> rankList) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(
                mContext.getString(R.string.rank_server_url) + query).openConnection();
        // Ten seconds each to connect and to read; going past either throws
        // SocketTimeoutException, which gives CONNECT_TIMEOUT.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // The line "10\tp3\t1340" gives position 10, name p3 and score 1340.
                String[] fields = line.split("\t");
                RankInfo rankInfo = new RankInfo();
                rankInfo.mPosition = Integer.parseInt(fields[0]);
                rankInfo.mName = fields[1];
                rankInfo.mScore = Integer.parseInt(fields[2]);
                rankList.add(rankInfo);
            }
        } finally {
            // Runs even when reading throws, so the connection is released on every path.
            conn.disconnect();
        }
    }
}
