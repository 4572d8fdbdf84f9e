/*
 * Signs outgoing payment parameters and checks the signatures on responses, using RSA-SHA256 or an
 * MD5 digest with an appended key, and for the SM2 channel encrypts and signs whole bodies. For
 * RSA and MD5, parameters go through filterParams and then buildSignString to form the canonical
 * string that is signed or checked. For SM2, the body is encrypted with the channel's public key,
 * the Base64 ciphertext is signed with its private key, and both are joined with "|+|". Both SM2
 * keys are read from the payment config on first use and cached per channelId in two shared static
 * maps, so any thread can use them without an earlier set-up call.
 */
package com.af.v4.system.common.payment.utils;

import com.af.v4.system.common.payment.exceptions.PaymentException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.pqc.legacy.math.linearalgebra.ByteUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @className: SignUtils
 * 支付签名工具类
 */
public class SignUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignUtils.class);
    /**
     * Values compared against the caller's signType: generateSign compares them ignoring case,
     * verifySign compares them exactly.
     */
    private static final String SIGN_TYPE_RSA = "RSA_1_256";
    private static final String SIGN_TYPE_MD5 = "MD5";
    private static final String SIGN_TYPE_SM2 = "SM2";
    // PSBC密钥缓存
    private static final ConcurrentMap<String, BCECPrivateKey> PSBC_PRIVATE_KEY_CACHE = new ConcurrentHashMap<>();
    /**
     * Filled only by loadPSBCKeys, in the same call as the private-key map, so a channelId missing
     * from one map is missing from the other. Nothing in this class removes an entry, so later
     * config changes for a cached channelId have no effect.
     */
    private static final ConcurrentMap<String, BCECPublicKey> PSBC_PUBLIC_KEY_CACHE = new ConcurrentHashMap<>();

    /**
     * 对请求参数进行签名处理
     *
     * @param reqParams  请求参数
     * @param signType   签名类型
     * @param signKey    签名字段名称
     * @param privateKey 私钥
     */
    public static void signRequestParams(JSONObject reqParams,
                                         String signType, String signKey, String privateKey) {
        // Any failure, including the PaymentException thrown by generateSign, is caught below and
        // rethrown as a new PaymentException, so callers see a single exception type.
        try {
            // 1. 转换JSON参数为Map并过滤无效参数
            Map<String, String> filteredParams = filterParams(reqParams.toMap());

            // 2. 构建签名字符串
            String preStr = buildSignString(filteredParams);
            LOGGER.info("待签名字符串: {}", preStr);

            // 3. 生成签名
            // 默认为RSA256
            signType = Optional.ofNullable(signType).orElse(SIGN_TYPE_RSA);
            // Signs only the filtered, sorted parameters. The signature field is added after
            // signing, so a later call to filterParams drops it again when the key is "sign".
            String sign = generateSign(signType, preStr, privateKey);

            // 4. 将签名添加到请求参数中
            reqParams.put(signKey, sign);
            LOGGER.info("签名生成成功: signType={}, sign={}", signType, sign);
            LOGGER.info("加签后的请求参数: reqParams={}", reqParams);
        } catch (Exception e) {
            LOGGER.error(" 签名生成失败: {}", e.getMessage(), e);
            throw new PaymentException("签名生成失败", String.valueOf(e));
        }
    }

    /**
     * Uses "sign" as the field name, which filterParams excludes, so signing the same object twice
     * signs the same string.
     */
    public static void signRequestParams(JSONObject reqParams, String privateKey) {
        signRequestParams(reqParams, SIGN_TYPE_RSA, "sign", privateKey);
    }

    /**
     * 生成签名
     */
    private static String generateSign(String signType, String preStr, String privateKey) {
        // SIGN_TYPE_RSA 即 RSA
        if (SIGN_TYPE_RSA.equalsIgnoreCase(signType)) {
            try {
                byte[] signature = RSAUtils.sign(
                        RSAUtils.SignatureSuite.SHA256,
                        preStr.getBytes(StandardCharsets.UTF_8),
                        privateKey);
                return new String(Base64.encodeBase64(signature), StandardCharsets.UTF_8);
            } catch (Exception e) {
                LOGGER.error("签名生成失败: {}", e.getMessage(), e);
                throw new PaymentException("RSA签名生成失败", String.valueOf(e));
            }
        } else if (SIGN_TYPE_MD5.equalsIgnoreCase(signType)) {
            // In the MD5 mode the privateKey argument serves as a shared secret: for preStr "a=1"
            // and key K, the digest input is "a=1&key=K".
            return md5Upper(preStr + "&key=" + privateKey);
        } else {
            throw new PaymentException("不支持的签名方式: " + signType);
        }
    }

    /**
     * 对响应数据进行签名验证
     *
     * @param response  响应参数
     * @param signType  签名类型
     * @param sign      签名字符串
     * @param publicKey 公钥
     * @return 签名验证结果
     */
    public static boolean verifySign(JSONObject response, String signType, String sign, String publicKey) {
        // The type must match exactly, case included. Any other value, including null, returns
        // false without reading the response.
        if (SIGN_TYPE_RSA.equals(signType)) {
            // 1. 过滤参数并构建签名字符串
            Map<String, String> filteredParams = filterParams(response.toMap());
            String repreStr = buildSignString(filteredParams);
            LOGGER.info("待验签字符串: {}", repreStr);
            // 2. 进行签名验证
            return RSAUtils.verifySign(
                    RSAUtils.SignatureSuite.SHA256,
                    repreStr, sign, publicKey);
        } else if (SIGN_TYPE_MD5.equals(signType)) {
            // 1. 过滤参数并构建签名字符串
            Map<String, String> filteredParams = filterParams(response.toMap());
            String repreStr = buildSignString(filteredParams);
            LOGGER.info("待验签字符串: {}", repreStr);
            // The publicKey argument is the shared MD5 secret here, appended exactly as
            // generateSign appends it. The sign itself never enters the string because
            // filterParams drops the "sign" key.
            String calc = md5Upper(repreStr + "&key=" + publicKey);
            return calc.equalsIgnoreCase(sign);
        } else {
            return false;
        }
    }

    /**
     * 过滤参数（排除空值和sign字段）
     */
    public static Map<String, String> filterParams(Map<String, Object> params) {
        // Removes only the key "sign": other keys such as "sign_type" stay and are signed. Null
        // values and values whose text is empty are dropped. Nested objects are kept as their
        // toString text. Keys come from a Map, so toMap never meets a duplicate.
        return params.entrySet().stream()
                // 过滤掉sign参数和空参数
                .filter(entry -> !"sign".equals(entry.getKey()) && entry.getValue() != null && !entry.getValue().toString().isEmpty())
                // 转换值为字符串
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().toString()));
    }

    /**
     * 构建签名字符串
     * 得到形如"key1=value1&key2=value2..."的字符串
     * key在所有参数中按照字典序排列
     */
    public static String buildSignString(Map<String, String> params) {
        // Sorts by natural String order, so uppercase keys come before lowercase ones. For {b=2,
        // a=1} the result is "a=1&b=2", and an empty map gives an empty string.
        return params.entrySet().stream()
                // 按key排序
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                // 参数间用&分隔
                .collect(Collectors.joining("&"));
    }

    /**
     * 计算字符串的MD5摘要（大写）
     */
    public static String md5Upper(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask keeps negative bytes from sign-extending: byte -1 gives "ff", not
                // "ffffffff".
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1) {
                    // Pads single-digit bytes so that each byte takes two characters. For example
                    // 0x0A becomes "0a", and the digest is always 32 hex characters.
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5算法不可用", e);
        }
    }

    /**
     * 对请求参数进行MD5签名处理
     * <p>
     * 1.参数去空过滤 @see filterParams 方法
     * 2.生成字符串并且字典序排序 @see buildSignString 方法
     * 3.参数格式化
     * 4.md5方法 @see md5Upper 方法
     * <p>
     * MD5(&key=KEY)
     *
     * @param reqParams 请求参数
     * @param md5Key    MD5密钥
     */
    public static void signRequestParamsWithMD5(JSONObject reqParams, String md5Key) throws Exception {
        try {

            // 1. 过滤参数（参数去空）
            Map<String, String> filteredParams = filterParams(reqParams.toMap());

            // 2. 构建签名字符串（参数字典序）
            String preStr = buildSignString(filteredParams);

            // 3. 拼接密钥
            String signString = preStr + "&key=" + md5Key;
            // Logs only the parameter part, so the key appended above does not appear in the log.
            LOGGER.info("待签名字符串: {}", preStr);

            // 4. 生成MD5签名（大写）
            String sign = md5Upper(signString);

            // 5. 将签名添加到请求参数中
            reqParams.put("sign", sign);
            // "sign_type" is added after the digest is computed. A response that echoes it back
            // will have it included when verifySignWithMD5 rebuilds the string.
            reqParams.put("sign_type", SIGN_TYPE_MD5);

            LOGGER.info("MD5签名生成成功: sign={}", sign);
            LOGGER.info("加签后的请求参数: reqParams={}", reqParams);
        } catch (Exception e) {
            LOGGER.error("MD5签名生成失败: {}", e.getMessage(), e);
            // Unlike the other signing methods, this one rethrows a checked Exception, so callers
            // must declare or handle it.
            throw new Exception("MD5签名生成失败", e);
        }
    }

    /**
     * 对响应数据进行MD5签名验证
     *
     * @param response 响应参数
     * @param md5Key   MD5密钥
     * @return 验签结果
     */
    public static boolean verifySignWithMD5(JSONObject response, String md5Key) {
        try {
            // 1. 过滤参数并构建签名字符串
            Map<String, String> filteredParams = filterParams(response.toMap());
            String repreStr = buildSignString(filteredParams);
            // 2. 拼接密钥
            String signString = repreStr + "&key=" + md5Key;

            LOGGER.info("待验签字符串: {}", repreStr);

            // 3. 生成MD5签名
            String calc = md5Upper(signString);
            // optString does not throw when "sign" is absent. The missing value then fails the
            // comparison below, so the method returns false.
            String responseSign = response.optString("sign");

            LOGGER.info("计算的签名: {}", calc);
            LOGGER.info("响应中的签名: {}", responseSign);

            // 4. 进行签名验证
            boolean result = calc.equalsIgnoreCase(responseSign);
            LOGGER.info("MD5验签结果: {}", result);
            return result;
        } catch (Exception e) {
            LOGGER.error("MD5验签失败: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * 对请求参数进行SM2签名处理
     * <p>
     * 对当前报文体进行公钥加密并签名，拼装成{"cipherInfo":"签名|+|密文"}格式的json串
     *
     * @param reqParams     请求参数
     * @param paymentConfig 支付配置
     * @return 签名结果
     */
    public static JSONObject signRequestParamsWithSM2(JSONObject reqParams, JSONObject paymentConfig) {
        try {
            LOGGER.info("待加密签名参数: {}", reqParams);

            // 1. 使用公钥对当前报文体进行加密
            String ciphertext = encryptWithSM2(paymentConfig, String.valueOf(reqParams));
            LOGGER.info("SM2加密结果: {}", ciphertext);

            // 2. 对密文进行签名
            String signature = signWithSM2(ciphertext, paymentConfig);
            LOGGER.info("SM2签名结果: {}", signature);

            // 3. 拼装为加密信息
            String cipherInfo = signature + "|+|" + ciphertext;
            LOGGER.info("SM2加密信息: {}", cipherInfo);

            // 4. 拼装响应结果
            JSONObject result = new JSONObject();
            result.put("cipherInfo", cipherInfo);
            return result;
        } catch (Exception e) {
            LOGGER.error("SM2签名失败: {}", e.getMessage(), e);
            throw new PaymentException("SM2签名失败", String.valueOf(e));
        }
    }

    /**
     * 对响应数据进行SM2签名验证
     *
     * @param response      响应参数（包含cipherInfo字段）
     * @param paymentConfig 支付配置
     * @return 验签结果
     */
    public static boolean verifySignWithSM2(JSONObject response, JSONObject paymentConfig) {
        try {
            String cipherInfo = response.getString("cipherInfo");
            String delimiter = "|+|";
            // If the delimiter is absent, idx is -1 and substring throws. The catch below turns
            // that into false, so a malformed cipherInfo reads as a failed check.
            int idx = cipherInfo.indexOf(delimiter);
            String signature = cipherInfo.substring(0, idx);
            String ciphertext = cipherInfo.substring(idx + delimiter.length());

            String channelId = paymentConfig.optString("channelId");
            BCECPublicKey publicKey = PSBC_PUBLIC_KEY_CACHE.get(channelId);
            if (publicKey == null) {
                loadPSBCKeys(paymentConfig);
                publicKey = PSBC_PUBLIC_KEY_CACHE.get(channelId);
            }

            // 对密文（Base64字符串）验证SM2签名
            boolean result = SM2Utils.verify(publicKey, ciphertext.getBytes(StandardCharsets.UTF_8),
                    ByteUtils.fromHexString(signature));
            LOGGER.info("SM2验签结果: {}", result);
            return result;
        } catch (Exception e) {
            LOGGER.error("SM2验签失败: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * 解析 PSBC 明文响应：{sign}|+|{密文Base64}
     */
    public static JSONObject parsePsbcPlainResponse(String response, JSONObject paymentConfig) {
        try {
            String delimiter = "|+|";
            int idx = response.indexOf(delimiter);
            // Rejects both a missing delimiter (-1) and one at position 0, which would leave the
            // signature empty.
            if (idx <= 0) {
                throw new PaymentException("非法的PSBC响应格式，未找到分隔符|+|");
            }
            String ciphertext = response.substring(idx + delimiter.length());
            // 验签通过后解密
            if (!verifySignWithSM2(new JSONObject().put("cipherInfo", response), paymentConfig)) {
                throw new PaymentException("PSBC响应验签失败");
            }
            return decryptPsbcCiphertextToJson(ciphertext, paymentConfig);
        } catch (Exception e) {
            LOGGER.error("解析PSBC明文响应失败: {}", e.getMessage(), e);
            // The PaymentExceptions thrown above are also caught here and wrapped again under this
            // message.
            throw new PaymentException("解析PSBC明文响应失败", String.valueOf(e));
        }
    }

    /**
     * 使用 PSBC SM2 私钥解密密文（Base64）到 JSON 对象
     */
    public static JSONObject decryptPsbcCiphertextToJson(String ciphertext, JSONObject paymentConfig) {
        try {
            String channelId = paymentConfig.optString("channelId");
            BCECPrivateKey privateKey = PSBC_PRIVATE_KEY_CACHE.get(channelId);
            if (privateKey == null) {
                loadPSBCKeys(paymentConfig);
                privateKey = PSBC_PRIVATE_KEY_CACHE.get(channelId);
            }
            byte[] cipherBytes = org.bouncycastle.util.encoders.Base64.decode(ciphertext);
            // Reverses encryptWithSM2: Base64-decode the ciphertext, decrypt it with the channel's
            // private key, then Base64-decode the result again. The extra decode is needed because
            // the plaintext was Base64-encoded before encryption.
            byte[] encodedPlainBytes = SM2Utils.decrypt(privateKey, cipherBytes);
            byte[] plainBytes = org.bouncycastle.util.encoders.Base64.decode(encodedPlainBytes);
            String json = new String(plainBytes, StandardCharsets.UTF_8);
            return new JSONObject(json);
        } catch (Exception e) {
            LOGGER.error("PSBC密文解密失败: {}", e.getMessage(), e);
            throw new PaymentException("PSBC密文解密失败", String.valueOf(e));
        }
    }

    /**
     * 使用SM2公钥加密
     *
     * @param paymentConfig 支付配置
     * @param plaintext     待加密的明文
     * @return 加密后的Base64字符串
     */
    private static String encryptWithSM2(JSONObject paymentConfig, String plaintext)
            throws InvalidCipherTextException {
        // The channelId chooses both the cache entry and the key pair. Keys are loaded from this
        // same config when no entry exists yet.
        String channelId = paymentConfig.optString("channelId");

        // 从缓存中获取公钥
        BCECPublicKey publicKey = PSBC_PUBLIC_KEY_CACHE.get(channelId);
        if (publicKey == null) {
            // 如果缓存中没有公钥，重新加载
            loadPSBCKeys(paymentConfig);
            publicKey = PSBC_PUBLIC_KEY_CACHE.get(channelId);
        }

        // 1. 将明文转换为字节数组
        byte[] plaintextBytes = plaintext.getBytes(StandardCharsets.UTF_8);
        // 2. Base64编码
        byte[] encodedPlaintext = org.bouncycastle.util.encoders.Base64.encode(plaintextBytes);
        // 3. 加密操作
        byte[] ciphertextBytes = SM2Utils.encrypt(publicKey, encodedPlaintext);
        // 4. 将加密结果转换为Base64字符串
        return org.bouncycastle.util.encoders.Base64.toBase64String(ciphertextBytes);
    }


    /**
     * 使用SM2私钥对密文进行签名
     *
     * @param ciphertext    密文（Base64格式）
     * @param paymentConfig 支付配置
     * @return 签名结果（十六进制字符串）
     */
    private static String signWithSM2(String ciphertext, JSONObject paymentConfig) throws CryptoException {
        // Uses the same lazy lookup as encryptWithSM2. Either method may be the first to trigger
        // loadPSBCKeys for a channel.
        String channelId = paymentConfig.optString("channelId");

        // 从缓存中获取私钥
        BCECPrivateKey privateKey = PSBC_PRIVATE_KEY_CACHE.get(channelId);
        if (privateKey == null) {
            // 如果缓存中没有私钥，重新加载
            loadPSBCKeys(paymentConfig);
            privateKey = PSBC_PRIVATE_KEY_CACHE.get(channelId);
        }

        // 1. 密文转换为字节数组（直接使用Base64字符串）
        byte[] signCiphertextBytes = ciphertext.getBytes(StandardCharsets.UTF_8);
        // 2. 使用SM2私钥进行签名
        byte[] sign = SM2Utils.sign(privateKey, signCiphertextBytes);
        // 3. 将签名结果转换为16进制字符串
        return ByteUtils.toHexString(sign);
    }

    /**
     * 加载邮储银行的密钥
     *
     * @param paymentConfig 支付配置
     */
    private static void loadPSBCKeys(JSONObject paymentConfig) {
        try {
            // Both keys are decoded before either is cached. If one fails to parse, neither map
            // gains an entry and the next call tries again.
            String channelId = paymentConfig.optString("channelId");

            // 从配置中加载公钥和私钥
            byte[] publicKeyBytes = org.bouncycastle.util.encoders.Base64.decode(paymentConfig.optString("publicKey"));
            // The public key is expected as X.509 SubjectPublicKeyInfo bytes and the private key
            // as PKCS#8. Both arrive as Base64 text in the config.
            BCECPublicKey publicKey = BCECUtils.convertX509ToECPublicKey(publicKeyBytes);

            byte[] privateKeyBytes = org.bouncycastle.util.encoders.Base64.decode(paymentConfig.optString("privateKey"));
            BCECPrivateKey privateKey = BCECUtils.convertPKCS8ToECPrivateKey(privateKeyBytes);

            // 缓存密钥
            PSBC_PUBLIC_KEY_CACHE.put(channelId, publicKey);
            PSBC_PRIVATE_KEY_CACHE.put(channelId, privateKey);

            LOGGER.info("邮储银行密钥加载成功，渠道ID: {}", channelId);
        } catch (Exception e) {
            LOGGER.error("邮储银行密钥加载失败", e);
            // Failures surface as RuntimeException. Every public caller shown here catches it,
            // rethrowing as PaymentException or returning false.
            throw new RuntimeException("获取密钥出错", e);
        }
    }

}
