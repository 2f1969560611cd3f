package stubs.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in part: what the publisher-server stand-in (see PublisherServer) remembers from the
 * requests it got: the App-ID of each device (udid), the payments recorded per App-ID (trials),
 * redeemed coupons, confirmed in-app messages, push tokens with their state, and download reports.
 */
final class Accounts {

    /** One device, known by its udid. */
    static final class Device {
        String appId;
        /** Set when the device got another App-ID; the app reads it once and clears it. */
        boolean reset;
    }

    /** A purchase the server recorded for an App-ID. */
    static final class Payment {
        String productId;
        int period;
        int groupId;
        String date;
        int days;
        long startedAt;
    }

    /** A registered push token. */
    static final class PushToken {
        String token;
        boolean enabled = true;
    }

    private static final String ID_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final SecureRandom random = new SecureRandom();

    final Map<String, Device> devices = new HashMap<String, Device>();
    final Map<String, List<Payment>> payments = new HashMap<String, List<Payment>>();
    /** Redeemed coupon codes per App-ID (or udid), each with the time it was first redeemed. */
    final Map<String, Map<String, Long>> coupons = new HashMap<String, Map<String, Long>>();
    final Map<String, Set<Integer>> confirmed = new HashMap<String, Set<Integer>>();
    final Map<String, PushToken> pushByDevice = new HashMap<String, PushToken>();
    final Map<Integer, Integer> downloads = new LinkedHashMap<Integer, Integer>();

    /** A new App-ID of 10 characters, not given before. */
    String newAppId() {
        String id;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                sb.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
            }
            id = sb.toString();
        } while (payments.containsKey(id));
        payments.put(id, new ArrayList<Payment>());
        return id;
    }

    boolean knowsAppId(String appId) {
        return appId != null && payments.containsKey(appId);
    }

    /** The App-ID a request speaks for: its appid when known, else the device's. */
    String accountOf(String udid, String appId) {
        if (knowsAppId(appId)) {
            return appId;
        }
        Device d = udid == null ? null : devices.get(udid);
        return d == null ? null : d.appId;
    }

    Payment findPayment(String appId, String productId) {
        List<Payment> list = appId == null ? null : payments.get(appId);
        if (list != null) {
            for (Payment p : list) {
                if (p.productId.equals(productId)) {
                    return p;
                }
            }
        }
        return null;
    }

    Set<Integer> confirmedBy(String udid) {
        Set<Integer> s = confirmed.get(udid);
        if (s == null) {
            s = new HashSet<Integer>();
            confirmed.put(udid, s);
        }
        return s;
    }
}
