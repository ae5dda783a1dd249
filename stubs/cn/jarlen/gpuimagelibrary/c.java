// Stand-in for the GPUImageFilter base class (minified "c") of cn.jarlen.gpuimagelibrary, an
// OpenGL ES filter library that is not served here. A plain stand-in: it holds no shader.
package cn.jarlen.gpuimagelibrary;

public class c {
}
