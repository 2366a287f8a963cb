/*
 * Drives the media screen under Robolectric with the extras a shelf sends. Audio is a WAV file
 * written to a temporary folder, and the shadow player is told its length, so playback time moves
 * only as the main looper's clock is advanced. The tests check the time labels and seek bar, pause
 * and seek, the result code 4 with its extras on back, the hand-off of video to
 * VideoPlayerActivity, and the error screen when no CPU ABI is reported. Playing state is read
 * from the AudioServiceController singleton.
 */
package org.videolan.vlc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.videolan.vlc.AudioServiceController;
import org.videolan.vlc.R;
import org.videolan.vlc.gui.video.VideoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A 10 s silent 8-bit mono WAV; the player's shadow is told its length. */
    private File wav() throws Exception {
        // Ten seconds of 8 kHz, 8-bit mono audio is 8000 × 10 = 80000 data bytes, one byte per
        // sample.
        int rate = 8000, bytes = rate * 10;
        // 44 bytes is the RIFF/WAVE header before the data; WAV fields are little-endian, so the
        // byte order must be set before any putInt.
        ByteBuffer b = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + 80000 = 80036, the file length minus its first 8 bytes; the
        // 16-byte fmt chunk gives PCM (1), one channel, 8000 Hz, byte rate 8000 = rate × 1 channel
        // × 1 byte, block align 1 and 8 bits; the data bytes stay as allocated, all zero.
        b.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(bytes);
        File f = new File(tmp.getRoot(), "song.wav");
        Files.write(f.toPath(), b.array());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("file://" + f)), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        return f;
    }

    /** The extras FileShelfMainFragment.openFile sends (request 4). */
    private static Intent shelfIntent(String type, File f) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MediaPlayActivity.class);
        // The tests treat type "4" as audio and "3" as video; bookId "7" is what the result later
        // carries as bookid.
        i.putExtra("filetype", type).putExtra("bookId", "7").putExtra("bookName", f.getName())
                .putExtra("author", "Unknown").putExtra("pageNum", "0").putExtra("path", f.getPath())
                .putExtra("key", "").putExtra("username", "user").putExtra("coverpath", "")
                .putExtra("portraitpath", "").putExtra("lockpage", "0").putExtra("appkey", "k")
                .putExtra("appsecret", "s").putExtra("topbarstate", false);
        return i;
    }

    private static ActivityController<MediaPlayActivity> playAudio(File f) {
        ActivityController<MediaPlayActivity> c =
                Robolectric.buildActivity(MediaPlayActivity.class, shelfIntent("4", f)).setup();
        // Focus plus an idle looper lets the tasks posted during start-up run, so playback has
        // begun before the caller asserts.
        c.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void play(long ms) {
        // Advances the paused main looper's clock by ms and runs every callback due in that span;
        // the player's position and the screen's periodic updates move only through this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void audioPlaysPausesSeeksAndMovesTheTimeLabels() throws Exception {
        MediaPlayActivity a = playAudio(wav()).get();
        AudioServiceController player = AudioServiceController.getInstance();
        assertTrue(player.isPlaying());
        play(2000);
        // Labels read m:ss, so 2000 ms shows as 0:02.
        assertEquals("0:02", text(a, R.id.tv_curaudiotime));
        assertEquals("0:10", text(a, R.id.tv_totalaudiotime));
        SeekBar seek = a.findViewById(R.id.seek_progress);
        // The seek bar works in milliseconds, with its maximum at the 10000 ms duration.
        assertEquals(10_000, seek.getMax());
        assertEquals(2000, seek.getProgress());

        a.findViewById(R.id.iv_pauseorstart).performClick();
        assertFalse(player.isPlaying());
        // While paused, 3 s of clock leave the position at 0:02.
        play(3000);
        assertEquals("0:02", text(a, R.id.tv_curaudiotime));

        a.findViewById(R.id.iv_pauseorstart).performClick();
        assertTrue(player.isPlaying());
        // Calling the listener directly with fromUser true seeks to 6000 ms and updates the label
        // at once; one more second then gives 7000 ms in both the label and the bar.
        a.mTimelineListener.onProgressChanged(seek, 6000, true);
        assertEquals("0:06", text(a, R.id.tv_curaudiotime));
        play(1000);
        assertEquals("0:07", text(a, R.id.tv_curaudiotime));
        assertEquals(7000, seek.getProgress());
    }

    @Test
    public void backReturnsResult4WithItsExtrasAndStopsTheAudio() throws Exception {
        ActivityController<MediaPlayActivity> c = playAudio(wav());
        MediaPlayActivity a = c.get();
        // A single ACTION_DOWN back key is enough to finish the screen with result code 4.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        ShadowActivity s = shadowOf(a);
        assertEquals(4, s.getResultCode());
        Intent r = s.getResultIntent();
        // The result uses the key bookid in lower case, where the request used bookId; openresult
        // -1 and an empty adddrmfile are expected on this close.
        assertEquals("7", r.getStringExtra("bookid"));
        assertEquals(-1, r.getIntExtra("openresult", 0));
        assertEquals("", r.getStringExtra("adddrmfile"));
        // The player's state is checked only after the pause step.
        c.pause();
        assertFalse(AudioServiceController.getInstance().isPlaying());
    }

    @Test
    public void videoOpensTheVideoScreenAndClosesWithResult4() throws Exception {
        File f = tmp.newFile("clip.mp4");
        // 64 zero bytes suffice, because only the hand-off and the URI are checked, not decoding.
        Files.write(f.toPath(), new byte[64]);
        MediaPlayActivity a = Robolectric.buildActivity(MediaPlayActivity.class, shelfIntent("3", f)).setup().get();
        ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(VideoPlayerActivity.class.getName(), sent.intent.getComponent().getClassName());

        VideoPlayerActivity v = Robolectric.buildActivity(VideoPlayerActivity.class, sent.intent).setup().get();
        // The VideoView has no id and is reached as the first child of the content frame.
        VideoView view = (VideoView) ((android.view.ViewGroup) v.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file://" + f.getPath(), shadowOf(view).getVideoURIString());
        // Firing the completion listener directly stands for the clip reaching its end.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(v.isFinishing());

        // Even a cancelled result from the video screen closes this screen with code 4 and the
        // book's id.
        shadowOf(a).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
        assertEquals(4, shadowOf(a).getResultCode());
        assertEquals("7", shadowOf(a).getResultIntent().getStringExtra("bookid"));
    }

    @Test
    public void errorScreenShowsTheReason() throws Exception {
        // With an empty ABI list the screen gives up during create(), so only create() is run; it
        // finishes and starts CompatErrorActivity.
        ShadowBuild.setSupportedAbis(new String[0]);
        MediaPlayActivity a = Robolectric.buildActivity(MediaPlayActivity.class, shelfIntent("4", wav())).create().get();
        assertTrue(a.isFinishing());
        Intent sent = shadowOf(a).getNextStartedActivity();
        CompatErrorActivity e = Robolectric.buildActivity(CompatErrorActivity.class, sent).setup().get();
        // The reason text is the content frame's first child.
        TextView reason = (TextView) ((android.view.ViewGroup) e.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("The device names no CPU ABI to play media on.", reason.getText().toString());
    }
}
