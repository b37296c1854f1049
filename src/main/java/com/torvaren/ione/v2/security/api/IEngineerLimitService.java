package com.torvaren.ione.v2.security.api;

/**
 * 工程师（user_type 为 "1" 的用户）数量的许可限制
 */
public interface IEngineerLimitService {

    /**
     * @return 许可的工程师数减去现有工程师数，超出许可时为负数
     */
    int remain();

    /**
     * @return 再增加 num 个工程师是否仍在许可之内；num 不大于0时总是 true
     */
    boolean apply(int num);
}
