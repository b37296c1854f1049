/*
 * Hashes passwords with Shiro's Sha256Hash using a constant salt and iteration count, so the same
 * input always gives the same hex string, which callers compare with the stored value.
 */
package com.torvaren.ione.v2.security.web.permission.credentials;

import org.apache.shiro.crypto.hash.Sha256Hash;

/**
 * 密码加密：SHA-256，固定盐 itone，迭代1024次，十六进制输出。结果与已存储的密码直接比较。
 */
public class PasswordHelper {

    private static final String SALT = "itone";

    private static final int ITERATIONS = 1024;

    /**
     * @return 加密后的密码；plain 为 null 时返回 null
     */
    public String encryptPassword(String plain) {
        if (plain == null) {
            return null;
        }
        return new Sha256Hash(plain, SALT, ITERATIONS).toHex();
    }
}
