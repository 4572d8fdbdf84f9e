/*
 * Checks SignUtils signing and verification for RSA, MD5 and SM2, plus the PSBC cipherInfo round
 * trip. Each test builds fresh parameters from params, so a change made for one assertion never
 * leaks into the next. The SM2 tests generate their own key pair before calling SignUtils.
 */
package com.af.v4.system.common.payment.utils;

import com.af.v4.system.common.payment.exceptions.PaymentException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * RSA、MD5签名验签，SM2加密签名及PSBC响应解析
 */
class SignUtilsTest {

    private static final String MD5_KEY = "md5-key";

    private static JSONObject params() {
        // body is empty on purpose: the MD5 test's expected string leaves it out, which shows that
        // empty values are excluded from the signed content.
        return new JSONObject().put("out_trade_no", "T001").put("total_fee", 100).put("body", "");
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * 每个测试自己的SM2密钥对与 channelId（密钥按 channelId 缓存）
     */
    private static JSONObject sm2Config(String channelId) throws Exception {
        // Passing the provider instance lets the curve name sm2p256v1 resolve without registering
        // Bouncy Castle globally; getEncoded yields X.509 and PKCS#8 bytes.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair keyPair = generator.generateKeyPair();
        return new JSONObject().put("channelId", channelId)
                .put("publicKey", base64(keyPair.getPublic().getEncoded()))
                .put("privateKey", base64(keyPair.getPrivate().getEncoded()));
    }

    @Test
    void rsaSignAndVerify() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        String privateKey = base64(keyPair.getPrivate().getEncoded());
        String publicKey = base64(keyPair.getPublic().getEncoded());

        JSONObject request = params();
        // The two-argument form writes the signature to sign, while the other forms name the
        // target field explicitly.
        SignUtils.signRequestParams(request, privateKey);
        String sign = request.getString("sign");
        JSONObject byType = params();
        SignUtils.signRequestParams(byType, "RSA_1_256", "signature", privateKey);
        JSONObject byDefault = params();
        // A null sign type falls back to RSA_1_256. The equality checks rely on the scheme giving
        // identical bytes for an identical key and content.
        SignUtils.signRequestParams(byDefault, null, "signature", privateKey);
        assertEquals(sign, byType.getString("signature"));
        assertEquals(sign, byDefault.getString("signature"));

        assertTrue(SignUtils.verifySign(request, "RSA_1_256", sign, publicKey));
        // put changes request and returns it, so this check runs against total_fee 101 with the
        // signature made over 100.
        assertFalse(SignUtils.verifySign(request.put("total_fee", 101), "RSA_1_256", sign, publicKey));
        // A key string that is not valid key material surfaces as PaymentException.
        assertThrows(PaymentException.class, () -> SignUtils.signRequestParams(params(), "bad-private-key"));
    }

    @Test
    void md5SignAndVerify() throws Exception {
        JSONObject request = params();
        SignUtils.signRequestParams(request, "MD5", "sign", MD5_KEY);
        JSONObject withMd5 = params();
        SignUtils.signRequestParamsWithMD5(withMd5, MD5_KEY);
        // Keys appear in alphabetical order, the empty body is dropped, sign is not yet present
        // and the key comes last as key=...; md5Upper then gives the uppercase hex digest.
        String expected = SignUtils.md5Upper("out_trade_no=T001&total_fee=100&key=" + MD5_KEY);
        assertEquals(expected, request.getString("sign"));
        assertEquals(expected, withMd5.getString("sign"));
        // The MD5 shortcut also records sign_type alongside sign.
        assertEquals("MD5", withMd5.getString("sign_type"));

        assertTrue(SignUtils.verifySign(request, "MD5", expected, MD5_KEY));
        // Verification passes although request already carries its own sign field, so that field
        // is not part of the checked content.
        assertTrue(SignUtils.verifySignWithMD5(request, MD5_KEY));
        request.put("total_fee", 1);
        assertFalse(SignUtils.verifySign(request, "MD5", expected, MD5_KEY));
        assertFalse(SignUtils.verifySignWithMD5(request, MD5_KEY));

        // An unsupported sign type such as SHA1 is rejected with PaymentException.
        assertThrows(PaymentException.class, () -> SignUtils.signRequestParams(params(), "SHA1", "sign", MD5_KEY));
    }

    @Test
    void sm2SignRequestForPsbc() throws Exception {
        JSONObject result = SignUtils.signRequestParamsWithSM2(params(), sm2Config("sm2-request"));
        // cipherInfo is two segments joined by the literal |+| (the backslashes escape regex
        // metacharacters): lowercase hex first, then Base64.
        String[] parts = result.getString("cipherInfo").split("\\|\\+\\|");
        assertEquals(2, parts.length);
        assertTrue(parts[0].matches("[0-9a-f]+"));
        Base64.getDecoder().decode(parts[1]);
    }

    @Test
    void parsePsbcPlainResponse() throws Exception {
        JSONObject config = sm2Config("psbc-response");
        String cipherInfo = SignUtils.signRequestParamsWithSM2(params(), config).getString("cipherInfo");
        assertTrue(params().similar(SignUtils.parsePsbcPlainResponse(cipherInfo, config)));
        // Input without the delimiter cannot be split into two segments and is rejected.
        assertThrows(PaymentException.class, () -> SignUtils.parsePsbcPlainResponse("no-delimiter", config));
        // Changes the character at index 10 to a different one: '0' becomes '1', and any other
        // character becomes '0'. Parsing must then fail.
        String forged = cipherInfo.substring(0, 10) + (cipherInfo.charAt(10) == '0' ? '1' : '0') + cipherInfo.substring(11);
        assertThrows(PaymentException.class, () -> SignUtils.parsePsbcPlainResponse(forged, config));
    }

    @Test
    void verifySignWithSM2() throws Exception {
        JSONObject config = sm2Config("sm2-verify");
        JSONObject result = SignUtils.signRequestParamsWithSM2(params(), config);
        assertTrue(SignUtils.verifySignWithSM2(result, config));
        String cipherInfo = result.getString("cipherInfo");
        int last = cipherInfo.length() - 3;
        // Replaces the character three places from the end with A, or with B if it was already A,
        // so it always differs from the original.
        char changed = cipherInfo.charAt(last) == 'A' ? 'B' : 'A';
        result.put("cipherInfo", cipherInfo.substring(0, last) + changed + cipherInfo.substring(last + 1));
        assertFalse(SignUtils.verifySignWithSM2(result, config));
    }
}
