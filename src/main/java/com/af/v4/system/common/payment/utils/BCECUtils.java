/*
 * Turns encoded SM2 key bytes into Bouncy Castle EC key objects, the key types SM2Utils takes as
 * input.
 */
package com.af.v4.system.common.payment.utils;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * @className: BCECUtils
 * SM2（sm2p256v1）密钥转换工具类
 */
public class BCECUtils {

    /**
     * One provider instance is passed straight to KeyFactory.getInstance, so Bouncy Castle need
     * not be registered globally before these calls.
     */
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    /**
     * X.509编码的公钥转换为EC公钥
     */
    public static BCECPublicKey convertX509ToECPublicKey(byte[] x509Bytes) throws GeneralSecurityException {
        // The cast holds because a Bouncy Castle KeyFactory returns its own key classes; bytes
        // that are not valid X.509 make generatePublic throw an InvalidKeySpecException, which is
        // a GeneralSecurityException.
        return (BCECPublicKey) KeyFactory.getInstance("EC", PROVIDER).generatePublic(new X509EncodedKeySpec(x509Bytes));
    }

    /**
     * PKCS#8编码的私钥转换为EC私钥
     */
    public static BCECPrivateKey convertPKCS8ToECPrivateKey(byte[] pkcs8Bytes) throws GeneralSecurityException {
        return (BCECPrivateKey) KeyFactory.getInstance("EC", PROVIDER).generatePrivate(new PKCS8EncodedKeySpec(pkcs8Bytes));
    }
}
