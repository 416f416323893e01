package com.zalnovio.app.core;

import android.content.Context;

import com.zalnovio.app.Utils;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * Hands out the one shared instance of each interface.<br>
 * An instance registered with registerInjection is handed out as it is. Otherwise the first
 * inject creates the interface's implementation, found by name: interface "a.b.IName" is
 * implemented by "a.b.NameImpl", built through its (Context) constructor, private or not, with the
 * application context given to init.
 */
public class Injector {

	private static final String TAG = "Injector";

	private static Injector mInstance;

	private Context mContext;
	private HashMap<Class<?>, Object> mInstances = new HashMap<Class<?>, Object>();

	public static synchronized Injector getInstance() {
		if (mInstance == null) {
			mInstance = new Injector();
		}
		return mInstance;
	}

	private Injector() {
	}

	/**
	 * Called once by the Application before anything is injected.
	 *
	 * @param context Any context; its application context is kept
	 */
	public synchronized void init(Context context) {
		// The application context is kept, so a given activity is not held past its life. When it
		// is null, the given context is kept.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Drops every instance from an earlier init, registered ones included, so registrations
		// must come after init.
		mInstances.clear();
	}

	/**
	 * @return The application context given to init
	 */
	public Context getContext() {
		return mContext;
	}

	/**
	 * Makes the given object the shared instance of the interface.
	 */
	public synchronized <T> void registerInjection(Class<T> clazz, T instance) {
		mInstances.put(clazz, instance);
	}

	/**
	 * @return The shared instance of the interface, or null when it has none and no implementation
	 *         can be created
	 */
	public synchronized <T> T inject(Class<T> clazz) {
		// A registered instance wins over the lookup by name.
		Object instance = mInstances.get(clazz);
		if (instance == null) {
			instance = create(clazz);
			// A failed create is not kept, so each later inject tries it again and logs again.
			if (instance != null) {
				mInstances.put(clazz, instance);
			}
		}
		return clazz.cast(instance);
	}

	private Object create(Class<?> clazz) {
		String name = clazz.getName();
		String simpleName = clazz.getSimpleName();
		// The first letter of the simple name is dropped, whatever it is: com.x.ILocation gives
		// com.x.LocationImpl.
		String implName = name.substring(0, name.length() - simpleName.length()) + simpleName.substring(1) + "Impl";
		try {
			Class<?> implClass = Class.forName(implName);
			// Only a (Context) constructor is looked for; a no-argument one is not tried.
			Constructor<?> ctor = implClass.getDeclaredConstructor(Context.class);
			// Lets the private constructors of the Impl classes be called.
			ctor.setAccessible(true);
			return ctor.newInstance(mContext);
		} catch (Exception e) {
			Utils.Log.e(TAG, "No implementation of " + name, e);
			return null;
		}
	}
}
