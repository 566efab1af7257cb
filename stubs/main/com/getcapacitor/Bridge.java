// Stand-in for the web-view app host's Bridge (com.getcapacitor): creates the registered plugins, hands the
// web layer's calls to their @PluginMethod methods, and destroys them with the activity.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

  private final Activity context;
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();

  Bridge(Activity context, List<Class<? extends Plugin>> pluginClasses) {
    this.context = context;
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.setBridge(this);
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException ex) {
        throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), ex);
      }
    }
  }

  public Context getContext() {
    return context;
  }

  public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
    Plugin plugin = plugins.get(pluginName);
    if (plugin == null) {
      call.reject("Plugin " + pluginName + " is not registered");
      return;
    }
    Method method;
    try {
      method = plugin.getClass().getMethod(methodName, PluginCall.class);
    } catch (NoSuchMethodException ex) {
      method = null;
    }
    if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
      call.reject("Method " + methodName + " is not implemented by " + pluginName);
      return;
    }
    try {
      // The method runs on the calling thread and has answered before this returns, unlike
      // Capacitor, which posts each call to its own plugin handler thread.
      method.invoke(plugin, call);
    } catch (InvocationTargetException ex) {
      call.reject(String.valueOf(ex.getCause()));
    } catch (IllegalAccessException ex) {
      call.reject(ex.toString());
    }
  }

  void onDestroy() {
    for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
  }
}
