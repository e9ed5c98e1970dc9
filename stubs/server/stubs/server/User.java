/*
 * Stand-in backend (part of stubs/server, see Server.java): one account and everything the server
 * keeps for it. Guarded by the Server instance lock.
 */
package stubs.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class User {
    /** The full number, digits only; also the signalling name. */
    final String username;
    /** Generated credential sent with every signed-in call and the signalling login. */
    final String password;
    /** Password the user chose with SET_PASSWORD, for the sign-in-by-password calls; null if none. */
    String loginPassword;
    String email;

    /** Profile; null names mean no profile was saved yet. */
    String firstName;
    String lastName;
    String img;
    boolean hasProfile;

    final Set<String> blocked = new LinkedHashSet<>();
    BigDecimal balance = BigDecimal.ZERO;
    /** Credit movements, newest last: {type, amount, party, time}. */
    final List<Map<String, Object>> history = new ArrayList<>();
    /** Roaming (call forwarding) numbers by country ISO: iso -> number. */
    final Map<String, String> roaming = new LinkedHashMap<>();
    String activeRoamingIso;
    /** Free ("mining") seconds earned. */
    long miningSeconds;
    boolean ratedApp;
    boolean joinNotification = true;
    String pushToken;
    String engineVersion;
    final Set<String> services = new LinkedHashSet<>();
    final Set<Long> networks = new LinkedHashSet<>();

    User(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
