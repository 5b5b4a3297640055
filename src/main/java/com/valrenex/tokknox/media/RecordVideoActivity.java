package com.valrenex.tokknox.media;

import android.media.MediaRecorder;
import android.view.SurfaceView;

import com.valrenex.tokknox.R;

/**
 * Records a video with the camera, shown while it records, the way RecordVoiceActivity records a
 * voice clip. The result's data is the file's URI.
 */
public class RecordVideoActivity extends RecordVoiceActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_record_video;
    }

    @Override
    protected String getFormat() {
        return "mp4";
    }

    @Override
    protected void setUpRecorder(MediaRecorder recorder) {
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setPreviewDisplay(((SurfaceView) findViewById(R.id.preview)).getHolder().getSurface());
    }
}
