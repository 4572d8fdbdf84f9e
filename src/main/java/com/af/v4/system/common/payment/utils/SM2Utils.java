package com.af.v4.system.common.payment.utils;

import java.security.SecureRandom;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;

/**
 * @className: SM2Utils
 * SM2加解密及签名工具类，密文格式为C1C3C2
 */
public class SM2Utils {

    /**
     * SM2公钥加密
     */
    public static byte[] encrypt(BCECPublicKey publicKey, byte[] data) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // A new SecureRandom supplies the per-message random value, so encrypting the same data
        // twice gives different ciphertexts.
        engine.init(true, new ParametersWithRandom(toParameters(publicKey), new SecureRandom()));
        return engine.processBlock(data, 0, data.length);
    }

    /**
     * SM2私钥解密
     */
    public static byte[] decrypt(BCECPrivateKey privateKey, byte[] cipherData) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // Decryption needs no random source, but the mode must match the C1C3C2 layout used by
        // encrypt. A ciphertext whose C3 digest does not match makes processBlock throw
        // InvalidCipherTextException.
        engine.init(false, toParameters(privateKey));
        return engine.processBlock(cipherData, 0, cipherData.length);
    }

    /**
     * SM2私钥签名
     */
    public static byte[] sign(BCECPrivateKey privateKey, byte[] data) throws CryptoException {
        SM2Signer signer = new SM2Signer();
        // SM2 signing is randomized too, so two signatures over the same data differ yet both
        // verify.
        signer.init(true, new ParametersWithRandom(toParameters(privateKey), new SecureRandom()));
        signer.update(data, 0, data.length);
        return signer.generateSignature();
    }

    /**
     * SM2公钥验签
     */
    public static boolean verify(BCECPublicKey publicKey, byte[] data, byte[] sign) {
        SM2Signer signer = new SM2Signer();
        // Verification is deterministic, so the key parameters are passed without a random source.
        signer.init(false, toParameters(publicKey));
        signer.update(data, 0, data.length);
        return signer.verifySignature(sign);
    }

    private static ECPublicKeyParameters toParameters(BCECPublicKey publicKey) {
        return new ECPublicKeyParameters(publicKey.getQ(), toDomain(publicKey.getParameters()));
    }

    private static ECPrivateKeyParameters toParameters(BCECPrivateKey privateKey) {
        return new ECPrivateKeyParameters(privateKey.getD(), toDomain(privateKey.getParameters()));
    }

    private static ECDomainParameters toDomain(ECParameterSpec spec) {
        // Copies the curve, base point G, order N and cofactor H from the key's parameter spec
        // into the form the engines expect.
        return new ECDomainParameters(spec.getCurve(), spec.getG(), spec.getN(), spec.getH());
    }
}
