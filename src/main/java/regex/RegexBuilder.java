/*
 * Builds the pattern by walking each trie depth-first. alternatives returns one term per child of
 * a node: the child's edge label followed by a group of that child's own terms. group joins terms
 * with '|' inside a non-capturing group, made optional when the child also ends a key, so both the
 * prefix alone and its longer keys match. build adds one "\+"-prefixed term for the plus trie to
 * the plain trie's terms.
 */
package regex;

import java.util.ArrayList;

import radix.Trie;
import radix.TrieBuilder;

/**
 * Turns the number tries of a user list into one regular expression that matches each whole key:
 * an alternation factored along the trie. The '+' trie holds its keys without the '+', which the
 * pattern puts back as "\+". Returns "" when both tries are empty.
 */
public final class RegexBuilder {

    public static String build(TrieBuilder plain, TrieBuilder plus) {
        ArrayList<String> terms = alternatives(plain.tree, plain.rootId);
        ArrayList<String> plusTerms = alternatives(plus.tree, plus.rootId);
        if (!plusTerms.isEmpty()) {
            // Example: plus keys 852 and 853 give the term "\+85[23]".
            terms.add("\\+" + group(plusTerms, false));
        }
        return group(terms, false);
    }

    // one term per child of node: its label followed by what may follow it
    private static ArrayList<String> alternatives(Trie tree, int node) {
        ArrayList<String> terms = new ArrayList<String>();
        if (tree.isLeaf(node)) {
            return terms;
        }
        StringBuilder digits = new StringBuilder();
        // Children are visited in this fixed order, so the output is the same for the same tries;
        // symbols the tree does not index are skipped.
        for (byte path : "0123456789*#".getBytes()) {
            if (tree.charIndex(path) < 0) {
                continue;
            }
            int child = tree.getChild(node, path);
            // A child id of 0 means there is no edge for this symbol.
            if (child == 0) {
                continue;
            }
            // Start of the child's label in tree.strings; getSize gives its length.
            int ofs = tree.nodes.getEntry(child * 8 + 1, (byte) 3);
            int len = tree.getSize(child);
            ArrayList<String> rest = alternatives(tree, child);
            // Example: keys 1 and 2 under one node become "[12]" instead of "1|2"; a single such
            // digit stays a bare "1".
            if (len == 1 && rest.isEmpty() && path >= '0' && path <= '9') {
                // single digits that end here are merged into one character class
                digits.append((char) path);
                continue;
            }
            StringBuilder term = new StringBuilder();
            for (int i = ofs; i < ofs + len; i++) {
                char c = (char) tree.strings.data[i];
                // '*' is escaped because it is a regex quantifier; digits and '#' need no escape.
                if (c == '*') {
                    term.append('\\');
                }
                term.append(c);
            }
            if (!rest.isEmpty()) {
                // Example: keys 12 and 123 give the label "12" followed by "(?:3)?", because the
                // child ending "12" is itself a key.
                term.append(group(rest, tree.isEnd(child)));
            }
            terms.add(term.toString());
        }
        if (digits.length() == 1) {
            terms.add(digits.toString());
        } else if (digits.length() > 1) {
            terms.add("[" + digits + "]");
        }
        return terms;
    }

    private static String group(ArrayList<String> terms, boolean optional) {
        // Empty terms give "", so an empty plus trie adds nothing and two empty tries give "".
        if (terms.isEmpty()) {
            return "";
        }
        // A single term needs no group unless it has to be made optional.
        if (terms.size() == 1 && !optional) {
            return terms.get(0);
        }
        StringBuilder sb = new StringBuilder("(?:");
        for (int i = 0; i < terms.size(); i++) {
            if (i > 0) {
                sb.append('|');
            }
            sb.append(terms.get(i));
        }
        return sb.append(optional ? ")?" : ")").toString();
    }
}
