package com.alvario.ezlib.glide;

/**
 * GPU brightness filter handed to GpuFilterTransformation: -1..1, where 0 leaves the image as it is.
 */
public class BrightnessFilter extends cn.jarlen.gpuimagelibrary.c {
	private final float brightness;

	public BrightnessFilter(float brightness) {
		this.brightness = brightness;
	}
}
