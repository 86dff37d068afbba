// Stand-in for the framework's GlobalConfigPathElement (the framework is not available): the entries
// of a configuration path element are read from the system property dtv.config.path.<NAME>,
// separated by ';' (system.properties sets it).
package dtv.util.config.locator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum GlobalConfigPathElement {
    PATCH_OVERRIDE;

    public List<String> getConfigPathEntries() {
        String entries = System.getProperty("dtv.config.path." + name(), "");
        return entries.isBlank() ? Collections.emptyList() : Arrays.asList(entries.trim().split("\\s*;\\s*"));
    }
}
