// Stand-in for the speech SDK's factory, which no registry serves; see README. It recognizes
// nothing: what it "hears" between asr.start and asr.stop is the system property asr.heard.
package com.baidu.speech;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

public class EventManagerFactory {

    /**
     * The context and name arguments are ignored, so every call returns a fresh manager of the
     * same kind, unlike the SDK, where the name (such as "asr" or "wp") selects which engine is
     * created.
     */
    public static EventManager create(Context context, String name) {
        return new HeardTextEventManager();
    }

    private static class HeardTextEventManager implements EventManager {
        private final Set<EventListener> mListeners = new LinkedHashSet<>();
        private boolean mListening;

        @Override
        public void registerListener(EventListener listener) {
            mListeners.add(listener);
        }

        @Override
        public void unregisterListener(EventListener listener) {
            mListeners.remove(listener);
        }

        @Override
        public void send(String name, String params, byte[] data, int offset, int length) {
            // asr.kws.load and asr.kws.unload (the offline grammar) need nothing here.
            switch (name) {
                case "asr.start":
                    mListening = true;
                    break;
                case "asr.stop":
                    if (mListening) {
                        mListening = false;
                        deliver(System.getProperty("asr.heard", ""));
                    }
                    break;
                case "asr.cancel":
                    mListening = false;
                    break;
            }
        }

        private void deliver(String heard) {
            if (heard.isEmpty()) {
                return;
            }
            String params;
            try {
                params = new JSONObject()
                        .put("result_type", "final_result")
                        .put("best_result", heard)
                        .toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            for (EventListener listener : new LinkedHashSet<>(mListeners)) {
                listener.onEvent("asr.partial", params, null, 0, 0);
            }
        }
    }
}
