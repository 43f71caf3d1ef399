/*
 * Checks that BuildInfo.VERSION equals the project.version system property of the test JVM.
 */
package com.mirivo.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BuildInfoTest {

	@Test
	public void namesTheVersionTheJarIsBuiltAs() {
		assertEquals(System.getProperty("project.version"), BuildInfo.VERSION);
	}
}
