/*
 * Builds the project handle from a root directory and an optional classpath. getJavaProject checks
 * both and then returns a dynamic proxy whose StandaloneProject handler holds the name, folder and
 * libraries. getSourceFolder and getLibraries take these values back out of the handler for
 * ASTProcessor. Any IJavaProject method that the handler does not answer throws
 * UnsupportedOperationException, so only proxies made here can be passed around.
 */
package com.ibm.pdq.tools.internal.generator.jdt;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.resources.Messages;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.IJavaProject;

/**
 * Sets up the Java project the generator reads the interface from. The command line runs with no
 * Eclipse workspace, so the project is a stand-alone one: its source folder is the root path and
 * its libraries are the user classpath, which ASTProcessor hands to the JDT parser.
 */
public class ASTEnvironmentInitializer
{
	/**
	 * @param projectLocation the root path holding the interface sources, and the output
	 * @param userClasspath the libraries the interface needs, separated by the path separator, or null
	 */
	public IJavaProject getJavaProject(String projectLocation, String userClasspath)
	{
		File root = new File(projectLocation);
		// The root must already exist as a directory, or a data exception stops setup.
		if (!root.isDirectory())
		{
			throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_LD_PRJ", projectLocation), null, 10900);
		}
		List<String> libraries = new ArrayList<String>();
		if (null != userClasspath)
		{
			// Empty pieces are skipped, so "a.jar::b.jar" on a colon-separated platform yields two
			// libraries.
			for (String entry : userClasspath.split(File.pathSeparator))
			{
				if (0 == entry.trim().length())
				{
					continue;
				}
				if (!new File(entry.trim()).exists())
				{
					// Any entry that does not exist fails the whole call. The message shows the
					// entry untrimmed.
					throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_INV_CLPATH", entry), null, 10901);
				}
				libraries.add(new File(entry.trim()).getAbsolutePath());
			}
		}
		// The project name is the last element of the root path, and the paths are absolute.
		return (IJavaProject) Proxy.newProxyInstance(IJavaProject.class.getClassLoader(), new Class<?>[] { IJavaProject.class },
			new StandaloneProject(root.getName(), root.getAbsolutePath(), libraries.toArray(new String[libraries.size()])));
	}

	/** The source folder of a project from getJavaProject **/
	static String getSourceFolder(IJavaProject javaProject)
	{
		// Proxy.getInvocationHandler throws IllegalArgumentException for an object that is not a
		// proxy, and the cast fails for a proxy built elsewhere.
		return ((StandaloneProject) Proxy.getInvocationHandler(javaProject)).sourceFolder_;
	}

	/** The libraries of a project from getJavaProject **/
	static String[] getLibraries(IJavaProject javaProject)
	{
		// A copy is returned, so callers cannot change the handler's array.
		return ((StandaloneProject) Proxy.getInvocationHandler(javaProject)).libraries_.clone();
	}

	/**
	 * Closes the project; it no longer exists afterwards.
	 */
	public void cleanup(IJavaProject javaProject) throws Exception
	{
		// exists turns false after close, so a second cleanup does nothing.
		if (null != javaProject && javaProject.exists())
		{
			javaProject.close();
		}
	}

	/** The members of IJavaProject that the generator uses **/
	private static class StandaloneProject implements InvocationHandler
	{
		private final String name_;
		private final String sourceFolder_;
		private final String[] libraries_;
		/**
		 * Both exists and isOpen report this flag, and close clears it.
		 */
		private boolean open_ = true;

		StandaloneProject(String name, String sourceFolder, String[] libraries)
		{
			name_ = name;
			sourceFolder_ = sourceFolder;
			libraries_ = libraries;
		}

		public Object invoke(Object proxy, Method method, Object[] args)
		{
			String m = method.getName();
			if ("getElementName".equals(m)) return name_;
			if ("exists".equals(m) || "isOpen".equals(m)) return open_;
			if ("close".equals(m)) { open_ = false; return null; }
			if ("toString".equals(m)) return name_;
			if ("hashCode".equals(m)) return System.identityHashCode(proxy);
			// Identity equality agrees with the identity hash code on the line above.
			if ("equals".equals(m)) return proxy == args[0];
			throw new UnsupportedOperationException(m);
		}
	}
}
