/*
 * Keeps one quiz list in a static field, so every instance and the static accessors share it;
 * constructing with a list replaces it.
 */
package com.tech.buzen.businesschinese;

import java.util.ArrayList;
import java.util.HashMap;

public class QuizDataMode {
    static ArrayList<HashMap<String, Object>> _array;

    public QuizDataMode() {
    }

    public QuizDataMode(ArrayList<HashMap<String, Object>> _array) {
        QuizDataMode._array = _array;
    }

    public static ArrayList<HashMap<String, Object>> getArray() {
        return _array;
    }

    public static void setArray(ArrayList<HashMap<String, Object>> _array) {
        QuizDataMode._array = _array;
    }
}
