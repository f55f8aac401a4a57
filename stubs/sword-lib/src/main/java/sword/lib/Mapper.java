// Stand-in for sword.lib.Mapper (an outside library not on Maven Central): only the member the project calls.
package sword.lib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class Mapper {

    /**
     * Groups the items by key, keeping their order. Keys that no item has are absent from the map.
     */
    public static <K, V> Map<K, List<V>> group(Collection<V> items, Function<? super V, ? extends K> keyOf) {
        Map<K, List<V>> result = new LinkedHashMap<>();
        for (V item : items) {
            result.computeIfAbsent(keyOf.apply(item), k -> new ArrayList<>()).add(item);
        }
        return result;
    }
}
