/*
 * Runs tests under Robolectric after starting the stub server with stubs/news.xml; a failed start
 * fails the whole class with InitializationError.
 */
package com.raldebex.chelsea;

import java.io.File;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stub.StubServer;

/*
 * Robolectric with the stub server of stubs/ serving the sample news.
 * httpclient and the stub are shared with the sandbox: android-all's old org.apache.http classes
 * would break DefaultHttpClient over HTTPS, and the tests talk to the running stub.
 */
public class StubRunner extends RobolectricTestRunner {
	
	public StubRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		try {
			// StubServer.start returns early once a server exists, so later test classes reuse the
			// first one.
			StubServer.start(new File("stubs/news.xml"));
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}
	
	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Packages left out here are loaded once by the normal class loader, so the tests share
		// the running server's StubServer statics.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("stub.")
				.build();
	}
}
