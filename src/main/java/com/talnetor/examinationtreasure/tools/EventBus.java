/*
 * Keeps, per string key, a chain of handlers tagged with integer levels; postEvent runs the
 * matching handlers and can collect their results into a list. Registering under a key already in
 * use puts the new handler in front, with the old chain linked behind it. Unregistering drops the
 * whole chain for that key. obtain builds the Information that register takes.
 */
package com.talnetor.examinationtreasure.tools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventBus {

    private static EventBus bus;

    private EventBus() {
        handler = new HashMap<>();
    }

    public static EventBus getInstance() {
        if (bus == null) {
            synchronized (EventBus.class) {
                if (bus == null) {
                    bus = new EventBus();
                }
            }
        }
        return bus;
    }

    private Map<String, Information> handler;

    public static class Information {
        private int level;
        private Block block;

        Information(int level, Block block) {
            this.level = level;
            this.block = block;
        }

        /**
         * Points to the handler registered earlier under the same key; null ends the chain.
         */
        private Information entry;

        private boolean hasNext() {
            return entry != null;
        }

        private Information next() {
            return entry;
        }

        private void setEntry(Information entry) {
            this.entry = entry;
        }
    }

    public interface Block<I, O> {
        O invoke(I param);
    }

    private <I, O> void invokeOfBlock(I input, List<O> out, Information information) {
        O result = (O) information.block.invoke(input);
        if (out != null) out.add(result);
    }

    /**
     * For each key, a matching head runs and the rest of its chain is skipped; otherwise only the
     * first matching node further down runs. E.g. a chain [level 2, level 1, level 1] posted at
     * level 1 runs only the middle node. Results follow HashMap order, which is unspecified.
     */
    @SuppressWarnings("unchecked")
    public <I, O> void postEvent(int level, I input, List<O> out) {
        boolean invoked = false;
        Information information;
        for (Map.Entry<String, Information> entry : handler.entrySet()) {
            information = entry.getValue();
            if (information.level == level) {
                invoked = true;
                invokeOfBlock(input, out, information);
                continue;
            }
            // 只调用链上第一个匹配的
            while (information.hasNext()) {
                information = information.next();
                if (information.level == level) {
                    invoked = true;
                    invokeOfBlock(input, out, information);
                    break;
                }
            }
        }
        // If nothing matched, one null is added so out still gets an entry.
        if (!invoked && out != null)
            out.add(null);
    }

    public <I, O> Information obtain(int level, Block<I, O> block) {
        return new Information(level, block);
    }

    public void register(String key, Information information) {
        Information previous = handler.get(key);
        if (previous != null) {
            information.setEntry(previous);
        }
        handler.put(key, information);
    }

    public void unregister(String key) {
        handler.remove(key);
    }

}
