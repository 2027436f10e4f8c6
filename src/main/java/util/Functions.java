/*
 * Static helpers that read classpath resources into strings and run a Lua script file against a
 * Redis cluster for one lease key. They also format stack frames for logging as the class name
 * followed by the line number in brackets.
 */
package util;

import balance.LeaseDTO;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import redis.clients.jedis.JedisCluster;

public class Functions {

    public static String loadLuaScript(String fileName) {
        StringBuilder luaScript = new StringBuilder();

        // An IOException while reading is printed, and the text read up to that point is returned.
        try (InputStream in = LeaseDTO.class.getClassLoader().getResourceAsStream(fileName)) {
            assert in != null;
            BufferedReader br = new BufferedReader(new InputStreamReader(in));

            String line;
            while ((line = br.readLine()) != null) {
                luaScript.append(line);
                luaScript.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return luaScript.toString();
    }


    /**
     * Rereads the script resource on every call. The lease key is passed as the only key, which
     * routes the eval to its cluster node, and again as the first argument, followed by the
     * identifier.
     */
    public static void executeLuaScript(String luaFileName, JedisCluster jedisCluster, String leaseKey, String bmIdentifier) {
        String luaScript = loadLuaScript(luaFileName);

        ArrayList<String> keyList = new ArrayList<>();
        keyList.add(leaseKey);

        ArrayList<String> argList = new ArrayList<>();
        argList.add(leaseKey);
        argList.add(bmIdentifier);

        jedisCluster.eval(luaScript, keyList, argList);
    }

    public static String readResourceFile(String fileLocation) {
        StringBuilder builder = new StringBuilder();
        try (InputStream inputStream = Functions.class.getClassLoader().getResourceAsStream(fileLocation)) {
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are joined with no separator, unlike in loadLuaScript, so line breaks
                    // in the resource are dropped.
                    builder.append(line);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    public static String getCallerLocation() {
        // Index 3 skips the frames for getStackTrace, this method and its direct caller, so it
        // names the caller's caller.
        StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
        return stackTraceElement.getClassName()+"["+stackTraceElement.getLineNumber()+"]";
    }

    public static String getStackTrace() {
        StackTraceElement stackTrace[] = Thread.currentThread().getStackTrace();
        String result = "\n";
        // Starting at 3 skips the same three frames, then adds one tab-indented line for each
        // remaining frame.
        for (int i=3; i<stackTrace.length; i++) {
            StackTraceElement element = stackTrace[i];
            result += "\t"+element.getClassName()+"["+element.getLineNumber()+"]\n";
        }
        return result;
    }
}
