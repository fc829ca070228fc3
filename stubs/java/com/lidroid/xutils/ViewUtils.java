// Stand-in for xUtils 2 ViewUtils: binds the handler's own annotated fields and methods to views by reflection.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {
	public static void inject(Activity activity) {
		inject(activity, activity.getWindow().getDecorView());
	}

	// As in the library, superclass members are not scanned; a missing id or a refused binding is skipped.
	public static void inject(Object handler, View root) {
		for (Field f : handler.getClass().getDeclaredFields()) {
			ViewInject vi = f.getAnnotation(ViewInject.class);
			View v = vi == null ? null : root.findViewById(vi.value());
			if (v != null) {
				try {
					f.setAccessible(true);
					f.set(handler, v);
				} catch (Exception e) {
				}
			}
		}
		// Only these three event annotations are bound here; the library also binds its other
		// event annotations, such as @OnLongClick, which this stub leaves unhandled.
		for (Method m : handler.getClass().getDeclaredMethods()) {
			m.setAccessible(true);
			OnClick c = m.getAnnotation(OnClick.class);
			OnItemClick i = m.getAnnotation(OnItemClick.class);
			OnCompoundButtonCheckedChange k = m.getAnnotation(OnCompoundButtonCheckedChange.class);
			if (c != null)
				bind(root, c.value(), "setOnClickListener", View.OnClickListener.class,
						(View.OnClickListener) v -> call(handler, m, v));
			if (i != null)
				bind(root, i.value(), "setOnItemClickListener", AdapterView.OnItemClickListener.class,
						(AdapterView.OnItemClickListener) (p, v, pos, id) -> call(handler, m, p, v, pos, id));
			if (k != null)
				bind(root, k.value(), "setOnCheckedChangeListener", CompoundButton.OnCheckedChangeListener.class,
						(CompoundButton.OnCheckedChangeListener) (b, on) -> call(handler, m, b, on));
		}
	}

	// By reflection, so a PullToRefreshListView's own setOnItemClickListener is found too.
	private static void bind(View root, int[] ids, String setter, Class<?> type, Object listener) {
		for (int id : ids) {
			View v = root.findViewById(id);
			if (v != null) {
				try {
					v.getClass().getMethod(setter, type).invoke(v, listener);
				} catch (Exception e) {
				}
			}
		}
	}

	private static void call(Object handler, Method m, Object... args) {
		try {
			m.invoke(handler, args);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
