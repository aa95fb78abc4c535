package com.welmerio.webcam;

// CONTRACT SKELETON by the lead: the streaming helper may add the fields the sliders' ranges need.

/**
 * Ranges of the open camera's manual controls, read by the sliders and the session setup.
 */
public final class ExposureState {
    public int isoMin;
    public int wbMin;
    // Exposure times in seconds
    public float exposureMin;
    public float exposureMax;
    public int lightCount;
    public int lightThreshold;
}
