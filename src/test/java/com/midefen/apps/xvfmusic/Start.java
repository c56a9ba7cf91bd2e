package com.midefen.apps.xvfmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: runs Player under Robolectric as Android would launch it.
 * Arguments: the directory that stands for the phone's shared storage, then optionally an audio
 * file or .m3u playlist to open with a VIEW intent; without one Player is launched as from the
 * launcher. It prints what the player screen and the notification show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: Start STORAGE_DIR [AUDIO_FILE_OR_M3U]");
            System.exit(2);
        }
        System.setProperty("xvf.storage", args[0]);
        System.setProperty("xvf.file", args.length > 1 ? args[1] : "");
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        MusicService service = Host.prepare(new File(System.getProperty("xvf.storage")).getAbsoluteFile());
        String file = System.getProperty("xvf.file");
        Intent intent = file.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
        Player player = Host.launch(intent).get();
        System.out.println("folder:   " + player.folder.getText());
        System.out.println("counter:  " + player.counter.getText());
        System.out.println("song:     " + player.songname.getText().toString().replace("\n", "\n          "));
        System.out.println("time:     " + player.mChronometer.getText() + " / " + player.duration.getText());
        System.out.println("playing:  " + service.isPlaying());
        Notification n = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        if (n != null) {
            System.out.println("notification title: " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
            System.out.println("notification text:  " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
