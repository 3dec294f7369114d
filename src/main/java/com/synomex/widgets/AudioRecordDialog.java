package com.synomex.widgets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import java.io.File;

/**
 * Records a voice note: "Record" starts the microphone, "Stop" saves the note (an AAC file in the
 * app's cache) and hands its path to the listener; "Cancel" drops it.
 */
public class AudioRecordDialog extends DialogFragment {

    public interface RecordListener {
        void onRecordStarted();

        void onRecordSaved(String filePath);

        void onRecordCancelled();
    }

    private String titleText;
    private String messageText;
    private RecordListener listener;
    private MediaRecorder recorder;
    private File outputFile;

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(titleText)
                .setMessage(messageText)
                .setPositiveButton("Record", null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopRecorder();
                        if (outputFile != null) {
                            outputFile.delete();
                        }
                        listener.onRecordCancelled();
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        final Button button = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        // Set here so that a press does not close the dialog.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder == null) {
                    startRecorder();
                    button.setText("Stop");
                } else {
                    stopRecorder();
                    dismiss();
                    listener.onRecordSaved(outputFile.getAbsolutePath());
                }
            }
        });
    }

    private void startRecorder() {
        try {
            outputFile = new File(getActivity().getCacheDir(), "audio_" + System.currentTimeMillis() + ".m4a");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            listener.onRecordStarted();
        } catch (Exception e) {
            e.printStackTrace();
            if (recorder != null) {
                recorder.release();
            }
            recorder = null;
        }
    }

    private void stopRecorder() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public void onDestroy() {
        stopRecorder();
        super.onDestroy();
    }
}
