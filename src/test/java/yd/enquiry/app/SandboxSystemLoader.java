/*
 * Sends loads of com.android.internal names to the thread's context loader when it is neither this
 * loader nor its parent; every other name loads parent-first.
 */
package yd.enquiry.app;

/**
 * The JVM's system class loader in tests. AppCompat's TintResources loads framework drawables by name through the
 * system class loader, which under Robolectric would give the plain copy of Android on the class path rather than
 * the sandbox's: such a name goes to the sandbox of the running test.
 */
public class SandboxSystemLoader extends ClassLoader {
	public SandboxSystemLoader(ClassLoader parent) {
		super(parent);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		ClassLoader sandbox = Thread.currentThread().getContextClassLoader();
		// Were the context loader this one, handing it the name would recurse back here.
		if (name.startsWith("com.android.internal.") && sandbox != null && sandbox != this && sandbox != getParent())
			return sandbox.loadClass(name);
		return super.loadClass(name, resolve);
	}
}
