/*
 * Checks an incoming call push payload against the stored device binding and returns the first
 * rejection code, or null when it is accepted; valid is the boolean form of rejection. The checks
 * run in a fixed order: version and kind, binding availability, identity fields, identifier
 * formats, binding version, round numbers, message age, then ring expiry for incoming calls or the
 * close reason for closed calls.
 */
package com.beltaren.app

object BallCallPayload {
    private val decimal = Regex("[0-9]{1,32}"); private val uuid = Regex("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")
    /**
     * Clamps the remaining ring time to 0..60000 ms; expiresAt 70000 with now 5000 gives 60000,
     * and an expiry already past gives 0.
     */
    fun ringDurationMillis(expiresAt: Long, now: Long) = (expiresAt - now).coerceIn(0, 60000)
    /**
     * Yields a Long only for non-negative whole numbers up to 2^53-1, so 3.0 gives 3 while 3.5,
     * negatives, strings and null give null.
     */
    private fun integer(value: Any?) = (value as? Number)?.takeIf { it.toDouble().let { n -> n == it.toLong().toDouble() && n >= 0 && n <= 9007199254740991.0 } }?.toLong()
    fun valid(data: Map<String, Any>, binding: Map<String, Any>, now: Long) = rejection(data, binding, now) == null

    fun rejection(data: Map<String, Any>, binding: Map<String, Any>, now: Long): String? {
        val version = integer(data["version"]); if (version != 2L || data["type"] !in listOf("call.incoming", "call.closed")) return "INVALID_VERSION_OR_KIND"
        if (binding["available"] != true) return "BINDING_UNAVAILABLE"
        listOf("account_id" to "accountId", "installation_id" to "installationId", "binding_id" to "bindingId").forEach { (name, key) -> if (!(data[name] is String && data[name] == binding[key])) return "ACCOUNT_OR_INSTALLATION_MISMATCH" }
        if (!decimal.matches(data["call_id"] as? String ?: "") || !uuid.matches(data["call_uuid"] as? String ?: "") || !uuid.matches(data["delivery_id"] as? String ?: "")) return "INVALID_CALL_IDENTIFIERS"
        // Both sides must parse to the same integer of at least 1; two missing values compare
        // equal as null, and the fallback to 0 then rejects them.
        if (integer(data["binding_version"]) != integer(binding["bindingVersion"]) || (integer(data["binding_version"]) ?: 0L) < 1L) return "BINDING_VERSION_MISMATCH"
        val attempt = integer(data["attempt"]) ?: 0L; if (attempt !in 1L..Int.MAX_VALUE || integer(data["call_revision"]) == null) return "INVALID_ROUND"
        // Allows issued_at up to 30 s ahead of now and up to 120 s old; with now 200000, an
        // issuedAt of 70000 is 130000 ms old and is stale.
        val issuedAt = integer(data["issued_at_ms"]) ?: return "INVALID_TIMESTAMP"; if (issuedAt > now + 30000 || now - issuedAt > 120000) return "STALE_MESSAGE"
        if (data["type"] == "call.incoming") {
            val expires = integer(data["ring_expires_at_ms"]) ?: return "INVALID_RING_TIMESTAMP"
            if (expires <= now) return "RING_EXPIRED"; if (expires <= issuedAt) return "INVALID_RING_ORDER"
        } else if (data["reason"] !in listOf("answered_elsewhere", "declined", "busy", "line_busy", "timeout", "ended", "cancelled")) return "INVALID_CLOSE_REASON"
        return null
    }
}
