/*
 * Robolectric tests that each build a tree of songs in a temporary folder, which stands in for
 * shared storage, then start Player the way Android would and drive it through clicks, picker
 * results, notification PendingIntents and media keys. Each test then checks the visible text, the
 * bound MusicService, the notification and the saved preferences. setUp runs Host.prepare before
 * any launch, because the storage, the media info provider and the service binding must already be
 * in place when Player starts. The static helpers create files, advance the main looper and
 * deliver results, and RulesTest reuses file().
 */
package com.midefen.apps.xvfmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.media.session.MediaButtonReceiver;
import androidx.preference.PreferenceManager;

import com.midefen.apps.xvfmusic.databinding.PlayerBinding;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** One test a job of shared/jobs.md, each run from the start as Android would. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Gives each test a fresh root that JUnit deletes afterwards, so no songs, playlists or photos
     * carry over between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * sd is the storage root and music is sd/Music, the default folder Player opens; setUp does
     * not create Music, so each test makes it itself, either through file() or with mkdirs().
     */
    File sd, music;
    MusicService service;
    AudioManager audio;

    @Before
    public void setUp() {
        sd = tmp.getRoot();
        music = new File(sd, "Music");
        // Returns the same MusicService that Player binds to, so tests can query its playing state
        // and position directly.
        service = Host.prepare(sd);
        // Used to set and read the music stream volume and the ringer mode around launches.
        audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Creates an empty file together with any missing parent folders, and leaves an existing file
     * as it is; javax.sound cannot read an empty file, so Host gives it UNKNOWN_DURATION, which is
     * why such songs show "03:00".
     */
    static File file(File dir, String name) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f;
    }

    /** A WAV file whose header declares the given length, so that the stand-in decoder plays it that long. */
    static File wav(File dir, String name, int seconds) throws IOException {
        // The header declares mono 8-bit PCM at 8000 Hz, so each frame is one byte and the byte
        // rate is 8000; data = seconds*8000 bytes, and Host computes frames*1000/8000 =
        // seconds*1000 ms, for example 5 s giving 40000 bytes and 5000 ms.
        File f = file(dir, name);
        int data = seconds * 8000;
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + data, which is the declared file size minus the 8 bytes of "RIFF"
        // and the size field; the fields that follow are the fmt size 16, PCM 1, channels 1, rate
        // 8000, byte rate 8000, block align 1, bits 8, and then the data length.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(data);
        // Only the 44 header bytes are written; the sample data is never present, since only the
        // declared length is needed.
        Files.write(f.toPath(), b.array());
        return f;
    }

    static void idle() {
        // Runs whatever is due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(android.view.View view) {
        // Idles after the click so that work the click posted to the main looper has run before
        // any assertion.
        view.performClick();
        idle();
    }

    static void idle(int seconds) {
        // Moves the main looper's clock forward, so delayed tasks and the shadow player's playback
        // run for that long; in job5, idle(6) lets a 5 s song end and the next one start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static ActivityController<Player> launch() {
        // Uses the same action and category as a tap on the launcher icon, so Player takes its
        // first-start path.
        return Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static void history(String... entries) {
        // The history is stored under "ASS" as groups of four: song path, folder, position in ms
        // and volume, all joined with "&"; commit() writes it before the launch that reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ASS", String.join("&", entries)).commit();
    }

    static String savedHistory() {
        // Returns "" when Player has saved no history.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("ASS", "");
    }

    Notification notification() {
        // Notification id 1 posted through the service's NotificationManager; returns null once it
        // has been cancelled, as job16 checks.
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** Delivers what the picker app chose for the request that select() made. */
    static void pick(Player player, int requestCode, Intent result) {
        // Takes the activity Player started for a result, then checks its request code: the tests
        // expect 1 for choosing a folder or song and 2 for choosing a playlist. If nothing was
        // started, request is null and the next line throws.
        ShadowActivity.IntentForResult request = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        shadowOf(player).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    static boolean shows(Player player, String counter, String songname) {
        // True only while the service plays and both the counter and the song name match the
        // expected values.
        return player.mms.isPlaying() && counter.equals(player.counter.getText().toString())
                && songname.equals(player.songname.getText().toString());
    }

    @Test
    public void job1StartPlaysTheMusicFolder() throws IOException {
        // Four of these are audio: notes.txt is left out, while the song in a subfolder and the
        // upper-case ".MP3" both count, which gives "1/4". "01-firstSong" plays first and is shown
        // as "first Song".
        file(music, "b_song.mp3");
        file(music, "01-firstSong.mp3");
        file(music, "notes.txt");
        file(music, "sub/c.ogg");
        file(music, "LOUD.MP3");
        Player player = launch().get();
        assertTrue(service.isPlaying());
        assertEquals("Music", player.folder.getText().toString());
        assertEquals("1/4", player.counter.getText().toString());
        assertEquals("first Song", player.songname.getText().toString());
        assertEquals("03:00", player.duration.getText().toString());
        assertEquals("00:00", player.mChronometer.getText().toString());
        assertEquals("Music - 1/4", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("first Song", notification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void job2OpensAFileFromAnotherApp() throws IOException {
        file(music, "a.mp3");
        File other = file(new File(sd, "Download"), "the_other.mp3");
        file(new File(sd, "Podcasts"), "episode.mp3");
        // A VIEW intent for one file plays just that file, so the list has a single song and both
        // prev and next are disabled.
        ActivityController<Player> controller = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(other)));
        Player player = controller.get();
        assertTrue(shows(player, "1/1", "the other"));
        assertEquals("Download", player.folder.getText().toString());
        assertFalse(player.prevbutton.isEnabled());
        assertFalse(player.nextbutton.isEnabled());
        // A content URI of a file manager, while Player runs.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://com.example.files/external_files/Podcasts/episode.mp3")));
        // The content URI is resolved into sd/Podcasts, and loading may finish on a background
        // thread, so the test waits on the looper instead of idling once.
        assertTrue(Host.runUntil(() -> shows(player, "1/1", "episode")));
        assertEquals("Podcasts", player.folder.getText().toString());
    }

    @Test
    public void job3PlaysAnM3uPlaylist() throws IOException {
        File lists = new File(sd, "Lists");
        file(lists, "one.mp3");
        file(lists, "sub/two.mp3");
        File pl = new File(lists, "mix.m3u");
        // The lines are an absolute path, a path relative to the playlist's folder, a missing song
        // and a line "x"; two songs remain, giving "1/2", and the missing one is reported as line
        // #3.
        Files.write(pl.toPath(), List.of(lists + "/sub/two.mp3", "one.mp3", "gone.mp3", "x"));
        Player player = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(pl))).get();
        // A song in a subfolder is shown with its folder on a line of its own.
        assertTrue(shows(player, "1/2", "sub/\ntwo"));
        assertEquals("mix.m3u", player.folder.getText().toString());
        assertEquals(Color.YELLOW, player.folder.getCurrentTextColor());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("#3 gone.mp3"));
        player.nextbutton.performClick();
        assertTrue(shows(player, "2/2", "one"));
        // These long clicks switch between history entries in job9; here they leave the playlist
        // and its song as they were.
        player.nextbutton.performLongClick();
        player.p30.performLongClick();
        assertTrue(shows(player, "2/2", "one"));

        File empty = new File(lists, "empty.m3u");
        Files.write(empty.toPath(), List.of("gone.mp3"));
        Player second = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(empty))).get();
        // A playlist whose only line is missing yields an empty list, which brings up the toast
        // and the "NO SONGS" label.
        assertTrue(ShadowToast.showedToast("No songs in Playlist\nempty.m3u"));
        assertEquals("   **   NO SONGS   **", second.folder.getText().toString());
    }

    @Test
    public void job4PlayStopAndPause() throws IOException {
        // The songs are 300 s long, so the 10 s and 5 s idles below never reach the end of a song.
        wav(music, "a.wav", 300);
        wav(music, "b.wav", 300);
        Player player = launch().get();
        idle(10);
        // A short click on play stops playback, which resets the chronometer and seek bar to 0 and
        // turns the Stop action (index 2) into a play icon.
        player.playbutton.performClick();
        assertFalse(service.isPlaying());
        assertEquals("00:00", player.mChronometer.getText().toString());
        assertEquals(0, player.timebar.getProgress());
        assertEquals(R.drawable.my_media_play, shadowOf(player.playbutton.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.my_media_play, notification().actions[2].icon);
        player.playbutton.performClick();
        assertTrue(service.isPlaying());
        // Playing again after a stop starts from 0, not from where playback had stopped.
        assertEquals(0, service.getCurrentPosition());
        assertEquals(R.drawable.my_media_stop, shadowOf(player.playbutton.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.my_media_stop, notification().actions[2].icon);

        idle(10);
        String shown = player.mChronometer.getText().toString();
        int at = player.timebar.getProgress();
        // After 10 s of looper time the seek bar, which counts in ms, is past 9000.
        assertTrue(at > 9000);
        // A long click pauses, so the chronometer stays frozen through idle(5) and the Pause
        // action (index 5) shows a play icon.
        player.playbutton.performLongClick();
        idle(5);
        assertFalse(service.isPlaying());
        assertEquals(shown, player.mChronometer.getText().toString());
        assertEquals(R.drawable.my_media_play, notification().actions[5].icon);
        player.playbutton.performLongClick();
        idle();
        assertTrue(service.isPlaying());
        // Resuming from a pause continues at the position where it paused.
        assertEquals(at, service.getCurrentPosition());
        assertEquals(R.drawable.my_media_pause, notification().actions[5].icon);
    }

    @Test
    public void job5PreviousAndNextSong() throws IOException {
        // The songs are 5 s long, so idle(6) at the end is enough for one to finish.
        wav(music, "a.wav", 5);
        wav(music, "b.wav", 5);
        wav(music, "c.wav", 5);
        Player player = launch().get();
        player.nextbutton.performClick();
        assertTrue(shows(player, "2/3", "b"));
        player.prevbutton.performClick();
        // Going back from 2/3 reaches 1/3, and one more step wraps round to the last song, 3/3.
        player.prevbutton.performClick();
        assertTrue(shows(player, "3/3", "c"));
        // Next from the last song wraps round to 1/3.
        player.nextbutton.performClick();
        assertTrue(shows(player, "1/3", "a"));
        player.nextbutton.performClick();
        // After next brings the player to 2/3, a long click on prev returns to the first song.
        player.prevbutton.performLongClick();
        assertTrue(shows(player, "1/3", "a"));
        // When the 5 s song ends, the next one starts by itself.
        idle(6);
        assertTrue(shows(player, "2/3", "b"));
    }

    @Test
    public void job6SkipAndSeek() throws IOException {
        wav(music, "a.wav", 100);
        Player player = launch().get();
        idle(10);
        // At 10 s, stepping back 30 s is clamped to 0.
        tap(player.m30);
        assertEquals(0, service.getCurrentPosition());
        tap(player.p30);
        tap(player.p30);
        tap(player.p30);
        // Three forward steps of 30 s give 90000 ms in the 100 s song.
        assertEquals(90000, service.getCurrentPosition());
        tap(player.p30);
        // Another step would go past the song's end at 100000, so the position stays at 90000.
        assertEquals(90000, service.getCurrentPosition());

        SeekBar.OnSeekBarChangeListener drag = shadowOf(player.timebar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(player.timebar);
        // While the user drags the bar, the chronometer follows its progress, but the player is
        // not moved yet.
        player.timebar.setProgress(45000);
        assertEquals("00:45", player.mChronometer.getText().toString());
        // The seek to 45000 happens only when the drag ends.
        drag.onStopTrackingTouch(player.timebar);
        idle();
        assertEquals(45000, service.getCurrentPosition());
    }

    @Test
    public void job7ChoosesAFolderOrASongOnAFirstStart() throws IOException {
        // Music exists but is empty, while Rock and Jazz lie elsewhere, so the first start finds
        // nothing to play.
        music.mkdirs();
        File rock = new File(sd, "Rock");
        file(rock, "r1.mp3");
        file(rock, "r2.mp3");
        file(rock, "live/r3.mp3");
        File jazz = new File(sd, "Jazz");
        file(jazz, "j1.mp3");
        File j2 = file(jazz, "j2.mp3");
        file(jazz, "more/j3.mp3");
        Player player = launch().get();
        assertEquals("   **   NO SONGS   **", player.folder.getText().toString());
        assertEquals(Color.RED, player.folder.getCurrentTextColor());
        assertFalse(player.playbutton.isEnabled());

        player.findViewById(R.id.folderbig).performClick();
        Intent asked = shadowOf(player).peekNextStartedActivityForResult().intent;
        // The folder picker starts in the default Music folder.
        assertEquals(music.getPath(), asked.getStringExtra("basedir"));
        pick(player, 1, new Intent().putExtra("dir", rock.getPath()));
        // Choosing a folder loads it together with its subfolders: r1, r2 and live/r3 give "1/3".
        assertTrue(Host.runUntil(() -> shows(player, "1/3", "r1")));
        assertEquals("Rock", player.folder.getText().toString());

        player.songname.performClick();
        // A song chosen by its URI loads only the top level of its folder, so more/j3 is left out:
        // j1 and j2 give "2/2".
        pick(player, 1, new Intent().setData(Uri.fromFile(j2)));
        assertTrue(Host.runUntil(() -> shows(player, "2/2", "j2")));
        assertEquals("Jazz", player.folder.getText().toString());
    }

    @Test
    public void job8AddsTheSongToAPlaylist() throws IOException {
        File a = file(music, "a.mp3");
        File lists = new File(sd, "Lists");
        File fav = new File(lists, "fav.m3u");
        file(lists, "fav.m3u");
        Player player = launch().get();

        // A long click on the song name asks for a playlist and opens the picker with request code
        // 2.
        player.songname.performLongClick();
        assertEquals("Choose M3U Playlist\n to append song to.", ShadowToast.getTextOfLatestToast());
        pick(player, 2, new Intent().putExtra("dir", fav.getPath()));
        assertEquals("Song added to fav.m3u", ShadowToast.getTextOfLatestToast());
        // The song is appended to the chosen playlist as its absolute path.
        assertEquals(List.of(a.getPath()), Files.readAllLines(fav.toPath()));

        player.songname.performLongClick();
        // Choosing a folder instead of a playlist creates new.m3u inside that folder.
        pick(player, 2, new Intent().putExtra("dir", lists.getPath()));
        assertEquals("Song added to new.m3u", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(a.getPath()), Files.readAllLines(new File(lists, "new.m3u").toPath()));

        player.songname.performLongClick();
        // Clearing the toasts here ensures that the toast checked below is shown anew when a
        // non-playlist file is picked.
        ShadowToast.reset();
        pick(player, 2, new Intent().putExtra("dir", a.getPath()));
        assertEquals("Choose M3U Playlist\n to append song to.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Files.readAllLines(fav.toPath()).size());
    }

    @Test
    public void job9HistoryOfFolders() throws IOException {
        File longFolder = new File(music, "Long");
        // The song is 660 s long, so the 120 s start plus 90 s of play stays inside it.
        File book = wav(longFolder, "book.wav", 660);
        File rock = new File(sd, "Rock");
        File r1 = file(rock, "r1.mp3");
        // There are three entries: the book at 120000 ms with volume 4, a folder that no longer
        // exists, and r1 with volume 6.
        history(book.getPath(), longFolder.getPath(), "120000", "4",
                sd + "/Gone/old.mp3", sd + "/Gone", "0", "5",
                r1.getPath(), rock.getPath(), "0", "6");
        Player player = launch().get();
        assertTrue(shows(player, "1/1", "book"));
        // The first entry is restored on launch with both its saved position and its volume.
        assertEquals(120000, service.getCurrentPosition());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A long click on next moves to the following history entry, passing over the entry whose
        // folder is gone.
        player.nextbutton.performLongClick();
        assertTrue(Host.runUntil(() -> shows(player, "1/1", "r1")));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A long click on +30 goes back through the history, restoring the book's position and
        // volume.
        player.p30.performLongClick();
        assertTrue(Host.runUntil(() -> shows(player, "1/1", "book")));
        assertEquals(120000, service.getCurrentPosition());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        idle(90);
        player.onBackPressed();
        // Going back saves the position as 120000 + 90 s = 210000, and the book entry is the only
        // one asserted.
        assertEquals(String.join("&", book.getPath(), longFolder.getPath(), "210000", "4"), savedHistory());

        // A path holding the separator of the saved history comes back on the next start.
        File duo = new File(sd, "Simon & Garfunkel");
        file(duo, "duo.mp3");
        Player second = launch().get();
        second.findViewById(R.id.folderbig).performClick();
        pick(second, 1, new Intent().putExtra("dir", duo.getPath()));
        assertTrue(Host.runUntil(() -> shows(second, "1/1", "duo")));
        second.onBackPressed();
        // A third launch resumes the folder whose name contains "&".
        assertTrue(shows(launch().get(), "1/1", "duo"));
    }

    @Test
    public void job10NotificationControls() throws IOException {
        wav(music, "a.wav", 100);
        wav(music, "b.wav", 100);
        wav(music, "c.wav", 100);
        Player player = launch().get();
        Notification n = notification();
        String[] titles = new String[n.actions.length];
        for (int i = 0; i < titles.length; i++) titles[i] = n.actions[i].title.toString();
        // The seven actions are Prev, m30s, Stop, p30s, Next, Pause and Quit, in that order; the
        // indexes used below rely on this order.
        assertEquals(List.of("Prev", "m30s", "Stop", "p30s", "Next", "Pause", "Quit"), List.of(titles));

        send(n.actions[4].actionIntent);
        assertTrue(shows(player, "2/3", "b"));
        send(n.actions[0].actionIntent);
        assertTrue(shows(player, "1/3", "a"));
        // With a single 100 s song playing, p30s moves to 30000 and m30s brings it back to 0.
        send(n.actions[3].actionIntent);
        assertEquals(30000, service.getCurrentPosition());
        send(n.actions[1].actionIntent);
        assertEquals(0, service.getCurrentPosition());
        // Stop and Pause are toggles, so each is sent twice to check both ways.
        send(n.actions[2].actionIntent);
        assertFalse(service.isPlaying());
        send(n.actions[2].actionIntent);
        assertTrue(service.isPlaying());
        send(n.actions[5].actionIntent);
        assertTrue(player.isPaused);
        send(n.actions[5].actionIntent);
        assertTrue(service.isPlaying());

        send(n.contentIntent);
        Intent front = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Player.class.getName(), front.getComponent().getClassName());
        // The same PendingIntent serves as the Quit action and as the intent fired when the
        // notification is dismissed.
        assertEquals(n.deleteIntent, n.actions[6].actionIntent);
        send(n.deleteIntent);
        // Player finishes only after a delay, so the looper clock is advanced before the check.
        idle(2);
        assertTrue(player.isFinishing());
        assertFalse(service.isPlaying());
    }

    static void send(PendingIntent intent) {
        try {
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent fails the test instead of being skipped.
            throw new AssertionError(e);
        }
        // Runs the work that the delivered intent posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void job11MediaButtons() throws IOException {
        wav(music, "a.wav", 100);
        android.app.Application app = RuntimeEnvironment.getApplication();
        Player player = launch().get();
        // Clears earlier starts so that the next started service is the one the media button
        // caused.
        shadowOf(app).clearStartedServices();
        new MediaButtonReceiver().onReceive(app, button(KeyEvent.KEYCODE_MEDIA_NEXT));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MusicService.class.getName(), started.getComponent().getClassName());
        // Passes the forwarded intent to the service as Android would when it starts the service.
        service.onStartCommand(started, 0, 1);
        // Robolectric's media session passes nothing on to the callback: hand it what it would.
        assertTrue(service.mediaSessionCompatCallBack.onMediaButtonEvent(started));
        shadowOf(Looper.getMainLooper()).idle();
        // The next key skips 30 s forward within the single 100 s song instead of changing songs.
        assertEquals(30000, service.getCurrentPosition());

        assertTrue(service.mediaSessionCompatCallBack.onMediaButtonEvent(button(KeyEvent.KEYCODE_MEDIA_PREVIOUS)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.mediaSessionCompatCallBack.onMediaButtonEvent(button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPaused);
        // Stop is not handled, so the callback returns false.
        assertFalse(service.mediaSessionCompatCallBack.onMediaButtonEvent(button(KeyEvent.KEYCODE_MEDIA_STOP)));
    }

    static Intent button(int keyCode) {
        // Only the key-down event is sent, carried in EXTRA_KEY_EVENT, as MediaButtonReceiver
        // expects.
        return new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void job12MeditationFolders() throws IOException {
        File med = new File(music, "Meditation");
        file(med, "intro.mp3");
        File a = file(med, "s1/a.mp3");
        file(med, "s1/b.mp3");
        File rock = new File(sd, "Rock");
        File r1 = file(rock, "r1.mp3");
        // The first entry resumes s1/a inside the Meditation folder, and the second is the Rock
        // folder.
        history(a.getPath(), med.getPath(), "0", "5", r1.getPath(), rock.getPath(), "0", "5");
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Policy access must be granted, or the ringer mode could not be changed to silent.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        Player player = launch().get();
        // The folder holds intro and the two songs of s1, so s1/a is 2/3.
        assertTrue(shows(player, "2/3", "s1/\na"));
        // Playing a Meditation folder silences the ringer, and leaving it for Rock brings back the
        // normal mode.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        player.nextbutton.performLongClick();
        assertTrue(Host.runUntil(() -> shows(player, "1/1", "r1")));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        player.nextbutton.performLongClick();
        assertTrue(Host.runUntil(() -> shows(player, "2/3", "s1/\na")));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        // The empty files last UNKNOWN_DURATION, which is 180 s, so 181 s moves the player from
        // s1/a to s1/b.
        idle(181);
        assertTrue(shows(player, "3/3", "s1/\nb"));
        assertFalse(player.isFinishing());
        // After the last song there is no wrap round: playback stops, the ringer comes back, and
        // Player finishes 2 s later.
        idle(181);
        assertEquals("End of meditation.", ShadowToast.getTextOfLatestToast());
        assertFalse(service.isPlaying());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        idle(2);
        assertTrue(player.isFinishing());
    }

    @Test
    public void job13PhotoBackground() throws IOException {
        file(music, "a.mp3");
        file(music, "b.mp3");
        Player plain = launch().get();
        // Without a photo index, the default drawable is shown at alpha 30.
        assertEquals(30, plain.fondo.getImageAlpha());
        assertEquals(R.drawable.tocadiscos, shadowOf(plain.fondo.getDrawable()).getCreatedFromResId());
        plain.onBackPressed();
        idle(2);

        // This is an absolute path on the machine that runs the test, not under sd, so the test
        // remembers the topmost folder it has to create and removes what it made.
        File fotoshp = new File("/storage/emulated/0/fotoshp");
        File top = fotoshp;
        while (!top.getParentFile().exists()) top = top.getParentFile();
        File made = fotoshp.exists() ? null : top;
        File index = new File(fotoshp, ".xvfImageIndex.txt");
        // The test refuses to run over an index that is already there, so that no existing one is
        // overwritten or deleted.
        assertFalse("a photo index is already there", index.exists());
        try {
            fotoshp.mkdirs();
            // Fits the view's ratio and the 0.922 that Player assumes before the view is laid out.
            int w = 400, h = (int) (w / ((0.922f + (float) plain.fondo.getWidth() / plain.fondo.getHeight()) / 2));
            jpg(new File(fotoshp, "xvftest_wide.jpg"), 3 * w, h);
            jpg(new File(fotoshp, "xvftest_fits.jpg"), w, h);
            // The png is listed in the index but never created.
            Files.write(index.toPath(), List.of("xvftest_wide.jpg", "xvftest_fits.jpg", "xvftest_none.png"));
            Player player = launch().get();
            assertEquals(140, player.fondo.getImageAlpha());
            assertEquals(ImageView.ScaleType.CENTER_CROP, player.fondo.getScaleType());
            assertTrue(Host.runUntil(() -> player.fondo.getDrawable() instanceof BitmapDrawable));
            BitmapDrawable shown = (BitmapDrawable) player.fondo.getDrawable();
            // The image shown is the one that fits, with both sides scaled to 92%.
            assertEquals((int) (w * 0.92), shown.getBitmap().getWidth());
            assertEquals((int) (h * 0.92), shown.getBitmap().getHeight());
            player.nextbutton.performClick();
            // Going to the next song replaces the background with a new drawable.
            assertTrue(Host.runUntil(() -> player.fondo.getDrawable() != shown));
        } finally {
            for (String name : new String[] {"xvftest_wide.jpg", "xvftest_fits.jpg", ".xvfImageIndex.txt"})
                new File(fotoshp, name).delete();
            if (made != null) {
                // Deletes upward from fotoshp and stops either after deleting made or when a
                // delete fails, for example on a folder that is not empty.
                for (File f = fotoshp; f != null && f.delete() && !f.equals(made); ) f = f.getParentFile();
            }
        }
    }

    static void jpg(File f, int width, int height) throws IOException {
        // Writes a black RGB image of the given size.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height,
                java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", f);
    }

    @Test
    public void job14Volume() throws IOException {
        music.mkdirs();
        // The system volume before launch is 7, and quitting must restore it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        Player first = launch().get();
        // Volume keys are not consumed, so the system still handles them.
        assertFalse(first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        first.onBackPressed();
        // Lets the first Player finish before the second launch.
        idle(2);

        File a = file(music, "a.mp3");
        Player player = launch().get();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        assertFalse(player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        // The volume read after the key press is stored as the fourth field of the current history
        // entry.
        assertEquals("3", player.AllSavedSongs.get(3));
        player.onBackPressed();
        // Quitting restores the system volume from before launch, while the volume used during
        // play, 3, is saved in the history.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(String.join("&", a.getPath(), music.getPath(), "0", "3"), savedHistory());
    }

    @Test
    public void job15Permissions() {
        music.mkdirs();
        Player player = launch().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(player).getLastRequestedPermission();
        // Both permissions are requested in one call with request code 1.
        assertEquals(1, asked.requestCode);
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS),
                List.of(asked.requestedPermissions));
        // Denying both permissions brings up a dialog that lists what is missing.
        player.onRequestPermissionsResult(1, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GRANT PERMISSIONS", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("- Access to all files\n   - Notifications"));
        shadowOf(player).clearNextStartedActivities();
        // The positive button opens this app's page in the system settings.
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent settings = shadowOf(player).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.midefen.apps.xvfmusic", settings.getDataString());
    }

    @Test
    public void job16Quit() throws IOException {
        File a = file(music, "a.mp3");
        file(music, "b.mp3");
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        Player player = launch().get();
        // The volume is changed while playing to check that 2 is saved and 7 is restored.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        player.onBackPressed();
        assertFalse(service.isPlaying());
        // Quitting cancels the notification.
        assertNull(notification());
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(String.join("&", a.getPath(), music.getPath(), "0", "2"), savedHistory());
        // The activity is still alive right after back and finishes only after the 2 s delay.
        assertFalse(player.isFinishing());
        idle(2);
        assertTrue(player.isFinishing());
    }

    @Test
    public void job17ReturnWhilePausedResumes() throws IOException {
        wav(music, "a.wav", 100);
        ActivityController<Player> controller = launch();
        Player player = controller.get();
        idle(5);
        // The song is paused at 5 s before Player leaves the foreground.
        player.playbutton.performLongClick();
        assertFalse(service.isPlaying());
        controller.pause().stop();
        // Coming back to Player resumes the paused song at the same position.
        controller.restart().start().resume();
        assertTrue(service.isPlaying());
        assertEquals(5000, service.getCurrentPosition());
    }

    @Test
    public void job18Rotation() throws IOException {
        file(music, "a.mp3");
        ActivityController<Player> controller = launch();
        Player player = controller.get();
        // The song name takes 4 lines in portrait and 1 in landscape.
        assertEquals(4, player.songname.getMinLines());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // Player handles the rotation itself, so the same instance stays.
        assertEquals(player, controller.get());
        assertEquals(1, player.songname.getMinLines());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(4, player.songname.getMinLines());
    }

    @Test
    public void job19PlayerLayoutBinding() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        PlayerBinding binding = PlayerBinding.inflate(LayoutInflater.from(context), parent);
        // The root is the parent itself, so the layout's views are added directly into the parent.
        assertEquals(parent, binding.getRoot());
        assertNotNull(binding.timebar);
        assertEquals(R.id.playpause, binding.playpause.getId());
        parent.removeView(binding.duration);
        try {
            // bind() looks up each required view by id and throws naming the first one it cannot
            // find.
            PlayerBinding.bind(parent);
            throw new AssertionError("bound without the duration view");
        } catch (NullPointerException e) {
            assertEquals("Missing required view with ID: com.midefen.apps.xvfmusic:id/duration", e.getMessage());
        }
    }
}
