package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * STAND-IN for the end-to-end crypto part of the practice backend (PracticeBackend registers it):
 * the public keys of patients and doctors, the patients' private keys (encrypted with their
 * security key), the key bundles (a chat key wrapped for each partner's public key), revocation
 * and re-encryption; also the security key sent by e-mail (qr.xml) (the journals' wipe for a
 * new security key is JournalEndpoints'). It keeps what it is sent and answers from that, in JSON
 * as the app's CryptoService reads it. Doctors' clients are not the app: their public keys come
 * in through {@link #addPublicKey}.
 */
public class CryptoEndpoints {

    public static class PublicKeyRecord {
        public final long id;
        public final String ownerType;
        public final String ownerId;
        public final String pem;
        public boolean revoked;
        /** the private key, AES-encrypted with the owner's security key (hex), if it was sent */
        public String privateCiphertext;

        PublicKeyRecord(long id, String ownerType, String ownerId, String pem) {
            this.id = id;
            this.ownerType = ownerType;
            this.ownerId = ownerId;
            this.pem = pem;
        }
    }

    public static class WrappedKey {
        public final long publicKeyId;
        public final String keyEnc;
        public final Date updatedAt = new Date();

        WrappedKey(long publicKeyId, String keyEnc) {
            this.publicKeyId = publicKeyId;
            this.keyEnc = keyEnc;
        }
    }

    public static class KeyBundle {
        public final long id;
        public final String ownerType;
        public final String ownerId;
        /** by public key id */
        public final Map<Long, WrappedKey> wrappedKeys = new LinkedHashMap<>();

        KeyBundle(long id, String ownerType, String ownerId) {
            this.id = id;
            this.ownerType = ownerType;
            this.ownerId = ownerId;
        }
    }

    public final Map<Long, PublicKeyRecord> publicKeys = new LinkedHashMap<>();
    public final Map<Long, KeyBundle> keyBundles = new LinkedHashMap<>();
    /** the security keys sent by e-mail: patient_id, patient_token, qr_string */
    public final List<Map<String, String>> securityKeyMails = new ArrayList<>();

    private long nextId = 500;

    CryptoEndpoints(PracticeBackend backend) {
        String v1 = "patient_api/v1/crypto/";
        backend.route("GET", v1 + "public_keys/by_owner", "bearer", this::publicKeyByOwner);
        backend.route("GET", "patient_api/v2/crypto/public_keys/get_non_revoked", "bearer", this::nonRevoked);
        backend.route("GET", v1 + "public_keys/set_revoked", "bearer", this::setRevoked);
        backend.route("GET", v1 + "private_keys", "bearer", this::getPrivateKey);
        backend.route("POST", v1 + "private_keys", "bearer", this::postPrivateKey);
        backend.route("POST", v1 + "key_bundles", "bearer", this::createBundle);
        backend.route("GET", v1 + "key_bundles/latest", "bearer", this::latestBundle);
        backend.route("GET", v1 + "key_bundles/[0-9]+", "bearer", this::bundle);
        backend.route("POST", v1 + "add_wrapped_key", "bearer", this::addWrappedKey);
        backend.route("GET", v1 + "crypto/partner_need_reencryption", "bearer", this::partnerNeedReencryption);
        backend.route("POST", "qr.xml", "patient", c -> {
            Map<String, String> mail = new LinkedHashMap<>();
            for (String k : new String[]{"patient_id", "patient_token", "qr_string"}) {
                mail.put(k, c.param(k));
            }
            synchronized (this) {
                securityKeyMails.add(mail);
            }
            return PracticeBackend.Reply.xml(201, "<qr><sent>true</sent></qr>");
        });
    }

    /** A public key uploaded by its owner's client (e.g. a doctor's, type "User"); returns its id. */
    public synchronized long addPublicKey(String ownerType, String ownerId, String pem) {
        PublicKeyRecord key = new PublicKeyRecord(nextId++, ownerType, ownerId, pem);
        publicKeys.put(key.id, key);
        return key.id;
    }

    /**
     * A key bundle made by an owner's client (e.g. the patient's earlier device, or a doctor's
     * client): the wrapped keys by public key id (hex of the wrapped key); returns its id.
     */
    public synchronized long addKeyBundle(String ownerType, String ownerId, Map<Long, String> wrapped) {
        KeyBundle bundle = new KeyBundle(nextId++, ownerType, ownerId);
        for (Map.Entry<Long, String> w : wrapped.entrySet()) {
            bundle.wrappedKeys.put(w.getKey(), new WrappedKey(w.getKey(), w.getValue()));
        }
        keyBundles.put(bundle.id, bundle);
        return bundle.id;
    }

    /** The owner's newest key that is not revoked, or null. */
    public synchronized PublicKeyRecord currentKey(String ownerType, String ownerId) {
        PublicKeyRecord found = null;
        for (PublicKeyRecord k : publicKeys.values()) {
            if (!k.revoked && k.ownerType.equals(ownerType) && k.ownerId.equals(ownerId)) {
                found = k;
            }
        }
        return found;
    }

    // ---------------------------------------------------------------- handlers

    private synchronized PracticeBackend.Reply publicKeyByOwner(PracticeBackend.Call c) {
        PublicKeyRecord key = currentKey(c.param("owner[type]"), c.param("owner[id]"));
        JsonObject out = new JsonObject();
        out.addProperty("success", key != null);
        if (key != null) {
            out.add("public_key", publicKeyJson(key));
        }
        return json(200, out);
    }

    private synchronized PracticeBackend.Reply nonRevoked(PracticeBackend.Call c) {
        JsonArray keys = new JsonArray();
        for (PublicKeyRecord k : publicKeys.values()) {
            if (!k.revoked && k.ownerType.equals(c.param("owner[type]")) && k.ownerId.equals(c.param("owner[id]"))) {
                JsonObject o = new JsonObject();
                o.addProperty("id", k.id);
                keys.add(o);
            }
        }
        JsonObject out = new JsonObject();
        out.add("public_keys", keys);
        return json(200, out);
    }

    private synchronized PracticeBackend.Reply setRevoked(PracticeBackend.Call c) {
        PublicKeyRecord key = publicKeys.get(parseLong(c.param("id")));
        if (key == null || !isOwn(c, key)) {
            return json(404, error("Public key not found"));
        }
        key.revoked = true;
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        return json(200, out);
    }

    private synchronized PracticeBackend.Reply getPrivateKey(PracticeBackend.Call c) {
        PublicKeyRecord key = currentKey("Patient", c.patient.id);
        JsonObject out = new JsonObject();
        if (key == null || key.privateCiphertext == null) {
            out.add("keypair", JsonNull.INSTANCE);
        } else {
            JsonObject privateKey = new JsonObject();
            privateKey.addProperty("ciphertext", key.privateCiphertext);
            JsonObject keypair = new JsonObject();
            keypair.add("private_key", privateKey);
            keypair.add("public_key", publicKeyJson(key));
            out.add("keypair", keypair);
        }
        return json(200, out);
    }

    private synchronized PracticeBackend.Reply postPrivateKey(PracticeBackend.Call c) {
        JsonObject keypair = body(c).getAsJsonObject("keypair");
        JsonObject out = new JsonObject();
        if (currentKey("Patient", c.patient.id) != null) {
            out.addProperty("success", false);
            JsonArray errors = new JsonArray();
            errors.add("Owner already has a non-revoked key!");
            out.add("technical_errors", errors);
            return json(422, out);
        }
        PublicKeyRecord key = publicKeys.get(addPublicKey("Patient", c.patient.id, keypair.get("public_key").getAsString()));
        key.privateCiphertext = keypair.getAsJsonObject("private_key").get("ciphertext").getAsString();
        out.addProperty("success", true);
        out.add("public_key", publicKeyJson(key));
        return json(201, out);
    }

    private synchronized PracticeBackend.Reply createBundle(PracticeBackend.Call c) {
        KeyBundle bundle = new KeyBundle(nextId++, "Patient", c.patient.id);
        for (JsonElement e : body(c).getAsJsonObject("key_bundle").getAsJsonArray("wrapped_keys")) {
            JsonObject w = e.getAsJsonObject();
            long publicKeyId = w.get("public_key_id").getAsLong();
            bundle.wrappedKeys.put(publicKeyId, new WrappedKey(publicKeyId, w.get("key_enc").getAsString()));
        }
        keyBundles.put(bundle.id, bundle);
        JsonObject id = new JsonObject();
        id.addProperty("id", bundle.id);
        JsonObject out = new JsonObject();
        out.add("key_bundle", id);
        return json(201, out);
    }

    private synchronized PracticeBackend.Reply bundle(PracticeBackend.Call c) {
        KeyBundle bundle = keyBundles.get(parseLong(c.path.substring(c.path.lastIndexOf('/') + 1)));
        WrappedKey mine = bundle == null ? null : wrappedFor(bundle, "Patient", c.patient.id);
        if (mine == null) {
            return json(404, error("Key bundle not found"));
        }
        return json(200, bundleJson(bundle, mine));
    }

    /** The newest bundle that holds a key for the caller and one for the recipient. */
    private synchronized PracticeBackend.Reply latestBundle(PracticeBackend.Call c) {
        KeyBundle latest = null;
        WrappedKey mine = null;
        for (KeyBundle b : keyBundles.values()) {
            WrappedKey w = wrappedFor(b, "Patient", c.patient.id);
            if (w != null && wrappedFor(b, c.param("recipient[type]"), c.param("recipient[id]")) != null) {
                latest = b;
                mine = w;
            }
        }
        if (latest == null) {
            return json(404, error("Key bundle not found"));
        }
        return json(200, bundleJson(latest, mine));
    }

    private synchronized PracticeBackend.Reply addWrappedKey(PracticeBackend.Call c) {
        JsonObject in = body(c);
        KeyBundle bundle = keyBundles.get(in.get("id").getAsLong());
        if (bundle == null || wrappedFor(bundle, "Patient", c.patient.id) == null) {
            return json(404, error("Key bundle not found"));
        }
        JsonObject w = in.getAsJsonObject("wrapped_key");
        long publicKeyId = w.get("public_key_id").getAsLong();
        bundle.wrappedKeys.put(publicKeyId, new WrappedKey(publicKeyId, w.get("key_enc").getAsString()));
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        return json(200, out);
    }

    /**
     * The partner's current key and the bundles shared by requester and partner that hold no key
     * for it yet, each with the requester's wrapped key (which the requester re-wraps).
     */
    private synchronized PracticeBackend.Reply partnerNeedReencryption(PracticeBackend.Call c) {
        String requesterType = c.param("requester_type");
        String requesterId = c.param("requester_id");
        String partnerType = c.param("partner_type");
        String partnerId = c.param("partner_id");
        PublicKeyRecord partnerKey = currentKey(partnerType, partnerId);
        JsonObject out = new JsonObject();
        if (partnerKey == null || !requesterType.equals("Patient") || !requesterId.equals(c.patient.id)) {
            out.addProperty("success", false);
            return json(200, out);
        }
        JsonArray requesterBundles = new JsonArray();
        JsonArray partnerBundles = new JsonArray();
        for (KeyBundle b : keyBundles.values()) {
            WrappedKey mine = wrappedFor(b, requesterType, requesterId);
            boolean shared = (b.ownerType.equals(partnerType) && b.ownerId.equals(partnerId))
                    || hasKeyOf(b, partnerType, partnerId);
            if (mine == null || !shared || b.wrappedKeys.containsKey(partnerKey.id)) {
                continue;
            }
            JsonObject w = new JsonObject();
            w.addProperty("public_key_id", mine.publicKeyId);
            w.addProperty("key_enc", mine.keyEnc);
            JsonObject item = new JsonObject();
            item.addProperty("key_bundle_id", b.id);
            item.add("requester_wrapped_key", w);
            (b.ownerType.equals(requesterType) && b.ownerId.equals(requesterId) ? requesterBundles : partnerBundles).add(item);
        }
        JsonObject pk = new JsonObject();
        pk.addProperty("id", partnerKey.id);
        pk.addProperty("key_pub", partnerKey.pem);
        out.addProperty("success", true);
        out.add("partner_public_key", pk);
        out.add("requester_key_bundles", requesterBundles);
        out.add("partner_key_bundles", partnerBundles);
        return json(200, out);
    }

    // ---------------------------------------------------------------- helpers

    private boolean isOwn(PracticeBackend.Call c, PublicKeyRecord key) {
        return key.ownerType.equals("Patient") && key.ownerId.equals(c.patient.id);
    }

    /** The owner's wrapped key in the bundle (for their newest key that has one), or null. */
    private WrappedKey wrappedFor(KeyBundle bundle, String ownerType, String ownerId) {
        WrappedKey found = null;
        for (WrappedKey w : bundle.wrappedKeys.values()) {
            PublicKeyRecord k = publicKeys.get(w.publicKeyId);
            if (k != null && k.ownerType.equals(ownerType) && k.ownerId.equals(ownerId)
                    && (found == null || w.publicKeyId > found.publicKeyId)) {
                found = w;
            }
        }
        return found;
    }

    private boolean hasKeyOf(KeyBundle bundle, String ownerType, String ownerId) {
        return wrappedFor(bundle, ownerType, ownerId) != null;
    }

    private JsonObject bundleJson(KeyBundle bundle, WrappedKey wrapped) {
        JsonObject b = new JsonObject();
        b.addProperty("id", bundle.id);
        b.addProperty("owner_type", bundle.ownerType);
        JsonObject w = new JsonObject();
        w.addProperty("key_enc", wrapped.keyEnc);
        w.addProperty("public_key_id", wrapped.publicKeyId);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        w.addProperty("updated_at", format.format(wrapped.updatedAt));
        JsonObject out = new JsonObject();
        out.add("key_bundle", b);
        out.add("wrapped_key", w);
        return out;
    }

    private static JsonObject publicKeyJson(PublicKeyRecord key) {
        JsonObject o = new JsonObject();
        o.addProperty("id", key.id);
        o.addProperty("key", key.pem);
        return o;
    }

    private static JsonObject body(PracticeBackend.Call c) {
        return JsonParser.parseString(c.body).getAsJsonObject();
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static PracticeBackend.Reply json(int status, JsonObject body) {
        return PracticeBackend.Reply.json(status, body.toString());
    }
}
