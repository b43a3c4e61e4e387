/*
 * Holds one mutable key string paired with its value string.
 */
package com.brividex;

final class KeyValuePair {
    String key;
    String value;

    KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
