/*
 * Runs the music player screen. It builds a song list from a chosen folder (scanned recursively),
 * from an m3u playlist or from a single opened file, and drives playback through a bound
 * MusicService while showing the song name, a counter and the progress. The list lives in
 * filesInMySongs, with songind as the current index; setSongDataAndPlay, setdata and play turn
 * that index into a loaded song and an updated screen, while nextsong and pm30secs move through
 * the list or within a song. A history of up to five folders is kept in AllSavedSongs as
 * four-entry groups; it is saved to preferences on exit and restored at start, so each folder
 * resumes at its song, position and volume. Broadcast actions (prev, next, pause, stop, plus or
 * minus 30 s, quit) reach the activity through the receiver at the end, and worker threads scan
 * folders and pick a random backdrop photo, posting their results back with runOnUiThread.
 */
package com.midefen.apps.xvfmusic;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Holds all player state in fields shared by the UI thread and by the worker threads that scan
 * folders or load the backdrop.
 */
public class Player extends AppCompatActivity {

    /**
     * lastPosition is in milliseconds and lastVolume is a music-stream level; originalVolume and
     * originalSilentMode are captured in onCreate and restored in onPreDestroy; fotoshpindexlength
     * is the image index's line count and bounds the random pick.
     */
    int dur, lastPosition, originalVolume, originalSilentMode, lastVolume, fotoshpindexlength;
    TextView mChronometer, duration, counter, songname, folder;
    ImageButton playbutton, prevbutton, nextbutton, m30, p30;
    SeekBar timebar;
    Context context;
    File basefolder;
    String song, deffolder, sd, Playlist = "", problems = "";
    SharedPreferences preferences;
    /**
     * isPaused tells a pause (keep the position) from a stop; serviceReady and initialListReady
     * must both be true before first playback, and whichever becomes true second starts it.
     */
    Boolean isVisible = false, isPaused = false, mIsBound = false, serviceReady = false, initialListReady = false,
            meditation = false, quitMeditation = false, isSilentAllowed = false;
    MusicService mms;
    /**
     * -1 means no current song; setdata shows the no-songs screen while it stays negative.
     */
    Integer songind = -1;
    Uri uri;
    ImageView fondo;
    Path fotoshpindex;
    Handler mHandler = new Handler(Looper.getMainLooper());
    Runnable mHandlerSeekBar;
    AudioManager mAudioManager;
    ArrayList<String> filesInMySongs = new ArrayList<>();
    /**
     * audioFiles is case-insensitive and anchored at the end, so it can test a whole path with
     * ".*" put before it and also strip the extension from a display name.
     */
    final String fotoshp = "/storage/emulated/0/fotoshp/", audioFiles = "(?i)\\.(mp3|m4a|wav|flac|ogg|opus|mp2|au|snd|mid|midi|kar|mga|aif|aiff|aifc|oga|spx)$",
            meditationString ="[Mm]editation|[Mm]editacao|[Mm]editacion|Lojong", zero ="0:00";
    /**
     * Flat list of four-entry groups: song full path, folder path, position in ms, volume. The
     * front group is the current folder, e.g. "/sd/Music/Rock/a.mp3", "/sd/Music/Rock", "0", "7".
     */
    List<String> AllSavedSongs = new LinkedList<>();
    float windowAspectRatio = 0.922f;
    static String folderstring, songnamestring, count;
    /**
     * True while setDataFromChoice's worker thread fills filesInMySongs; onResume skips its
     * refresh then.
     */
    boolean selectWorking = false;

    /**
     * mIsBound is set when binding is requested, not on connection, so doUnbindService unbinds
     * even if the connection callback never arrived.
     */
    void doBindService() {
        bindService(new Intent(context, MusicService.class), MusicServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * Also calls onDestroy on the service object and drops the reference; later methods that test
     * mms for null then skip their service work.
     */
    private synchronized void doUnbindService() {
        if (mIsBound) {
            unbindService(MusicServiceConnection);
            mIsBound = false;
        }
        if (mms!=null)
            mms.onDestroy();
        mms = null;
    }

    private final ServiceConnection MusicServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mms = ((MusicService.LocalBinder) service).getService();
            serviceReady = true;
            // Playback starts here only if the song list is already built; otherwise
            // newIntentGetSongList starts it when the list is ready.
            if (!mms.isPlaying() && initialListReady)
                setSongDataAndPlay();
        }
        public void onServiceDisconnected(ComponentName className) { }
    };

    public void updatePreferencesEditor() {
        // Writes the history only during folder playback: nothing is saved while an opened file
        // (uri) or a playlist is active. The front group gets the current position and volume,
        // groups with missing songs are dropped and the list is capped at five groups before
        // joining.
        if (uri==null && Playlist.equals("")) {
            SharedPreferences.Editor editor = preferences.edit();
            try {
                setLastPositionAndVolume();
                sanitizeYourASS();
                // Each entry escapes "%" and the separator "&", which a path may hold.
                List<String> escaped = new ArrayList<>();
                // Example: "/sd/R&B" becomes "/sd/R%26B", and a literal "%26" becomes "%2526", so
                // decoding cannot mistake it for a separator.
                for (String entry : AllSavedSongs) escaped.add(entry.replace("%", "%25").replace("&", "%26"));
                editor.putString("ASS", TextUtils.join("&", escaped));
                editor.apply();
            } catch (NullPointerException e) { e.printStackTrace(); }
        }
    }

    void setVolume() {
        // Applies a lastVolume restored from a folder group to the music stream, without showing
        // the system volume UI.
        if (mAudioManager!=null) mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lastVolume, 0);
    }

    void setLastPositionAndVolume() {
        lastPosition=0;
        // A position is kept only for tracks longer than 10 minutes (600000 ms) that are not in a
        // meditation folder; otherwise 0 is stored. Indexes 2 and 3 are the position and volume of
        // the front group.
        if (mms!=null && mms.getDurationInt()>600000 && !meditation ) {
            lastPosition = mms.isPlaying() ? mms.getCurrentPosition() : timebar.getProgress();
            timebar.setProgress(lastPosition);
        }
        // 6 is the fallback level when there is no AudioManager.
        lastVolume = mAudioManager!=null ? mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : 6;
        // They are kept only in the current folder's group: there is none before the first song
        // is shown (a first start), and after a long press on p30 the front group is the next one.
        if (AllSavedSongs.size()<4 || basefolder==null
                || !AllSavedSongs.get(1).equals(basefolder.getAbsolutePath())) return;
        AllSavedSongs.set(2, String.valueOf(lastPosition));
        AllSavedSongs.set(3, String.valueOf(lastVolume));
    }

    /**
     * Moves the current folder to the front of the history. Every group whose folder entry equals
     * the path is removed (indexOf(path)-1 is that group's start), and then a fresh group is
     * prepended in reverse order, so it reads song, folder, position, volume. Example: with Rock
     * then Jazz groups and Jazz current, the group at index 4 is removed and [Jazz/song, Jazz,
     * pos, vol] is inserted at 0. song may include a subfolder, such as "Live/b.mp3".
     */
    void updateASS() {
        String path = basefolder.getAbsolutePath();
        while (AllSavedSongs.contains(path))
            removeThisASS(AllSavedSongs.indexOf(path)-1);
        AllSavedSongs.add(0, String.valueOf(lastVolume));
        AllSavedSongs.add(0, String.valueOf(lastPosition));
        AllSavedSongs.add(0, basefolder.getAbsolutePath());
        AllSavedSongs.add(0, path+"/"+song);
    }

    void removeThisASS(int indx) {
        // indx must be a group start; nothing is removed while a playlist is active, so the
        // history stays fixed during playlist playback.
        if (Playlist.equals(""))
            AllSavedSongs.subList(indx, indx+4).clear();
    }

    void getDataFromASS(int indx) {
        // Restores song, folder, position and volume from the group that starts at indx; song is
        // made relative by cutting off the folder path and its slash, so "/sd/Music/Rock/a.mp3"
        // with folder "/sd/Music/Rock" gives "a.mp3".
        if (AllSavedSongs.size()>=indx+4 && new File(AllSavedSongs.get(indx)).exists()) {
            song=AllSavedSongs.get(indx).substring(AllSavedSongs.get(indx+1).length()+1);
            basefolder=new File(AllSavedSongs.get(indx+1));
            lastPosition=Integer.parseInt(AllSavedSongs.get(indx+2));
            lastVolume=Integer.parseInt(AllSavedSongs.get(indx+3));
            setVolume();
        } else {
            // If the group is incomplete or its song file is gone, playback falls back to the
            // default Music folder with an empty song, which getSongInd later replaces with the
            // first song found.
            basefolder=new File(deffolder);
            song="";
        }
    }

    void sanitizeYourASS () {
        // Only group starts are checked: removing a group slides the next one into index i, so i
        // advances by 4 only when a group is kept. The cut to 20 entries keeps five groups.
        for (int i = 0; AllSavedSongs.size()>i; ) {
            if (!new File(AllSavedSongs.get(i)).exists())
                removeThisASS(i);
            else i += 4;
        }
        if (AllSavedSongs.size()>20) AllSavedSongs = AllSavedSongs.subList(0, 20);
    }

    /**
     * Appends to filesInMySongs, so callers clear it first. When the current song is an m3u file,
     * the list becomes the playlist entries and Playlist holds its name; root is never read on
     * that path.
     */
    public void getSongList(final File root, final Boolean recursive) {
        if (song!=null && song.endsWith("m3u")) { //GET PLAYLIST FROM M3U
            ArrayList<String> PL=readPL(new File(basefolder, song));
            if (PL.size()==0) {
                runOnUiThread(() -> infolong("No songs in Playlist\n"+song));
                return;
            }
            Playlist=song;
            filesInMySongs.addAll(PL);
            song=filesInMySongs.get(0);
            // getSongInd later recomputes the index from song, which is the first entry.
            songind=1;
            return;
        } else Playlist="";

        ArrayList<String> allfiles = new ArrayList<>();
        // The +1 drops the slash, so with basefolder "/m" the file "/m/a/b.mp3" is stored as
        // "a/b.mp3".
        int bfn = basefolder.getAbsolutePath().length()+1;
        // Files are sorted by name case-insensitively, or by the natural File order before API N,
        // and a folder's own files come before its subfolders, visited depth first in the same
        // order.
        File[] list = root.listFiles(File::isFile);
        if (list != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                Arrays.sort(list, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
            else
                Arrays.sort(list);
            for (File f : list) {
                String fullpath=f.getAbsolutePath();
                // matches needs the whole string, hence ".*" before the extension pattern.
                if (fullpath.matches(".*"+audioFiles))
                    allfiles.add(fullpath.substring(bfn));
            }
        }
        filesInMySongs.addAll(allfiles);

        if (recursive) {
            list = root.listFiles(File::isDirectory);
            if (list != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    Arrays.sort(list, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
                else
                    Arrays.sort(list);
                for (File f : list)
                    getSongList(f, true);
            }
        }
    }

    /**
     * With a data URI (a file opened from another app), that file alone is listed, or its entries
     * if it is an m3u. Without one, the task goes to the back and the current basefolder is
     * scanned recursively on a worker thread. Either way initialListReady is set, and playback
     * starts only if the service is already connected; otherwise onServiceConnected starts it.
     */
    public void newIntentGetSongList(Intent rintent) {//Receives intent and fills Filesinmysongs array.
        uri = rintent.getData();
        if (uri != null) {
            String uripath = getRealPathFromURI(context, uri);
            song = uripath.replaceFirst(".*/", "");
            basefolder = new File(uripath).getParentFile();
            filesInMySongs.clear();
            // getSongList's m3u branch returns before reading root, so null is passed.
            if (song.endsWith("m3u"))
                getSongList(null, false);
            else
                filesInMySongs.add(song);
            initialListReady=true;
            if (!mms.isPlaying() && serviceReady) setSongDataAndPlay();
        } else {
            moveTaskToBack(true);
            new Thread(() -> {
                getSongList(basefolder, true);
                initialListReady=true;
                if (!mms.isPlaying() && serviceReady) runOnUiThread(this::setSongDataAndPlay);
            }).start();
        }
    }

    public String getRealPathFromURI(Context context, Uri contentURI) { //Returns uri real path
        String fileName=contentURI.getPath();
        if (fileName!=null) {
            // Maps path forms used by document and file providers onto the storage root sd:
            // "/document/primary:Music/a.mp3" becomes sd+"/Music/a.mp3", the part up to
            // "external_files" becomes sd, the part up to "/root" is removed and "%20" becomes a
            // space. The mapped path is returned only if the file exists.
            fileName=fileName.replaceFirst(".*/external_files",sd).
                    replaceFirst(".*/primary:", sd+"/").replaceFirst(".*/root","").replaceAll("%20"," ");
            if (new File(fileName).exists()) return fileName;
        }
        // Otherwise a content URI is queried: the DATA column gives a full path, DISPLAY_NAME only
        // a name, and with neither column a marker string is returned.
        if ("content".equals(contentURI.getScheme())) {
            ContentResolver cR = context.getContentResolver();
            Cursor cursor = cR.query(contentURI, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                        List<String> cols = Arrays.asList(cursor.getColumnNames());
                    try {
                        int column_index;
                        if (cols.contains(MediaStore.MediaColumns.DATA))
                            column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                        else if (cols.contains(MediaStore.MediaColumns.DISPLAY_NAME))
                            column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                        else {
                            cursor.close();
                            return "FAILED TO RETRIEVE FILENAME";
                        }
                        fileName = Uri.parse(cursor.getString(column_index)).toString().replaceAll("/external_files",sd);
                    } catch (IllegalArgumentException e) {
                        // Copy the content into a temp file in the external cache dir
                        e.printStackTrace();
                        FileOutputStream outputStream=null;
                        InputStream inputStream = null;
                        try {
                            // When reading the column throws IllegalArgumentException, the content
                            // is copied into a temp file in the external cache dir, with an
                            // extension taken from the MIME type, and that file's path is
                            // returned.
                            String extension= MimeTypeMap.getSingleton().getExtensionFromMimeType(cR.getType(contentURI));
                            File f = File.createTempFile("xvftemp_", "."+extension, context.getExternalCacheDir());
                            f.deleteOnExit();
                            fileName = f.getAbsolutePath();
                            inputStream=cR.openInputStream(contentURI);
                            if (inputStream != null) {
                                outputStream=new FileOutputStream(f);
                                byte[] buffer=new byte[1024];
                                int read;
                                while((read=inputStream.read(buffer))!= -1){
                                    outputStream.write(buffer, 0, read);
                                }
                                outputStream.flush();
                                outputStream.close();
                                inputStream.close();
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        } finally {
                            try {
                                if (outputStream != null) outputStream.close();
                                if (inputStream != null) inputStream.close();
                            } catch (IOException ex) { e.printStackTrace(); }
                        }
                    }
                }
            }
            if (cursor != null) cursor.close();
        }
        // For other schemes, or an empty cursor, the mapped path is returned even though no such
        // file exists.
        return fileName;
    }

    public void setImageButtonEnabled(boolean enabled, ImageButton item) {
        item.setEnabled(enabled);
        Drawable originalIcon = item.getDrawable();
        // Disabled buttons are drawn at alpha 60 of 255 so the state is visible.
        originalIcon.setAlpha(enabled ? 255 : 60);
        item.setImageDrawable(originalIcon);
    }

    public void setNextPrevEnabled(boolean enabled) {
        // The seek buttons are enabled by play and disabled by stop.
        setImageButtonEnabled(enabled, p30);
        setImageButtonEnabled(enabled, m30);
    }

    public void setUI() {
        // Takes the duration, bar range and position from the loaded song; prev and next are
        // dimmed when the list holds a single song.
        dur=mms.getDurationInt();
        duration.setText(mms.getDurationTime(dur));
        timebar.setMax(dur);
        mChronometer.setText(mms.getDurationTime(mms.getCurrentPosition()));
        duration.setVisibility(View.VISIBLE);
        // 21 brings the thumb back into view after nosongs pushed it away with 10000.
        timebar.setThumbOffset(21);
        mChronometer.setVisibility(View.VISIBLE);
        setImageButtonEnabled(true, playbutton);
        setImageButtonEnabled(filesInMySongs.size()!=1, prevbutton);
        setImageButtonEnabled(filesInMySongs.size()!=1, nextbutton);
        setNextPrevEnabled(true);
        mms.updateNotificaton();
    }

    public Boolean baseok() {
        return basefolder != null && basefolder.exists() && basefolder.canRead();
    }

    /**
     * Shows the song at songind: counter "3/12" for index 2, the folder name in white or the
     * playlist name in yellow, then a cleaned display name. loadsong true makes the service load
     * the file; onResume passes false to refresh the screen only. In folder mode the folder's
     * group moves to the front of the history.
     */
    public synchronized void setdata(Boolean loadsong) {
        if (filesInMySongs == null || filesInMySongs.size()==0 || songind < 0 || basefolder == null) {
            nosongs();
            return;
        }
        count=songind+1 + "/" + filesInMySongs.size();
        folderstring=basefolder.getName();
        counter.setText(count);
        if (Playlist.equals("")) {
            folder.setTextColor(Color.WHITE);
            folder.setText(folderstring);
        } else {
            folder.setTextColor(Color.YELLOW);
            folder.setText(Playlist);
        }
        meditation = basefolder.getAbsolutePath().matches("(.*)("+meditationString+")(.*)");
        // The ringer is silenced in a folder whose path matches meditationString and set back to
        // originalSilentMode elsewhere, but only with notification policy access.
        if (isSilentAllowed) mAudioManager.setRingerMode(meditation ? AudioManager.RINGER_MODE_SILENT : originalSilentMode);
        song=filesInMySongs.get(songind);
        songnamestring=song.replaceAll("_YT_.*","");
        // Drops "_YT_" and everything after it, turns underscores and dashes into spaces, removes
        // the first occurrence of the folder name, collapses spaces and strips the extension. Each
        // separator in the quoted folder name becomes "\E[^A-Za-z0-9]*\Q", so "My_Band" becomes
        // "\QMy\E[^A-Za-z0-9]*\QBand\E" and matches "My Band".
        songnamestring=songnamestring.replaceAll("[_\\-]"," ").
                replaceFirst((Pattern.quote(folderstring).replaceAll("[_\\- ]","\\\\E[^A-Za-z0-9]*\\\\Q")),"")
                .replaceAll("  +"," ").replaceAll(audioFiles,"");
        if (songnamestring.contains("/")) {
            int slash=songnamestring.lastIndexOf("/");
            // A subfolder part stays on the first line and the file name goes on the next. Spaces
            // are added at camel-case boundaries and a leading number run is dropped, so "03
            // helloWorld" becomes "hello World".
            songnamestring = songnamestring.substring(0,slash+1) + "\n"
                    + songnamestring.substring(slash+1).replaceAll("(?=[A-Z][a-z])", " ").
                    replaceAll("(?<=[a-z])(?=[A-Z])", " ").
                    replaceAll("^[ \\d-_]+(?=[A-Za-z])","") ;
        } else {
            songnamestring = songnamestring.
                    replaceAll("(?=[A-Z][a-z])", " ").
                    replaceAll("(?<=[a-z])(?=[A-Z])", " ")
                    .replaceAll("^[ \\d-_]+(?=[A-Za-z])","");
        }
        songname.setText(songnamestring);
        if (Playlist.equals("")) updateASS();
        if (mms!=null) {
            if (loadsong) mms.loadsong(this, basefolder + "/" + song);
            setUI();
        }
    }

    void nosongs() {
        folder.setTextColor(Color.RED);
        folder.setText("   **   NO SONGS   **");
        counter.setText("");
        // The diagnostic text shows list size, index, song and folder.
        songname.setText("filesInMySongs: "+ (filesInMySongs==null ? null : filesInMySongs.size()) + "; songind: "+songind+"\n"+
                "song: " + song+"\nbasefolder: "+basefolder+"\nClick to choose music folder\nor Playlist (m3u)");
        duration.setVisibility(View.GONE);
        timebar.setThumbOffset(10000);
        mChronometer.setVisibility(View.GONE);
        setImageButtonEnabled(false, playbutton);
        setImageButtonEnabled(false, prevbutton);
        setImageButtonEnabled(false, nextbutton);
        setNextPrevEnabled(false);
    }

    public void getSongInd() {
        // Keeps the current song if it is in the list, or else takes the first; an empty list
        // leaves songind unchanged, possibly -1.
        if (filesInMySongs!=null && filesInMySongs.size()>0) {
            if (song != null && filesInMySongs.contains(song))
                songind=filesInMySongs.indexOf(song);
            else {
                songind=0;
                song=filesInMySongs.get(0);
            }
        }
    }

    public void setSongDataAndPlay() {
        // With a readable folder, a saved position over one minute (60000 ms) and within the
        // duration is put on the time bar, which play then passes to the service; lastPosition is
        // cleared so it is used only once.
        if (baseok()) {
            getSongInd();
            setdata(true);
            if (filesInMySongs.size()>0 && song!=null && new File(basefolder, song).exists()) {
                if (mms!=null) {
                    if (songind>=0 && lastPosition>60000 && lastPosition<mms.getDurationInt()) {
                        timebar.setProgress(lastPosition);
                        lastPosition=0;
                    }
                    play();
                }
            }
        } else {
            // Without a usable folder (an opened content URI), the URI is played directly and its
            // display name comes from OpenableColumns, or "Playing..." if the query fails.
            mms.loadsonguri(this, uri);
            setUI();
            try {
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        int indx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (indx >= 0) songname.setText(cursor.getString(indx));
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }
            } catch (Exception e) {
                songname.setText("Playing...");
                e.printStackTrace();
            }
            play();
        }
    }

    /**
     * Position and volume go into the current group first; lastPosition is then cleared before the
     * lookup, so a restored group's own position survives. A picked folder or file already in the
     * history restores its group (a folder sits one after its group start, hence -1); otherwise
     * the folder is taken fresh with song null, meaning first song, or the file's parent and name.
     * A file choice scans only its folder and a folder is scanned recursively, on a worker thread
     * that then starts playback on the UI thread.
     */
    public synchronized void setDataFromChoice(String dir) {
        setLastPositionAndVolume();
        File choice=new File(dir);
        if (choice.exists()) {
            RandomImgBackground();
            lastPosition=0;
            if (choice.isDirectory()) {
                if (AllSavedSongs.contains(dir))
                    getDataFromASS(AllSavedSongs.indexOf(dir)-1);
                else {
                    basefolder=choice;
                    song=null;
                }
            } else {
                if (AllSavedSongs.contains(dir))
                    getDataFromASS(AllSavedSongs.indexOf(dir));
                else {
                    basefolder = choice.getParentFile();
                    song = choice.getName();
                }
            }
            stop();
            filesInMySongs.clear();
            new Thread(() -> {
                selectWorking = true;
                getSongList(basefolder,choice.isDirectory());
                selectWorking = false;
                runOnUiThread(this::setSongDataAndPlay);
            }).start();
        }
    }

    public void setminlines() {
        // Four lines in portrait leave room for a subfolder line; one line in landscape.
        int minlines = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 4 : 1;
        songname.setMinLines(minlines);
    }

    /**
     * During a pause the chronometer and bar keep their spot for resuming; a plain stop resets
     * them to 0:00. The one-second updater also stops.
     */
    public synchronized void stop() {
        mms.stop();
        if (!isPaused) {
            mChronometer.setText(zero);
            timebar.setProgress(0);
        }
        playbutton.setImageResource(R.drawable.my_media_play);
        mms.updateNotificatonIcons();
        mHandler.removeCallbacks(mHandlerSeekBar);
        setNextPrevEnabled(false);
    }

    public synchronized void pause() {
        // Toggles: while playing, the position and volume are recorded and isPaused is set before
        // stop, so stop leaves the bar in place; otherwise play resumes.
        if (mms!=null) {
            if (mms.isPlaying() && !isPaused) {
                setLastPositionAndVolume();
                isPaused=true;
                stop();
            } else
                play();
        }
    }

    public synchronized void play() {
        // After a pause the song is not reloaded; otherwise setdata reloads it.
        if (!isPaused && baseok()) setdata(true);
        if (mms!=null) {
            mms.play();
            // The bar doubles as the start position: 0 after a stop, the paused spot, or a saved
            // position seeded by setSongDataAndPlay.
            mms.setCurrentPosition(timebar.getProgress());
            isPaused = false;
            playbutton.setImageResource(R.drawable.my_media_stop);
            mms.updateNotificatonIcons();
            if (isVisible) runOnUiThread(mHandlerSeekBar);
            setNextPrevEnabled(true);
        }
    }

    public void playPressed() {
        // Shows an error when there is no service or song, stops while playing, and otherwise
        // changes the backdrop and plays.
        if (mms==null || song==null) {
            duration.setText("ERROR");
            mChronometer.setVisibility(View.INVISIBLE);
            timebar.setVisibility(View.INVISIBLE);
        } else if (mms.isPlaying() && !isPaused)
            stop();
        else {
            if (isVisible) RandomImgBackground();
            play();
        }
    }

    /**
     * Steps i songs with wraparound: in 5 songs, index 0 with i=-1 gives (5+0-1)%5=4, and index 4
     * with i=1 gives 0. The front history group is dropped first; play then re-adds the folder
     * through setdata with position 0. With quitMeditation set, the group is re-added and the
     * activity exits instead of playing.
     */
    public void nextsong(int i) {
        if (filesInMySongs.size() == 0) {
            infolong("No songs.");
        } else {
            removeThisASS(0);
            if (isVisible) RandomImgBackground();
            timebar.setProgress(0);
            lastPosition=0;
            songind = (filesInMySongs.size() + songind + i) % filesInMySongs.size();
            song = filesInMySongs.get(songind);
            if (mms != null) {
                if (mms.isPlaying())
                    mms.stop();
                if (quitMeditation) {
                    infolong("End of meditation.");
                    updateASS();
                    onPreDestroy();
                } else
                    play();
            }
        }
    }

    /**
     * Backward jumps clamp at 0 and forward jumps past the end are ignored: at 3:50 of a 4:00
     * song, +30 s gives 4:20 and nothing happens; at 0:10, -30 s seeks to 0.
     */
    public void pm30secs(int secs) {
        int futurepos = Math.max(0, mms.getCurrentPosition() + secs * 1000);
        if ( futurepos < mms.getDurationInt()) {
            mms.setCurrentPosition(futurepos);
            updatebar();
        }
    }

    public void updatebar() { //updates timebar and chronometer
        int pos = mms.getCurrentPosition();
        // The bar and clock move only while the service reports playing; mHandlerSeekBar calls
        // this each second.
        if (mms!=null && mms.isPlaying()) {
            timebar.setProgress(pos);
            mChronometer.setText(mms.getDurationTime(pos));
        }
    }

    void infolong(String msg) {
        // "m3u" is a shorthand key for the playlist prompt; any other text is shown as it is.
        if (msg.equals("m3u")) msg="Choose M3U Playlist\n to append song to.";
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Lines are trimmed, and those of 3 characters or fewer are skipped. Entries starting with the
     * playlist's folder path become relative to it, and others are resolved against that folder,
     * so the result matches getSongList's relative form; only existing files are kept.
     */
    ArrayList<String> readPL(File playlist) {
        ArrayList<String> result = new ArrayList<>();
        StringBuilder missing= new StringBuilder();
        try {
            String bfp = Objects.requireNonNull(playlist.getParentFile()).getAbsolutePath();
            BufferedReader br = new BufferedReader(new FileReader(playlist));
            String line, entry, aux; int num=0;
            while ((line = br.readLine()) != null) {
                num++;
                entry=line.trim();
                if (entry.length()>3) {
                    aux="\n\n#"+num+" ";
                    if (entry.startsWith(bfp)) {
                        if (new File(entry).exists())
                            result.add(entry.substring(bfp.length()+1));
                        else
                            missing.append(aux).append(entry);
                    } else if (new File(bfp, entry).exists())
                        result.add(entry);
                    else
                        missing.append(aux).append(entry);
                }
            }
            br.close();
        } catch (IOException e) { e.printStackTrace(); }
        // Missing entries carry their line number, e.g. "#7 /sd/x.mp3", and are shown in one toast
        // posted to the UI thread, since this can run on a worker.
        if (missing.length()>0) runOnUiThread(() -> infolong(String.valueOf(missing.insert(0, "  ### MISSING SONGS ###\n"))));
        return result;
    }

    void addToPL(String dir) {
        File playlist=new File(dir);
        // The target must exist and be a folder or an m3u file; otherwise the prompt is shown.
        if (!playlist.exists() || (!playlist.isDirectory() && !(playlist.isFile() && dir.endsWith("m3u")))) {
            infolong("m3u");
            return;
        }
        if (playlist.isDirectory()) playlist = new File(playlist, "new.m3u");
        try {
            // Append mode creates "new.m3u" in a chosen folder if it is absent; the absolute path
            // written is the form readPL turns back into a relative one when it lies under the
            // playlist's folder.
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(playlist, true)));
            out.println(basefolder +"/"+ song);
            out.close();
            infolong("Song added to " + playlist.getName());
        } catch (IOException e) {
            infolong("m3u");
        }
    }

    void RandomImgBackground() {
        // Needs API O for Files and an image index. On a worker thread, up to 200 random index
        // lines are tried; only names ending in "jpg" are checked, and after 200 misses the
        // backdrop stays unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || fotoshpindex==null) return;
        (new Thread(() -> {
            if (fondo.getHeight()!=0) windowAspectRatio = (float) fondo.getWidth() / fondo.getHeight();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only bounds are decoded first, so the aspect ratio is tested without loading pixels.
            options.inJustDecodeBounds = true;
            String img;
            for (int i = 0; i < 200; i++) {
                try (Stream<String> lines = Files.lines(fotoshpindex)) {
                    img = lines.skip(new Random().nextInt(fotoshpindexlength)).findFirst().orElse(null);
                } catch (IOException e) { e.printStackTrace(); continue;}
                if (img==null) continue;
                if (!img.endsWith("jpg")) continue;
                try (InputStream bounds = getContentResolver().openInputStream(
                        Uri.parse("file://"+fotoshp + img))) {
                    BitmapFactory.decodeStream(bounds, null, options);
                } catch (IOException e) { e.printStackTrace(); continue;}
                // Accepts a ratio within about 10% of the view's: with 0.922, 900x1000 passes (900
                // >= 829.8 and 810 <= 922), while 1600x1000 fails because 1440 > 922.
                if (options.outWidth >= windowAspectRatio*0.9* options.outHeight
                        && options.outWidth*0.9 <= windowAspectRatio*options.outHeight) {
                    InputStream iss;
                    try {
                        iss = Files.newInputStream(Paths.get(fotoshp + img));
                        Bitmap bitmap = BitmapFactory.decodeStream(iss);
                        iss.close();
                        // Starting at 4% with a size of 92% trims 4% from each edge.
                        Bitmap cropped = Bitmap.createBitmap(bitmap,
                                (int) (bitmap.getWidth()*0.04), (int) (bitmap.getHeight()*0.04),
                                (int) (bitmap.getWidth()*0.92), (int) (bitmap.getHeight()*0.92));
                        runOnUiThread(() -> fondo.setImageDrawable(new BitmapDrawable(getResources(), cropped)));
                        return;
                    } catch (IOException e) { e.printStackTrace(); }
                }
            }
        })).start();
    }

    /**
     * requestCode 1 plays the result and 2 uses it as a playlist target for the current song. A
     * PICK_FILE picker is preferred if any app handles it; otherwise the system tree picker is
     * used for folders, or an audio content picker with PICK as fallback. basedir suggests the
     * start folder: the default Music folder for playlists, the current folder otherwise.
     */
    public void select(boolean chooseFolder, int requestCode) {
        Intent fc = new Intent("org.openintents.action.PICK_FILE");
        if (isThereAnybodyOutThere(fc)) {
            fc.putExtra("org.openintents.extra.TITLE","");
            fc.putExtra("org.openintents.extra.BUTTON_TEXT","");
            fc.putExtra("forcemenu", true);
        } else if (chooseFolder)
            fc = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        else {
            fc = new Intent(Intent.ACTION_GET_CONTENT);
            if (!isThereAnybodyOutThere(fc)) fc = new Intent(Intent.ACTION_PICK);
            fc.setType("audio/*");
        }
        fc.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fc.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        fc.putExtra("basedir", requestCode==2 ? deffolder : basefolder.getAbsolutePath());
        startActivityForResult(fc,requestCode);
    }

    public boolean isThereAnybodyOutThere(Intent fc) {
        List<ResolveInfo> resInfoList;
        // The flags argument is an int up to S_V2 and a ResolveInfoFlags object after it; true if
        // at least one activity resolves.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
            resInfoList = context.getPackageManager().queryIntentActivities(fc, PackageManager.MATCH_ALL);
        else resInfoList = context.getPackageManager().queryIntentActivities(fc,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL));
        return resInfoList.size() > 0;
    }

////////////////////////////////////START AND FINISH///////////////////////////////////////

    public void click() {
        MediaPlayer clickPlayer = MediaPlayer.create(this, R.raw.click2);
        // The player frees itself when the sound ends.
        clickPlayer.setOnCompletionListener(MediaPlayer::release);
        clickPlayer.start();
    }

    /**
     * Builds the problems text from the missing permissions and requests them only if something is
     * missing. isSilentAllowed records notification policy access, which the ringer mode changes
     * need.
     */
    public void checkPerms() {
        String[] perms = new String[2];
        perms[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            problems = "\n   - Access to all files";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms[1] = Manifest.permission.POST_NOTIFICATIONS;
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                problems += "\n   - Notifications";
        }
        NotificationManager notificationManager = (NotificationManager)
                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        isSilentAllowed = notificationManager.isNotificationPolicyAccessGranted();
        if (problems.length()>0) requestPermissions(perms,1);
    }

    public void noPerms() {
        String tit = "GRANT PERMISSIONS";
        String msg = "Please grant the following permissions in settings:"+
                "\n"+problems+"\n";
        new AlertDialog.Builder(this).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(tit).setMessage(msg)
                .setNegativeButton("NO", (dialog, which) -> { })
                .setPositiveButton("YES", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The settings dialog is shown after any result, granted or not.
        noPerms();
    }

    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The path comes from a file picker's "dir" extra, or from the data URI mapped by
        // getRealPathFromURI.
        if (data != null) {
            String dir=null;
            if (data.hasExtra("dir"))
                dir=data.getStringExtra("dir");
            else if (data.getData() != null)
                dir=getRealPathFromURI(context,data.getData());
            if (dir != null) {
                if (requestCode==1)
                    setDataFromChoice(dir);
                if (requestCode==2)
                    addToPL(dir);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        uri=intent.getData();
        if (uri != null) {
            // Stops the current song and resets the timebar, so the new file starts from 0.
            timebar.setProgress(0);
            stop();
            newIntentGetSongList(intent);
        }
    }

    @Override //VOLUME CONTROL
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        // Volume keys record the current volume in the front group and return false, so they are
        // not consumed; every other key is reported handled.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            setLastPositionAndVolume();
            return false;
        }
        return true;
    }

    @Override //called automatically, writes nothing to memory
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setminlines();
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"}) //automatically called when app begins.
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=getApplicationContext();
        checkPerms();
        mms=new MusicService();
        doBindService();
        // sd is the storage root taken from the app's external cache path by dropping "/Android"
        // and all after it, e.g. "/storage/emulated/0/Android/data/..." gives
        // "/storage/emulated/0".
        if (context.getExternalCacheDir()!=null)
            sd=context.getExternalCacheDir().getAbsolutePath().replaceAll("/Android.*","");
        else
            sd="/storage/emulated/0";
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        originalSilentMode = mAudioManager.getRingerMode();
        deffolder=sd+"/Music";
        preferences= PreferenceManager.getDefaultSharedPreferences(this);
        // Strings of 10 characters or fewer count as no history. The decode order reverses the
        // escaping: "%2526" is unchanged by the first replace and becomes "%26" after the second,
        // while the opposite order would yield "&".
        String ASS=preferences.getString ("ASS","");
        if (ASS.length()>10)
            for (String entry : ASS.split("&"))
                AllSavedSongs.add(entry.replace("%26", "&").replace("%25", "%"));
        // Groups with missing songs are dropped, then the front group sets folder, song, position
        // and volume before the launching intent is handled.
        sanitizeYourASS();
        getDataFromASS(0);
        newIntentGetSongList(getIntent());
        IntentFilter filter = new IntentFilter();
        filter.addAction("MyXVFPlayer-prev");
        filter.addAction("MyXVFPlayer-stop");
        filter.addAction("MyXVFPlayer-next");
        filter.addAction("MyXVFPlayer-m30s");
        filter.addAction("MyXVFPlayer-p30s");
        filter.addAction("MyXVFPlayer-quit");
        filter.addAction("MyXVFPlayer-pause");
        // Not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.player);
        Window w = getWindow();
        w.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT);
        w.setTitle("XVF Player");
        setFinishOnTouchOutside(false);
        fondo=findViewById(R.id.fondo);
        timebar=findViewById(R.id.timebar);
        mChronometer=findViewById(R.id.chronometer);
        duration=findViewById(R.id.duration);
        songname=findViewById(R.id.songname);
        setminlines();
        folder=findViewById(R.id.folder);
        counter=findViewById(R.id.counter);
        playbutton=findViewById(R.id.playpause);
        prevbutton=findViewById(R.id.prev);
        nextbutton=findViewById(R.id.next);
        m30 = findViewById(R.id.m30);
        p30 = findViewById(R.id.p30);
        timebar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                mChronometer.setText(mms.msecstotime(progress));
            }
            public void onStartTrackingTouch(SeekBar bar) {
                // Dragging stops the updater so it does not move the thumb; release seeks the
                // service and restarts it.
                mHandler.removeCallbacks(mHandlerSeekBar);
            }
            public void onStopTrackingTouch(SeekBar bar) {
                mms.setCurrentPosition(timebar.getProgress());
                runOnUiThread(mHandlerSeekBar);
            }
        });
        playbutton.setOnClickListener((View v) -> playPressed());
        playbutton.setOnLongClickListener((View v) -> {
            pause();
            return true;
        });
        prevbutton.setOnClickListener((View v) -> nextsong(-1));
        prevbutton.setOnLongClickListener((View v) -> {
            //restarts list from the first song
            songind=1;
            // nextsong computes (n+1-1)%n = 0.
            nextsong(-1);
            return true;
        });
        nextbutton.setOnClickListener((View v) -> nextsong(1));
        nextbutton.setOnLongClickListener((View v) -> {
            //loads the oldest saved folder
            if (AllSavedSongs.size()>=8) {
                // The last group's folder is three entries from the end; 8 entries mean at least
                // two groups, so it is not the current folder.
                setDataFromChoice(AllSavedSongs.get(AllSavedSongs.size()-3));
            }
            return true;
        });
        // Tapping the folder area picks a folder and tapping the name picks a file; a long press
        // picks a playlist target.
        findViewById(R.id.folderbig).setOnClickListener((View v) -> select(true,1));
        songname.setOnClickListener((View v) -> select(false,1));
        songname.setOnLongClickListener((View v) -> {
            infolong("m3u");
            select(true,2);
            return true;
        });
        m30.setOnClickListener((View v) -> pm30secs(-30));
        p30.setOnClickListener((View v) -> pm30secs(30));
        p30.setOnLongClickListener((View v) -> {
            //drops the current entry and loads the next saved folder
            removeThisASS(0);
            if (AllSavedSongs.size()>0) {
                // After the removal, index 1 is the new front group's folder; in playlist mode
                // nothing is removed.
                setDataFromChoice(AllSavedSongs.get(1));
            }
            return true;
        });
        // The photo backdrop needs the fotoshp folder and its index file; the index line count is
        // computed on a worker first, since the random pick needs it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && new File(fotoshp).exists() && new File(fotoshp+".xvfImageIndex.txt").exists()) {
            fondo.setImageAlpha(140);
            fondo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            fotoshpindex = Paths.get(fotoshp + ".xvfImageIndex.txt");
            new Thread(() -> {
                try (Stream<String> lines = Files.lines(fotoshpindex)) {
                    fotoshpindexlength = (int) lines.count();
                    runOnUiThread(this::RandomImgBackground);
                } catch (IOException e) { e.printStackTrace(); }
            }).start();
        } else {
            fondo.setScaleType(ImageView.ScaleType.FIT_XY);
            fondo.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.tocadiscos,context.getTheme()));
            fondo.setImageAlpha(30);
        }
        // Re-posts itself every second until stop, onPause or the start of a drag removes it.
        mHandlerSeekBar = new Runnable() { public void run() { updatebar(); mHandler.postDelayed(this, 1000);} };
        if (isVisible) runOnUiThread(mHandlerSeekBar);
        getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // Back saves, hides and finishes after a delay.
                        onPreDestroy();
                    }
                });
    }

    @Override //automatically called when app comes to front
    protected void onResume() {
        super.onResume();
        getSongInd();
        // Coming forward while paused resumes playback through playPressed, with a click, and
        // sends the task back.
        if (isPaused) {
            click();
            moveTaskToBack(true);
            playPressed();
        } else {
            isVisible= true;
            if (mms!= null ) {
                // The refresh is skipped while a worker scan is filling the list.
                if (selectWorking) return;
                setdata(false);
                setNextPrevEnabled(mms.isPlaying());
                if (mms.isPlaying())
                    runOnUiThread(mHandlerSeekBar);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible=false;
        // play restarts the updater only while visible.
        mHandler.removeCallbacks(mHandlerSeekBar);
    }

    /**
     * Restores the ringer, then saves the history while the service is still bound, since
     * setLastPositionAndVolume reads its position; then unbinds, clears callbacks, restores the
     * volume and unregisters the receiver, ignoring a failure if it is already unregistered. The
     * click follows at 0.5 s and finish at 2 s.
     */
    public synchronized void onPreDestroy() {
        moveTaskToBack(true);
        if (isSilentAllowed) mAudioManager.setRingerMode(originalSilentMode);
        updatePreferencesEditor();
        doUnbindService();
        mHandler.removeCallbacksAndMessages(null);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        try { context.unregisterReceiver(receiver);
        } catch (Exception e) { }
        new Handler(Looper.getMainLooper()).postDelayed(this::click, 500);
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, 2000);
    }

////////////////////////////////////BROADCAST RECEIVER///////////////////////////////////////

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) return;
            switch (intent.getAction()) {
                case "MyXVFPlayer-quit":
                    onPreDestroy();
                    break;
                case "MyXVFPlayer-prev":
                    click();
                    nextsong(-1);
                    break;
                case "MyXVFPlayer-pause":
                    click();
                    pause();
                    break;
                case "MyXVFPlayer-stop":
                    click();
                    playPressed();
                    break;
                case "MyXVFPlayer-next":
                    click();
                    // Next plays at once in folder mode, after 1 s in a meditation folder and
                    // after 2 s in a playlist.
                    if (Playlist.equals("")) {
                        if (meditation) {
                            // Wraps around: the last of 5 songs (index 4) gives index 0.
                            String songnext= filesInMySongs.get((songind + 1) % filesInMySongs.size());
                            int songnextslash = songnext.lastIndexOf("/");
                            int songslash = song.lastIndexOf("/");
                            // In a meditation folder, playback ends when the current index is 0,
                            // the song is not in a subfolder, or the next song sits in a different
                            // subfolder or in none. nextsong then finishes the activity.
                            quitMeditation = songind==0 || songslash==-1 ||
                                    !songnext.substring(0, songnextslash+1).equals(song.substring(0, songslash+1));
                            new Handler(Looper.getMainLooper()).postDelayed(() -> nextsong(1), 1000);
                        } else
                            nextsong(1);
                    } else //in Playlist (new or existing)
                        new Handler(Looper.getMainLooper()).postDelayed(() -> nextsong(1), 2000);
                    break;
                case "MyXVFPlayer-p30s":
                    click();
                    pm30secs(30);
                    break;
                case "MyXVFPlayer-m30s":
                    click();
                    pm30secs(-30);
                    break;
            }
        }
    };
}
