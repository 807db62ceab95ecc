package com.parse;

/**
 * Parse keeps its set-up in static state that outlives Robolectric's application, and refuses a
 * second Parse.initialize; tests that start HowlerApplication undo it after each test.
 */
public class ParseReset {
    public static void reset() {
        ParsePlugins.reset();
    }
}
