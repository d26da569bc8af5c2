// Stand-in for Google Analytics (play-services-analytics-impl), which no registry here serves:
// builders of the hits' fields.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder {
        final Map<String, String> mFields = new LinkedHashMap<>();

        HitBuilder(String type) {
            // Plain keys are used here, whereas the library's hits use parameter keys such as &t,
            // &ec and &ea.
            mFields.put("type", type);
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(mFields);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            mFields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mFields.put("action", action);
            return this;
        }
    }
}
