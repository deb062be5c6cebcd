// Stand-in for the app's backend server: the RSA keys that system/getpublickey hands out. The app
// (CommonUtils.rsaEncryptChars) builds the public key from hex "mod"/"expo", encrypts with
// RSA/ECB/OAEPwithSHA-256andMGF1Padding and sends Base64 (NO_WRAP); this side decrypts.
package backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

final class RsaKeys {
    /** Providers differ on the MGF1 digest behind that transformation name, so both are accepted. */
    private static final OAEPParameterSpec[] SPECS = {
            new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT),
            new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)};
    private static final int KEPT = 32;

    private final Deque<KeyPair> issued = new ArrayDeque<>();

    /** A fresh key pair per request; the answer is the RsaPublicKey JSON. */
    JsonObject issue() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            KeyPair kp = g.generateKeyPair();
            issued.addFirst(kp);
            while (issued.size() > KEPT) issued.removeLast();
            RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
            JsonObject o = new JsonObject();
            o.addProperty("mod", pub.getModulus().toString(16));
            o.addProperty("expo", pub.getPublicExponent().toString(16));
            return o;
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text, or null when no issued key decrypts it. */
    String decrypt(String base64) {
        byte[] data;
        try {
            data = Base64.getDecoder().decode(base64.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (KeyPair kp : issued) {
            for (OAEPParameterSpec spec : SPECS) {
                try {
                    Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding");
                    c.init(Cipher.DECRYPT_MODE, kp.getPrivate(), spec);
                    return new String(c.doFinal(data), StandardCharsets.UTF_8);
                } catch (Exception ignored) {
                    // wrong key or digest: try the next one
                }
            }
        }
        return null;
    }
}
