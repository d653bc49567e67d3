/*
 * Stand-in for the injection library's entry point, which no registry serves: binds each method of
 * the target annotated with @InjectClick(id = ...) to the click of the view with that id under root.
 */
package com.dbjtech.inject;

import android.view.View;

import com.dbjtech.inject.annotation.InjectClick;

import java.lang.reflect.Method;

public class Inject {

    public static void init(final Object target, View root) {
        for (final Method method : target.getClass().getDeclaredMethods()) {
            InjectClick click = method.getAnnotation(InjectClick.class);
            View view = click == null ? null : root.findViewById(click.id());
            if (view == null) {
                continue;
            }
            method.setAccessible(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        method.invoke(target, v);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
    }
}
