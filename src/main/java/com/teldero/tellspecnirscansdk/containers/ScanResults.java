package com.teldero.tellspecnirscansdk.containers;

/**
 * A decoded scan, built by the spectrum library: the sample's intensity at each wavelength and the
 * white reference interpolated to the same wavelengths.
 */
public class ScanResults {
    public double originalWavelength[];
    public int    originalIntensity[];
    public int    originaLength;
    public double whiteReferenceWavelength[];
    public int    whiteReferenceIntensity[];
    public int    whiteReferenceLength;
    public int    pga;
    public String info;

    /**
     * Absorbance at each point: -log10 of the sample's intensity over the white reference's.
     */
    public float[] getAbsorvanceInTelderoFormat() {
        float[] absorbance = new float[originaLength];
        for (int i = 0; i < originaLength; i++) {
            absorbance[i] = (float) -Math.log10((double) originalIntensity[i] / whiteReferenceIntensity[i]);
        }
        return absorbance;
    }
}
