/*
 * Maps language display names to short codes for the app's supported languages.
 */
package com.brividex;

public final class LanguageTable {
    //list of supported language shorts
    public KeyValuePair[] languages = {
        new KeyValuePair("Chinese", "ch"),
        new KeyValuePair("English", "en"),
        new KeyValuePair("German", "de"),
        new KeyValuePair("Italiano", "it"),
        new KeyValuePair("Polski", "pl"),
        new KeyValuePair("Russian", "ru"),
        new KeyValuePair("Spanish", "sp"),
        new KeyValuePair("Uzbek", "uz"),
        new KeyValuePair("Thai", "th")
    };

    /**
     * Scans the table for an exact, case-sensitive key match, so "german" misses "German". Any
     * unmatched name, including null, returns "en".
     */
    final String findLanguageCode(final String name){
        for(KeyValuePair l:languages) {
            if(l.key.equals(name)) return l.value;
        }
        return "en";
    }

}
