package com.midefen.apps.xvfmusic;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Android's part around Player under Robolectric, for the start and the tests alike: the phone's
 * shared storage, the media info that the device's decoder would find, and the bound MusicService.
 */
final class Host {
    /** Duration given to a file that javax.sound cannot read (mp3, ogg...): 3 minutes. */
    static final int UNKNOWN_DURATION = 180000;

    private Host() {}

    /** Does all of Android's part before Player is launched; returns the service it binds to. */
    static MusicService prepare(File storage) {
        storage(storage);
        mediaInfo();
        return service();
    }

    /**
     * Makes dir the shared storage: the app's external cache dir lies under dir/Android/data, as on
     * a phone, so Player takes dir as sd and dir/Music as its default folder.
     */
    private static void storage(File dir) {
        File data = new File(dir, "Android/data");
        data.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(data.toPath());
    }

    /**
     * Stands in for the device's decoder: a file is playable when it exists, and its duration is
     * read from its header where javax.sound knows the format (wav, au, aiff). Streams that are not
     * files (content URIs, raw resources) get UNKNOWN_DURATION.
     */
    private static void mediaInfo() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = ReflectionHelpers.getField(source, "dataSource");
            if (name.startsWith("file://")) name = name.substring(7);
            if (!name.startsWith("/")) return new MediaInfo(UNKNOWN_DURATION, 0);
            File file = new File(name);
            if (!file.isFile()) return null;
            try {
                AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
                return new MediaInfo((int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate()), 0);
            } catch (Exception e) {
                return new MediaInfo(UNKNOWN_DURATION, 0);
            }
        });
    }

    /** Creates MusicService and hands its binder to bindService, as Android does on binding. */
    private static MusicService service() {
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindService(
                        new ComponentName(service, MusicService.class), service.onBind(null));
        return service;
    }

    /** Launches Player with intent and runs the main looper until a song plays or none is found. */
    static ActivityController<Player> launch(Intent intent) {
        ActivityController<Player> controller = Robolectric.buildActivity(Player.class, intent).setup();
        Player player = controller.get();
        runUntil(() -> player.mms.isPlaying() || player.initialListReady && player.filesInMySongs.isEmpty());
        return controller;
    }

    /** Runs the main looper, letting background threads post to it, until done or 5 s pass. */
    static boolean runUntil(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
