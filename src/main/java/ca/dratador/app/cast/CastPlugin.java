/*
 * A Capacitor bridge named "DrataDorCast" that reports casting as absent. isAvailable resolves
 * with both flags false, loadMedia and showPicker reject with "cast unavailable", and end resolves
 * with no data.
 */
package ca.dratador.app.cast;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Cast n'est pas disponible dans cette version : le pont répond toujours « indisponible ». */
@CapacitorPlugin(name = "DrataDorCast")
public class CastPlugin extends Plugin {

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("available", false);
        ret.put("connected", false);
        call.resolve(ret);
    }

    @PluginMethod
    public void loadMedia(PluginCall call) {
        call.reject("cast unavailable");
    }

    @PluginMethod
    public void end(PluginCall call) {
        // Resolves rather than rejects, so a caller ending a session that never started gets no
        // error.
        call.resolve();
    }

    @PluginMethod
    public void showPicker(PluginCall call) {
        call.reject("cast unavailable");
    }
}
