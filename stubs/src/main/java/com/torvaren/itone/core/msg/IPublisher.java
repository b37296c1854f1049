/*
 * Stand-in for the platform's marker of a message publisher.
 */
package com.torvaren.itone.core.msg;

public interface IPublisher {
}
