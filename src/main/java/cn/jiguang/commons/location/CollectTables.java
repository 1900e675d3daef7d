package cn.jiguang.commons.location;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fixed tables of the collection module: the periodic topics and the fetch strategy of each id
 * DataSource serves.
 */
final class CollectTables {
    /**
     * Ids collected periodically by default: the topics' ids.
     */
    static final List<Integer> defaultCollectedIds = Collections.singletonList(1022);

    /**
     * Topic -> minimum interval in ms between two collections.
     */
    static final Map<String, Long> topicIntervals = Collections.singletonMap("app_list", 86400000L);

    /**
     * Topic -> config id.
     */
    static final Map<String, Integer> topicToConfigIds = Collections.singletonMap("app_list", 1022);

    /**
     * Id -> DataCollectionStrategy: 1 memory/stored copy first, 2 memory/snapshot first, 3 and 4
     * source first with the memory entry as fallback.
     */
    private static final Map<Integer, Integer> STRATEGIES = new HashMap<>();

    static {
        // Identifiers: stable, read once and kept.
        for (int id : new int[]{1001, 1010, 1029, 1900, 1901, 2004, 2005}) STRATEGIES.put(id, 1);
        // Build and display facts.
        for (int id : new int[]{1002, 1007, 1011, 1013, 1014, 1015, 1017, 1019, 1020, 2001}) STRATEGIES.put(id, 2);
        // Settings and state that change while the app runs.
        for (int id : new int[]{1009, 1026, 1032, 1504, 1506, 1601, 1608, 2500}) STRATEGIES.put(id, 3);
        // Installed apps and location: not kept as a usable stored copy.
        for (int id : new int[]{1022, 1502}) STRATEGIES.put(id, 4);
    }

    private CollectTables() {
    }

    /**
     * @return true for the ids DataSource serves
     */
    static boolean hasConfig(int id) {
        return STRATEGIES.containsKey(id);
    }

    static int getStrategy(int id) {
        Integer strategy = STRATEGIES.get(id);
        return strategy != null ? strategy : 1;
    }
}
