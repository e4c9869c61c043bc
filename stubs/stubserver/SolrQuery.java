/*
 * Stand-in for the Solr query parser behind the search API (part of the replacement server): the
 * subset of the Lucene syntax that the app's queries use.
 *   field:value     a document field; values of TEXT_FIELDS match as substrings, other fields
 *                   exactly; a trailing * matches a prefix; field:* matches any value; *:* all
 *   word, "phrase"  free text (see SearchApi.freeText)
 *   AND / && , OR / || , NOT / ! / -term, ( ... )
 * Terms side by side are joined with AND. Matching ignores case, full/half width and
 * katakana/hiragana differences.
 */
package stubserver;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the query by recursive descent into a tree of matching closures and tests each JSON
 * document against that tree in memory. It keeps a token cursor and a count of enclosing
 * negations, so that only words outside any NOT are collected for ranking. One difference from
 * Solr's standard parser: terms placed side by side here are always ANDed, while Solr joins them
 * with its default operator, which is OR unless q.op sets otherwise.
 */
final class SolrQuery {

    /** Fields whose values match a query value contained in them. */
    static final Set<String> TEXT_FIELDS = new HashSet<>(Arrays.asList(
            "poi_name", "poi_yomi", "address", "address_yomi", "pref_name", "city_name", "line_name",
            "category_name", "category1_name", "category2_name"));

    interface Node {
        boolean matches(JSONObject doc);
    }

    /** A parsed query: the test, and the words it looks for (for ranking; negated ones left out). */
    static final class Parsed {
        final Node node;
        final List<String> words;

        Parsed(final Node node, final List<String> words) {
            this.node = node;
            this.words = words;
        }

        boolean matches(final JSONObject doc) {
            return node.matches(doc);
        }
    }

    private final List<String> tokens;
    private final Function<JSONObject, String> freeText;
    private final List<String> words = new ArrayList<>();
    private int negations;
    private int next;

    private SolrQuery(final List<String> tokens, final Function<JSONObject, String> freeText) {
        this.tokens = tokens;
        this.freeText = freeText;
    }

    /**
     * Parses q. An empty query matches nothing. A syntax error is an IllegalArgumentException.
     * freeText gives the text a bare word is looked up in.
     */
    static Parsed parse(final String q, final Function<JSONObject, String> freeText) {
        final List<String> tokens = tokenize(q == null ? "" : q);
        if (tokens.isEmpty()) {
            return new Parsed(doc -> false, new ArrayList<>());
        }
        final SolrQuery parser = new SolrQuery(tokens, freeText);
        final Node node = parser.or();
        if (parser.next < tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + tokens.get(parser.next) + "' in q=" + q);
        }
        return new Parsed(node, parser.words);
    }

    // ---------------------------------------------------------------------------------------------
    // Grammar: or := and (OR and)* ; and := unary ((AND)? unary)* ; unary := NOT unary | ( or ) | term

    private Node or() {
        Node left = and();
        while (peekIs("OR", "||")) {
            next++;
            final Node a = left;
            final Node b = and();
            left = doc -> a.matches(doc) || b.matches(doc);
        }
        return left;
    }

    private Node and() {
        Node left = unary();
        while (next < tokens.size() && !peekIs("OR", "||") && !")".equals(tokens.get(next))) {
            if (peekIs("AND", "&&")) {
                next++;
            }
            final Node a = left;
            final Node b = unary();
            left = doc -> a.matches(doc) && b.matches(doc);
        }
        return left;
    }

    private Node unary() {
        if (next >= tokens.size()) {
            throw new IllegalArgumentException("query ends too early");
        }
        final String token = tokens.get(next++);
        if ("NOT".equals(token) || "!".equals(token)) {
            negations++;
            final Node inner = unary();
            negations--;
            return doc -> !inner.matches(doc);
        }
        if ("(".equals(token)) {
            final Node inner = or();
            if (next >= tokens.size() || !")".equals(tokens.get(next))) {
                throw new IllegalArgumentException("missing ')'");
            }
            next++;
            return inner;
        }
        if (")".equals(token) || "AND".equals(token) || "OR".equals(token)) {
            throw new IllegalArgumentException("unexpected '" + token + "'");
        }
        if (token.startsWith("-") && token.length() > 1) {
            negations++;
            final Node inner = term(token.substring(1));
            negations--;
            return doc -> !inner.matches(doc);
        }
        if (token.startsWith("+") && token.length() > 1) {
            return term(token.substring(1));
        }
        return term(token);
    }

    private boolean peekIs(final String a, final String b) {
        return next < tokens.size() && (a.equals(tokens.get(next)) || b.equals(tokens.get(next)));
    }

    private Node term(final String token) {
        final int colon = fieldEnd(token);
        if (colon < 0) {
            final String word = normalize(unquote(token));
            remember(word);
            return doc -> normalize(freeText.apply(doc)).contains(word);
        }
        final String field = token.substring(0, colon);
        final String raw = token.substring(colon + 1);
        if ("*".equals(field) && "*".equals(raw)) {
            return doc -> true;
        }
        if ("*".equals(raw)) {
            return doc -> !values(doc, field).isEmpty();
        }
        final boolean quoted = raw.startsWith("\"");
        // Only a trailing * counts as a wildcard in this stub, and a * elsewhere is matched as a
        // literal character; Lucene's parser also accepts * inside a term and ? for a single
        // character.
        final boolean prefix = !quoted && raw.endsWith("*");
        final String value = normalize(unquote(prefix ? raw.substring(0, raw.length() - 1) : raw));
        final boolean text = TEXT_FIELDS.contains(field);
        if (text) {
            remember(value);
        }
        return doc -> {
            for (final String v : values(doc, field)) {
                final String n = normalize(v);
                if (text ? n.contains(value) : (prefix ? n.startsWith(value) : n.equals(value))) {
                    return true;
                }
            }
            return false;
        };
    }

    private void remember(final String word) {
        if (negations == 0 && !word.isEmpty()) {
            words.add(word);
        }
    }

    /** Index of the ':' after a field name ([A-Za-z_][A-Za-z0-9_]* or *), or -1. */
    private static int fieldEnd(final String token) {
        final int colon = token.indexOf(':');
        if (colon <= 0 || token.startsWith("\"")) {
            return -1;
        }
        final String field = token.substring(0, colon);
        if ("*".equals(field)) {
            return colon;
        }
        for (int i = 0; i < field.length(); i++) {
            final char c = field.charAt(i);
            final boolean ok = c == '_' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (i > 0 && c >= '0' && c <= '9');
            if (!ok) {
                return -1;
            }
        }
        return colon;
    }

    /** A field's values as strings: arrays give their elements; an absent field none. */
    static List<String> values(final JSONObject doc, final String field) {
        final List<String> list = new ArrayList<>();
        final Object value = doc.opt(field);
        if (value instanceof JSONArray) {
            final JSONArray a = (JSONArray) value;
            for (int i = 0; i < a.length(); i++) {
                final Object item = a.opt(i);
                if (item != null && item != JSONObject.NULL) {
                    list.add(asString(item));
                }
            }
        } else if (value != null && value != JSONObject.NULL) {
            list.add(asString(value));
        }
        return list;
    }

    private static String asString(final Object value) {
        if (value instanceof Number) {
            final double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d)) {
                return Long.toString((long) d);
            }
        }
        return String.valueOf(value);
    }

    private static String unquote(final String s) {
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /** NFKC, lower case, katakana as hiragana. */
    static String normalize(final String s) {
        final String n = Normalizer.normalize(s, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        final StringBuilder sb = new StringBuilder(n.length());
        for (int i = 0; i < n.length(); i++) {
            final char c = n.charAt(i);
            sb.append(c >= '\u30A1' && c <= '\u30F6' ? (char) (c - 0x60) : c);
        }
        return sb.toString();
    }

    /**
     * Splits on white space and parentheses; "..." stays one token (quotes kept) and a backslash
     * takes the next character literally.
     */
    private static List<String> tokenize(final String q) {
        final List<String> tokens = new ArrayList<>();
        final StringBuilder current = new StringBuilder();
        int i = 0;
        while (i < q.length()) {
            final char c = q.charAt(i);
            if (Character.isWhitespace(c) || c == '\u3000') {
                flush(current, tokens);
                i++;
            } else if ((c == '(' || c == ')') && current.length() == 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else if (c == ')') {
                flush(current, tokens);
                tokens.add(")");
                i++;
            } else if (c == '"') {
                final int end = q.indexOf('"', i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("unbalanced quote");
                }
                current.append(q, i, end + 1);
                i = end + 1;
            } else if (c == '\\' && i + 1 < q.length()) {
                current.append(q.charAt(i + 1));
                i += 2;
            } else {
                current.append(c);
                i++;
            }
        }
        flush(current, tokens);
        return tokens;
    }

    private static void flush(final StringBuilder current, final List<String> tokens) {
        if (current.length() > 0) {
            tokens.add(current.toString());
            current.setLength(0);
        }
    }
}
