package com.peltezo.aisfbb.camera;

/** A photo cut to the frame of a face (3:4 portrait). */
public class cameraFaceActivity extends cameraActivity {
    @Override
    protected float frameRatio() {
        return 3f / 4;
    }
}
