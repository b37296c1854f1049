/*
 * Stand-in for the platform's licence check outcome (not part of this module): Success, or Invalid
 * for every refusal.
 */
package com.torvaren.itone.enums;

public enum LicValidateResultType {
    Success,
    Invalid
}
