// Stand-in for sword.lib.dict.DyncDict (an outside library not on Maven Central): only the members the project calls.
package sword.lib.dict;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dictionary read from a text file, one entry per line. The file is read again when a snapshot is
 * asked for and the reload interval has passed since the last read. Blank lines and lines starting
 * with '#' are skipped; a line the parser rejects is logged and skipped.
 */
public class DyncDict<K, V> {
    private static final Logger log = LoggerFactory.getLogger(DyncDict.class);

    private final String filePath;
    private final Function<String, Pair<K, V>> lineParser;
    private final long reloadIntervalMs;
    private final String charset;
    private volatile Map<K, V> dict = Collections.emptyMap();
    private volatile long loadedAt;

    public DyncDict(String filePath, Function<String, Pair<K, V>> lineParser, long reloadIntervalMs, String charset) {
        this.filePath = filePath;
        this.lineParser = lineParser;
        this.reloadIntervalMs = reloadIntervalMs;
        this.charset = charset;
        reload();
    }

    /**
     * The current entries; the map is not changed later, a reload replaces it.
     */
    public Map<K, V> snapshot() {
        if (System.currentTimeMillis() - loadedAt >= reloadIntervalMs) {
            synchronized (this) {
                if (System.currentTimeMillis() - loadedAt >= reloadIntervalMs) {
                    reload();
                }
            }
        }
        return dict;
    }

    private void reload() {
        loadedAt = System.currentTimeMillis();
        Map<K, V> loaded = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(open(), charset))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                try {
                    Pair<K, V> entry = lineParser.apply(line);
                    loaded.put(entry.getKey(), entry.getValue());
                } catch (RuntimeException e) {
                    log.warn("skip bad line [{}] of {}", line, filePath, e);
                }
            }
        } catch (IOException e) {
            // The previous entries stay in use.
            log.error("cannot load dictionary {}", filePath, e);
            return;
        }
        dict = Collections.unmodifiableMap(loaded);
    }

    private InputStream open() throws IOException {
        // A resource packed in a jar has a path like "file:/x.jar!/name.dict".
        if (filePath.contains("!/")) {
            return new URL("jar:" + filePath).openStream();
        }
        return new FileInputStream(filePath);
    }
}
