package com.apptimize;

import java.util.List;

// A block of JSON build data.
public class BuildData {
    // The data entries of the block.
    public static class Content {
        public final List<JsonData> entries;

        public Content(List<JsonData> entries) {
            this.entries = entries;
        }
    }

    public final Content content;

    public BuildData(Content content) {
        this.content = content;
    }
}
