// Stand-in for the framework's SetOfHashes (the framework is not available): the digests of a
// downloaded file, as lower-case hex, by algorithm name (MD5, SHA-1, SHA-256, SHA-512).
package dtv.util.net.download;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class SetOfHashes {
    static final List<String> ALGORITHMS = List.of("MD5", "SHA-1", "SHA-256", "SHA-512");

    private final Map<String, String> _hashes = new HashMap<>();

    SetOfHashes(List<MessageDigest> argDigests) {
        argDigests.forEach(d -> _hashes.put(d.getAlgorithm().toUpperCase(), HexFormat.of().formatHex(d.digest())));
    }

    /** @return the digest, or null for an algorithm not computed */
    public String getHash(String argType) {
        return argType == null ? null : _hashes.get(argType.toUpperCase());
    }
}
