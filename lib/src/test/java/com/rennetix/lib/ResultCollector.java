/*
 * Keeps every result and command the library delivers, in arrival order, for tests to read back.
 */
package com.rennetix.lib;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: keeps what the library reports to the app, and clears the library's singletons
 * so that each test starts it anew.
 */
class ResultCollector implements TransactionResult {

    final List<ResultData> results = new ArrayList<>();
    final List<String> commands = new ArrayList<>();

    @Override
    public void onResult(ResultData resultData) {
        results.add(resultData);
    }

    @Override
    public void onCommand(String command) {
        commands.add(command);
    }

    ResultData last() {
        // Null before any result has arrived.
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }

    /**
     * Nulls the library's static instances, including MDataBaseHelper's private instance through
     * reflection, so the next test builds all of them again. A renamed field throws
     * IllegalStateException instead of going unnoticed.
     */
    static void resetLibrary() {
        Rennetix.instance = null;
        Rennetix.posManager = null;
        ApiClient.instance = null;
        try {
            Field database = MDataBaseHelper.class.getDeclaredField("instance");
            database.setAccessible(true);
            database.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
