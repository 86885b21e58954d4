/*
 * Hands out a random zero-padded eight-digit TAN from 0 to 99,999,999 (42 becomes 00000042),
 * records it with the caller and kid_id, and answers with XML.
 */
package backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the TAN part of the practice backend (PracticeBackend registers it): the app asks
 * for a one-time TAN for a patient or kid (POST patient_api/v1/tans, kid_id) and opens the
 * external video consultation page with it. Each TAN handed out is kept in {@link #tans}.
 */
public class TanEndpoints {

    public static class Tan {
        public final PracticeBackend.Patient patient;
        public final String kidId;
        public final String token;

        Tan(PracticeBackend.Patient patient, String kidId, String token) {
            this.patient = patient;
            this.kidId = kidId;
            this.token = token;
        }
    }

    public final List<Tan> tans = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    TanEndpoints(PracticeBackend backend) {
        backend.route("POST", "patient_api/v1/tans", "bearer", this::create);
    }

    private synchronized PracticeBackend.Reply create(PracticeBackend.Call c) {
        // an empty kid_id asks the TAN for the calling patient herself (an account of role "myself")
        String kidId = c.param("kid_id");
        String token = String.format("%08d", random.nextInt(100_000_000));
        tans.add(new Tan(c.patient, kidId, token));
        return PracticeBackend.Reply.xml(201, "<tan><token>" + token + "</token><kid_id>"
                + PracticeBackend.esc(kidId) + "</kid_id></tan>");
    }
}
