package com.alvario.easyview;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The host's runner: Robolectric with the test servers' SSH code (MINA SSHD, whose file system
 * provider the JDK loads outside the sandbox) and HttpClient 4.5 (which Sardine needs in place of
 * android-all's legacy org.apache.http) loaded by the parent class loader, as on a device.
 */
public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.sshd")
                .doNotAcquirePackage("org.apache.http")
                .build();
    }
}
