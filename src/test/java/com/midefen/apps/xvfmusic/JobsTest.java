package com.midefen.apps.xvfmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File sd, music;
    MusicService service;

    @Before
    public void setUp() throws IOException {
        sd = tmp.getRoot();
        music = new File(sd, "Music");
        Host.storage(sd);
        Host.mediaInfo();
        service = Host.service();
    }

    static File file(File dir, String name) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f;
    }

    Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(1);
    }

    @Test
    public void startPlaysTheMusicFolder() throws IOException {
        file(music, "b_song.mp3");
        file(music, "01-firstSong.mp3");
        file(music, "notes.txt");
        file(music, "sub/c.ogg");
        Player player = Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
        assertTrue(service.isPlaying());
        assertEquals("Music", player.folder.getText().toString());
        assertEquals("1/3", player.counter.getText().toString());
        assertEquals("first Song", player.songname.getText().toString());
        assertEquals("03:00", player.duration.getText().toString());
        assertEquals("Music - 1/3", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("first Song", notification().extras.getString(Notification.EXTRA_TEXT));
    }
}
