/*
 * Robolectric tests that check the rules behind the jobs by calling Player's methods directly
 * after setting its fields. setUp launches Player over an empty Music folder, so each test starts
 * from a running Player with no songs and then feeds it a name, a history list, a URI, a playlist
 * or a folder tree. The tests cover time formatting, song name clean-up, the history list, URI
 * resolution, playlist reading and song list order.
 */
package com.midefen.apps.xvfmusic;

import static com.midefen.apps.xvfmusic.JobsTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/** The rules that the jobs rest on, each group through a running Player. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File sd;
    Player player;

    @Before
    public void setUp() {
        sd = tmp.getRoot();
        // Music exists but is empty, so Host.launch returns once the initial list is ready and
        // empty.
        new File(sd, "Music").mkdirs();
        Host.prepare(sd);
        player = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    @Test
    public void msecstotime() {
        MusicService service = player.mms;
        // Seconds are truncated, so 5999 ms shows as "00:05".
        assertEquals("00:05", service.msecstotime(5999));
        assertEquals("00:45", service.msecstotime(45000));
        assertEquals("10:00", service.msecstotime(600000));
        // Hours appear only when there is at least one: 3725000 ms is 1 h 2 min 5 s.
        assertEquals("1:02:05", service.msecstotime(3725000));
    }

    String shownName(String folder, String song) {
        player.basefolder = new File(sd, folder);
        player.filesInMySongs = new ArrayList<>(List.of(song));
        player.songind = 0;
        // Shows one song from the given folder, so the result depends only on the folder and the
        // file name.
        player.setdata(false);
        return player.songname.getText().toString();
    }

    @Test
    public void songNameCleanUp() {
        // The folder name, the track number, the suffix after "_YT" and the extension are dropped,
        // and camel case is split.
        assertEquals("Long Walk", shownName("Band", "03 - Band - LongWalk_YT_x1y2.mp3"));
        // "My_Band" still matches the "MyBand" prefix.
        assertEquals("Track", shownName("My_Band", "MyBand_Track.flac"));
        // The subfolder is shown as "cd 1/" on a line of its own.
        assertEquals("cd 1/\nsong Title", shownName("Album", "cd-1/01_songTitle.ogg"));
    }

    @Test
    public void historyList() throws IOException {
        File a = file(sd, "A/a.mp3"), b = file(sd, "B/b.mp3");
        player.AllSavedSongs = new LinkedList<>(Arrays.asList(
                a.getPath(), a.getParent(), "0", "1", b.getPath(), b.getParent(), "70000", "2"));
        player.basefolder = b.getParentFile();
        player.song = "b2.mp3";
        player.lastPosition = 5;
        player.lastVolume = 3;
        // The current folder's entry moves to the front with the new song, position and volume, so
        // b's old entry is replaced rather than duplicated.
        player.updateASS();
        assertEquals(Arrays.asList(b.getParent() + "/b2.mp3", b.getParent(), "5", "3",
                a.getPath(), a.getParent(), "0", "1"), player.AllSavedSongs);

        player.AllSavedSongs.set(0, b.getPath());
        // Loads the entry that starts at index 0.
        player.getDataFromASS(0);
        assertEquals("b.mp3", player.song);
        assertEquals(b.getParentFile(), player.basefolder);
        assertEquals(5, player.lastPosition);
        // Index 8 is past the two entries, so the song is empty and the folder falls back to
        // Music.
        player.getDataFromASS(8);
        assertEquals("", player.song);
        assertEquals(new File(sd, "Music"), player.basefolder);

        List<String> many = new LinkedList<>();
        for (int i = 0; i < 7; i++) many.addAll(Arrays.asList(a.getPath(), a.getParent(), "0", "" + i));
        // Puts the entry of a missing song at index 4, between the first two groups.
        many.addAll(1 * 4, Arrays.asList(sd + "/gone.mp3", sd.getPath(), "0", "9"));
        player.AllSavedSongs = many;
        player.sanitizeYourASS();
        // Eight entries go in; the missing one is removed and five groups of four remain, with the
        // entry of volume 1 now second.
        assertEquals(20, player.AllSavedSongs.size());
        assertEquals(Arrays.asList(a.getPath(), a.getParent(), "0", "1"), player.AllSavedSongs.subList(4, 8));
    }

    @Test
    public void realPathFromUri() throws IOException {
        File song = file(sd, "Music/My Song.mp3");
        assertEquals(song.getPath(), player.getRealPathFromURI(player,
                Uri.parse("content://files.provider/external_files/Music/My%2520Song.mp3")));
        assertEquals(song.getParent(), player.getRealPathFromURI(player,
                Uri.parse("content://com.android.externalstorage.documents/tree/primary:Music")));
        assertEquals(song.getPath(), player.getRealPathFromURI(player,
                Uri.parse("content://files.provider/root" + song.getPath())));
        assertEquals(song.getPath(), player.getRealPathFromURI(player, Uri.fromFile(song)));
        // A file URI gives its path even when the file does not exist.
        assertEquals("/nowhere/x.mp3", player.getRealPathFromURI(player, Uri.parse("file:///nowhere/x.mp3")));
    }

    @Test
    public void readPlaylist() throws IOException {
        File dir = new File(sd, "Lists");
        file(dir, "a.mp3");
        file(dir, "sub/b.mp3");
        File pl = new File(dir, "p.m3u");
        Files.write(pl.toPath(), List.of("  sub/b.mp3  ", "a.b", dir + "/a.mp3",
                dir + "/gone.mp3", "", "other/c.mp3"));
        ShadowToast.reset();
        assertEquals(List.of("sub/b.mp3", "a.mp3"), player.readPL(pl));
        // The toast is posted, so the looper must run before it can be seen.
        ShadowLooper.idleMainLooper();
        assertEquals("  ### MISSING SONGS ###\n\n\n#4 " + dir + "/gone.mp3\n\n#6 other/c.mp3",
                ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A playlist that does not exist yields an empty list and no toast.
        assertEquals(List.of(), player.readPL(new File(dir, "none.m3u")));
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void songListOrder() throws IOException {
        File root = new File(sd, "Lib");
        for (String name : new String[] {"b.mp3", "A.ogg", "c.txt", "D.wav", "Zed/z.mp3",
                "alpha/2.flac", "alpha/1.opus", "alpha/deep/0.m4a", "Beta/b.mid"})
            file(root, name);
        player.basefolder = root;
        player.song = null;
        player.filesInMySongs.clear();
        player.getSongList(root, true);
        assertEquals(List.of("A.ogg", "b.mp3", "D.wav", "alpha/1.opus", "alpha/2.flac",
                "alpha/deep/0.m4a", "Beta/b.mid", "Zed/z.mp3"), player.filesInMySongs);
        player.filesInMySongs.clear();
        player.getSongList(root, false);
        // Without recursion, only the top-level audio files are listed.
        assertEquals(List.of("A.ogg", "b.mp3", "D.wav"), player.filesInMySongs);
    }
}
