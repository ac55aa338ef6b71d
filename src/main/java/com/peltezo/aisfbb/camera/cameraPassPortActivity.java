package com.peltezo.aisfbb.camera;

/** A photo cut to the frame of a passport page (125 x 88 mm, landscape). */
public class cameraPassPortActivity extends cameraActivity {
    @Override
    protected float frameRatio() {
        return 125f / 88;
    }
}
