package com.dm.game2048;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

/**
 * The app's start: a main screen with a button that opens the score list and one that shares.
 */
public class game2048 extends Activity {

    /**
     * Tells the player how a share ended: ToPublish sends 60 on failure and 61 on success.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 60) {
                Toast.makeText(game2048.this, R.string.share_fail, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 61) {
                Toast.makeText(game2048.this, R.string.share_success, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }

    // The score list shows itself. Its string arguments are the keys of the stored state.
    public void showScores(View v) {
        new ScoreList(this, android.R.style.Theme_Material_Dialog_NoActionBar,
                R.layout.score_list, getSharedPreferences("2048", MODE_PRIVATE),
                "best_score", "user_name", "need_resubmit", 0, 500, "CLASSIC");
    }

    public void share(View v) {
        new ToPublish(this, 0, getString(R.string.share_text)).share();
    }
}
