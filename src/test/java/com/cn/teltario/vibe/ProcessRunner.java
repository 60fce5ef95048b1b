/*
 * Gives each test method a class-loader configuration of its own, so Robolectric, which reuses a
 * sandbox for equal configurations, never lets two methods share one.
 */
package com.cn.teltario.vibe;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Test runner: each test runs in a sandbox of its own, as each start of the app on a device is a
 * new process. Robolectric shares one sandbox, and with it the app's static state (BaseInfo, the
 * open database, the login), between the tests of one configuration.
 */
public class ProcessRunner extends RobolectricTestRunner {

	public ProcessRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The name added here is not a real class, so nothing loads differently; it only makes
		// this method's configuration unequal to every other method's, which forces a new sandbox.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass(method.getDeclaringClass().getName() + "#" + method.getName()).build();
	}
}
