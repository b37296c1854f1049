/*
 * Stand-in for the platform's RPC signal "answer with this HTTP status and no result".
 */
package com.torvaren.itone.core.jsonrpc.engine;

public class SetHttpStatusException extends Exception {
    private final int status;

    public SetHttpStatusException(int status) {
        super("HTTP " + status);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
