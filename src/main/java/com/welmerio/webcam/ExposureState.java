package com.welmerio.webcam;

/**
 * Ranges of the open camera's manual controls, read by the sliders and the session setup.
 */
public final class ExposureState {
    /**
     * The ISO range of the open camera; the sliders measure from the minimum.
     */
    public int isoMin;
    public int isoMax;
    // White balance in kelvin
    public int wbMin;
    public int wbMax;
    // Exposure times in seconds
    public float exposureMin;
    /**
     * openCamera caps this at 1 s.
     */
    public float exposureMax;
    // Exposure compensation in the camera's steps
    public int compensationMin;
    public int compensationMax;
    // Manual white balance is possible while lightCount (the camera's AWB modes, 0 without the
    // off mode) is above lightThreshold
    public int lightCount;
    public int lightThreshold;
}
