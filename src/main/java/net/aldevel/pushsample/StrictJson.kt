/*
 * Parses JSON text into an org.json JSONObject, accepting only a single top-level object and
 * rejecting trailing data, duplicate keys, trailing commas, deep nesting and non-finite numbers.
 * objectValue drives one Parser, whose position cursor is shared by all its readers and only moves
 * forward. value looks at the next character and hands off to the object, array, string, literal
 * or number reader, recursing with depth + 1 for each member or element. A rejection throws
 * through require as IllegalArgumentException or through error as IllegalStateException, so
 * callers never receive a partial result.
 */
package net.aldevel.pushsample

import org.json.JSONArray
import org.json.JSONObject

internal object StrictJson {
    /**
     * A valid top-level array or scalar still fails at the final cast; for example "[1]" parses,
     * then throws.
     */
    fun objectValue(raw: String): JSONObject {
        val parser = Parser(raw)
        val value = parser.value(0)
        parser.whitespace()
        // Trailing whitespace is allowed, but anything else after the value, such as "{}x", is
        // rejected.
        require(parser.position == raw.length) { "JSON 후행 데이터" }
        return value as? JSONObject ?: error("JSON object 필요")
    }

    private class Parser(val text: String) {
        /**
         * Index of the next unread character; each reader advances it past what it consumed.
         */
        var position = 0

        fun whitespace() {
            // Only the four JSON whitespace characters are skipped; any other space character
            // reaches the next reader and fails there.
            while (position < text.length && text[position] in " \t\r\n") position += 1
        }

        private fun peek() = text.getOrNull(position)
        private fun take(c: Char) {
            require(peek() == c) { "JSON 구문 오류" }
            position += 1
        }

        fun value(depth: Int): Any {
            // The root is depth 0, so 65 nested levels are accepted and the 66th throws.
            require(depth <= 64) { "JSON depth 초과" }
            whitespace()
            return when (peek()) {
                '{' -> {
                    take('{')
                    val result = JSONObject()
                    // Tracks keys seen in this object only, so {"a":1,"a":2} throws rather than
                    // reaching put twice.
                    val keys = HashSet<String>()
                    whitespace()
                    if (peek() != '}') {
                        while (true) {
                            whitespace()
                            // Keys must be quoted strings; after a comma this also rejects a
                            // trailing comma such as {"a":1,}.
                            val key = string()
                            require(keys.add(key)) { "JSON 중복 key" }
                            whitespace()
                            take(':')
                            result.put(key, value(depth + 1))
                            whitespace()
                            if (peek() == '}') break
                            take(',')
                        }
                    }
                    // Consumes the closing brace, already confirmed by the peek before the break
                    // or by the empty-object check.
                    position += 1
                    result
                }
                '[' -> {
                    take('[')
                    whitespace()
                    val result = JSONArray()
                    if (peek() != ']') {
                        while (true) {
                            // A trailing comma as in [1,] sends ']' to number(), which throws.
                            result.put(value(depth + 1))
                            whitespace()
                            if (peek() == ']') break
                            take(',')
                        }
                    }
                    position += 1
                    result
                }
                '"' -> string()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", JSONObject.NULL)
                else -> number()
            }
        }

        private fun literal(word: String, value: Any): Any {
            require(text.startsWith(word, position)) { "JSON literal 오류" }
            position += word.length
            return value
        }

        private fun string(): String {
            take('"')
            val result = StringBuilder()
            while (position < text.length) {
                val c = text[position++]
                if (c == '"') return result.toString()
                // Raw characters below U+0020, such as an unescaped newline, are rejected.
                require(c >= ' ') { "JSON 문자열 control character" }
                if (c != '\\') {
                    result.append(c)
                    continue
                }
                require(position < text.length) { "JSON escape EOF" }
                when (val e = text[position++]) {
                    '"', '\\', '/' -> result.append(e)
                    'b' -> result.append('\b')
                    'f' -> result.append('\u000C')
                    'n' -> result.append('\n')
                    'r' -> result.append('\r')
                    't' -> result.append('\t')
                    'u' -> {
                        require(position + 4 <= text.length) { "JSON unicode EOF" }
                        val hex = text.substring(position, position + 4)
                        require(hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) { "JSON unicode 오류" }
                        result.append(hex.toInt(16).toChar())
                        position += 4
                    }

                    else -> error("JSON escape 오류")
                }
            }
            error("JSON 문자열 EOF")
        }

        private fun number(): Number {
            val start = position
            if (peek() == '-') position += 1
            // A leading zero ends the integer part, so "01" reads as 0 and the following 1 then
            // fails as unexpected data.
            when (peek()) {
                '0' -> position += 1
                in '1'..'9' -> while (peek() in '0'..'9') position += 1
                else -> error("JSON number 오류")
            }
            var integer = true
            if (peek() == '.') {
                integer = false
                position += 1
                require(peek() in '0'..'9') { "JSON fraction 오류" }
                while (peek() in '0'..'9') position += 1
            }
            if (peek() == 'e' || peek() == 'E') {
                integer = false
                position += 1
                if (peek() == '+' || peek() == '-') position += 1
                require(peek() in '0'..'9') { "JSON exponent 오류" }
                while (peek() in '0'..'9') position += 1
            }
            val raw = text.substring(start, position)
            // Integers that fit a Long stay Long; an overflowing one such as 9223372036854775808
            // falls through to Double.
            if (integer) raw.toLongOrNull()?.let { return it }
            val decimal = raw.toDouble()
            // Rejects values such as 1e999 that overflow to infinity.
            require(decimal.isFinite()) { "JSON nonfinite 오류" }
            return decimal
        }
    }
}
