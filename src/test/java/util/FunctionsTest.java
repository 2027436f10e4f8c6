/*
 * Checks the two resource loaders and the caller-location helper of Functions.
 */
package util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FunctionsTest {

    @Test
    void luaScriptKeepsLineEndsAndResourceFileJoinsLines() {
        String script = Functions.loadLuaScript("BMIdRemoval.lua");
        assertTrue(script.endsWith("\n") && script.lines().count() > 1);
        // readResourceFile gives the same text with its line breaks dropped, not replaced by
        // spaces.
        assertEquals(script.replace("\n", ""), Functions.readResourceFile("BMIdRemoval.lua"));
    }

    @Test
    void callerLocationNamesTheCallerOfTheCallingMethod() {
        // The Throwable is made on the same source line as the call to where(), so its line is the
        // one the helper must report for where()'s caller.
        assertEquals(FunctionsTest.class.getName() + "[" + (new Throwable().getStackTrace()[0].getLineNumber()) + "]", where());
    }

    private String where() {
        return Functions.getCallerLocation();
    }
}
