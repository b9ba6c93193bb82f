/*
 * Looks up implementations of a service type listed in META-INF/services files on the class path
 * and caches the outcome per resource name. providers reads every matching resource, strips #
 * comments and blank lines, and either instantiates each named class or keeps only its name,
 * depending on the flag. Two separate caches hold the two kinds of list. Both entry points are
 * synchronized on the class, so lookups and cache fills do not interleave.
 */
package com.callavel.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * 服务发现实现
 *
 */
public class Service {
	/**
	 * Maps a resource name to its list of provider class names; providerCache maps it to provider
	 * instances instead.
	 */
	static Map classNameCache = new HashMap();
	static Map providerCache = new HashMap();

	public synchronized static Iterator providers(Class service) {
		return providers(service, true);
	}

	public synchronized static Iterator providers(Class service, boolean instance) {

		String resourceName = "META-INF/services/" + service.getName();
		// if provider classes aren't cached yet, cache them
		Map cache = instance ? providerCache: classNameCache;
		List cachedClasses = (List) cache.get(resourceName);
		if (cachedClasses != null) {
			return cachedClasses.iterator();
		}

		List result = new ArrayList();
		// The empty list is cached before any reading, so a lookup that finds nothing or fails
		// partway returns that same cached list on later calls and is not retried.
		cache.put(resourceName, result);

		// try to find services in CLASSPATH
		ClassLoader cl = null;
		try {
			cl = service.getClassLoader();
		}
		catch (SecurityException ex) {
		}
		// The class loader is taken from the service type, then from this class, then from the
		// system.
		if (cl == null) {
			cl = Service.class.getClassLoader();
		}
		if (cl == null) {
			cl = ClassLoader.getSystemClassLoader();
		}
		if (cl == null) {
			return result.iterator();
		}
		Enumeration e;
		try {
			e = cl.getResources(resourceName);
		}
		catch (IOException ex) {
			return result.iterator();
		}
    while (e.hasMoreElements()) {
    	try{
    		URL url = (URL) e.nextElement();
        InputStream is = url.openStream();
        BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String line = r.readLine();
        while (line != null) {
        	try{
	          // strip out comment, if any
	          int ci = line.indexOf('#');
	          if (ci != -1) {
	              // e.g. "com.a.Impl  # default" becomes "com.a.Impl" after the trim below.
	              line = line.substring(0, ci);
	          }
	          line = line.trim();
	          if (line.length() == 0) {
	              line = r.readLine();
	              continue;
	          }
	          // either instantiate the named class or keep only its name
	          if (instance) {
	              // An exception here skips just this line; a LinkageError is not an Exception, so
	              // it escapes the inner catch and abandons the rest of this resource.
	              Class cls = cl.loadClass(line);
	              Object o = cls.newInstance();
	              result.add(o);
	          }else{
	              result.add(line);
	          	
	          }
        	}catch(Exception ex){
        	}
          line = r.readLine();
        }
        r.close();
    	} catch (LinkageError ex){
    	}catch (Exception ex){
    	}
    }
		return result.iterator();
	}

}
