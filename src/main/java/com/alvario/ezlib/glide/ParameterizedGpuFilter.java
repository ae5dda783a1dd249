/*
 * Transformation holding a fixed filter instance and two float values, which setValues stores and
 * forwards to that filter.
 */
package com.alvario.ezlib.glide;

public class ParameterizedGpuFilter extends GpuFilterTransformation {
	protected float firstValue, secondValue;

	public ParameterizedGpuFilter(float firstValue, float secondValue) {
		super(new cn.jarlen.gpuimagelibrary.e());

		setValues(firstValue, secondValue);
	}

	public void setValues(float firstValue, float secondValue) {
		this.firstValue = firstValue;
		this.secondValue = secondValue;

		// The constructor passed an e instance to the base class, so this inferred cast matches.
		cn.jarlen.gpuimagelibrary.e gpuFilter = getFilter();

		gpuFilter.r(this.firstValue);
		gpuFilter.q(this.secondValue);
	}
}
