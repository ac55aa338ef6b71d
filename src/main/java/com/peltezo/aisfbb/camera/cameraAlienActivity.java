package com.peltezo.aisfbb.camera;

/** A photo cut to the frame of an alien card (85.6 x 54 mm, landscape). */
public class cameraAlienActivity extends cameraActivity {
    @Override
    protected float frameRatio() {
        return 85.6f / 54;
    }
}
