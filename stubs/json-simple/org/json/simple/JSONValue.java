// Stand-in for json-simple's org.json.simple.JSONValue: a strict JSON parser (objects become
// JSONObject, arrays JSONArray, integers Long, other numbers Double; null on bad input) and writer.
package org.json.simple;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Only what the program needs of json-simple is here: writeJSONString, the Reader form of parse
 * and the JSONAware and JSONStreamAware hooks are absent.
 */
public class JSONValue {

    /** Parses one JSON value (surrounding white space allowed); null when the text is not JSON. */
    public static Object parse(String text) {
        if (text == null) return null;
        try {
            Parser p = new Parser(text);
            Object v = p.value();
            p.skipWs();
            return p.pos == text.length() ? v : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String toJSONString(Object value) {
        StringBuilder sb = new StringBuilder();
        write(value, sb);
        return sb.toString();
    }

    @SuppressWarnings("rawtypes")
    private static void write(Object v, StringBuilder sb) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String) {
            sb.append('"').append(escape((String) v)).append('"');
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : v.toString());
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Object o : ((Map) v).entrySet()) {
                Map.Entry e = (Map.Entry) o;
                if (!first) sb.append(',');
                first = false;
                sb.append('"').append(escape(String.valueOf(e.getKey()))).append("\":");
                write(e.getValue(), sb);
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            for (Iterator it = ((Collection) v).iterator(); it.hasNext(); ) {
                write(it.next(), sb);
                if (it.hasNext()) sb.append(',');
            }
            sb.append(']');
        } else {
            // Any other object is written as its escaped toString() inside quotes, whereas
            // json-simple writes a JSONAware value with its own toJSONString and writes any other
            // value's toString() bare.
            sb.append('"').append(escape(v.toString())).append('"');
        }
    }

    /** Escapes quotes, backslashes, slashes and control characters for a JSON string literal;
     *  null gives null. */
    public static String escape(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '/': sb.append("\\/"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || (c >= 0x7f && c <= 0x9f) || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /** Recursive-descent parser over the text; throws IllegalArgumentException on bad input. */
    private static final class Parser {
        final String s;
        int pos;

        Parser(String s) {
            this.s = s;
        }

        void skipWs() {
            while (pos < s.length() && " \t\r\n".indexOf(s.charAt(pos)) >= 0) pos++;
        }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " at " + pos);
        }

        char next() {
            if (pos >= s.length()) throw error("unexpected end");
            return s.charAt(pos++);
        }

        Object value() {
            skipWs();
            if (pos >= s.length()) throw error("unexpected end");
            char c = s.charAt(pos);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': pos++; return string();
                case 't': return literal("true", Boolean.TRUE);
                case 'f': return literal("false", Boolean.FALSE);
                case 'n': return literal("null", null);
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) return number();
                    throw error("unexpected '" + c + "'");
            }
        }

        Object literal(String word, Object v) {
            if (!s.startsWith(word, pos)) throw error("bad literal");
            pos += word.length();
            return v;
        }

        @SuppressWarnings("unchecked")
        JSONObject object() {
            JSONObject o = new JSONObject();
            pos++; // {
            skipWs();
            if (pos < s.length() && s.charAt(pos) == '}') { pos++; return o; }
            while (true) {
                skipWs();
                if (next() != '"') throw error("expected key");
                String key = string();
                skipWs();
                if (next() != ':') throw error("expected ':'");
                o.put(key, value());
                skipWs();
                char c = next();
                if (c == '}') return o;
                if (c != ',') throw error("expected ',' or '}'");
            }
        }

        JSONArray array() {
            JSONArray a = new JSONArray();
            pos++; // [
            skipWs();
            if (pos < s.length() && s.charAt(pos) == ']') { pos++; return a; }
            while (true) {
                a.add(value());
                skipWs();
                char c = next();
                if (c == ']') return a;
                if (c != ',') throw error("expected ',' or ']'");
            }
        }

        String string() { // opening quote already read
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') return sb.toString();
                if (c < 0x20) throw error("control character in string");
                if (c != '\\') { sb.append(c); continue; }
                char e = next();
                switch (e) {
                    case '"': case '\\': case '/': sb.append(e); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (pos + 4 > s.length()) throw error("bad \\u escape");
                        sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: throw error("bad escape");
                }
            }
        }

        Object number() {
            int start = pos;
            if (s.charAt(pos) == '-') pos++;
            int digits = pos;
            while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
            if (pos == digits || (s.charAt(digits) == '0' && pos - digits > 1)) throw error("bad number");
            boolean decimal = false;
            if (pos < s.length() && s.charAt(pos) == '.') {
                decimal = true;
                pos++;
                int frac = pos;
                while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
                if (pos == frac) throw error("bad number");
            }
            if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                decimal = true;
                pos++;
                if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) pos++;
                int exp = pos;
                while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
                if (pos == exp) throw error("bad number");
            }
            String t = s.substring(start, pos);
            if (!decimal) {
                try {
                    return Long.valueOf(t);
                } catch (NumberFormatException tooBig) {
                    return Double.valueOf(t);
                }
            }
            return Double.valueOf(t);
        }
    }
}
