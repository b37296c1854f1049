/*
 * Stand-in for the platform's three-state flag of annotations: DEFAULT is "not set".
 */
package com.torvaren.itone.annotations;

public enum BoolType {
    TRUE,
    FALSE,
    DEFAULT
}
