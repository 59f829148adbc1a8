/*
 * Starts one call from the details in the launching Intent's extras and shows what the session
 * reports. The session is created off the main thread, because its constructor resolves the relay
 * host and binds a socket; its callbacks arrive on worker threads and are posted to the UI thread.
 * The controls are built in code, since R holds no layout or view id.
 */
package com.talberio.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public final class MainActivity extends Activity {
    static final String EXTRA_RELAY_HOST = "relay_host";
    static final String EXTRA_RELAY_PORT = "relay_port";
    static final String EXTRA_PARTICIPANT_ID = "participant_id";
    static final String EXTRA_CHANNEL_ID = "channel_id";
    static final String EXTRA_UDP_TOKEN = "udp_token";
    static final String EXTRA_CHANNEL_KEY = "channel_key";
    private static final int RECORD_AUDIO_REQUEST = 1;

    private TextView levelView;
    private TextView speakingView;
    private TextView errorView;
    private Switch muteSwitch;
    private Switch deafenSwitch;
    private Switch pushToTalkSwitch;
    /** Set on the UI thread once the session exists; the controls act on it from then on. */
    VoiceSession session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        levelView = addText(layout, "Level 0");
        speakingView = addText(layout, "Not speaking");
        errorView = addText(layout, "");
        // Each toggle applies its state to the session that exists; a session created later takes
        // the states in applyControls.
        muteSwitch = addSwitch(layout, "Mute", (button, checked) -> {
            if (session != null) {
                session.setMuted(checked);
            }
        });
        deafenSwitch = addSwitch(layout, "Deafen", (button, checked) -> {
            if (session != null) {
                session.setDeafened(checked);
            }
        });
        pushToTalkSwitch = addSwitch(layout, "Push-to-talk", (button, checked) -> {
            if (session != null) {
                session.setPushToTalk(checked, false);
            }
        });
        Button talk = addButton(layout, "Talk");
        // Sends while held down: pressed on touch down, released on touch up or cancel.
        talk.setOnTouchListener((view, event) -> {
            int action = event.getActionMasked();
            boolean pressed = action == MotionEvent.ACTION_DOWN;
            if (session != null && (pressed || action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL)) {
                session.setPushToTalk(pushToTalkSwitch.isChecked(), pressed);
            }
            return false;
        });
        addButton(layout, "Leave").setOnClickListener(view -> {
            closeSession();
            finish();
        });
        setContentView(layout);

        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startSession();
        } else {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == RECORD_AUDIO_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startSession();
        }
    }

    private void startSession() {
        Intent intent = getIntent();
        new Thread(() -> {
            try {
                // A missing extra or a wrong detail throws here or in the constructor, and its
                // message is shown instead of a crash.
                VoiceSession created = new VoiceSession(new CryptoProtocol(),
                        intent.getStringExtra(EXTRA_RELAY_HOST),
                        intent.getIntExtra(EXTRA_RELAY_PORT, 0),
                        intent.getStringExtra(EXTRA_PARTICIPANT_ID),
                        intent.getStringExtra(EXTRA_CHANNEL_ID),
                        Base64.decode(intent.getStringExtra(EXTRA_UDP_TOKEN), Base64.DEFAULT),
                        Base64.decode(intent.getStringExtra(EXTRA_CHANNEL_KEY), Base64.DEFAULT),
                        (level, voice) -> runOnUiThread(() ->
                                levelView.setText("Level " + level + (voice ? ", voice" : ""))),
                        (speaking, muted) -> runOnUiThread(() ->
                                speakingView.setText((speaking ? "Speaking" : "Not speaking")
                                        + (muted ? " (muted)" : ""))),
                        error -> runOnUiThread(() -> errorView.setText(error)));
                runOnUiThread(() -> applyControls(created));
            } catch (Exception exception) {
                runOnUiThread(() -> errorView.setText(exception.toString()));
            }
        }, "TalbeRio-Start").start();
    }

    private void applyControls(VoiceSession created) {
        // Leave or destroy may have come first; then the session is closed at once.
        if (isFinishing() || isDestroyed()) {
            created.close();
            return;
        }
        session = created;
        created.setMuted(muteSwitch.isChecked());
        created.setDeafened(deafenSwitch.isChecked());
        created.setPushToTalk(pushToTalkSwitch.isChecked(), false);
    }

    private void closeSession() {
        if (session != null) {
            session.close();
        }
    }

    @Override
    protected void onDestroy() {
        closeSession();
        super.onDestroy();
    }

    private TextView addText(LinearLayout layout, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        layout.addView(view);
        return view;
    }

    private Switch addSwitch(LinearLayout layout, String label,
                             CompoundButton.OnCheckedChangeListener listener) {
        Switch view = new Switch(this);
        view.setText(label);
        view.setOnCheckedChangeListener(listener);
        layout.addView(view);
        return view;
    }

    private Button addButton(LinearLayout layout, String label) {
        Button view = new Button(this);
        view.setText(label);
        layout.addView(view);
        return view;
    }
}
