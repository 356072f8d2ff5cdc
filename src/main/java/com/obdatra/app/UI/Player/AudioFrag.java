/*
 * Shows the book currently held by MediaPlaybackServiceManager, with its title, current chapter
 * name and cover, plus a play/pause button that drives MediaPlaybackService. Three broadcast
 * receivers are registered on the host activity in onCreate. They update the button and chapter
 * text as toggle, chapter-start and prepared broadcasts arrive, and they are unregistered in
 * onDestroy. The receivers use btnPlay and view, which are assigned only in onCreateView, so they
 * expect that method to have run before any broadcast arrives. The service reference is taken in
 * each onCreateView and may be null; in that case the button only acts when the last chapter is
 * finished, which replays the book.
 */
package com.obdatra.app.UI.Player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.obdatra.app.Business.ImageHandling.ImageModifier;
import com.obdatra.app.Business.ServerConnector.VolleyGet;
import com.obdatra.app.Business.Service.MediaPlaybackService;
import com.obdatra.app.Business.Service.MediaPlaybackServiceManager;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.R;
import com.virtuosoitech.logger.Business.Logger;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Music player Screen
 */

public class AudioFrag extends Fragment {

    /**
     * Fetched from the manager in onCreateView; it may be null, and every use checks for that.
     */
    private MediaPlaybackService service;
    /**
     * The host activity, used both to register and to unregister the receivers so the two calls
     * match.
     */
    private Context context;
    private BroadcastReceiver controlReceiver;
    private BroadcastReceiver completeReceiver;
    private BroadcastReceiver preparedReceiver;

    private ImageButton btnPlay;
    private NetworkImageView nImgBook;
    private ImageView imgBookPlayMusic;

    /**
     * Kept so completeReceiver can find the description text after onCreateView has returned.
     */
    private View view;

    public AudioFrag() {
        super();
    }

    public static AudioFrag newInstance(String param1, String param2) {
        AudioFrag fragment = new AudioFrag();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get context
        context = getActivity();

        //Init receiver
        initReceiver(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read on every view creation, so a recreated view picks up a service that was started
        // since.
        service = MediaPlaybackServiceManager.getInstance().getService();

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_audio, container, false);

        nImgBook = view.findViewById(R.id.nImgPlayer);
        imgBookPlayMusic = view.findViewById(R.id.imgBookPlayMusic);
        PurchasedBookObject book = MediaPlaybackServiceManager.getInstance().getCurrentBook(context);
        btnPlay = view.findViewById(R.id.ibtnPlay);

        ((TextView) view.findViewById(R.id.txtTitle)).setText(book.getBookName());
        // Guards against a chapter index at or past the end, such as 5 for a five-chapter book,
        // which leaves the description unset instead of throwing.
        if (book.getCurrentChapter() < book.getChapterList().size()) {
            ((TextView) view.findViewById(R.id.txtDescription)).setText(book.getChapterList().get(book.getCurrentChapter()).getChapterName());
        }

        // Books that are not downloaded load the server cover through Volley, while downloaded
        // ones show the local file in the plain ImageView; only one of the two views is visible.
        if (!book.isDownloaded()) {
            imgBookPlayMusic.setVisibility(View.GONE);
            nImgBook.setVisibility(View.VISIBLE);
            nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
            nImgBook.setErrorImageResId(R.drawable.app_icon_error);
            nImgBook.setImageUrl(book.getServerImageUrl(), VolleyGet.getInstance().getImageLoader());
        } else {
            imgBookPlayMusic.setVisibility(View.VISIBLE);
            nImgBook.setVisibility(View.GONE);

            // A missing file and a FileNotFoundException while decoding both fall back to the
            // default icon.
            File imgFile = new File(book.getLocalImageUrl());
            if (imgFile.exists()) {
                try {
                    imgBookPlayMusic.setImageBitmap(ImageModifier.DownscaleBitmap(context, Uri.parse("file://" + imgFile.getAbsolutePath()), 200));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Logger.getInstance().write(Logger.LogLevel.Error, "AudioFrag", "onCreateView", e.getMessage(), e.getStackTrace());
                    imgBookPlayMusic.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.app_icon_default));
                }
            } else {
                imgBookPlayMusic.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.app_icon_default));
            }
        }

        // The initial icon reflects the state at creation: pause while playing, and play
        // otherwise, including when there is no service.
        if (service != null && service.isPlaying()) {
            Logger.getInstance().write(Logger.LogLevel.Info, "AudioFrag", "onCreateView", "Playing audio player");
            btnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_pause));
        } else {
            Logger.getInstance().write(Logger.LogLevel.Info, "AudioFrag", "onCreateView", "Pausing audio player");
            btnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_play));
        }

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A finished last chapter takes priority, so the tap restarts the book even when
                // the service is null.
                if (MediaPlaybackServiceManager.getInstance().isLastChapterFinished()) {
                    MediaPlaybackServiceManager.getInstance().replayBook(context);
                } else if (service != null) {
                    if (!service.isPlaying()) {
                        service.setupAudioManager();
                    } else {
                        // The playback state is saved under the book's server id before the audio
                        // manager is removed.
                        service.saveMediaPlayerState(MediaPlaybackServiceManager.getInstance().getCurrentBook(context).getServerId());
                        service.removeAudioManager();
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        unregisterBroadcast();
        super.onDestroy();
    }

    /**
     * Each receiver is unregistered only if it is still set and is then nulled, so repeat calls do
     * nothing more.
     */
    public void unregisterBroadcast() {

        Logger.getInstance().write(Logger.LogLevel.Info, "AudioFrag", "unregisterBroadcast", "Un-register broadcast receivers");

        if (controlReceiver != null) {
            context.unregisterReceiver(controlReceiver);
            controlReceiver = null;
        }

        if (completeReceiver != null) {
            context.unregisterReceiver(completeReceiver);
            completeReceiver = null;
        }

        if (preparedReceiver != null) {
            context.unregisterReceiver(preparedReceiver);
            preparedReceiver = null;
        }
    }

    private void initReceiver(Context contextCurrent) {

        Logger.getInstance().write(Logger.LogLevel.Info, "AudioFrag", "initReceiver", "Register broadcast receivers");

        controlReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info, "AudioFrag", "onReceive", "Receiving control receiver");

                // Action 2 shows the pause icon and 3 shows the play icon. A missing extra reads
                // as -1 and, like any other value, changes nothing.
                int control = intent.getIntExtra("action", -1);

                switch (control) {
                    case 2: {
                        btnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_pause));
                        break;
                    }
                    case 3: {
                        btnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_play));
                        break;
                    }
                }

            }
        };
        contextCurrent.registerReceiver(controlReceiver, new IntentFilter("com.obdatra.selfhelp.AUDIO_TOGGLE"));

        completeReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info, "AudioFrag", "onReceive", "Receiving complete receiver");

                // A chapter start resets the button to play and shows the new chapter's name,
                // using the same bounds guard as onCreateView.
                btnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_play));
                PurchasedBookObject bookObject = MediaPlaybackServiceManager.getInstance().getCurrentBook(context);
                int position = MediaPlaybackServiceManager.getInstance().getCurrentBook(context).getCurrentChapter();
                if (position < bookObject.getChapterList().size()) {
                    ((TextView) view.findViewById(R.id.txtDescription)).setText(bookObject.getChapterList().get(position).getChapterName());
                }
            }
        };
        contextCurrent.registerReceiver(completeReceiver, new IntentFilter("com.obdatra.selfhelp.START_CHAPTER"));

        preparedReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info, "AudioFrag", "onReceive", "Receiving prepared receiver");

                // AUDIO_PREPARED triggers setupAudioManager, the same call the play button makes
                // when nothing is playing.
                if (service != null) {
                    service.setupAudioManager();
                }
            }
        };
        contextCurrent.registerReceiver(preparedReceiver, new IntentFilter("com.obdatra.selfhelp.AUDIO_PREPARED"));
    }

}
