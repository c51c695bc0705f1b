/*
 * Checks that a launched MainActivity has both plug-ins answering through the Bridge. With no cast
 * device on the test host, isAvailable reports nothing available, and loadMedia and showPicker
 * reject with "cast unavailable". end and the news plug-in's getSettings succeed.
 */
package ca.dratador.app;

import static ca.dratador.app.AppTestRunner.call;
import static ca.dratador.app.AppTestRunner.launch;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithBothPluginsAnsweringThroughTheBridge() throws Exception {
        MainActivity activity = launch(null).get();

        // Answers come back as the JavaScript the Bridge evaluates, so the checks look for JSON
        // fragments in that text.
        String available = call(activity, "DrataDorCast", "isAvailable", "{}");
        assertTrue(available, available.contains("\"success\":true")
                && available.contains("\"data\":{\"available\":false,\"connected\":false}"));
        String load = call(activity, "DrataDorCast", "loadMedia", "{}");
        assertTrue(load, load.contains("\"success\":false") && load.contains("cast unavailable"));
        String picker = call(activity, "DrataDorCast", "showPicker", "{}");
        assertTrue(picker, picker.contains("\"success\":false") && picker.contains("cast unavailable"));
        assertTrue(call(activity, "DrataDorCast", "end", "{}").contains("\"success\":true"));
        assertTrue(call(activity, "NewsAlerts", "getSettings", "{}").contains("\"success\":true"));
    }
}
