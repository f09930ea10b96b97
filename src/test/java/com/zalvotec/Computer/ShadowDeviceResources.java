package com.zalvotec.Computer;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.shadow.api.Shadow.invokeConstructor;

/**
 * The host's part for Resources made by their public constructors (as BaseResources is): on a device they load the
 * framework's drawable classes (e.g. a ProgressBar's) by the system class loader, which holds the framework; here the
 * framework's loader is the sandbox's, which they are given instead.
 */
@Implements(Resources.class)
public class ShadowDeviceResources extends ShadowResources {
	@RealObject
	Resources resources;

	@Implementation
	protected void __constructor__(ClassLoader classLoader) {
		invokeConstructor(Resources.class, resources,
				ClassParameter.from(ClassLoader.class, classLoader != null ? classLoader : Resources.class.getClassLoader()));
	}
}
