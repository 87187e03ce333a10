/*
 * Result screen shown after a dance game. It reads a score (100 when absent) and a list of image
 * names from the intent and shows the images in a horizontal grid. The score becomes a rank from 1
 * to 5, and that rank sets the tip drawable level, how many stars light up and which sound plays.
 * "Play again" restarts DanceGameActivity with the same json extra. Clicking an image opens a
 * full-size overlay that grows out of the thumbnail; the center or back key shrinks it back and
 * removes it. Back on the screen itself needs two presses within two seconds.
 */
package com.fenteria.dance.dancedetector.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.LevelListDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v17.leanback.widget.HorizontalGridView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenteria.dance.dancedetector.R;
import com.fenteria.dance.dancedetector.utils.DownloadUtil;
import com.fenteria.dance.dancedetector.utils.FocusUtils;
import com.fenteria.dance.dancedetector.view.GameListAdapter;
import com.fenteria.dance.dancedetector.view.PhotoListAdapter;

import java.util.ArrayList;

public class ScoreGameActivity extends Activity implements GameListAdapter.OnItemClickListener {

    private final String TAG = "dance_" + ScoreGameActivity.class.getSimpleName();
    private HorizontalGridView hv_imageList;
    private Button mGameAgainBtn;
    /**
     * Image file names relative to DownloadUtil's save image directory; the adapter shows them and
     * onItemClick indexes them by grid position.
     */
    private ArrayList<String> imagePathList;
    private RelativeLayout mScoreRl;
    private ImageView mStar1Iv;
    private ImageView mStar2Iv;
    private ImageView mStar3Iv;
    private ImageView mStar4Iv;
    private ImageView mStar5Iv;
    private ImageView mTipIv;
    private TextView mScoreNumTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_game);

        mScoreRl = findViewById(R.id.rl_score);
        Intent intent = getIntent();
        // With no score extra, the default of 100 gives rank 5.
        int score = intent.getIntExtra("score", 100);
        imagePathList = intent.getStringArrayListExtra("imageList");
        mGameAgainBtn = findViewById(R.id.btn_gameAgain);
        hv_imageList = findViewById(R.id.hg_gridView);
        PhotoListAdapter adapter = new PhotoListAdapter(this, imagePathList);
        adapter.setOnItemClickListener(this);
        hv_imageList.setAdapter(adapter);
        mGameAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The json extra is forwarded only when present, so the next game uses the same
                // dance or the game's default.
                String json = getIntent().getStringExtra("json");
                Intent activityIntent = new Intent(ScoreGameActivity.this, DanceGameActivity.class);
                if (json != null) {
                    activityIntent.putExtra("json", json);
                }
                startActivity(activityIntent);
                // Finishing keeps this result screen off the back stack once the new game starts.
                ScoreGameActivity.this.finish();
            }
        });
        mGameAgainBtn.setOnFocusChangeListener(new FocusUtils.MyFocusChange(1, mGameAgainBtn));
        // Initial focus on the button lets a remote's D-pad act on it straight away.
        mGameAgainBtn.requestFocus();

        mStar1Iv = findViewById(R.id.iv_star1);
        mStar2Iv = findViewById(R.id.iv_star2);
        mStar3Iv = findViewById(R.id.iv_star3);
        mStar4Iv = findViewById(R.id.iv_star4);
        mStar5Iv = findViewById(R.id.iv_star5);
        mTipIv = findViewById(R.id.iv_score_tip);
        startAnimatorStar(score);
    }

    /**
     * Rank bands are 20 wide: a score of 20 or less (negatives included) is 1, 21 to 40 is 2, up
     * to over 80, which is 5; for example 55 gives rank 3. Ranks 1 and 2 play star_12, rank 3
     * plays star_3, and 4 and 5 play star_45. The player releases itself on completion.
     */
    private void startAnimatorStar(int score) {
        int scoreRank;
        if (score <= 20) {
            scoreRank = 1;
        } else if (score <= 40) {
            scoreRank = 2;
        } else if (score <= 60) {
            scoreRank = 3;
        } else if (score <= 80) {
            scoreRank = 4;
        } else {
            scoreRank = 5;
        }
        LevelListDrawable tipDrawable = (LevelListDrawable) mTipIv.getDrawable();
        tipDrawable.setLevel(scoreRank);
        ArrayList<ImageView> list = new ArrayList<ImageView>(5);
        list.add(mStar1Iv);
        list.add(mStar2Iv);
        list.add(mStar3Iv);
        list.add(mStar4Iv);
        list.add(mStar5Iv);
        int resId = R.raw.star_45;
        if (scoreRank < 3) {
            resId = R.raw.star_12;
        } else if (scoreRank == 3) {
            resId = R.raw.star_3;
        }
        MediaPlayer mp3Player = MediaPlayer.create(this, resId);
        mp3Player.setLooping(false);
        mp3Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mp3Player.start();
        int delay = 1200;
        // Every star starts hidden at 10% alpha and scale. Only the first scoreRank stars get
        // level 2 and animate in; the rest get level 1 and stay invisible.
        for (int i = 0; i < 5; i++) {
            final ImageView iv = list.get(i);
            iv.setVisibility(View.INVISIBLE);
            iv.setAlpha(0.1f);
            iv.setScaleX(0.1f);
            iv.setScaleY(0.1f);
            LevelListDrawable levelListDrawable = (LevelListDrawable) iv.getDrawable();
            if (i < scoreRank) {
                levelListDrawable.setLevel(2);
                iv.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(delay).setDuration(300).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // Visibility is switched here, at the real start after the delay, so a
                        // star does not show at 10% size while it waits.
                        iv.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
                // Staggers lit stars 300 ms apart: with rank 3 they start at 1200, 1500 and 1800
                // ms, and the last one finishes at 2100 ms.
                delay += 300;
            } else {
                levelListDrawable.setLevel(1);
            }

        }
    }

    /**
     * Overlays a full-size copy of the clicked image on mScoreRl and animates it from the
     * thumbnail. The scale runs from the thumbnail height over the layout height up to 1; for
     * example a 180 px thumbnail in a 720 px layout starts at 0.25. The translation runs from the
     * thumbnail's screen position to 0, both over 250 ms.
     */
    @Override
    public void onItemClick(View view, final int position) {
        String imagePath = imagePathList.get(position);
        final ImageView imageView = new ImageView(this);
        imageView.setFocusable(true);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageBitmap(BitmapFactory.decodeFile(DownloadUtil.getInstance().getSaveImageDir() + "/" + imagePath));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mScoreRl.addView(imageView, lp);

        float sc = view.getHeight()*1.0f / mScoreRl.getHeight();
        final ScaleAnimation scaleAnimation = new ScaleAnimation(sc, 1f, sc, 1f);
        scaleAnimation.setDuration(250);

        int []location=new int[2];
        view.getLocationOnScreen(location);
        final int fromX = location[0];
        final int fromY = location[1];
        final TranslateAnimation translateAnimation = new TranslateAnimation(fromX,0,fromY,0);
        translateAnimation.setDuration(250);
        Log.d(TAG, "onItemClick: imageInfo:--scale:"+ sc+"--fromX:"+fromX+"--fromY:"+fromY
                +"--height:"+view.getHeight()+"*"+mScoreRl.getHeight());

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(translateAnimation);
        imageView.startAnimation(animationSet);
        // The overlay takes focus so that its key listener, not the grid, receives the remote's
        // keys.
        imageView.requestFocus();
        imageView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int action = event.getAction();
                Log.d(TAG, "onKey: event:"+event);
                Log.d(TAG, "onKey:getAction:"+event.getAction());
                Log.d(TAG, "onKey:getDeviceId:"+event.getDeviceId());
                // Center or back plays the opening animation in reverse. setFillAfter keeps the
                // shrunk state until the view is removed when the animation ends.
                if ((action == KeyEvent.ACTION_DOWN) && (
                        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_BACK)
                )) {
                    ScaleAnimation sa = new ScaleAnimation(1f, sc,1f, sc);
                    sa.setDuration(250);
                    TranslateAnimation ta= new TranslateAnimation(0,fromX,0,fromY);
                    ta.setDuration(250);
                    AnimationSet aSet = new AnimationSet(true);
                    aSet.addAnimation(sa);
                    aSet.addAnimation(ta);
                    aSet.setFillAfter(true);
                    imageView.startAnimation(aSet);
                    aSet.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mScoreRl.removeView(imageView);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
                // Every key, up events included, is consumed while the overlay has focus, so
                // onKeyDown's double-back exit does not run then.
                return true;
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown: event:"+event);
        Log.d(TAG, "onKeyDown:getAction:"+event.getAction());
        Log.d(TAG, "onKeyDown:getDeviceId:"+event.getDeviceId());
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long secondTime = System.currentTimeMillis();
            if (secondTime - firstTime > 2000) {
                Toast.makeText(this, "再按一次返回", Toast.LENGTH_SHORT).show();
                firstTime = System.currentTimeMillis();
            } else {
                this.finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Time of the last back press that showed the toast; onKeyDown compares the next press against
     * it.
     */
    long firstTime = 0;

}
