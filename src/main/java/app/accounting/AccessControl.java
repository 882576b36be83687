/*
 * Reads GRANT and REVOKE lines from a host file into sets and a rule map. It then answers, by
 * throwing SecurityException, whether a remote address, a keyed target request or a named host may
 * proceed. The constructor fills the collections: checkAddress reads the host sets, while checkKey
 * and checkAccess go through checkRule and the target rules. Denials made through denied add to a
 * static per-host attempt map that all instances share under a static lock, and checkAddress
 * refuses hosts that it reports as throttled.
 */
package app.accounting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public final class AccessControl {

    private final Set revoked = new HashSet();
    private final Set granted = new HashSet();
    private final Set wildcards = new HashSet();
    /**
     * Maps a target name to the hosts granted on it, while the key "ALL" instead holds the targets
     * open to every host.
     */
    private final Map rules = new HashMap();

    private static final lib.util.Mutex lock = new lib.util.Mutex();
    private static Map attempts=new HashMap();

    /**
     * Carga los permisos de acceso desde el fichero de configuración de base.
     */
    public AccessControl() throws IOException {
        this(new File(DatabasePaths.getBaseDirectory() + "hosts.txt"));
        // Resets the shared attempt history after parsing, so every instance built from the
        // default file starts with no host throttled.
        try (lib.util.Guard g=lock.acquire()) { attempts=new HashMap(); }
    }

    public AccessControl(File file) throws IOException {
        // With no file, only loopback and site-local addresses pass checkAddress, and checkRule
        // allows every target.
        if (!file.exists()) {return;}

        try (BufferedReader rd = new BufferedReader(new FileReader(file))) {
            for (String cmd; (cmd = rd.readLine()) != null; ) {
                cmd = cmd.trim().toUpperCase();
                int i = cmd.indexOf(';');
                if (i >= 0) cmd = cmd.substring(0, i);
                StringTokenizer st = new StringTokenizer(cmd);
                if (!st.hasMoreElements()) continue;

                String sc = st.nextToken();
                if (!st.hasMoreElements()) throw new IOException("El fichero 'hosts.txt' está mal definido: " + cmd);
                String host = st.nextToken();

                if (sc.equals("GRANT")) granted.add(host);
                else if (sc.equals("REVOKE")) revoked.add(host);
                else throw new IOException("El fichero 'hosts.txt' está mal definido: " + cmd);

                // Extra tokens are targets, and only GRANT may carry them: for host ALL they join
                // the "ALL" set, otherwise the host joins each target's own set.
                if (st.hasMoreElements()) {
                    if (!sc.equals("GRANT"))
                        throw new IOException("El fichero 'hosts.txt' está mal definido: " + cmd);

                    Set to = null;
                    if (host.equals("ALL"))
                        if ((to = (Set) rules.get("ALL")) == null) rules.put("ALL", to = new HashSet());

                    while (st.hasMoreElements()) {
                        sc = st.nextToken();
                        if (to != null) to.add(sc);
                        else {
                            Set from = (Set) rules.get(sc);
                            if (from == null) rules.put(sc, from = new HashSet());
                            from.add(host);
                        }
                        // A target "VENTAS*" registers the prefix "VENTAS", so wildcardOf maps
                        // "VENTASNORTE" to that rule.
                        if (sc.endsWith("*")) wildcards.add(sc.substring(0, sc.length() - 1));
                    }
                }
            }
        }
    }

    public void checkAddress(final InetAddress addr) {
        if (addr.isLoopbackAddress()) return; //permitir siempre interfaces loopback
        String host = addr.getHostAddress();
        if (isBlocked(host)) throw denied("DoS", host);

        // The order of these checks sets precedence: REVOKE ALL still admits explicitly granted
        // hosts, a host's own REVOKE beats any GRANT, and without a matching GRANT only site-local
        // hosts pass.
        if (revoked.contains("ALL") && !granted.contains(host))
            throw denied("Acceso denegado", host);
        if (revoked.contains(host)) throw denied("Acceso denegado", host);
        if (granted.contains(host) || granted.contains("ALL")) return;
        if (!addr.isSiteLocalAddress())
            throw denied("Acceso denegado", host);
    }

    /**
     * @param host el host desde el que se origina el evento.
     * @param msg el mensaje personalizado de error.
     * @return una excepción para indicar que no se puede autorizar un acceso cualquiera.
     */
    private SecurityException denied(String msg, String host) {
        recordAttempt(host);
        return new SecurityException(msg + " desde: " + host);
    }

    /**
     * Returns the first registered prefix that target starts with, plus '*', or target itself;
     * when several prefixes match, HashSet iteration order picks one.
     */
    private String wildcardOf(String target) {
        for (Iterator it = wildcards.iterator(); it.hasNext(); ) {
            String wildcard = (String) it.next();
            if (target.startsWith(wildcard)) return wildcard + "*";
        }
        return target;
    }

    public void checkKey(final InetAddress addr, String target, String key) {
        if (addr.isLoopbackAddress()) return; //permitir siempre interfaces loopback
        String host = addr.getHostAddress();
        boolean lan = addr.isSiteLocalAddress();
        // Remote keys must have seven or more characters after uppercasing and must neither
        // contain target nor lie within it; these refusals are not counted as attempts.
        if (!lan) {
            key = key.toUpperCase();
            if (key.length() < 7 || key.contains(target) || target.contains(key)) {
                throw new SecurityException("Acceso denegado: clave no permitida");
            }
        }

        checkRule(host, lan, target);
    }

    private void checkRule(String host, boolean lan, String target) {
        String wildcard = wildcardOf(target);
        Set set = (Set) rules.get("ALL");

        if (set != null && (set.contains(target) || set.contains(wildcard))) return;
        Set o = (Set) rules.get(target);
        Set t = (Set) rules.get(wildcard);

        // A target without rules of its own is open to LAN callers, and to remote callers only
        // when no ALL rule set exists.
        if (o == null && t == null) {
            if (!lan && set != null) throw new SecurityException("Acceso denegado");
            return;
        }

        if (o != null && o.contains(host) || t != null && t.contains(host)) return;
        throw new SecurityException("Acceso denegado");
    }

    public void checkAccess(String host, String target) {
        // Every other host is checked as remote, never as LAN.
        if ("local".equals(host) || "sync".equals(host)) return;
        checkRule(host, false, target);
    }

    private boolean isBlocked(String host) {
        try (lib.util.Guard g=lock.acquire()) {
            AttemptCounter counter = (AttemptCounter) attempts.get(host);
            if (counter == null) return false;
            return counter.isThrottled();
        }
    }

    public void recordAttempt(String host) {
        try (lib.util.Guard g=lock.acquire()) {
            AttemptCounter counter = (AttemptCounter) attempts.get(host);
            if (counter == null) attempts.put(host, new AttemptCounter()); else counter.touch();
        }
    }

}
