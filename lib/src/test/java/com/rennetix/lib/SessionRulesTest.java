/*
 * Checks the library's session rules against the gateway: which handshake keys are accepted, a
 * refused login, signing in again after an old login, and a new handshake after the gateway drops
 * its sessions. Each test builds its own harness with the credentials it needs, and tearDown stops
 * it. cash() runs one cash payment, requires it to succeed and returns the main key stored
 * afterwards.
 */
package com.rennetix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    private GatewayHarness h;

    @After
    public void tearDown() {
        h.stop();
    }

    private String cash() throws Exception {
        h.mos.doChequeCash("CASH", 10.0, "A", "", "INV", false);
        // Asks for the result after those already collected, so the helper can be called several
        // times in one test.
        ResultData result = h.await(h.collector.results.size() + 1);
        assertTrue(result.toString(), result.getResult());
        return new KeyManager(h.app).getDecryptedMainKey();
    }

    @Test
    public void handshakeStoresOnlyA48CharacterKeyWrappedWithOurPublicKey() throws Exception {
        h = new GatewayHarness("merchant", "secret");
        KeyManager keys = new KeyManager(h.app);
        keys.resetKeys();
        ApiClient api = Rennetix.posManager;
        // Wraps keys with the library's own RSA public key, the way the gateway's handshake does,
        // so parseKeyResponse can be fed replies without a server.
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(api.getModulus()), new BigInteger(api.getExponent()));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
        String key = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";
        String wrapped = Base64.getEncoder().encodeToString(rsa.doFinal(key.getBytes(StandardCharsets.UTF_8)));
        // A 48-character key is accepted and becomes the main key. A 4-character key, a block not
        // made with this public key, and a reply with no DES3Key must all give null.
        assertTrue(keys.parseKeyResponse(new JSONObject().put("DES3Key", wrapped).toString()) != null);
        assertEquals(key, keys.getDecryptedMainKey());
        String shortKey = Base64.getEncoder().encodeToString(rsa.doFinal("0123".getBytes(StandardCharsets.UTF_8)));
        assertNull(keys.parseKeyResponse(new JSONObject().put("DES3Key", shortKey).toString()));
        String badKey = Base64.getEncoder().encodeToString(new byte[128]);
        assertNull(keys.parseKeyResponse(new JSONObject().put("DES3Key", badKey).toString()));
        assertNull(keys.parseKeyResponse(new JSONObject().put("result", "SUCCESS").toString()));
        JSONObject reply = new JSONObject().put("result", "SUCCESS").put("DES3Key", badKey);
        // A reply encrypted with the current key is still decoded, but its unusable DES3Key must
        // not replace the stored main key.
        assertEquals("SUCCESS", keys.handleKeyResponse(StringCipher.encrypt(key, reply.toString())).getString("result"));
        assertEquals(key, keys.getDecryptedMainKey());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // With "wrong" as the second harness argument, the settlement must fail with the gateway
        // login's refusal message.
        h = new GatewayHarness("merchant", "wrong");
        h.mos.doSettlement();
        ResultData result = h.await(1);
        assertFalse(result.getResult());
        assertEquals("Invalid user name or password", result.getReason());
    }

    @Test
    public void loginOverThreeHoursOldSignsInAgain() throws Exception {
        h = new GatewayHarness("merchant", "secret");
        String key = cash();
        SharedPreferences preferences = h.app.getSharedPreferences("com.rennetix.mpos", Context.MODE_PRIVATE);
        // Backdates the stored login time by 4 h, that is 4 × 3600 × 1000 = 14,400,000 ms.
        long old = System.currentTimeMillis() - 4 * 3600 * 1000L;
        preferences.edit().putLong("time", old).commit();
        String session = preferences.getString("sessionID", "");
        // The main key stays the same while the login time is refreshed and the session id
        // changes, so only the login was redone, not the handshake.
        assertEquals(key, cash());
        assertTrue(preferences.getLong("time", 0) > old);
        assertNotEquals(session, preferences.getString("sessionID", ""));
    }

    @Test
    public void expiredSessionStartsTheHandshakeAgain() throws Exception {
        h = new GatewayHarness("merchant", "secret");
        String key = cash();
        // With its sessions cleared, the gateway answers the next request with SI "Session
        // expired". The library must then get a new key, and both payments must still reach the
        // ledger.
        h.gateway.expireSessions();
        assertNotEquals(key, cash());
        assertEquals(2, h.gateway.getLedger().size());
    }
}
