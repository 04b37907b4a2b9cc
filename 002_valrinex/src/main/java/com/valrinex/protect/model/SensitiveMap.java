/*
 * A string-to-string HashMap type that adds no fields or methods of its own.
 */
package com.valrinex.protect.model;

import java.util.HashMap;

public class SensitiveMap extends HashMap<String, String> {
}
