/*
 * Records into a new file in the temporary files folder and hands its URI back as the activity
 * result. The recorder field holds the state: null while idle, set while recording, so the one
 * button starts or stops by checking it. startRecording makes the file, stream and recorder;
 * stopRecording stops the recorder, keeps the file and finishes. release frees the recorder and
 * stream, and discard also deletes the file and resets the button. Subclasses change the layout,
 * format and recorder setup.
 */
package com.valrenex.tokknox.media;

import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records a voice clip into the temporary files folder: the button starts recording and then stops
 * it. The result's data is the file's URI, with its format and duration as extras. Leaving the
 * screen while recording drops the clip.
 */
public class RecordVoiceActivity extends TokKnoxActivity {
    private static final String TAG = "RecordVoiceAct";

    public static final String EXTRA_FORMAT = "RecordVoiceActivity.Format";
    public static final String EXTRA_DURATION_MS = "RecordVoiceActivity.DurationMs";

    private Button recordButton;
    private MediaRecorder recorder;
    private FileOutputStream output;
    private File file;
    /**
     * Taken from elapsedRealtime, which changes to the wall clock don't move, so the duration
     * stays right.
     */
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        recordButton = (Button) findViewById(R.id.record);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null == recorder) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        // Leaving the screen while recording deletes the partial file; after a successful stop the
        // recorder is already null, so the kept file is untouched.
        if (null != recorder) {
            discard();
        }
        super.onStop();
    }

    protected int getLayoutResId() {
        return R.layout.activity_record_voice;
    }

    /** The file's format, also its extension. */
    protected String getFormat() {
        return "m4a";
    }

    /** Sets the sources, output format and encoders. */
    protected void setUpRecorder(MediaRecorder recorder) {
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    }

    private void startRecording() {
        try {
            File dir = CacheDirectoryUtils.getTemporaryFilesDirectory(this);
            if (null == dir) {
                throw new IOException("No folder for temporary files");
            }
            // Named by the current milliseconds plus the format, e.g. <millis>.m4a.
            file = new File(dir, System.currentTimeMillis() + "." + getFormat());
            output = new FileOutputStream(file);

            recorder = new MediaRecorder();
            // MediaRecorder needs the output format set before setOutputFile and prepare before
            // start, which this order keeps for any override.
            setUpRecorder(recorder);
            // The recorder writes through the open stream's descriptor, so output must stay open
            // until release.
            recorder.setOutputFile(output.getFD());
            recorder.prepare();
            recorder.start();
            // Set only after start succeeds, so setup time isn't counted in the duration.
            startTime = SystemClock.elapsedRealtime();
            recordButton.setText(R.string.action_stop);
        } catch (Exception e) {
            TokKnoxLog.e(TAG, "Unable to record: %s", e);
            // discard null-checks each field, so it frees whatever was made before the failure and
            // deletes the partial file.
            discard();
            ProgressUtils.showError(this, R.string.error_msg_record);
        }
    }

    private void stopRecording() {
        // Measured before stop; started at 10000 ms and stopped at 13500 ms gives 3500.
        long durationMs = SystemClock.elapsedRealtime() - startTime;
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was recorded.
            recorder.stop();
        } catch (RuntimeException e) {
            // nothing was recorded, e.g. stopped at once
            TokKnoxLog.e(TAG, "Unable to stop recording: %s", e);
            discard();
            ProgressUtils.showError(this, R.string.error_msg_record);
            return;
        }
        // release, not discard, so the finished file stays for the caller.
        release();

        setResult(RESULT_OK, new Intent()
                .setData(Uri.fromFile(file))
                .putExtra(EXTRA_FORMAT, getFormat())
                .putExtra(EXTRA_DURATION_MS, durationMs));
        finish();
    }

    private void release() {
        if (null != recorder) {
            // The recorder is freed before the stream closes, so it has stopped writing before its
            // descriptor goes.
            recorder.release();
            recorder = null;
        }
        if (null != output) {
            try {
                output.close();
            } catch (IOException e) {
                TokKnoxLog.w(TAG, "Unable to close %s: %s", file, e);
            }
            output = null;
        }
    }

    private void discard() {
        release();
        if (null != file && !file.delete()) {
            TokKnoxLog.w(TAG, "Unable to delete %s", file);
        }
        // Cleared so a later discard can't delete the file again.
        file = null;
        recordButton.setText(R.string.action_record);
    }
}
