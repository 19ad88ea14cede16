package arc;

import arc.file.matching.FileSystemCompiler;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of matching rules: the terms an item is matched against, in order, and named child nodes
 * that a compile can enter by name.
 */
public class CompileNode {

    private final String name;
    private CompileNode parent;
    /**
     * Raw lists: terms holds Term and nodes holds CompileNode, and each read casts back to that
     * type.
     */
    private final List terms;
    private final List nodes;

    public CompileNode(String name) {
        this.name = name;
        this.parent = null;
        this.terms = new ArrayList();
        this.nodes = new ArrayList();
    }

    public String getName() {
        return this.name;
    }

    public void add(Term term) {
        this.terms.add(term);
    }

    public void add(CompileNode node) {
        // The child's parent becomes this node, which root() follows upward.
        node.parent = this;
        this.nodes.add(node);
    }

    /**
     * The outermost node of the tree this node belongs to.
     */
    public CompileNode root() {
        CompileNode node = this;
        while (node.parent != null) {
            node = node.parent;
        }
        return node;
    }

    /**
     * The first term, in the order added, that matches the callback's current item, or null.
     */
    public Term match(FileSystemCompiler compiler, CompileCallback callback) {
        for (int i = 0; i < this.terms.size(); i++) {
            Term term = (Term) this.terms.get(i);
            // Terms are tried in the order added, so when several match, the earliest one wins.
            if (term.matches(compiler, callback)) {
                return term;
            }
        }
        return null;
    }

    /**
     * The child node of that name, or null.
     */
    public CompileNode getNode(String name) {
        for (int i = 0; i < this.nodes.size(); i++) {
            CompileNode node = (CompileNode) this.nodes.get(i);
            // With duplicate names the first child added is returned; a null name throws
            // NullPointerException.
            if (name.equals(node.getName())) {
                return node;
            }
        }
        return null;
    }

    /**
     * The term of that name in this node, or null.
     */
    public Term getTerm(String name) {
        for (int i = 0; i < this.terms.size(); i++) {
            Term term = (Term) this.terms.get(i);
            // With duplicate names the first term added is returned; a null name throws
            // NullPointerException.
            if (name.equals(term.getName())) {
                return term;
            }
        }
        return null;
    }
}
