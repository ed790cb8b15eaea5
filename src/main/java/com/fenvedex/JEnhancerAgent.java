package com.fenvedex;

import com.fenvedex.core.ClassFileReader;
import com.fenvedex.core.ClassScanner;
import com.fenvedex.core.Config;
import com.fenvedex.core.PersistableClass;
import com.fenvedex.core.StringUtil;
import com.fenvedex.core.TypeHelper;
import com.fenvedex.spi.TrackableUserType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * The enhancer as an instrumentation agent: persistable classes are enhanced as they are loaded.
 * It starts with the JVM (-javaagent: premain), is attached later (agentmain), or is attached
 * by loadDynamic when the configuration enables the agent (a helper process attaches it to the
 * running JVM, which cannot attach to itself).
 */
public final class JEnhancerAgent implements ClassFileTransformer {

	/** The instrumentation of this JVM, once the agent is installed. */
	static Instrumentation instrumentation;

	final Config config;

	JEnhancerAgent(Config config) {
		this.config = config;
	}

	public static void premain(String args, Instrumentation inst) {
		install(inst);
	}

	public static void agentmain(String args, Instrumentation inst) {
		install(inst);
	}

	/**
	 * The internal names of the classes of the application that are loaded without enhancement:
	 * those loaded before the agent was installed, and those it did not enhance. Their subclasses
	 * are not enhanced either, since an enhanced class relies on its enhanced super class.
	 */
	static final Set<String> notEnhanced = ConcurrentHashMap.newKeySet();

	static synchronized void install(Instrumentation inst) {
		if (instrumentation == null) {
			// Classes loaded before the transformer is added cannot be enhanced any more; those
			// that are persistable but do not implement TrackableUserType are recorded, so their
			// subclasses stay unenhanced too.
			for (Class c : inst.getAllLoadedClasses()) {
				if (TypeHelper.isPersistable(c.getName()) && !TrackableUserType.class.isAssignableFrom(c)) {
					// Normalized to the internal name form that transform compares superclass
					// names against.
					notEnhanced.add(StringUtil.normalize(c.getName()));
				}
			}
			// The null check above makes a second install (premain, then agentmain, or a repeated
			// attach) do nothing.
			instrumentation = inst;
			inst.addTransformer(new JEnhancerAgent(Config.load(null)));
		}
	}

	/**
	 * Returns true once the agent is installed in this JVM.
	 */
	public static synchronized boolean isLoaded() {
		return instrumentation != null;
	}

	/**
	 * Installs the agent in the running JVM, unless it is installed already: a jar whose manifest
	 * names this class as its agent is written to a temporary file, and a helper process (main
	 * below) attaches it to this JVM. A failure is logged; classes then stay as they are.
	 */
	public static void loadDynamic(Config config) {
		// Not synchronized on the class: the helper process waits for agentmain, which is.
		synchronized (dynamicLock) {
			// Checked under dynamicLock, so concurrent callers start at most one helper process
			// while the agent is not installed.
			if (!isLoaded()) {
				attach(config);
			}
		}
	}

	static final Object dynamicLock = new Object();

	static void attach(Config config) {
		try {
			// The jar goes to the configured temporary directory and is removed when this JVM
			// exits.
			File jar = File.createTempFile("agent", ".jar", new File(config.tempDir));
			jar.deleteOnExit();
			Manifest manifest = new Manifest();
			Attributes attributes = manifest.getMainAttributes();
			attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
			attributes.putValue("Agent-Class", JEnhancerAgent.class.getName());
			// Both agent entries are set, so the same jar also works as a -javaagent jar.
			attributes.putValue("Premain-Class", JEnhancerAgent.class.getName());
			new JarOutputStream(new FileOutputStream(jar), manifest).close();

			// The helper runs on this Java installation and class path, so it can load this class
			// and the attach API.
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
					JEnhancerAgent.class.getName(), String.valueOf(ProcessHandle.current().pid()), jar.getPath())
					.redirectErrorStream(true).start();
			// All output is read before waitFor, so a full pipe cannot stall the helper; its error
			// output is merged into this stream.
			String output = new String(process.getInputStream().readAllBytes());
			int exitCode = process.waitFor();
			// A zero exit code alone is not enough: the agent counts as installed only once
			// agentmain has run in this JVM.
			if (exitCode != 0 || !isLoaded()) {
				config.getLogger("enhancer").warn("Enhancer agent is not loaded: " + output.trim());
			}
		} catch (Exception e) {
			config.getLogger("enhancer").warn("Enhancer agent is not loaded: " + e);
		}
	}

	/**
	 * The helper process of loadDynamic: attaches the agent jar (second argument) to the JVM of
	 * the process id (first argument).
	 */
	public static void main(String[] args) throws Exception {
		com.sun.tools.attach.VirtualMachine vm = com.sun.tools.attach.VirtualMachine.attach(args[0]);
		try {
			vm.loadAgent(args[1]);
		} finally {
			vm.detach();
		}
	}

	/**
	 * Enhances a persistable class that is being loaded: a class with a persistence annotation
	 * that the class file reader can enhance. Nothing is changed (null) for other classes, for
	 * classes of the platform and of this program, and when the enhancement fails (logged).
	 */
	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) {
		// Classes of the bootstrap loader, classes without a name and redefinitions are left as
		// they are.
		if (loader == null || className == null || classBeingRedefined != null
				|| !TypeHelper.isPersistable(StringUtil.toClassName(className))) {
			return null;
		}
		try {
			ClassFileReader cfr = new ClassFileReader(classfileBuffer);
			if (!cfr.isEnhanceable() || !cfr.hasPersistenceAnnotation()) {
				return null;
			}
			String superName = cfr.getSuperclassName();
			// A class whose superclass was loaded unenhanced stays unenhanced, and is recorded so
			// that its own subclasses follow.
			if (superName != null && notEnhanced.contains(superName)) {
				notEnhanced.add(className);
				return null;
			}
			// The class cannot be loaded by its own loader while it is being defined, and classes
			// that a transformation loads are not transformed themselves: the scanner sees the
			// class and the classes of the application it names through a loader of their own.
			ClassScanner scanner = new ClassScanner(config, null, new DefiningLoader(loader, StringUtil.toClassName(className), classfileBuffer));
			PersistableClass pc = new PersistableClass(cfr);
			if (!pc.enhanceClass(scanner, false, true)) {
				notEnhanced.add(className);
				return null;
			}
			return pc.getBytecode();
		} catch (Throwable e) {
			// Any failure leaves the class as loaded, records it as not enhanced and is logged
			// instead of thrown.
			notEnhanced.add(className);
			config.getLogger("enhancer").warn("Failed to enhance class " + StringUtil.toClassName(className) + ": " + e);
			return null;
		}
	}

	/**
	 * A loader that defines one class from given bytes, and its own copies of the other classes
	 * of the application (read through the loader of that class), so that they are inspected
	 * without being loaded by their loader; platform classes and those of this program come from
	 * the loader of the class.
	 */
	static final class DefiningLoader extends ClassLoader {

		final String name;
		byte[] bytes;
		Class defined;

		DefiningLoader(ClassLoader parent, String name, byte[] bytes) {
			super(parent);
			this.name = name;
			this.bytes = bytes;
		}

		/**
		 * Synchronized so that concurrent lookups through this loader define no class twice.
		 */
		@Override
		protected synchronized Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
			if (className.equals(name)) {
				if (defined == null) {
					// The class under definition is defined at most once; its bytes are dropped
					// after that.
					defined = defineClass(name, bytes, 0, bytes.length);
					bytes = null;
				}
				return defined;
			}
			// A class this loader has already copied is returned, since defining the same name
			// twice in one loader fails.
			Class c = findLoadedClass(className);
			if (c != null) {
				return c;
			}
			// Application classes are copied from their class files instead of being delegated, so
			// their own loader does not load them during the transformation.
			if (TypeHelper.isPersistable(className)) {
				InputStream in = getParent().getResourceAsStream(StringUtil.normalize(className) + ".class");
				if (in != null) {
					try (in) {
						byte[] b = in.readAllBytes();
						return defineClass(className, b, 0, b.length);
					} catch (IOException e) {
						throw new ClassNotFoundException(className, e);
					}
				}
			}
			// Everything else, including application classes that have no class file resource,
			// comes from the parent.
			return super.loadClass(className, resolve);
		}
	}
}
