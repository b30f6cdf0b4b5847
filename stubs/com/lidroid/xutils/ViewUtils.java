// Stands in for xUtils 2's ViewUtils: injects @ViewInject fields and binds the event-annotated
// methods through each view's own listener setter, with a Proxy of the listener interface.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnChildClick;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.lidroid.xutils.view.annotation.event.OnFocusChange;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ViewUtils {

	public static void inject(Activity activity) {
		try {
			for (Class<?> c = activity.getClass(); c != Activity.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					ViewInject vi = f.getAnnotation(ViewInject.class);
					if (vi != null) {
						f.setAccessible(true);
						f.set(activity, activity.findViewById(vi.value()));
					}
				}
				for (Method m : c.getDeclaredMethods()) {
					// Only these five event annotations are bound here; xUtils ones such as
					// OnLongClick are ignored without error.
					if (m.isAnnotationPresent(OnClick.class)) {
						for (int id : m.getAnnotation(OnClick.class).value()) {
							bind(activity, m, id, "setOnClickListener", View.OnClickListener.class);
						}
					} else if (m.isAnnotationPresent(OnItemClick.class)) {
						bind(activity, m, m.getAnnotation(OnItemClick.class).value(), "setOnItemClickListener",
								AdapterView.OnItemClickListener.class);
					} else if (m.isAnnotationPresent(OnChildClick.class)) {
						bind(activity, m, m.getAnnotation(OnChildClick.class).value(), "setOnChildClickListener",
								ExpandableListView.OnChildClickListener.class);
					} else if (m.isAnnotationPresent(OnCompoundButtonCheckedChange.class)) {
						bind(activity, m, m.getAnnotation(OnCompoundButtonCheckedChange.class).value(),
								"setOnCheckedChangeListener", CompoundButton.OnCheckedChangeListener.class);
					} else if (m.isAnnotationPresent(OnFocusChange.class)) {
						bind(activity, m, m.getAnnotation(OnFocusChange.class).value(), "setOnFocusChangeListener",
								View.OnFocusChangeListener.class);
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			// Reflection failures stop injection with a RuntimeException, where xUtils logs them
			// and carries on.
			throw new RuntimeException(e);
		}
	}

	private static void bind(final Activity activity, final Method handler, int id, String setter,
			Class<?> listenerType) throws ReflectiveOperationException {
		View view = activity.findViewById(id);
		if (view == null) {
			return;
		}
		handler.setAccessible(true);
		Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] { listenerType },
				new InvocationHandler() {

					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getDeclaringClass() == Object.class) {
							return "equals".equals(method.getName()) ? proxy == args[0]
									: "hashCode".equals(method.getName()) ? System.identityHashCode(proxy)
											: handler.toString();
						}
						try {
							return handler.invoke(activity, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
		view.getClass().getMethod(setter, listenerType).invoke(view, listener);
	}
}
