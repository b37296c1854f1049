package com.torvaren.ione.v2.security.web.third.constants;

/**
 * 关联用户操作: 绑定or解绑
 *
 * @: create --> bind user
 * @: delete --> unbind user
 */
public enum OperatorEnum {

    create, delete,

}
