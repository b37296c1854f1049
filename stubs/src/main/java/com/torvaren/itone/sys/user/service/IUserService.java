/*
 * Stand-in for the platform's remote user service type; the security module only names it.
 */
package com.torvaren.itone.sys.user.service;

public interface IUserService {
}
