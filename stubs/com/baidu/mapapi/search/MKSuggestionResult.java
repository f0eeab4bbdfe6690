// Stand-in for the Baidu map SDK's MKSuggestionResult: the suggestions a suggestion search found.
package com.baidu.mapapi.search;

import java.util.ArrayList;

public class MKSuggestionResult {
    private final ArrayList<MKSuggestionInfo> suggestions;

    MKSuggestionResult(ArrayList<MKSuggestionInfo> suggestions) {
        this.suggestions = suggestions;
    }

    public ArrayList<MKSuggestionInfo> getAllSuggestions() {
        return suggestions;
    }

    public MKSuggestionInfo getSuggestion(int index) {
        return suggestions.get(index);
    }
}
