package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics): an event hit is
 * built as a map of its fields (hitType "event", category, action, label, value).
 */
public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> m_cHit = new HashMap<>();

        public EventBuilder() {
            m_cHit.put("hitType", "event");
        }

        public EventBuilder setCategory(String szCategory) {
            m_cHit.put("category", szCategory);
            return this;
        }

        public EventBuilder setAction(String szAction) {
            m_cHit.put("action", szAction);
            return this;
        }

        public EventBuilder setLabel(String szLabel) {
            m_cHit.put("label", szLabel);
            return this;
        }

        public EventBuilder setValue(long lValue) {
            m_cHit.put("value", Long.toString(lValue));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(m_cHit);
        }
    }
}
