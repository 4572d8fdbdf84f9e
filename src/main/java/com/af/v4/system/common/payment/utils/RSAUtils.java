/*
 * Signs byte data and verifies string content with RSA, decoding keys from Base64 strings on each
 * call. Signing lets a GeneralSecurityException reach the caller. Verification turns every failure
 * into false and logs only the exception message.
 */
package com.af.v4.system.common.payment.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @className: RSAUtils
 * RSA签名工具类
 */
public class RSAUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(RSAUtils.class);

    /**
     * 签名算法
     */
    public enum SignatureSuite {
        /**
         * The only suite; its JCA algorithm name is read directly by sign and verifySign through
         * the private field.
         */
        SHA256("SHA256withRSA");

        private final String algorithm;

        SignatureSuite(String algorithm) {
            this.algorithm = algorithm;
        }
    }

    /**
     * RSA签名
     *
     * @param suite      签名算法
     * @param data       待签名数据
     * @param privateKey 私钥（Base64编码的PKCS#8）
     * @return 签名
     */
    public static byte[] sign(SignatureSuite suite, byte[] data, String privateKey) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(suite.algorithm);
        // The key string is Base64-decoded and parsed as PKCS#8 on every call, and nothing is
        // cached between calls.
        signature.initSign(KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKey))));
        signature.update(data);
        return signature.sign();
    }

    /**
     * RSA验签
     *
     * @param suite     签名算法
     * @param content   待验签内容
     * @param sign      签名（Base64）
     * @param publicKey 公钥（Base64编码的X.509）
     * @return 验签结果，密钥或签名无效时为false
     */
    public static boolean verifySign(SignatureSuite suite, String content, String sign, String publicKey) {
        try {
            Signature signature = Signature.getInstance(suite.algorithm);
            signature.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(publicKey))));
            // Content is encoded as UTF-8 before hashing, so the signer must have signed exactly
            // these UTF-8 bytes.
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decodeBase64(sign));
        } catch (Exception e) {
            // Catching Exception also covers a null content or key, so a caller gets false and
            // cannot tell a bad key from a mismatched signature.
            LOGGER.error("RSA验签失败: {}", e.getMessage());
            return false;
        }
    }
}
