// Stand-in for xUtils 2's ViewUtils: binds @ViewInject fields and @OnClick / @OnItemClick methods (private ones
// too) by reflection; a field whose view is absent or of another type is left as it is.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {

	public static void inject(Activity activity) {
		inject(activity, activity, null);
	}

	public static void inject(Object target, View root) {
		inject(target, null, root);
	}

	private static View find(Activity activity, View root, int id) {
		return activity != null ? activity.findViewById(id) : root.findViewById(id);
	}

	private static void inject(final Object target, Activity activity, View root) {
		for (Class<?> c = target.getClass(); c != null && !c.getName().startsWith("android.")
				&& !c.getName().startsWith("java."); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				ViewInject vi = f.getAnnotation(ViewInject.class);
				if (vi == null)
					continue;
				View v = find(activity, root, vi.value());
				if (v == null || !f.getType().isInstance(v))
					continue;
				try {
					f.setAccessible(true);
					f.set(target, v);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
			for (final Method m : c.getDeclaredMethods()) {
				OnClick oc = m.getAnnotation(OnClick.class);
				OnItemClick oi = m.getAnnotation(OnItemClick.class);
				if (oc == null && oi == null)
					continue;
				m.setAccessible(true);
				for (int id : oc != null ? oc.value() : oi.value()) {
					View v = find(activity, root, id);
					if (v == null)
						continue;
					if (oc != null) {
						v.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								call(m, target, view);
							}
						});
					} else if (v instanceof AdapterView) {
						((AdapterView<?>) v).setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								call(m, target, parent, view, position, id);
							}
						});
					}
				}
			}
		}
	}

	private static void call(Method m, Object target, Object... args) {
		try {
			m.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			if (t instanceof Error)
				throw (Error) t;
			throw new RuntimeException(t);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
