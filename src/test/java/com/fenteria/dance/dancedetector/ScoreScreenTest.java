/*
 * Opens the score screen with a given score and checks the stars, the score tip, and the sound it
 * plays, using shadowed MediaPlayers recorded as they are created. Rank is read from drawable
 * levels: the first rank stars sit at level 2, the remaining stars at level 1, and the tip at the
 * rank itself. A further test checks that play again reopens the game with the same json.
 */
package com.fenteria.dance.dancedetector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;

import com.fenteria.dance.dancedetector.activity.DanceGameActivity;
import com.fenteria.dance.dancedetector.activity.ScoreGameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScoreScreenTest {
    /**
     * The five star views, in order from first to fifth.
     */
    private static final int[] STARS = {R.id.iv_star1, R.id.iv_star2, R.id.iv_star3, R.id.iv_star4, R.id.iv_star5};
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.mediaPlays(1000);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private ScoreGameActivity score(int score) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScoreGameActivity.class)
                .putExtra("score", score).putExtra("json", "a.json").putStringArrayListExtra("imageList", new ArrayList<>());
        return Robolectric.buildActivity(ScoreGameActivity.class, intent).setup().get();
    }

    private void assertRank(int score, int rank, int sound) {
        // The list is cleared on each call, so players.get(0) is this score's sound player.
        players.clear();
        ScoreGameActivity activity = score(score);
        for (int i = 0; i < STARS.length; i++) {
            ImageView star = activity.findViewById(STARS[i]);
            // For example, at rank 3, stars 1 to 3 are at level 2 and stars 4 and 5 are at level
            // 1.
            assertEquals("star " + (i + 1) + " for " + score, i < rank ? 2 : 1, star.getDrawable().getLevel());
        }
        assertEquals(rank, ((ImageView) activity.findViewById(R.id.iv_score_tip)).getDrawable().getLevel());
        assertEquals(sound, shadowOf(players.get(0)).getSourceResId());
    }

    @Test
    public void starsAndSoundFollowTheScoreBands() {
        // The pairs 40/41 and 80/81 pin the band edges. Scores 20 and 40 give ranks 1 and 2 with
        // star_12, 41 gives rank 3 with star_3, and 80 and 81 give ranks 4 and 5 with star_45.
        assertRank(20, 1, R.raw.star_12);
        assertRank(40, 2, R.raw.star_12);
        assertRank(41, 3, R.raw.star_3);
        assertRank(80, 4, R.raw.star_45);
        assertRank(81, 5, R.raw.star_45);
        // Each sound's player is released once it has played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void playAgainOpensTheGameWithTheSameDance() {
        ScoreGameActivity activity = score(50);
        activity.findViewById(R.id.btn_gameAgain).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DanceGameActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("a.json", next.getStringExtra("json"));
    }
}
