// Stand-in for the GPUImageToonFilter class (minified "e") of cn.jarlen.gpuimagelibrary, an OpenGL
// ES filter library that is not served here. A plain stand-in: it keeps the two values it is given.
package cn.jarlen.gpuimagelibrary;

public class e extends c {
    private float threshold;
    private float quantizationLevels;

    /** setThreshold */
    public void r(float threshold) {
        this.threshold = threshold;
    }

    /** setQuantizationLevels */
    public void q(float quantizationLevels) {
        this.quantizationLevels = quantizationLevels;
    }
}
