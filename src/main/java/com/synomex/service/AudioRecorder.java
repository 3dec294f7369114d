package com.synomex.service;

import android.media.MediaRecorder;

import com.synomex.App;
import com.synomex.utils.CameraManager;
import com.synomex.utils.PrefsUtil;

import java.io.File;

public class AudioRecorder {

    private static final String TAG = "c";

    private static AudioRecorder instance;

    private MediaRecorder recorder = null;
    private File file;

    private AudioRecorder() {
    }

    public static synchronized AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    /**
     * A fresh recorder on every start: mono HE-AAC in an MPEG-4 container at 44.1 kHz. The source
     * and output format are set before the encoder, as MediaRecorder requires.
     */
    private void configureRecorder() {
        recorder = new MediaRecorder();
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
        recorder.setAudioChannels(1);
    }

    public void startRecording(String messageId) {

        try {
            PrefsUtil.waitFor(App.getInstance().getApplicationContext(), 200);

            configureRecorder();

            // The output file name derives from the message id with an .m4a extension.
            file = CameraManager.resolveMediaFile(5, ".m4a", messageId);

            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The file of the last recording started. */
    public File getFile() {
        return file;
    }

    public void stopRecording() {

        try {
            // Null before the first start and after a stop, so repeated stop calls do nothing.
            if(recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
